/*
 * Places a probe player and spawns mod mobs in separate stretches of the overworld between x 4100
 * and 4300. It then waits with Arena.tickUntil for the expected attacks to show up in the probe's
 * hit list, with the hit list printed in failure messages. The tests cover spider webs, golem
 * stones, stun and slam, kobold bolts, arrows and melee, and the wraith's wither. They also cover
 * the rogue's shadow step and the azure blade boss's phases, phantom copies, attacks and death.
 */
package de.selrivik.gateway_of_doom.mobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selrivik.gateway_of_doom.TestHost;
import de.selrivik.gateway_of_doom.entity.AzureBladeEntity;
import de.selrivik.gateway_of_doom.entity.AzureStarEntity;
import de.selrivik.gateway_of_doom.entity.GolemStoneEntity;
import de.selrivik.gateway_of_doom.entity.GolemStun;
import de.selrivik.gateway_of_doom.entity.KoboldWaterBoltEntity;
import de.selrivik.gateway_of_doom.entity.ModEntities;
import de.selrivik.gateway_of_doom.entity.RogueEntity;
import de.selrivik.gateway_of_doom.entity.RogueShadowStep;
import de.selrivik.gateway_of_doom.entity.SpiderWebEntity;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class MobsTest {
    /**
     * Entities to discard after the test; the cleanup below adds the rest.
     */
    private final List<Entity> made = new ArrayList<>();

    @AfterEach
    void clear() {
        // Also picks up entities the mobs made themselves, such as projectiles, webs and copies,
        // anywhere in the box from x 3990 to 4500.
        for (Entity e : Arena.level().getEntitiesOfClass(Entity.class, new AABB(3990, 0, -100, 4500, 200, 100))) made.add(e);
        Arena.clear(made.toArray(Entity[]::new));
    }

    private Arena.Probe probe(double x) {
        Arena.Probe probe = Arena.probe(x, 0.5);
        made.add(probe);
        return probe;
    }

    private <T extends Entity> T spawn(EntityType<T> type, double x, double z) {
        T entity = Arena.spawn(type, x, z);
        made.add(entity);
        return entity;
    }

    private SpiderWebEntity web(Arena.Probe probe) {
        // Returns a web within 1 block of the probe's box, or null if there is none.
        return Arena.level().getEntitiesOfClass(SpiderWebEntity.class, probe.getBoundingBox().inflate(1)).stream().findFirst().orElse(null);
    }

    @Test
    void webSpidersTrapThePlayerInAWebThatBreaksAfterThreeHits() {
        Arena.Probe probe = probe(4100.5);
        for (EntityType<?> type : List.of(ModEntities.VOID_SPIDER, ModEntities.EMBER_SPIDER, ModEntities.BONEWEAVER))
            Arena.rooted((net.minecraft.world.entity.LivingEntity) spawn(type, 4100.5 + 8 * (made.size() - 2), 8.5));
        assertTrue(Arena.tickUntil(probe, 200, () -> web(probe) != null), "no web: " + probe);
        SpiderWebEntity web = web(probe);
        // After a 2-block teleport, one tick must pull the probe back to within 0.1 blocks of the
        // web.
        probe.teleportTo(probe.getX() + 2, 64, probe.getZ());
        TestHost.tick(1);
        assertTrue(probe.distanceToSqr(web) < 0.01, "the web holds its victim");
        // Two attacks in the same tick take off one hit, so the count goes 2, 1, 0, and the web is
        // removed only on the third round.
        for (int hit = 1; hit <= 3; hit++) {
            probe.attack(web);
            probe.attack(web);
            TestHost.tick(1);
            assertEquals(3 - hit, web.hitsRemaining());
            assertEquals(hit == 3, web.isRemoved());
        }
        assertTrue(probe.hasEffect(MobEffects.SLOWNESS));
    }

    @Test
    void golemsThrowStunningStonesAndSlamWithTheirDamageType() {
        Arena.Probe probe = probe(4150.5);
        spawn(ModEntities.MOSS_GOLEM, 4150.5, 12.5);
        spawn(ModEntities.EMBER_GOLEM, 4160.5, -8.5);
        Arena.rooted(spawn(ModEntities.VOID_GOLEM, 4140.5, -8.5));
        // The array lets the lambda latch the stun: once seen, it stays true while the wait goes
        // on for the other hits.
        boolean[] stunned = {false};
        assertTrue(Arena.tickUntil(probe, 800, () -> (stunned[0] |= GolemStun.isStunned(probe))
                && probe.hitBy(GolemStoneEntity.class) && probe.hitBy("golem_slam") && probe.hitBy("mob_attack")), "hits: " + probe);
    }

    @Test
    void koboldsWraithAndRoguesStrikeAndARogueStepsBehindItsTarget() {
        Arena.Probe probe = probe(4200.5);
        // Fighter 5 blocks east, hunter 7 south, mage 6 west of the probe.
        List<Entity> kobolds = List.of(spawn(ModEntities.KOBOLD_FIGHTER, 4205.5, 0.5),
                spawn(ModEntities.KOBOLD_HUNTER, 4200.5, 7.5), spawn(ModEntities.KOBOLD_MAGE, 4194.5, 0.5));
        assertTrue(Arena.tickUntil(probe, 800, () -> probe.hitBy(KoboldWaterBoltEntity.class) && probe.hitBy(AbstractArrow.class)
                && probe.hitBy("mob_attack")), "hits: " + probe);
        // Clears the kobolds and the hit list, so the next wait only sees what the wraith and
        // rogue do.
        Arena.clear(kobolds.toArray(Entity[]::new));
        probe.hits.clear();
        spawn(ModEntities.CINDER_WRAITH, 4200.5, -5.5);
        RogueEntity rogue = spawn(ModEntities.ROGUE, 4203.5, 3.5);
        boolean[] withered = {false};
        assertTrue(Arena.tickUntil(probe, 400, () -> (withered[0] |= probe.hasEffect(MobEffects.WITHER))
                && probe.hits.stream().anyMatch(s -> s.getEntity() == rogue)), "hits: " + probe);
        // An 80-tick pause before the rogue is provoked.
        TestHost.tick(80);
        // On every tick the rogue is set to 9.5 health and hit, until it vanishes or 100 ticks
        // pass.
        assertTrue(Arena.tickUntil(probe, 100, () -> {
            rogue.setHealth(9.5F);
            probe.attack(rogue);
            return rogue.isVanished();
        }), "rogue " + rogue.getHealth() + " " + rogue.action() + " " + rogue.isRemoved() + " " + rogue.distanceTo(probe));
        // It must reappear within 30 ticks at a spot behind the probe.
        assertTrue(Arena.tickUntil(probe, 30, () -> !rogue.isVanished()));
        assertTrue(RogueShadowStep.isBehind(probe, rogue.position()), "rogue at " + rogue.position());
    }

    @Test
    void azureRoninTurnsToPhaseTwoSummonsSavedCopiesWhirlsAndDies() throws Exception {
        Arena.Probe probe = probe(4300.5);
        AzureBladeEntity ronin = spawn(ModEntities.AZURE_BLADE, 4300.5, 5.5);
        // Reads the private bossBar field by reflection; getDeclaredField throws if no such field
        // exists.
        var field = AzureBladeEntity.class.getDeclaredField("bossBar");
        field.setAccessible(true);
        ServerBossEvent bar = (ServerBossEvent) field.get(ronin);
        // Two ticks let the probe join the boss bar.
        TestHost.tick(2);
        assertTrue(bar.getPlayers().contains(probe));
        // Health 199 must switch the boss to phase 2 within one tick.
        ronin.setHealth(199);
        TestHost.tick(1);
        assertEquals(2, ronin.phase());
        Path phantoms = TestHost.host().server.getWorldPath(LevelResource.ROOT).resolve("data/gateway_of_doom_ronin_phantoms.properties");
        // Waits for two phantom copies and for the properties file under the world's data folder.
        assertTrue(Arena.tickUntil(probe, 400, () -> copies().size() == 2 && Files.exists(phantoms)), "copies: " + copies());
        assertTrue(Files.readString(phantoms).contains(ronin.getUUID().toString()));
        // Moving the probe 12 blocks away must draw the azure star attack.
        probe.teleportTo(ronin.getX() + 12, 64, ronin.getZ());
        assertTrue(Arena.tickUntil(probe, 100, () -> probe.hitBy(AzureStarEntity.class)), "hits: " + probe);
        // At 99 health the boss must eventually hit with azure_whirl.
        ronin.setHealth(99);
        assertTrue(Arena.tickUntil(probe, 600, () -> probe.hitBy("azure_whirl")), "hits: " + probe);
        // Deals 50 generic damage per tick until the boss is dead or dying.
        assertTrue(Arena.tickUntil(probe, 400, () -> {
            ronin.hurtServer(Arena.level(), Arena.level().damageSources().generic(), 50);
            return ronin.isDeadOrDying();
        }));
        // After removal the bar has no players, the copies are gone, and the file no longer
        // contains "active".
        assertTrue(Arena.tickUntil(probe, 100, ronin::isRemoved));
        assertTrue(bar.getPlayers().isEmpty());
        assertTrue(copies().isEmpty());
        assertFalse(Files.readString(phantoms).contains("active"));
    }

    /**
     * Phantom copies within x 4250 to 4350 and z ±50.
     */
    private static List<AzureBladeEntity> copies() {
        return Arena.level().getEntitiesOfClass(AzureBladeEntity.class, new AABB(4250, 0, -50, 4350, 200, 50), AzureBladeEntity::isPhantom);
    }
}
