/*
 * Server-side helpers over the test host's single player and its level. Command tests use them to
 * count eye items by profile, find dropped items and the one live gateway, and return the world to
 * a known state after each test.
 */
package de.selrivik.gateway_of_doom.command;

import de.selrivik.gateway_of_doom.TestHost;
import de.selrivik.gateway_of_doom.api.GatewayApi;
import de.selrivik.gateway_of_doom.entity.GatewayPortalEntity;
import de.selrivik.gateway_of_doom.entity.ThrownGatewayEntity;
import de.selrivik.gateway_of_doom.item.EyeData;
import de.selrivik.gateway_of_doom.item.ModComponents;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;

/** Shared helpers of the eyes/command/api/events tests. */
public final class Eyes {
    private Eyes() {}

    public static ServerPlayer player() {
        return TestHost.host().player;
    }

    /**
     * Sums stack counts, not stacks, over every slot whose EYE_DATA profile id equals the given
     * one; for example stacks of 2 and 1 give 3. Stacks without the component are skipped.
     */
    public static int eyesInInventory(String profile) {
        int n = 0;
        for (int i = 0; i < player().getInventory().getContainerSize(); i++) {
            EyeData data = player().getInventory().getItem(i).get(ModComponents.EYE_DATA);
            if (data != null && data.profileId().equals(profile)) n += player().getInventory().getItem(i).getCount();
        }
        return n;
    }

    public static List<ItemEntity> droppedItems() {
        List<ItemEntity> items = new ArrayList<>();
        // Only the player's current level is searched, and entities already removed are left out.
        for (Entity e : player().level().getAllEntities()) if (e instanceof ItemEntity item && !e.isRemoved()) items.add(item);
        return items;
    }

    public static GatewayPortalEntity onlyGateway() {
        List<GatewayPortalEntity> all = GatewayApi.activeGateways();
        // Fails with the actual count instead of returning the first of several, so a test notices
        // extra or missing gateways.
        if (all.size() != 1) throw new AssertionError("gateways: " + all.size());
        return all.getFirst();
    }

    /** Empties inventory and hands, removes dropped items, flying eyes and gateways, puts the player back. */
    public static void reset() {
        ServerPlayer p = player();
        // Setting each stack's count to zero empties every slot in place.
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) p.getInventory().getItem(i).setCount(0);
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // Items and thrown eyes are discarded in every level; gateways and tagged mobs are left to
        // the cleanup command.
        for (ServerLevel level : TestHost.host().server.getAllLevels())
            for (Entity e : level.getAllEntities()) if (e instanceof ItemEntity || e instanceof ThrownGatewayEntity) e.discard();
        TestHost.run("/doom cleanup");
        // The player returns to survival at 0, 64, 0 in the overworld with full health.
        p.setGameMode(GameType.SURVIVAL);
        p.teleportTo(TestHost.host().server.overworld(), 0, 64, 0);
        p.setHealth(p.getMaxHealth());
    }
}
