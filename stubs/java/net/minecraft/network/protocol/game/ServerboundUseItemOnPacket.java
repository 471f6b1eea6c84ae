// Stand-in for Minecraft's ServerboundUseItemOnPacket: the player uses a hand on a block.
package net.minecraft.network.protocol.game;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;

public record ServerboundUseItemOnPacket(InteractionHand getHand, BlockHitResult getHitResult) {
}
