// Stand-in for Minecraft's BlockColors: the tint sources of blocks; no block is tinted.
package net.minecraft.client.color.block;

import java.util.List;
import net.minecraft.world.level.block.state.BlockState;

public class BlockColors {
    public List<BlockTintSource> getTintSources(BlockState state) {
        return List.of();
    }
}
