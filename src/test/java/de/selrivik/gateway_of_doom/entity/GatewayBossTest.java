/*
 * Opens a gateway whose only content is a boss with two guards and follows the fight. It checks
 * the two boss bars, who sees them as the player moves away, comes back and leaves for another
 * dimension, and the health bar's progress after damage. The gateway must complete only once the
 * guards die as well. After each test the player is moved back near the origin and the rig is
 * cleaned up.
 */
package de.selrivik.gateway_of_doom.entity;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import de.selrivik.gateway_of_doom.TestHost;
import de.selrivik.gateway_of_doom.entity.GatewayPortalEntity.GatewayState;
import java.util.List;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class GatewayBossTest {
    @AfterEach
    void cleanup() {
        Rig.player().teleportTo(Rig.level(), 0, 64, 0);
        Rig.cleanup();
    }

    @Test
    void bossWaveWithGuardsShowsTheBossHealthBarToViewersNearby() {
        Rig.stand(2400, 8);
        GatewayPortalEntity portal = Rig.open(2400, 0, Rig.snapshot(p -> {
            p.add("waves", new JsonArray());
            p.add("boss", JsonParser.parseString("{\"enabled\":true,\"mobType\":\"minecraft:zombie\",\"bossTimeLimitSeconds\":600,"
                    + "\"settings\":{\"customName\":\"King\"},\"guards\":[{\"type\":\"minecraft:husk\",\"count\":2}]}"));
        }), null);
        // The boss plus two guards gives three tracked mobs; one more tick runs before the bars
        // are read.
        Rig.tickUntil(() -> portal.getGatewayState() == GatewayState.ACTIVE && portal.trackedMobIds().size() == 3, 200);
        TestHost.tick(1);
        List<Mob> mobs = Rig.mobs(portal);
        Mob boss = mobs.stream().filter(m -> m.getType() == EntityTypes.ZOMBIE).findFirst().orElseThrow();
        assertEquals(2, mobs.stream().filter(m -> m != boss).count());
        List<ServerBossEvent> bars = Rig.bars(portal);
        assertEquals(2, bars.size());
        // The health bar is the one named with the boss key plus the custom name King; the second
        // bar is not checked by name.
        ServerBossEvent health = bars.stream().filter(b -> b.getName().getString().startsWith("gateway_of_doom.bossbar.boss ")).findFirst().orElseThrow();
        assertEquals("gateway_of_doom.bossbar.boss King", health.getName().getString());
        for (ServerBossEvent bar : bars) assertEquals(List.of(Rig.player()), List.copyOf(bar.getPlayers()));
        // Damage of half the boss's maximum health should leave progress near 0.5 one tick later.
        boss.hurtServer(Rig.level(), Rig.player().damageSources().playerAttack(Rig.player()), boss.getMaxHealth() / 2);
        TestHost.tick(1);
        assertEquals(0.5F, health.getProgress(), 0.01F);

        // At z 60 the player loses sight of both bars and at z 8 regains it. In the nether they
        // lose it with no tick passing.
        Rig.stand(2400, 60);
        TestHost.tick(1);
        bars.forEach(bar -> assertTrue(bar.getPlayers().isEmpty()));
        Rig.stand(2400, 8);
        TestHost.tick(1);
        bars.forEach(bar -> assertFalse(bar.getPlayers().isEmpty()));
        Rig.player().teleportTo(TestHost.host().server.getLevel(net.minecraft.world.level.Level.NETHER), 2400, 64, 8);
        bars.forEach(bar -> assertTrue(bar.getPlayers().isEmpty()));
        Rig.player().teleportTo(Rig.level(), 2400, 64, 8);

        // Killing only the boss keeps the gateway ACTIVE while guards still live.
        Rig.kill(boss);
        TestHost.tick(2);
        assertEquals(GatewayState.ACTIVE, portal.getGatewayState());
        Rig.mobs(portal).forEach(Rig::kill);
        TestHost.tick(2);
        assertEquals(GatewayState.COMPLETED, portal.getGatewayState());
        // Once completed, no boss health bar remains for this portal.
        assertTrue(Rig.bars(portal).stream().noneMatch(b -> b.getName().getString().startsWith("gateway_of_doom.bossbar.boss ")));
    }
}
