/*
 * Picks a position where something can stand near an anchor. Candidate columns come from a
 * precomputed list of square rings, nearest first. A candidate must have its surrounding chunks
 * loaded, lie inside the world border and, optionally, avoid protected blocks. The scan then walks
 * down the column to a solid floor with two free blocks above it. That floor must anchor a
 * circular arena of limited holes and overhead clutter. The first candidate passing every test is
 * returned, or null if none does.
 */
package de.selrivik.gateway_of_doom.gateway;

import de.selrivik.gateway_of_doom.protection.PortalProtectionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Chooses a free, safe spot around an anchor, searching outward in square rings when the anchor
 * itself is unsuitable.
 */
final class GatewayPlacementFinder {
    /**
     * The arena is a circle of this radius around the floor block under the found position,
     * checked up to ARENA_HEIGHT blocks above it.
     */
    private static final int ARENA_RADIUS = 4;
    private static final int ARENA_HEIGHT = 6;
    private static final int FALLBACK_RADIUS = 4;
    private static final int MAX_GROUND_SEARCH = 80;
    /**
     * Built once: rings at distances 0 to 4 hold 1, 8, 16, 24 and 32 offsets, 81 candidates in
     * all.
     */
    private static final int[][] OFFSETS = spiralOffsets(FALLBACK_RADIUS);

    private GatewayPlacementFinder() {
    }

    static Vec3 findSafeSpot(ServerLevel level, Vec3 center) {
        return findSafeSpot(level, center, true);
    }

    /** Optionally skips candidates covered by portal protection. */
    static Vec3 findSafeSpot(ServerLevel level, Vec3 center, boolean avoidProtectedBlocks) {
        return findSafeSpot(level, center, avoidProtectedBlocks, ground -> true);
    }

    /**
     * The predicate sees the standing position, one block above the floor, and can veto it before
     * the arena is checked.
     */
    static Vec3 findSafeSpot(
            ServerLevel level,
            Vec3 center,
            boolean avoidProtectedBlocks,
            Predicate<Vec3> groundAllowed) {
        for (int[] offset : OFFSETS) {
            // Use block-column centers so each candidate maps cleanly onto its own column.
            Vec3 candidate = new Vec3(center.x + offset[0] + 0.5, center.y, center.z + offset[1] + 0.5);
            BlockPos candidatePos = BlockPos.containing(candidate);
            // Loaded-chunk checks come first so the later block reads never touch chunks that are
            // absent.
            if (!hasLoadedArena(level, candidatePos)
                    || !level.getWorldBorder().isWithinBounds(candidatePos)
                    || (avoidProtectedBlocks && PortalProtectionManager.isProtected(level, candidatePos))) {
                continue;
            }
            // Protection is tested again at the ground found, because it can lie well below the
            // candidate's height.
            Vec3 ground = findSafeGroundPosition(level, candidate);
            if (ground == null || !groundAllowed.test(ground)
                    || (avoidProtectedBlocks && PortalProtectionManager.isProtected(level, BlockPos.containing(ground)))) {
                continue;
            }
            // Arena checks are centred on the floor block itself, one below the standing position.
            BlockPos groundCenter = BlockPos.containing(ground.x, ground.y - 1.0, ground.z);
            if (hasSafeArena(level, groundCenter)) {
                return ground;
            }
        }
        return null;
    }

