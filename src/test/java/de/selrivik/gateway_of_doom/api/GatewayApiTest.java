/*
 * Exercises the public gateway API the way another mod would: opening from a spawn request,
 * looking gateways up by id, owner and source id, closing them singly or by source, and calling
 * the async variants from other threads. The static block registers two listeners once per class
 * load, and each records only events whose source id is "othermod:api", so EVENTS holds just this
 * class's gateways. cleanUp empties EVENTS and resets Eyes after each test, so every test starts
 * with an empty event list.
 */
package de.selrivik.gateway_of_doom.api;

import static org.junit.jupiter.api.Assertions.*;

import de.selrivik.gateway_of_doom.TestHost;
import de.selrivik.gateway_of_doom.command.Eyes;
import de.selrivik.gateway_of_doom.entity.GatewayPortalEntity;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class GatewayApiTest {
    private static final List<String> EVENTS = new ArrayList<>();

    static {
        // Opened events record the request's source, so an API request appears as "OPENED API";
        // lifecycle events record the outcome name, such as "CLOSED".
        GatewayEvents.registerOpened((gateway, request) -> {
            if ("othermod:api".equals(request.sourceId())) EVENTS.add("OPENED " + request.source());
        });
        GatewayEvents.registerLifecycle((gateway, outcome) -> {
            if ("othermod:api".equals(gateway.getSpawnSourceId())) EVENTS.add(outcome.name());
        });
    }

    @AfterEach
    void cleanUp() {
        EVENTS.clear();
        Eyes.reset();
    }

    /**
     * Each request names its profile as " Easy ", with spaces and mixed case, at x, 64, 0 in the
     * overworld; the checks below expect the stored profile id "easy", so ids are trimmed and
     * lower-cased on the way in.
     */
    private static GatewaySpawnRequest request(double x, UUID owner) {
        return GatewaySpawnRequest.builder(TestHost.host().server.overworld(), new Vec3(x, 64, 0), " Easy ")
                .source(GatewaySpawnRequest.Source.API).sourceId("othermod:api").owner(owner).build();
    }

    @Test
    void openFindListAndCloseAsAnotherModWould() {
        UUID owner = UUID.randomUUID();
        GatewaySpawnResult result = GatewayApi.open(request(350, owner));
        assertTrue(result.succeeded(), String.valueOf(result.failure()));
        GatewayPortalEntity gateway = result.portal();
        assertEquals(List.of("OPENED API"), EVENTS);
        assertEquals("easy", gateway.getProfileId());
        assertEquals("API", gateway.getSpawnSource());
        assertEquals(gateway, GatewayApi.find(gateway.getUUID()).orElseThrow());
        assertEquals(List.of(gateway), GatewayApi.activeGatewaysOwnedBy(owner));
        assertEquals(List.of(gateway), GatewayApi.activeGatewaysBySourceId("othermod:api"));
        assertTrue(GatewayApi.profileIds().contains("easy"));
        assertTrue(GatewayApi.profileExists(" EASY "));
        assertFalse(GatewayApi.profileExists("nope"));
        assertTrue(GatewayApi.close(gateway.getUUID()));
        assertTrue(gateway.isRemoved());
        assertTrue(GatewayApi.find(gateway.getUUID()).isEmpty());
        // Closing a gateway that is already removed returns false and fires no second lifecycle
        // event, as the event list that follows shows.
        assertFalse(GatewayApi.close(gateway.getUUID()));
        assertEquals(List.of("OPENED API", "CLOSED"), EVENTS);
        GatewayApi.open(request(380, null));
        GatewayApi.open(request(420, null));
        // Both gateways opened without an owner still carry the source id, so closeBySourceId
        // closes 2; a second call finds none and returns 0.
        assertEquals(2, GatewayApi.closeBySourceId("othermod:api"));
        assertEquals(0, GatewayApi.closeBySourceId("othermod:api"));
        // A bare request naming an unknown profile comes back as a PROFILE_NOT_FOUND failure
        // instead of throwing.
        assertEquals(GatewaySpawnFailure.PROFILE_NOT_FOUND, GatewayApi.open(GatewaySpawnRequest.builder(
                TestHost.host().server.overworld(), new Vec3(350, 64, 0), "nope").build()).failure());
    }

    @Test
    void offThreadCallsRunOnTheServerThread() throws Exception {
        GatewaySpawnRequest request = request(350, null);
        // A plain open from a common-pool thread is refused with WRONG_THREAD, while openAsync
        // hands back a future that stays pending until the next server tick runs the open.
        assertEquals(GatewaySpawnFailure.WRONG_THREAD, CompletableFuture.supplyAsync(() -> GatewayApi.open(request)).get().failure());
        CompletableFuture<GatewaySpawnResult> opened = CompletableFuture.supplyAsync(() -> GatewayApi.openAsync(request)).get();
        assertFalse(opened.isDone());
        TestHost.tick(1);
        GatewayPortalEntity gateway = opened.get().portal();
        assertNotNull(gateway);
        // closeAsync takes the server explicitly and likewise completes only after a tick,
        // yielding true once the gateway is removed.
        CompletableFuture<Boolean> closed = CompletableFuture.supplyAsync(() -> GatewayApi.closeAsync(TestHost.host().server, gateway.getUUID())).get();
        assertFalse(closed.isDone());
        TestHost.tick(1);
        assertTrue(closed.get());
        assertTrue(gateway.isRemoved());
    }
}
