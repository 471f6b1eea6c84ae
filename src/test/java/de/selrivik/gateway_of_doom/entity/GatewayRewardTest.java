/*
 * Checks that RANDOM_POOL rewards drop as item entities, with a stack larger than the item limit
 * split into several entities, plus a single experience orb. The profile has no waves and no boss,
 * so the portal completes soon after opening. cleanup discards the items and orbs inside AREA so
 * later tests count only their own drops.
 */
package de.selrivik.gateway_of_doom.entity;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import de.selrivik.gateway_of_doom.TestHost;
import de.selrivik.gateway_of_doom.entity.GatewayPortalEntity.GatewayState;
import java.util.List;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class GatewayRewardTest {
    /**
     * An 80 by 50 by 80 block box centred on the portal at x 2300, z 0.
     */
    private static final AABB AREA = new AABB(2260, 40, -40, 2340, 90, 40);

    @AfterEach
    void cleanup() {
        Rig.cleanup();
        Rig.level().getEntitiesOfClass(Entity.class, AREA, e -> e instanceof ItemEntity || e instanceof ExperienceOrb).forEach(Entity::discard);
    }

    /**
     * The registry path of the dropped item, for example "diamond" for minecraft:diamond.
     */
    static String id(ItemEntity item) {
        return BuiltInRegistries.ITEM.getKey(item.getItem().getItem()).getPath();
    }

    @Test
    void randomPoolRewardsArriveAsStacksOverTicksWithTheXp() {
        Rig.stand(2300, 20);
        GatewayPortalEntity portal = Rig.open(2300, 0, Rig.snapshot(p -> {
            p.add("waves", new JsonArray());
            p.getAsJsonObject("boss").addProperty("enabled", false);
            // With exactly two rolls, two entries and duplicates off, each entry is rolled once,
            // and a 100 percent drop chance makes both drop.
            p.addProperty("rewardMode", "RANDOM_POOL");
            p.addProperty("minRewardRolls", 2);
            p.addProperty("maxRewardRolls", 2);
            p.addProperty("duplicateRewardsAllowed", false);
            p.add("rewards", JsonParser.parseString("[{\"item\":\"minecraft:diamond\",\"minCount\":70,\"maxCount\":70,\"dropChancePercent\":100,\"weight\":1},"
                    + "{\"item\":\"minecraft:emerald\",\"minCount\":3,\"maxCount\":3,\"dropChancePercent\":100,\"weight\":1}]"));
        }), null);
        Rig.tickUntil(() -> portal.getGatewayState() == GatewayState.COMPLETED, 200);
        // Two more ticks give the rewards, which arrive over several ticks, time to appear.
        TestHost.tick(2);
        List<ItemEntity> items = Rig.level().getEntitiesOfClass(ItemEntity.class, AREA);
        // 70 diamonds exceed the 64-item stack limit, so they arrive as a stack of 64 followed by
        // one of 6.
        assertEquals(List.of(64, 6), items.stream().filter(i -> id(i).equals("diamond")).map(i -> i.getItem().getCount()).toList());
        assertEquals(3, items.stream().filter(i -> id(i).equals("emerald")).mapToInt(i -> i.getItem().getCount()).sum());
        assertEquals(1, Rig.level().getEntitiesOfClass(ExperienceOrb.class, AREA).size());
    }
}
