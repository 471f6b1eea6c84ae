// Stand-in for Fabric API's PlayerBlockBreakEvents: BEFORE, asked before a player breaks a block; any false cancels the break.
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Only BEFORE exists here; the library's class also has AFTER and CANCELED events.
 */
public final class PlayerBlockBreakEvents {
    private PlayerBlockBreakEvents() {}

    public static final Event<Before> BEFORE = EventFactory.createArrayBacked(Before.class, callbacks -> (level, player, pos, state, blockEntity) -> {
        for (Before callback : callbacks) {
            if (!callback.beforeBlockBreak(level, player, pos, state, blockEntity)) return false;
        }
        return true;
    });

    @FunctionalInterface
    public interface Before {
        boolean beforeBlockBreak(Level level, Player player, BlockPos pos, BlockState state, BlockEntity blockEntity);
    }
}
