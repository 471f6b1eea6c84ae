/*
 * Checks how wave mobs spawn. Per-mob settings give a name, size and equipment, and profile boosts
 * raise health and damage. Mobs that do not all appear at activation join over the next ticks.
 * RANDOM wave mode builds its waves from a pool. The HELMET rule is given to both the zombie and
 * the creeper entries, and only the zombie ends up wearing it.
 */
package de.selrivik.gateway_of_doom.entity;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;
import de.selrivik.gateway_of_doom.TestHost;
import de.selrivik.gateway_of_doom.entity.GatewayPortalEntity.GatewayState;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class GatewaySpawnTest {
    /**
     * The rule names minecraft:zombie as mobType, so the creepers that list it stay bare; 100
     * percent makes the zombie's helmet certain.
     */
    private static final String HELMET = "{\"mobType\":\"minecraft:zombie\",\"itemType\":\"minecraft:iron_helmet\",\"slot\":\"head\",\"chancePercent\":100}";

    @AfterEach
    void cleanup() {
        Rig.cleanup();
    }

    static String type(Mob mob) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).getPath();
    }

    @Test
    void waveMobsGetTheirSettingsAndTheRestWaitsInTheRetryQueue() {
        Rig.stand(2100, 10);
        GatewayPortalEntity portal = Rig.open(2100, 0, Rig.snapshot(p -> {
            // A 50 percent health boost takes a zombie or creeper from 20 to 30 health, and a 100
            // percent damage boost takes the zombie's attack from 3 to 6.
            p.addProperty("healthBoostPercent", 50);
            p.addProperty("damageBoostPercent", 100);
            p.add("waves", JsonParser.parseString("[{\"timeLimitSeconds\":600,\"mobs\":["
                    + "{\"type\":\"minecraft:zombie\",\"count\":1,\"settings\":{\"customName\":\"Grim\",\"sizeScale\":1.5,\"equipment\":[" + HELMET + "]}},"
                    + "{\"type\":\"minecraft:creeper\",\"count\":4,\"settings\":{\"equipment\":[" + HELMET + "]}}]}]"));
            p.getAsJsonObject("boss").addProperty("enabled", false);
        }), null);
        Rig.tickUntil(() -> portal.getGatewayState() == GatewayState.ACTIVE, 200);
        // Only two of the five mobs exist when the wave turns active.
        assertEquals(2, portal.trackedMobIds().size());
        // The other three join within ten ticks.
        Rig.tickUntil(() -> portal.trackedMobIds().size() == 5, 10);
        List<Mob> mobs = Rig.mobs(portal);
        Mob zombie = mobs.stream().filter(m -> m.getType() == EntityTypes.ZOMBIE).findFirst().orElseThrow();
        assertEquals("Grim", zombie.getCustomName().getString());
        assertEquals(30.0F, zombie.getMaxHealth());
        assertEquals(30.0F, zombie.getHealth());
        assertEquals(6.0, zombie.getAttributeValue(Attributes.ATTACK_DAMAGE));
        assertEquals(1.5, zombie.getAttributeValue(Attributes.SCALE));
        // The default zombie height of 1.95 scaled by 1.5.
        assertEquals(1.95F * 1.5F, zombie.getBbHeight(), 1e-4);
        assertTrue(zombie.getItemBySlot(EquipmentSlot.HEAD).is(Items.IRON_HELMET));
        // Wave mobs carry slow falling after spawning.
        assertTrue(zombie.hasEffect(BuiltInRegistries.MOB_EFFECT.get(net.minecraft.resources.Identifier.withDefaultNamespace("slow_falling")).orElseThrow()));
        List<Mob> creepers = mobs.stream().filter(m -> type(m).equals("creeper")).toList();
        assertEquals(4, creepers.size());
        for (Mob creeper : creepers) {
            assertTrue(creeper.getItemBySlot(EquipmentSlot.HEAD).isEmpty());
            assertEquals(30.0F, creeper.getMaxHealth());
            assertNull(creeper.getCustomName());
        }
    }

    @Test
    void randomModeBuildsItsWavesFromThePool() {
        Rig.stand(2200, 10);
        GatewayPortalEntity portal = Rig.open(2200, 0, Rig.snapshot(p -> {
            p.addProperty("waveMode", "RANDOM");
            // Minimum and maximum are equal and growth is 0, so there are exactly two waves of
            // exactly three husks.
            p.add("random", JsonParser.parseString("{\"minWaves\":2,\"maxWaves\":2,\"minMobsPerWave\":3,\"maxMobsPerWave\":3,"
                    + "\"countGrowthPerWave\":0,\"waveTimeLimitSeconds\":600,\"pool\":[{\"type\":\"minecraft:husk\"}]}"));
            p.getAsJsonObject("boss").addProperty("enabled", false);
        }), null);
        for (int wave = 0; wave < 2; wave++) {
            Rig.tickUntil(() -> portal.getGatewayState() == GatewayState.ACTIVE && portal.trackedMobIds().size() == 3, 200);
            assertTrue(Rig.mobs(portal).stream().allMatch(m -> type(m).equals("husk")));
            Rig.mobs(portal).forEach(Rig::kill);
            // Two ticks after the kills let the portal move on; after the second wave, with no
            // boss, it completes.
            TestHost.tick(2);
        }
        assertEquals(GatewayState.COMPLETED, portal.getGatewayState());
    }
}
