/*
 * A stateless helper that moves a grounded mob one horizontal step. It only sets velocity after
 * the destination passes every check. When step returns false, the velocity is left unchanged.
 */
package de.selrivik.gateway_of_doom.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class BossMovement {
    private BossMovement() {}

    /**
     * Applies one horizontal movement step if the destination is inside the world border, free of collisions
     * and liquids, and fully supported by sturdy, safe ground. Returns whether the step was applied.
     */
    public static boolean step(Mob boss, Vec3 direction, double speed) {
        if (!boss.onGround() || direction.lengthSqr() < 1.0E-8) return false;
        // Flattening then normalizing makes speed alone set the step length; vertical velocity is
        // preserved below.
        Vec3 horizontal = direction.multiply(1D, 0D, 1D).normalize().scale(speed);
        AABB box = boss.getBoundingBox().move(horizontal);
        Level level = boss.level();
        if (!level.getWorldBorder().isWithinBounds(box) || !level.noCollision(boss, box) || level.containsAnyLiquid(box)) return false;
        // Samples the block layer 0.05 below the feet under the moved box. The box is inset by
        // 0.02 so blocks merely touching its edges are not counted. An unloaded chunk anywhere in
        // this area refuses the step.
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX + .02, boss.getY() - .05, box.minZ + .02), BlockPos.containing(box.maxX - .02, boss.getY() - .05, box.maxZ - .02))) {
            if (!level.hasChunkAt(pos)) return false;
            BlockState state = level.getBlockState(pos);
            if (!state.isFaceSturdy(level, pos, Direction.UP) || !state.getFluidState().isEmpty()
                    || state.is(Blocks.MAGMA_BLOCK) || state.is(Blocks.FIRE) || state.is(Blocks.SOUL_FIRE)) return false;
        }
        // Only velocity is set here; the position changes when the mob's own movement update
        // applies it.
        boss.setDeltaMovement(horizontal.x, boss.getDeltaMovement().y, horizontal.z);
        return true;
    }
}
