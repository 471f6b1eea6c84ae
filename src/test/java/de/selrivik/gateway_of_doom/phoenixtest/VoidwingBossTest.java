/*
 * Covers the leerenschwinge commands. /leerenschwinge eye gives one eye and either leaves a
 * leerenschwinge profile where a leerenschwinge_test one was, or creates it with the voidwing boss
 * and the_end as its only activatable dimension. A spawned VoidwingEntity must fly, land and hit a
 * probe with both beam and pulse before /leerenschwinge clear removes it. eyes() counts and then
 * empties the matching stacks, so each call sees only eyes given since the previous one.
 */
package de.selrivik.gateway_of_doom.phoenixtest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selrivik.gateway_of_doom.TestHost;
import de.selrivik.gateway_of_doom.config.GatewayConfig;
import de.selrivik.gateway_of_doom.item.EyeData;
import de.selrivik.gateway_of_doom.item.ModComponents;
import de.selrivik.gateway_of_doom.mobs.Arena;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

class VoidwingBossTest {
    private static int eyes() {
        ServerPlayer p = TestHost.host().player;
        int n = 0;
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            EyeData data = p.getInventory().getItem(i).get(ModComponents.EYE_DATA);
            // Matches on the profile id, so eyes of other profiles stay in the inventory.
            if (data != null && data.profileId().equals("leerenschwinge")) {
                n += p.getInventory().getItem(i).getCount();
                p.getInventory().getItem(i).setCount(0);
            }
        }
        return n;
    }

    @Test
    void eyeMigratesOrCreatesTheProfile() {
        GatewayConfig c = GatewayConfig.getInstance();
        String saved = c.exportToJson();
        try {
            c.removeProfile("leerenschwinge");
            c.addProfile(c.newProfile("leerenschwinge_test", "Auge der Leerenschwinge", 0xB137FF));
            TestHost.run("/leerenschwinge eye");
            assertEquals(1, eyes());
            assertFalse(c.hasProfile("leerenschwinge_test"));
            assertEquals("item.gateway_of_doom.voidwing_eye", c.getProfile("leerenschwinge").getDisplayName());
            c.removeProfile("leerenschwinge");
            TestHost.run("/leerenschwinge eye");
            assertEquals(1, eyes());
            assertEquals("gateway_of_doom:voidwing", c.getProfile("leerenschwinge").getBoss().getMobType());
            assertEquals("[minecraft:the_end]", c.getProfile("leerenschwinge").getActivatableDimensions().toString());
        } finally {
            // Importing and saving the snapshot undoes the profile removals and additions made
            // above.
            c.importFromJson(saved);
            c.save();
        }
    }

    @Test
    void voidwingFliesLandsHitsWithBeamAndPulseAndIsCleared() {
        Arena.command("/leerenschwinge spawn", 4450.5);
        Arena.Probe probe = Arena.probe(4450.5, 0.5);
        VoidwingEntity boss = Arena.level().getEntitiesOfClass(VoidwingEntity.class, new AABB(4440, 0, -20, 4460, 100, 20)).getFirst();
        assertEquals(8.5, boss.getZ(), 1e-6, "spawned ahead of the player, whatever the pitch");
        try {
            // flew[0] is set on any flying tick and flew[1] only on a non-flying tick after it, so
            // a boss that never took off cannot count as landed.
            boolean[] flew = {false, false};
            assertTrue(Arena.tickUntil(probe, 3000, () -> {
                if (boss.flying()) flew[0] = true;
                else if (flew[0]) flew[1] = true;
                return flew[1] && probe.hitBy("end_energy_beam") && probe.hitBy("end_energy_pulse");
            }), "flew " + flew[0] + " landed " + flew[1] + " hits: " + probe);
            // Exactly one entity must be reported removed: the boss spawned above.
            assertEquals("1 Leerenschwinge-Entities entfernt.", Arena.command("/leerenschwinge clear", 0.5).strip());
            assertTrue(boss.isRemoved());
        } finally {
            Arena.clear(probe, boss);
        }
    }
}
