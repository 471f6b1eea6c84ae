/*
 * Compares a zombie spawned by a gateway wave with a plain zombie in daylight. The gateway zombie
 * must not catch fire, and it must drop no rotten flesh unless the profile's vanilla loot flag is
 * on. waveMob opens a gateway with one wave and one zombie at the given x and returns that mob;
 * lootOf kills a mob and collects rotten flesh around it. A last test loads an entity from a saved
 * id.
 */
package de.selrivik.gateway_of_doom.entity;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;
import de.selrivik.gateway_of_doom.TestHost;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.ValueInput;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class GatewayMobMixinTest {
    @AfterEach
    void cleanup() {
        Rig.cleanup();
    }

    static Mob waveMob(double x, boolean vanillaLoot) {
        Rig.stand(x, 8);
        GatewayPortalEntity portal = Rig.open(x, 0, Rig.snapshot(p -> {
            p.add("waves", JsonParser.parseString("[{\"timeLimitSeconds\":600,\"mobs\":[{\"type\":\"minecraft:zombie\",\"count\":1}]}]"));
            p.addProperty("waveMobVanillaLootEnabled", vanillaLoot);
        }), null);
        // The gateway must be ACTIVE with exactly one tracked mob before that mob is returned.
        Rig.tickUntil(() -> portal.getGatewayState() == GatewayPortalEntity.GatewayState.ACTIVE && portal.trackedMobIds().size() == 1, 200);
        return Rig.mobs(portal).getFirst();
    }

    static List<ItemEntity> lootOf(Mob mob) {
        Rig.kill(mob);
        // Only rotten flesh within one block of the mob's bounding box is counted, so other drops
        // do not affect the result.
        return Rig.level().getEntitiesOfClass(ItemEntity.class, mob.getBoundingBox().inflate(1), i -> i.getItem().is(Items.ROTTEN_FLESH));
    }

    @Test
    void gatewayMobsNeitherBurnByDayNorDropLootUnlessTheProfileAllowsIt() {
        // The plain zombie is expected to be burning at day time 1000.
        Rig.level().setDayTime(1000);
        Mob gatewayZombie = waveMob(2450, false);
        Mob plainZombie = EntityTypes.ZOMBIE.create(Rig.level(), EntitySpawnReason.COMMAND);
        plainZombie.snapTo(2440, 64, -10, 0, 0);
        Rig.level().addFreshEntity(plainZombie);
        TestHost.tick(2);
        assertTrue(plainZombie.isOnFire());
        assertFalse(gatewayZombie.isOnFire());
        assertTrue(lootOf(gatewayZombie).isEmpty());
        List<ItemEntity> plainLoot = lootOf(plainZombie);
        assertEquals(1, plainLoot.size());
        // Loot and the first gateway are removed before the second gateway opens at the same x, so
        // old drops are not counted again.
        plainLoot.forEach(Entity::discard);
        Rig.cleanup();

        List<ItemEntity> allowed = lootOf(waveMob(2450, true));
        assertEquals(1, allowed.size());
        allowed.forEach(Entity::discard);
    }

    @Test
    void oldSavedIdsLoadAsTheCurrentTypes() {
        CompoundTag saved = new CompoundTag();
        saved.put("id", new StringTag("gateway_of_doom:azure_blade"));
        // The id azure_blade in saved data must load as an AzureBladeEntity.
        assertInstanceOf(AzureBladeEntity.class, EntityType.create(new ValueInput(saved), Rig.level(), EntitySpawnReason.LOAD).orElseThrow());
    }
}
