/*
 * Holds timing constants for a boss teleport move and picks a safe landing spot behind its target.
 * findLanding tries points opposite the target's facing under Minecraft's yaw convention, from
 * radius 3.2 out to 4.8 and at widening angle offsets up to 60 degrees, scanning each from 3
 * blocks above to 4 below the target's feet, and returns the first point safeLanding accepts or
 * null. safeLanding demands 2.8 to 6 blocks from the target, room inside world height and border,
 * loaded chunks, a sturdy dry non-hazardous floor, a free box without liquid or hazards, and no
 * other living entity there.
 */
package de.selrivik.gateway_of_doom.sensenmanntest;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class SoulStep {
    public static final double MIN_DISTANCE = 10.0D;
    public static final int DISTANT_TICKS = 100;
    public static final int WINDUP = 20;
    /**
     * Timeline: windup ends at 20, move at 23, reappear at 26, whole move lasts 34 ticks.
     */
    public static final int MOVE = WINDUP + 3;
    public static final int REAPPEAR = MOVE + 3;
    public static final int DURATION = REAPPEAR + 8;
    public static final int MIN_COOLDOWN = 240;
    public static final int COOLDOWN_VARIATION = 121;
    public static final int FAILED_RETRY = 100;
    public static final int RECOVERY = 20;

    private SoulStep() {}

    public static Vec3 findLanding(ServerLevel level, SensenmannEntity boss, LivingEntity target) {
        double yaw = Math.toRadians(target.getYRot());
        for (double radius : new double[]{3.2D, 3.6D, 4.2D, 4.8D}) {
            for (int offset : new int[]{0, 15, -15, 30, -30, 45, -45, 60, -60}) {
                double angle = yaw + Math.toRadians(offset);
                double x = target.getX() + Math.sin(angle) * radius;
                double z = target.getZ() - Math.cos(angle) * radius;
                // Scanning downward returns the highest valid level at each point first.
                for (int y = (int)Math.floor(target.getY()) + 3; y >= (int)Math.floor(target.getY()) - 4; y--) {
                    Vec3 position = new Vec3(x, y, z);
                    if (safeLanding(level, boss, target, position)) return position;
                }
            }
        }
        return null;
    }

    public static boolean isBehind(LivingEntity target, Vec3 pos) {
        double dx = pos.x - target.getX();
        double dz = pos.z - target.getZ();
        double length = Math.hypot(dx, dz);
        double yaw = Math.toRadians(target.getYRot());
        // Dot product of the horizontal offset with the backward direction; 0.499 accepts about 60
        // degrees either side of directly behind, matching findLanding's widest offset.
        return length > 0.01D && (dx * Math.sin(yaw) - dz * Math.cos(yaw)) / length >= 0.499D;
    }

    public static boolean safeLanding(ServerLevel level, SensenmannEntity boss, LivingEntity target, Vec3 pos) {
        double distance = pos.distanceToSqr(target.position());
        // Squared comparison keeps the landing between 2.8 and 6 blocks away.
        if (distance < 2.8D * 2.8D || distance > 6.0D * 6.0D) return false;
        // Boss hitbox moved so its position sits at pos.
        AABB box = boss.getBoundingBox().move(pos.subtract(boss.position()));
        if (box.minY <= level.getMinY() || box.maxY >= level.getMaxY() || !level.getWorldBorder().isWithinBounds(box)) return false;
        // Shifting block coordinates by 4 gives chunk coordinates; every chunk the box touches
        // must be loaded.
        for (int cx = (int)Math.floor(box.minX) >> 4; cx <= (int)Math.floor(box.maxX) >> 4; cx++) {
            for (int cz = (int)Math.floor(box.minZ) >> 4; cz <= (int)Math.floor(box.maxZ) >> 4; cz++) {
                if (!level.hasChunk(cx, cz)) return false;
            }
        }
        // Floor layer just below pos, inset 0.08 so blocks only grazed at the box edge are
        // ignored.
        for (BlockPos floor : BlockPos.betweenClosed(
            BlockPos.containing(box.minX + 0.08D, pos.y - 0.05D, box.minZ + 0.08D),
            BlockPos.containing(box.maxX - 0.08D, pos.y - 0.05D, box.maxZ - 0.08D))) {
            BlockState state = level.getBlockState(floor);
            if (!state.isFaceSturdy(level, floor, Direction.UP) || !state.getFluidState().isEmpty() || hazardous(state)) return false;
        }
        if (!level.noCollision(boss, box) || level.containsAnyLiquid(box)) return false;
        for (BlockPos block : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ), BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            if (hazardous(level.getBlockState(block))) return false;
        }
        // Slight inflation rejects spots where another living entity is just touching the box.
        return level.getEntitiesOfClass(LivingEntity.class, box.inflate(0.12D), entity -> entity != boss && entity.isAlive()).isEmpty();
    }

    private static boolean hazardous(BlockState state) {
        return state.is(Blocks.MAGMA_BLOCK)
            || state.is(Blocks.CACTUS)
            || state.is(Blocks.CAMPFIRE)
            || state.is(Blocks.SOUL_CAMPFIRE)
            || state.is(Blocks.FIRE)
            || state.is(Blocks.SOUL_FIRE)
            || state.is(Blocks.WITHER_ROSE)
            || state.is(Blocks.SWEET_BERRY_BUSH)
            || state.is(Blocks.POWDER_SNOW);
    }
}
