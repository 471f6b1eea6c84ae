/*
 * Spawns an ashen zombie and a void zombie twelve blocks west of a probe, one north and one south
 * of it, and waits up to 400 ticks for hits from both kinds of thrown projectile; the finally
 * block clears all three even when an assertion fails.
 */
package de.selrivik.gateway_of_doom.mobs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selrivik.gateway_of_doom.entity.AshenZombieEntity;
import de.selrivik.gateway_of_doom.entity.GhastHeadEntity;
import de.selrivik.gateway_of_doom.entity.ModEntities;
import de.selrivik.gateway_of_doom.entity.VoidCrystalEntity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import org.junit.jupiter.api.Test;

class ThrowerTest {
    @Test
    void ashwalkerAndVoidwalkerThrowHeadsAndCrystalsThatBurstOnThePlayer() {
        Arena.Probe probe = Arena.probe(4012.5, 0.5);
        Zombie ash = Arena.spawn(ModEntities.ASHEN_ZOMBIE, 4000.5, -3.5);
        Zombie voidwalker = Arena.spawn(ModEntities.VOID_ZOMBIE, 4000.5, 4.5);
        try {
            Arena.rooted(ash);
            Arena.rooted(voidwalker);
            assertTrue(ash instanceof AshenZombieEntity);
            // Excluding VoidCrystalEntity keeps a crystal hit from also passing as the head hit.
            assertTrue(Arena.tickUntil(probe, 400, () -> probe.hitBy(VoidCrystalEntity.class)
                    && probe.hits.stream().anyMatch(s -> s.getDirectEntity() instanceof GhastHeadEntity
                    && !(s.getDirectEntity() instanceof VoidCrystalEntity))), "hits: " + probe);
        } finally {
            Arena.clear(probe, ash, voidwalker);
        }
    }
}
