/*
 * Runs the "easy" profile from the /doom command to its end: growth to full scale, three fixed
 * waves, a boss, completion, the reward drops and the release of the chunk ticket. Each wave is
 * awaited by its full mob count and compared by type with types. Every mob is checked for its
 * tags, its persistence and its target, then killed as the player. cleanup discards the drops
 * inside AREA.
 */
package de.selrivik.gateway_of_doom.entity;

import static org.junit.jupiter.api.Assertions.*;

import de.selrivik.gateway_of_doom.TestHost;
import de.selrivik.gateway_of_doom.entity.GatewayPortalEntity.GatewayState;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class GatewayRunTest {
    /**
     * A box around the portal that the command opens at x 2000, z 0.
     */
    private static final AABB AREA = new AABB(1960, 40, -40, 2040, 90, 40);

    @AfterEach
    void cleanup() {
        Rig.cleanup();
        Rig.level().getEntitiesOfClass(Entity.class, AREA, e -> e instanceof ItemEntity || e instanceof ExperienceOrb).forEach(Entity::discard);
    }

    /**
     * Groups mobs by entity type path and counts them, so three zombies and two skeletons give
     * {zombie=3, skeleton=2}.
     */
    static Map<String, Long> types(List<Mob> mobs) {
        return mobs.stream().collect(Collectors.groupingBy(m -> BuiltInRegistries.ENTITY_TYPE.getKey(m.getType()).getPath(), Collectors.counting()));
    }

    @Test
    void commandOpensPortalThatRunsItsWavesAndBossToCompletion() {
        Rig.stand(2000, 12);
        assertTrue(TestHost.run("/doom gateway open easy 2000 64 0").contains("doom.cmd.gateway.opened easy"));
        GatewayPortalEntity portal = Rig.level().getEntitiesOfClass(GatewayPortalEntity.class, AREA).getFirst();
        assertEquals(GatewayState.GROWING, portal.getGatewayState());
        Rig.tickUntil(() -> portal.getGatewayState() == GatewayState.WAITING, 100);
        // The portal reaches its full scale of 1.0 by the time it starts WAITING.
        assertEquals(1.0F, portal.getPortalScale());
        // Expected type counts for each of the three waves of the easy profile.
        List<Map<String, Long>> waves = List.of(Map.of("zombie", 3L, "skeleton", 2L),
                Map.of("spider", 2L, "husk", 2L, "creeper", 2L), Map.of("witch", 2L, "pillager", 2L, "drowned", 2L));
        for (Map<String, Long> wave : waves) {
            // The expected count is 5 plus one for each type past two: wave 1 has 2 types and 5
            // mobs, while waves 2 and 3 have 3 types and 6 mobs. Waiting for the full count keeps
            // the type check from running before every mob has spawned.
            Rig.tickUntil(() -> portal.getGatewayState() == GatewayState.ACTIVE && portal.trackedMobIds().size() == 5 + (wave.size() - 2) , 200);
            assertEquals(wave, types(Rig.mobs(portal)));
            for (Mob mob : Rig.mobs(portal)) {
                // The two tags mark the mob as a gateway mob and as one that drops no loot.
                assertTrue(mob.entityTags().containsAll(List.of("gateway_of_doom_mob", "gateway_of_doom_no_drops")));
                assertTrue(mob.isPersistenceRequired());
                assertSame(Rig.player(), mob.getTarget());
            }
            Rig.mobs(portal).forEach(Rig::kill);
            Rig.tickUntil(() -> portal.getGatewayState() == GatewayState.BETWEEN_WAVES, 40);
        }
        Rig.tickUntil(() -> portal.getGatewayState() == GatewayState.ACTIVE, 200);
        TestHost.tick(1);
        Mob boss = Rig.mobs(portal).getFirst();
        assertEquals(Map.of("pig", 1L), types(Rig.mobs(portal)));
        // The boss is a pig with 30 max health, against a normal pig's 10, and scale 1.5.
        assertEquals(30.0F, boss.getMaxHealth());
        assertEquals(1.5, boss.getAttributeValue(Attributes.SCALE));
        Rig.kill(boss);
        String told = TestHost.tick(3);
        assertTrue(told.contains("gateway_of_doom.message.completed"), told);
        assertEquals(GatewayState.COMPLETED, portal.getGatewayState());
        assertTrue(Rig.EVENTS.contains(portal.getUUID() + " COMPLETED"));
        // Completion drops exactly one experience orb.
        assertEquals(1, Rig.level().getEntitiesOfClass(ExperienceOrb.class, AREA).size());
        var chunk = net.minecraft.world.level.ChunkPos.containing(portal.blockPosition());
        // While the portal lives it holds one ticket on its chunk, and its removal frees that
        // ticket.
        assertEquals(1, Rig.level().getChunkSource().getTicketCount(chunk));
        Rig.tickUntil(portal::isRemoved, 300);
        assertEquals(0, Rig.level().getChunkSource().getTicketCount(chunk));
        assertTrue(Rig.EVENTS.contains(portal.getUUID() + " CLOSED"));
        // Counts are summed per item across entities, since one reward can span several stacks.
        Map<String, Integer> rewards = Rig.level().getEntitiesOfClass(ItemEntity.class, AREA).stream().collect(Collectors.groupingBy(
                i -> BuiltInRegistries.ITEM.getKey(i.getItem().getItem()).getPath(), Collectors.summingInt(i -> i.getItem().getCount())));
        assertEquals(6, rewards.get("iron_ingot"));
        assertEquals(4, rewards.get("gold_ingot"));
        assertEquals(6, rewards.get("bread"));
    }
}
