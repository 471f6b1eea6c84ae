/*
 * Checks that a running portal survives a server restart. The portal must keep its UUID, its
 * ACTIVE state, its tracked mob list and its chunk ticket, and its surviving mob must regain the
 * force-target goal. The profile has two waves, two zombies and then one husk, with no boss. After
 * one zombie is killed the server restarts, and killing the remaining zombie must move the
 * reloaded portal on to the husk wave.
 */
package de.selrivik.gateway_of_doom.entity;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;
import de.selrivik.gateway_of_doom.TestHost;
import de.selrivik.gateway_of_doom.entity.GatewayPortalEntity.GatewayState;
import de.selrivik.gateway_of_doom.mixin.MobEntityGoalsAccessor;
import java.util.List;
import java.util.UUID;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class GatewaySaveTest {
    @AfterEach
    void cleanup() {
        Rig.cleanup();
    }

    /**
     * Reads the mob's target selector through the mixin accessor and reports whether any of its
     * goals is a GatewayForceTargetGoal.
     */
    static boolean bound(Mob mob) {
        return ((MobEntityGoalsAccessor) mob).gateway$getTargetSelector().getAvailableGoals().stream()
                .map(WrappedGoal::getGoal).anyMatch(g -> g instanceof GatewayForceTargetGoal);
    }

    @Test
    void savedWorldBringsTheLivePortalBackInItsState() {
        Rig.stand(2400, 10);
        String snapshot = Rig.snapshot(p -> {
            p.add("waves", JsonParser.parseString("[{\"timeLimitSeconds\":600,\"mobs\":[{\"type\":\"minecraft:zombie\",\"count\":2}]},"
                    + "{\"timeLimitSeconds\":600,\"mobs\":[{\"type\":\"minecraft:husk\",\"count\":1}]}]"));
            p.getAsJsonObject("boss").addProperty("enabled", false);
        });
        GatewayPortalEntity portal = Rig.open(2400, 0, snapshot, null);
        ChunkPos chunk = ChunkPos.containing(portal.blockPosition());
        Rig.tickUntil(() -> portal.getGatewayState() == GatewayState.ACTIVE && portal.trackedMobIds().size() == 2, 200);
        assertEquals(1, Rig.level().getChunkSource().getTicketCount(chunk));
        // The old level is kept so its ticket count can still be read once the restart has
        // replaced it.
        var oldLevel = Rig.level();
        Rig.kill(Rig.mobs(portal).getFirst());
        // Two ticks let the portal drop the dead zombie, so exactly one UUID remains tracked.
        TestHost.tick(2);
        UUID survivor = portal.trackedMobIds().getFirst();

        TestHost.restart();
        // Stopping the old server releases the ticket it held.
        assertEquals(0, oldLevel.getChunkSource().getTicketCount(chunk));
        Rig.stand(2400, 10);
        List<GatewayPortalEntity> found = Rig.level().getEntitiesOfClass(GatewayPortalEntity.class, new AABB(2380, 40, -20, 2420, 90, 20));
        assertEquals(1, found.size());
        GatewayPortalEntity loaded = found.getFirst();
        assertEquals(portal.getUUID(), loaded.getUUID());
        assertEquals(GatewayState.ACTIVE, loaded.getGatewayState());
        // Only the zombie that was still alive is tracked after loading.
        assertEquals(List.of(survivor), loaded.trackedMobIds());
        // One tick lets the loaded portal take its chunk ticket again.
        TestHost.tick(1);
        assertEquals(1, Rig.level().getChunkSource().getTicketCount(chunk));
        Mob mob = Rig.mobs(loaded).getFirst();
        // The mob loaded from disk carries the force-target goal again.
        assertTrue(bound(mob));
        Rig.kill(mob);
        // The second wave is one husk, so the wait is for a single tracked mob that is not the old
        // survivor.
        Rig.tickUntil(() -> loaded.getGatewayState() == GatewayState.ACTIVE && loaded.trackedMobIds().size() == 1
                && !loaded.trackedMobIds().contains(survivor), 200);
        assertEquals("husk", net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(Rig.mobs(loaded).getFirst().getType()).getPath());
    }
}
