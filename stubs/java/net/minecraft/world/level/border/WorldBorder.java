// Stand-in for Minecraft's WorldBorder: a square border around the origin.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

public class WorldBorder {
    /**
     * Fixed at the default size around the origin; Minecraft's border can move and resize.
     */
    private final double size = 59999968;

    public boolean isWithinBounds(double x, double z) {
        return Math.abs(x) < size / 2 && Math.abs(z) < size / 2;
    }

    public boolean isWithinBounds(BlockPos pos) {
        return isWithinBounds(pos.getX() + 0.5, pos.getZ() + 0.5);
    }

    public boolean isWithinBounds(AABB box) {
        return isWithinBounds(box.minX, box.minZ) && isWithinBounds(box.maxX, box.maxZ);
    }
}