    private static boolean hasLoadedArena(ServerLevel level, BlockPos center) {
        // Shifting right by 4 is floor division by 16, so negative coordinates map correctly. For
        // example, x = -3 spans blocks -7 to 1, which fall in chunks -1 and 0. hasChunk only
        // reports chunks already present and does not load them.
        for (int cx = (center.getX() - ARENA_RADIUS) >> 4; cx <= (center.getX() + ARENA_RADIUS) >> 4; cx++) {
            for (int cz = (center.getZ() - ARENA_RADIUS) >> 4; cz <= (center.getZ() + ARENA_RADIUS) >> 4; cz++) {
                if (!level.getChunkSource().hasChunk(cx, cz)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static Vec3 findSafeGroundPosition(ServerLevel level, Vec3 pos) {
        // The start is clamped into the build range. The loop then scans at most MAX_GROUND_SEARCH
        // + 1 levels and stops at the world bottom.
        int startY = Math.min(level.getMaxY() - 1, Math.max(level.getMinY(), (int) Math.floor(pos.y)));
        for (int dy = 0; dy <= MAX_GROUND_SEARCH && startY - dy >= level.getMinY(); dy++) {
            BlockPos check = BlockPos.containing(pos.x, startY - dy, pos.z);
            BlockState below = level.getBlockState(check);
            // Dangerous floors are skipped rather than ending the search, so a lower floor in the
            // same column can still qualify.
            if (below.getCollisionShape(level, check).isEmpty()
                    || isDangerousBlock(level, below)) {
                continue;
            }

            BlockPos abovePos1 = check.above();
            BlockPos abovePos2 = check.above(2);
            BlockState above1 = level.getBlockState(abovePos1);
            BlockState above2 = level.getBlockState(abovePos2);
            if (above1.getCollisionShape(level, abovePos1).isEmpty()
                    && above2.getCollisionShape(level, abovePos2).isEmpty()
                    && !isDangerousBlock(level, above1)
                    && !isDangerousBlock(level, above2)) {
                // Stand on top of the solid block, keeping the original column.
                return new Vec3(pos.x, check.getY() + 1.0, pos.z);
            }
        }
        return null;
    }

    private static boolean hasSafeArena(ServerLevel level, BlockPos center) {
        // Only outer-ring cells are sampled for the ratios. The five cells within distance 1 of
        // the centre must be fully solid underfoot and empty for all six blocks above.
        int floorHoles = 0;
        int floorSamples = 0;
        int broadHeadBlocks = 0;
        int broadHeadSamples = 0;
        for (int dx = -ARENA_RADIUS; dx <= ARENA_RADIUS; dx++) {
            for (int dz = -ARENA_RADIUS; dz <= ARENA_RADIUS; dz++) {
                int horizontalDistanceSquared = dx * dx + dz * dz;
                if (horizontalDistanceSquared > ARENA_RADIUS * ARENA_RADIUS) {
                    continue; // keep the checked area circular
                }
                // With radius 4, the circle holds 49 cells: 5 body cells and 44 outer cells.
                boolean playerBody = horizontalDistanceSquared <= 1;
                BlockPos floor = center.offset(dx, 0, dz);
                if (!level.getWorldBorder().isWithinBounds(floor)) {
                    return false;
                }
                BlockState floorState = level.getBlockState(floor);
                boolean floorMissing = floorState.getCollisionShape(level, floor).isEmpty();
                if (isDangerousBlock(level, floorState)) {
                    return false;
                }
                // Holes are tolerated in the outer ring, but not under the player's body.
                if (floorMissing) {
                    if (playerBody) {
                        return false;
                    }
                    floorHoles++;
                }
                if (!playerBody) {
                    floorSamples++;
                }
                for (int dy = 1; dy <= ARENA_HEIGHT; dy++) {
                    BlockPos pos = center.offset(dx, dy, dz);
                    BlockState state = level.getBlockState(pos);
                    if (isDangerousBlock(level, state)) {
                        return false;
                    }
                    boolean blocked = !state.getCollisionShape(level, pos).isEmpty();
                    if (blocked) {
                        if (playerBody) {
                            return false;
                        }
                        broadHeadBlocks++;
                    }
                    if (!playerBody) {
                        broadHeadSamples++;
                    }
                }
            }
        }
        // Holes may cover at most 40% of the outer floor, and blocks at most 25% of the outer
        // headroom. With 44 outer cells, 17 holes pass (170 <= 176) but 18 fail, and 66 of 264
        // head cells may be blocked. The zero guards matter only if the radius leaves no outer
        // cells, as a radius of 1 would.
        return (floorSamples == 0 || floorHoles * 10 <= floorSamples * 4)
                && (broadHeadSamples == 0 || broadHeadBlocks * 4 <= broadHeadSamples);
    }

    private static boolean isDangerousBlock(ServerLevel level, BlockState state) {
        if (!state.getFluidState().isEmpty()) {
            return true;
        }
        // The Nether is recognised by comparing the dimension's identifier string.
        boolean nether = "minecraft:the_nether".equals(level.dimension().identifier().toString());
        if (nether && (state.is(Blocks.SOUL_SAND) || state.is(Blocks.SOUL_SOIL))) {
            // Soul sand and soul soil are ordinary Nether terrain and don't rule out a spot there.
            return false;
        }
        return state.is(Blocks.LAVA) || state.is(Blocks.WATER)
                || state.is(Blocks.SOUL_SAND) || state.is(Blocks.SOUL_SOIL)
                || state.is(Blocks.MAGMA_BLOCK) || state.is(Blocks.FIRE) || state.is(Blocks.SOUL_FIRE)
                || state.is(Blocks.CAMPFIRE) || state.is(Blocks.SOUL_CAMPFIRE)
                || state.is(Blocks.CACTUS) || state.is(Blocks.SWEET_BERRY_BUSH)
                || state.is(Blocks.POWDER_SNOW) || state.is(Blocks.COBWEB)
                || state.is(Blocks.WITHER_ROSE) || state.is(Blocks.NETHER_PORTAL)
                || state.is(Blocks.END_PORTAL) || state.is(Blocks.END_GATEWAY);
    }

    private static int[][] spiralOffsets(int radius) {
        List<int[]> offsets = new ArrayList<>();
        // Cells are grouped by Chebyshev distance. Within a ring they are ordered by dx, then dz,
        // so ties always resolve toward negative offsets first.
        for (int distance = 0; distance <= radius; distance++) {
            for (int dx = -distance; dx <= distance; dx++) {
                for (int dz = -distance; dz <= distance; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) == distance) {
                        offsets.add(new int[] {dx, dz});
                    }
                }
            }
        }
        return offsets.toArray(int[][]::new);
    }
}
