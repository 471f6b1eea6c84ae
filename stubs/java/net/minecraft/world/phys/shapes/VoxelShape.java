// Stand-in for Minecraft's VoxelShape: a block's collision shape (empty or the full cube).
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.world.phys.AABB;

public record VoxelShape(List<AABB> toAabbs) {
    public static final VoxelShape EMPTY = new VoxelShape(List.of()), BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    public boolean isEmpty() {
        return toAabbs.isEmpty();
    }
}
