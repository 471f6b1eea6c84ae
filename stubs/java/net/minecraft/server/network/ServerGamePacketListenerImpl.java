// Stand-in for Minecraft's ServerGamePacketListenerImpl: a joined player's connection; handles use and break actions.
package net.minecraft.server.network;

import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.state.BlockState;

public class ServerGamePacketListenerImpl {
    public ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public void handleUseItem(ServerboundUseItemPacket packet) {
        ServerLevel level = player.level();
        InteractionHand hand = packet.getHand();
        if (UseItemCallback.EVENT.invoker().interact(player, level, hand) == InteractionResult.PASS)
            player.getItemInHand(hand).getItem().use(level, player, hand);
    }

    public void handleUseItemOn(ServerboundUseItemOnPacket packet) {
        ServerLevel level = player.level();
        if (UseBlockCallback.EVENT.invoker().interact(player, level, packet.getHand(), packet.getHitResult()) == InteractionResult.PASS)
            level.getBlockState(packet.getHitResult().getBlockPos()).useWithoutItem(level, player, packet.getHitResult());
    }

    public void handlePlayerAction(ServerboundPlayerActionPacket packet) {
        ServerLevel level = player.level();
        BlockPos pos = packet.getPos();
        BlockState state = level.getBlockState(pos);
        if (packet.getAction() == ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK) {
            AttackBlockCallback.EVENT.invoker().interact(player, level, InteractionHand.MAIN_HAND, pos, packet.getDirection());
        } else if (PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(level, player, pos, state, null)) {
            level.destroyBlock(pos, true, player);
        }
    }
}
