// Stand-in for Minecraft's ServerboundUseItemPacket: the player uses the item in a hand.
package net.minecraft.network.protocol.game;

import net.minecraft.world.InteractionHand;

public record ServerboundUseItemPacket(InteractionHand getHand) {
}
