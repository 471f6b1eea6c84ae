/*
 * Static movement helpers for melee mobs. bodyVisible casts a ray between body centres to test
 * visibility. closeDistance steps straight toward a nearby target without pathfinding, but only
 * when the ground ahead is solid, dry and free of collisions. It returns false whenever it
 * declines, leaving callers free to fall back to navigate, which pathfinds to the target's block.
 */
package de.selrivik.gateway_of_doom.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

final class MobMeleeMovement {
    private MobMeleeMovement() {
    }

    static boolean bodyVisible(Mob mob, Entity target) {
        // Targets in another level, or more than 128 blocks away, count as not visible. Squared
        // distances are compared, so no square root is needed.
        if (target.level() != mob.level() || mob.distanceToSqr(target) > 128.0D * 128.0D) {
            return false;
        }
        // The ray runs between the mid-heights of both bodies. It stops only on blocks with
        // collision shapes and ignores fluids.
        Vec3 from = mob.position().add(0.0D, mob.getBbHeight() * 0.5D, 0.0D);
        Vec3 to = target.position().add(0.0D, target.getBbHeight() * 0.5D, 0.0D);
        return mob.level().clip(new ClipContext(
                from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mob)).getType() == HitResult.Type.MISS;
    }

    static boolean closeDistance(Mob mob, LivingEntity target, double speed, double targetDistance) {
        Vec3 toTarget = target.position().subtract(mob.position());
        double horizontal = Math.hypot(toTarget.x, toTarget.z);
        // Acts only when the target is horizontally beyond 0.001 blocks, which guards the division
        // below, and within targetDistance + 1.5 (3.5 for a targetDistance of 2). The target must
        // also be at most 1.1 blocks up or down and in line of sight.
        if (horizontal < 0.001D || horizontal > targetDistance + 1.5D || Math.abs(toTarget.y) > 1.1D
                || !mob.hasLineOfSight(target)) {
            return false;
        }
        Vec3 normal = new Vec3(toTarget.x / horizontal, 0.0D, toTarget.z / horizontal);
        // The probe point sits 0.6 blocks ahead in the horizontal direction of the target.
        Vec3 step = mob.position().add(normal.scale(0.6D));
        BlockPos ground = BlockPos.containing(step.x, mob.getY() - 1.0D, step.z);
        // Declines when the block under the probe has no collision shape (a drop), holds fluid, or
        // when the mob's box moved to the probe would collide.
        if (mob.level().getBlockState(ground).getCollisionShape(mob.level(), ground).isEmpty()
                || !mob.level().getFluidState(ground).isEmpty()
                || !mob.level().noCollision(mob, mob.getBoundingBox().move(step.subtract(mob.position())))) {
            return false;
        }
        // Path navigation is stopped so it cannot override the direct move target set next.
        mob.getNavigation().stop();
        mob.getMoveControl().setWantedPosition(target.getX(), target.getY(), target.getZ(), speed);
        // Jumps when blocked sideways while standing and the target is more than 0.25 blocks
        // higher.
        if (mob.horizontalCollision && mob.onGround() && toTarget.y > 0.25D) {
            mob.getJumpControl().jump();
        }
        return true;
    }

    static void navigate(Mob mob, LivingEntity target, double speed) {
        // Truncation gives 0 for a 0.6-wide mob ((int)1.6 = 1) and 0.5 for a 1.4-wide mob
        // ((int)2.4 = 2). The target point is shifted by that offset in x and z.
        double attachmentOffset = (int)(mob.getBbWidth() + 1.0F) * 0.5D - 0.5D;
        BlockPos targetPos = BlockPos.containing(
                target.getX() - attachmentOffset, target.getY(), target.getZ() - attachmentOffset);
        mob.getNavigation().moveTo(mob.getNavigation().createPath(targetPos, 0), speed);
    }
}
