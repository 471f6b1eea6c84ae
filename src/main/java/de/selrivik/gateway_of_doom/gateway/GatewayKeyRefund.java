/*
 * Hands one copy of a key item back, either into its owner's inventory or as a dropped item
 * entity. Each method returns whether the item ended up placed. returnKey prefers an online owner
 * and falls back to a drop that only that owner can pick up. dropGuidedKey places an unlocked,
 * motionless copy at an exact point. Both treat an empty stack as already done and work on a copy,
 * so the caller's stack is left unchanged.
 */
package de.selrivik.gateway_of_doom.gateway;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** Keeps a returned key attached to its owner as a drop that never despawns and cannot be destroyed. */
public final class GatewayKeyRefund {
    private GatewayKeyRefund() {
    }

    /**
     * An unresolvable or null ownerId skips the inventory step and drops at fallbackPosition in
     * the given level.
     */
    public static boolean returnKey(ServerLevel level, UUID ownerId, ItemStack original, Vec3 fallbackPosition) {
        if (original.isEmpty()) {
            return true;
        }
        ItemStack stack = original.copy();
        stack.setCount(1);
        ServerPlayer owner = ownerId == null ? null : level.getServer().getPlayerList().getPlayer(ownerId);
        if (owner != null) {
            // Inventory.add shrinks the copy by whatever fits, so an emptied copy means the whole
            // key went in. Only a leftover is dropped, and it spawns at the owner's position in
            // the owner's level.
            owner.getInventory().add(stack);
            if (stack.isEmpty()) {
                return true;
            }
            level = owner.level();
            fallbackPosition = owner.position();
        }
        // The half-block lift keeps the drop from starting inside the floor the position rests on.
        ItemEntity drop = new ItemEntity(level, fallbackPosition.x, fallbackPosition.y + 0.5, fallbackPosition.z, stack);
        // Only the player with this UUID can collect the drop; a null ownerId leaves the target
        // unset.
        drop.setTarget(ownerId);
        drop.setNoPickUpDelay();
        drop.setUnlimitedLifetime();
        drop.setPermanentlyInvulnerable(true);
        return level.addFreshEntity(drop);
    }

    public static boolean dropGuidedKey(ServerLevel level, ItemStack original, Vec3 position) {
        if (original.isEmpty()) {
            return true;
        }
        ItemStack stack = original.copy();
        stack.setCount(1);
        ItemEntity drop = new ItemEntity(level, position.x, position.y, position.z, stack);
        // The constructor gives the item a random scatter, so zeroing the motion keeps the key
        // exactly at the requested point.
        drop.setDeltaMovement(Vec3.ZERO);
        drop.setNoPickUpDelay();
        return level.addFreshEntity(drop);
    }
}
