/*
 * Finds a player who holds a ranged weapon in either hand and whose line of sight, within 32
 * blocks, hits a given rogue before any solid block. aimingPlayer scans nearby players and hands
 * each one to aimsAt. aimsAt first checks the held items through rangedWeapon, then casts one
 * entity ray and one block ray from the eyes.
 */
package de.selrivik.gateway_of_doom.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/** Detects nearby players who are aiming a ranged weapon at a rogue. */
public final class RogueThreats {
    private RogueThreats() {
    }

    /** Covers ranged weapon items and anything with a bow, crossbow or spear use animation. */
    public static boolean rangedWeapon(ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (stack.getItem() instanceof ProjectileWeaponItem
                || stack.getItem() instanceof TridentItem) return true;
        // Items of other classes still count when their use animation is one of the named enum
        // constants, which are matched by name.
        String animation = stack.getUseAnimation().name();
        return animation.equals("BOW") || animation.equals("CROSSBOW") || animation.equals("SPEAR");
    }

    /**
     * Returns the first qualifying player in the order the level lists them, or null if there is
     * none. Dead, creative and spectating players are dropped before any ray is cast.
     */
    public static Player aimingPlayer(ServerLevel level, RogueEntity rogue) {
        for (Player player : level.getEntitiesOfClass(Player.class,
                rogue.getBoundingBox().inflate(32.0),
                p -> p.isAlive() && !p.isCreative() && !p.isSpectator())) {
            if (aimsAt(level, player, rogue)) return player;
        }
        return null;
    }

    public static boolean aimsAt(ServerLevel level, Player player, RogueEntity rogue) {
        if (!rangedWeapon(player.getMainHandItem()) && !rangedWeapon(player.getOffhandItem())) {
            return false;
        }
        Vec3 eye = player.getEyePosition();
        Vec3 ray = player.getLookAngle().scale(32.0);
        Vec3 end = eye.add(ray);
        // The last argument is the squared reach, 32 squared, which matches the ray length. Only
        // the nearest pickable entity on the ray is returned and compared with the rogue.
        EntityHitResult entityHit = ProjectileUtil.getEntityHitResult(player, eye, end,
                player.getBoundingBox().expandTowards(ray).inflate(1.0),
                entity -> entity != player && entity.isPickable() && !entity.isSpectator(), 32.0 * 32.0);
        if (entityHit == null || entityHit.getEntity() != rogue) return false;
        BlockHitResult blockHit = level.clip(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // The rogue counts as aimed at only when its hit point is no farther than the block hit on
        // the same ray. The small tolerance settles a tie in favour of the rogue.
        return eye.distanceToSqr(entityHit.getLocation())
                <= eye.distanceToSqr(blockHit.getLocation()) + 1.0E-4;
    }
}
