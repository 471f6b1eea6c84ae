/*
 * Checks the gateway spawn request path: each rule a request can break must refuse it with its own
 * GatewaySpawnFailure value. It then checks that a valid request succeeds and that the per-owner
 * portal limit and the nearby gateway limit apply afterwards. Requests are built with at(), sent
 * through Rig.request, and profile rules are changed by editing the JSON of a Rig.snapshot.
 * Rig.cleanup runs after the test.
 */
package de.selrivik.gateway_of_doom.gateway;

import static de.selrivik.gateway_of_doom.api.GatewaySpawnFailure.*;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;
import de.selrivik.gateway_of_doom.TestHost;
import de.selrivik.gateway_of_doom.api.GatewayApi;
import de.selrivik.gateway_of_doom.api.GatewaySpawnFailure;
import de.selrivik.gateway_of_doom.api.GatewaySpawnRequest;
import de.selrivik.gateway_of_doom.entity.Rig;
import java.util.concurrent.CompletableFuture;
import java.util.function.UnaryOperator;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class GatewaySpawnServiceTest {
    @AfterEach
    void cleanup() {
        Rig.cleanup();
    }

    static GatewaySpawnRequest.Builder at(ServerLevel level, double x, double z) {
        // Requests stand at height 64 and use the "easy" profile unless a test overrides the
        // builder.
        return GatewaySpawnRequest.builder(level, new Vec3(x, 64, z), "easy");
    }

    static GatewaySpawnFailure refusal(GatewaySpawnRequest.Builder builder) {
        return Rig.request(builder).failure();
    }

    /**
     * Returns a profile snapshot string with the given change applied to its JSON object.
     */
    static String edited(UnaryOperator<com.google.gson.JsonObject> edit) {
        return Rig.snapshot(p -> edit.apply(p));
    }

    @Test
    void eachRuleRefusesWithItsOwnFailure() {
        ServerLevel overworld = Rig.level();
        Rig.stand(2250, 10);
        // Day time within the 24000-tick cycle. Times from 12542 to 23459 count as night, so
        // otherTime names the phase that is not current. For example, at 6000 it is "NIGHT", so
        // the time rule fails whenever the test runs.
        long time = overworld.getDayTime() % 24000;
        String otherTime = time >= 12542 && time <= 23459 ? "DAY" : "NIGHT";

        assertEquals(INVALID_REQUEST, refusal(GatewaySpawnRequest.builder(overworld, new Vec3(Double.NaN, 64, 0), "easy")));
        // supplyAsync runs open on a pool thread instead of the server thread, which must give
        // WRONG_THREAD.
        assertEquals(WRONG_THREAD, CompletableFuture.supplyAsync(() -> GatewayApi.open(at(overworld, 2250, 0).build())).join().failure());
        assertEquals(PROFILE_NOT_FOUND, refusal(GatewaySpawnRequest.builder(overworld, new Vec3(2250, 64, 0), "nope")));
        assertEquals(INVALID_PROFILE_SNAPSHOT, refusal(at(overworld, 2250, 0).profileSnapshot("{")));
        assertEquals(DIMENSION_BLOCKED, refusal(at(TestHost.host().server.getLevel(Level.NETHER), 2250, 0)));
        // The edited snapshot allows the End, so the dimension rule passes and the main island
        // check at x=300 is the rule that refuses.
        assertEquals(END_MAIN_ISLAND_BLOCKED, refusal(at(TestHost.host().server.getLevel(Level.END), 300, 0)
                .profileSnapshot(edited(p -> { p.add("activatableDimensions", JsonParser.parseString("[\"minecraft:the_end\"]")); return p; }))));
        assertEquals(NIGHT_REQUIRED, refusal(at(overworld, 2250, 0)
                .profileSnapshot(edited(p -> { p.addProperty("eyeTimeCondition", otherTime); return p; }))));
        assertEquals(BIOME_BLOCKED, refusal(at(overworld, 2250, 0)
                .profileSnapshot(edited(p -> { p.add("allowedBiomes", JsonParser.parseString("[\"minecraft:desert\"]")); return p; }))));
        assertEquals(COORDINATES_BLOCKED, refusal(at(overworld, 2250, 0).profileSnapshot(edited(p -> {
            // The only allowed region is a box of ±50 around the origin, so a request at x=2250
            // lies outside it.
            p.add("coordinateRegions", JsonParser.parseString("{\"enabled\":true,\"regions\":[{\"shape\":\"BOX\",\"minX\":-50,\"maxX\":50,"
                    + "\"minY\":-64,\"maxY\":320,\"minZ\":-50,\"maxZ\":50}]}"));
            return p;
        }))));

        var owner = Rig.player().getUUID();
        // Succeeds here with an owner and the devil-eye source. A second request by the same owner
        // 200 blocks away then hits the portal limit.
        assertTrue(Rig.request(at(overworld, 2250, 0).owner(owner).source(GatewaySpawnRequest.Source.DEVIL_EYE)).succeeded());
        assertEquals(PORTAL_LIMIT_REACHED, refusal(at(overworld, 2450, 0).owner(owner).source(GatewaySpawnRequest.Source.DEVIL_EYE)));
        // An automatic request 20 blocks from the existing gateway hits the nearby limit. The same
        // spot with the builder's default source still succeeds on the next line.
        assertEquals(NEARBY_GATEWAY_LIMIT_REACHED, refusal(at(overworld, 2270, 0).source(GatewaySpawnRequest.Source.AUTOMATIC)));
        assertTrue(Rig.request(at(overworld, 2270, 0)).succeeded());
    }
}
