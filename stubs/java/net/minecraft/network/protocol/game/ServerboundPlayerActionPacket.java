// Stand-in for Minecraft's ServerboundPlayerActionPacket: the player hits or breaks a block.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public record ServerboundPlayerActionPacket(Action getAction, BlockPos getPos, Direction getDirection) {
    public enum Action { START_DESTROY_BLOCK, STOP_DESTROY_BLOCK }
}
