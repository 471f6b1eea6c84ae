/*
 * Checks how wave mobs behave under PORTAL_DISTANCE highlighting. They target the player and do
 * not glow near the portal, but glow once moved 35 blocks away. When moved 90 blocks away they are
 * pulled back within 20 blocks in a single tick. A gateway_of_doom:azure_ronin wave mob has boss
 * bar fields, all of them hidden and shown to no player.
 */
package de.selrivik.gateway_of_doom.entity;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;
import de.selrivik.gateway_of_doom.TestHost;
import de.selrivik.gateway_of_doom.entity.GatewayPortalEntity.GatewayState;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class GatewayTargetingTest {
    @AfterEach
    void cleanup() {
        Rig.cleanup();
    }

    @Test
    void waveMobsHuntThePlayerStayLeashedGlowFarOutAndHideTheirOwnBossBars() {
        Rig.stand(2300, 8);
        GatewayPortalEntity portal = Rig.open(2300, 0, Rig.snapshot(p -> {
            p.add("waves", JsonParser.parseString("[{\"timeLimitSeconds\":600,\"mobs\":[{\"type\":\"minecraft:zombie\",\"count\":1},"
                    + "{\"type\":\"gateway_of_doom:azure_ronin\",\"count\":1}]}]"));
            // Wave mobs glow once they are more than 25 blocks from the portal.
            p.add("waveMobHighlight", JsonParser.parseString("{\"mode\":\"PORTAL_DISTANCE\",\"portalDistanceBlocks\":25}"));
        }), null);
        Rig.tickUntil(() -> portal.getGatewayState() == GatewayState.ACTIVE && portal.trackedMobIds().size() == 2, 200);
        TestHost.tick(2);
        for (Mob mob : Rig.mobs(portal)) {
            assertSame(Rig.player(), mob.getTarget());
            assertFalse(mob.hasGlowingTag());
        }
        Mob zombie = Rig.mobs(portal).stream().filter(m -> !(m instanceof AzureBladeEntity)).findFirst().orElseThrow();
        Mob ronin = Rig.mobs(portal).stream().filter(m -> m instanceof AzureBladeEntity).findFirst().orElseThrow();
        // At z 35 the zombie is 35 blocks from the portal at z 0, beyond the 25-block limit.
        zombie.teleportTo(2300, 64, 35);
        TestHost.tick(1);
        assertTrue(zombie.hasGlowingTag());
        // At z 90 the zombie is far outside, and one tick later it must be back within 20 blocks.
        zombie.teleportTo(2300, 64, 90);
        TestHost.tick(1);
        assertTrue(zombie.distanceToSqr(portal) < 20 * 20, "leashed back: " + zombie.position());
        assertFalse(Rig.bars(ronin).isEmpty());
        // Rig.bars finds the bars in the ronin's instance fields by reflection.
        for (ServerBossEvent bar : Rig.bars(ronin)) {
            assertFalse(bar.isVisible());
            assertTrue(bar.getPlayers().isEmpty());
        }
    }
}
