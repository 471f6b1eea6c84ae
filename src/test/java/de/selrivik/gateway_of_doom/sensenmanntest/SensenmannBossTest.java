/*
 * Follows a spawned SensenmannEntity through its attacks. First the probe must take a
 * sensenmann_heavy hit, then, with the boss rooted and the probe moved 12 blocks away along x,
 * blindness. Set to 120 health, the boss must start its soul ritual exactly once in 400 ticks. A
 * copy saved to NBT and loaded again must not start the ritual within 100 ticks before /sensenmann
 * clear removes it.
 */
package de.selrivik.gateway_of_doom.sensenmanntest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selrivik.gateway_of_doom.TestHost;
import de.selrivik.gateway_of_doom.mobs.Arena;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

class SensenmannBossTest {
    @Test
    void reaperCastsBlindingSkullsAndRitualsOnceAtHalfHealthAlsoAfterReload() {
        assertTrue(Arena.command("/sensenmann spawn", 4350.5).contains("Sensenmann gespawnt"));
        Arena.Probe probe = Arena.probe(4350.5, 0.5);
        SensenmannEntity boss = Arena.level().getEntitiesOfClass(SensenmannEntity.class, new AABB(4340, 0, -20, 4360, 100, 20)).getFirst();
        assertEquals(6.5, boss.getZ(), 1e-6, "spawned ahead of the player, whatever the pitch");
        SensenmannEntity loaded = null;
        try {
            assertTrue(Arena.tickUntil(probe, 2400, () -> probe.hitBy("sensenmann_heavy")), "hits: " + probe);
            Arena.rooted(boss);
            probe.teleportTo(boss.getX() + 12, 64, boss.getZ());
            assertTrue(Arena.tickUntil(probe, 600, () -> probe.hasEffect(MobEffects.BLINDNESS)), "hits: " + probe);
            boss.setHealth(120);
            // One-element arrays let the lambda keep a count and the last tick's state, so only a
            // change from inactive to active counts as a start.
            int[] starts = {0};
            boolean[] was = {false};
            Arena.tickUntil(probe, 400, () -> {
                if (boss.soulRitualActive() && !was[0]) starts[0]++;
                was[0] = boss.soulRitualActive();
                // Never finishes early, so all 400 ticks are watched.
                return false;
            });
            assertEquals(1, starts[0]);
            CompoundTag tag = new CompoundTag();
            boss.save(new ValueOutput(tag));
            boss.discard();
            // The boss is discarded and rebuilt from its saved tag with the LOAD reason, so the
            // copy knows only what save wrote.
            loaded = (SensenmannEntity) EntityType.create(new ValueInput(tag), Arena.level(), EntitySpawnReason.LOAD).orElseThrow();
            Arena.level().addFreshEntity(loaded);
            SensenmannEntity reaper = loaded;
            assertFalse(Arena.tickUntil(probe, 100, reaper::soulRitualActive));
            assertTrue(TestHost.run("/sensenmann clear").contains("entfernt"));
            assertTrue(loaded.isRemoved());
        } finally {
            Arena.clear(probe, boss);
            if (loaded != null) Arena.clear(loaded);
        }
    }
}
