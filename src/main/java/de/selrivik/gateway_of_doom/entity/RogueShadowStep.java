/*
 * Finds a teleport spot behind a target for the rogue's shadow step. findLanding tries 60
 * candidates, nearest radius and straightest-behind angle first, at heights from one above to two
 * below the target's block, and returns the first that safeLanding accepts, or null. safeLanding
 * rejects spots outside 1.4 to 3 blocks, outside the rear cone, past world height, border or
 * loaded chunks, without a sturdy dry safe floor, or blocked, wet, hazardous or occupied.
 */
package de.selrivik.gateway_of_doom.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class RogueShadowStep {
    private RogueShadowStep() {}

    public static Vec3 findLanding(ServerLevel level, RogueEntity rogue, LivingEntity target) {
        double yaw = Math.toRadians(target.getYRot());
        for (double radius : new double[] {1.6, 2.0, 2.4}) {
            for (int offset : new int[] {0, 20, -20, 35, -35}) {
                double angle = yaw + Math.toRadians(offset);
                // The target faces (-sin yaw, cos yaw), so adding (sin, -cos) times radius puts
                // the candidate behind it.
                double x = target.getX() + Math.sin(angle) * radius;
                double z = target.getZ() - Math.cos(angle) * radius;
                // For a target on a whole block, radius 2.4 two blocks down lies about 3.12 away
                // and fails the 3-block limit.
                for (int y = (int) Math.floor(target.getY()) + 1;
                     y >= (int) Math.floor(target.getY()) - 2; y--) {
                    Vec3 position = new Vec3(x, y, z);
                    if (safeLanding(level, rogue, target, position)) return position;
                }
            }
        }
        return null;
    }

    public static boolean isBehind(LivingEntity target, Vec3 pos) {
        double dx = pos.x - target.getX(), dz = pos.z - target.getZ(), length = Math.hypot(dx, dz);
        double yaw = Math.toRadians(target.getYRot());
        // The unit offset's dot product with the backward direction must reach 0.80, about 37
        // degrees; the 35-degree offsets pass since cos 35 is about 0.82.
        return length > 0.01 && (dx * Math.sin(yaw) - dz * Math.cos(yaw)) / length >= 0.80;
    }

    public static boolean safeLanding(ServerLevel level, RogueEntity rogue, LivingEntity target, Vec3 pos) {
        double distance = pos.distanceToSqr(target.position());
        if (distance < 1.40 * 1.40 || distance > 3 * 3 || !isBehind(target, pos)) return false;
        AABB box = rogue.getBoundingBox().move(pos.subtract(rogue.position()));
        if (box.minY <= level.getMinY() || box.maxY >= level.getMaxY()
                || !level.getWorldBorder().isWithinBounds(box)) return false;
        // Every chunk the box touches must be loaded; block coordinate >> 4 gives the chunk index.
        for (int cx = (int) Math.floor(box.minX) >> 4; cx <= (int) Math.floor(box.maxX) >> 4; cx++)
            for (int cz = (int) Math.floor(box.minZ) >> 4; cz <= (int) Math.floor(box.maxZ) >> 4; cz++)
                if (!level.hasChunk(cx, cz)) return false;
        // The floor is the block layer just under the feet across the footprint, inset by 0.02 so
        // blocks the box only grazes are not required.
        for (BlockPos floor : BlockPos.betweenClosed(BlockPos.containing(
                box.minX + 0.02, pos.y - 0.05, box.minZ + 0.02),
                BlockPos.containing(box.maxX - 0.02, pos.y - 0.05, box.maxZ - 0.02))) {
            BlockState state = level.getBlockState(floor);
            if (!state.isFaceSturdy(level, floor, Direction.UP)
                    || !state.getFluidState().isEmpty() || hazardous(state)) return false;
        }
        if (!level.noCollision(rogue, box) || level.containsAnyLiquid(box)) return false;
        for (BlockPos block : BlockPos.betweenClosed(
                BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX, box.maxY, box.maxZ)))
            if (hazardous(level.getBlockState(block))) return false;
        // The 0.12 margin keeps the rogue from landing against another living entity.
        return level.getEntitiesOfClass(
                LivingEntity.class, box.inflate(0.12), entity -> entity != rogue && entity.isAlive()).isEmpty();
    }

    private static boolean hazardous(BlockState state) {
        return state.is(Blocks.MAGMA_BLOCK) || state.is(Blocks.CACTUS)
                || state.is(Blocks.CAMPFIRE) || state.is(Blocks.SOUL_CAMPFIRE)
                || state.is(Blocks.FIRE) || state.is(Blocks.SOUL_FIRE)
                || state.is(Blocks.WITHER_ROSE) || state.is(Blocks.SWEET_BERRY_BUSH)
                || state.is(Blocks.POWDER_SNOW);
    }
}
