// Stand-in for Minecraft's Path: a straight path to one target block (no pathfinding).
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;

public record Path(BlockPos getTarget) {
    public boolean canReach() { return true; }
}
