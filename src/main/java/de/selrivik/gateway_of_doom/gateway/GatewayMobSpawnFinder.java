/*
 * Searches for a spot where a mob can be placed near a portal center. find probes columns on
 * growing rings and scans each column downward for sturdy, non-hazardous ground whose space above
 * fits the mob's bounding box. If the column is open up to the center's height, it returns that
 * higher point so the mob drops in; otherwise it returns the floor point. It returns null when
 * nothing fits. obstructed reuses the same collision and leaf checks to test a mob where it
 * already stands.
 */
package de.selrivik.gateway_of_doom.gateway;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Finds landings with a wide XZ lateral search plus a separate vertical search around the portal. */
public final class GatewayMobSpawnFinder {
    /**
     * Rings are tried from nearest to farthest, so the closest valid landing wins.
     */
    private static final double[] RADII = {1.5, 3.5, 6.0, 9.0, 13.0, 18.0};
    /**
     * Twelve directions gives 30-degree steps, starting at the caller's angle.
     */
    private static final int DIRECTIONS = 12;
    private static final int MAX_DROP = 48;

    private GatewayMobSpawnFinder() {
    }

    public static Vec3 find(ServerLevel level, Mob mob, Vec3 center, double angle) {
        for (double radius : RADII) {
            for (int i = 0; i < DIRECTIONS; i++) {
                double theta = angle + i * Math.PI * 2.0 / DIRECTIONS;
                double x = center.x + Math.cos(theta) * radius;
                double z = center.z + Math.sin(theta) * radius;
                // The scan starts at the center's block height, but at least two below the build
                // limit, and goes down at most MAX_DROP blocks or to the world bottom.
                int startY = Math.min(level.getMaxY() - 2, (int) Math.floor(center.y));
                for (int y = startY; y >= Math.max(level.getMinY(), startY - MAX_DROP); y--) {
                    BlockPos feet = BlockPos.containing(x, y, z);
                    // An unloaded chunk ends this column, and the search moves to the next
                    // direction.
                    if (!level.hasChunkAt(feet)) {
                        break;
                    }
                    BlockState ground = level.getBlockState(feet);
                    // Rejected blocks such as canopy leaves are skipped rather than ending the
                    // column, so the scan can reach ground beneath them.
                    if (ground.is(BlockTags.LEAVES) || ground.is(BlockTags.LOGS) || hazardous(ground)
                            || !ground.isFaceSturdy(level, feet, Direction.UP)) {
                        continue;
                    }
                    Vec3 base = new Vec3(x, y + 1.0, z);
                    AABB onFloor = at(mob, base);
                    if (!clear(level, mob, onFloor)) {
                        continue;
                    }
                    // Example: center.y 70.3 and ground at y 64 give a base of 65; the box is
                    // stretched 5.3 upward and, if clear, the mob is placed at 70.3.
                    double airY = Math.max(base.y, center.y);
                    Vec3 falling = new Vec3(x, airY, z);
                    AABB fallBox = onFloor.expandTowards(0.0, airY - base.y, 0.0);
                    return clear(level, mob, fallBox) ? falling : base;
                }
            }
        }
        return null;
    }

    private static AABB at(Mob mob, Vec3 feet) {
        // Shifts the mob's current box so its feet sit at the given point. Shrinking it slightly
        // keeps faces that lie exactly on block boundaries from counting the neighbouring blocks.
        return mob.getBoundingBox().move(feet.subtract(mob.position())).deflate(0.001);
    }

    /** Reports whether the mob is stuck in colliding blocks or leaves, without probing blocks below it. */
    public static boolean obstructed(ServerLevel level, Mob mob) {
        // Shrinking by 0.05 keeps the block under the feet out of both checks.
        AABB box = mob.getBoundingBox().deflate(0.05);
        if (level.getBlockCollisions(mob, box).iterator().hasNext()) {
            return true;
        }
        for (BlockPos pos : BlockPos.betweenClosed(
                BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            // Leaves count only in loaded chunks; unloaded positions are ignored here.
            if (level.hasChunkAt(pos) && level.getBlockState(pos).is(BlockTags.LEAVES)) {
                return true;
            }
        }
        return false;
    }

    private static boolean clear(ServerLevel level, Mob mob, AABB box) {
        // Cheap bounds checks run first. A box above the build limit, below the bottom or outside
        // the world border is never clear.
        if (box.minY < level.getMinY() || box.maxY > level.getMaxY()
                || !level.getWorldBorder().isWithinBounds(box)) {
            return false;
        }
        for (BlockPos pos : BlockPos.betweenClosed(
                BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            if (!level.hasChunkAt(pos)) {
                return false;
            }
            BlockState state = level.getBlockState(pos);
            if (state.is(BlockTags.LEAVES) || hazardous(state)) {
                return false;
            }
        }
        // Runs last, after every covered block has passed the loaded, leaf and hazard tests.
        return level.getBlockCollisions(mob, box).iterator().hasNext() == false;
    }

    private static boolean hazardous(BlockState state) {
        // Any fluid counts, which also rejects waterlogged blocks.
        return !state.getFluidState().isEmpty()
                || state.is(Blocks.MAGMA_BLOCK) || state.is(Blocks.FIRE) || state.is(Blocks.SOUL_FIRE)
                || state.is(Blocks.CAMPFIRE) || state.is(Blocks.SOUL_CAMPFIRE) || state.is(Blocks.CACTUS)
                || state.is(Blocks.SWEET_BERRY_BUSH) || state.is(Blocks.POWDER_SNOW) || state.is(Blocks.COBWEB)
                || state.is(Blocks.WITHER_ROSE) || state.is(Blocks.NETHER_PORTAL)
                || state.is(Blocks.END_PORTAL) || state.is(Blocks.END_GATEWAY);
    }
}
