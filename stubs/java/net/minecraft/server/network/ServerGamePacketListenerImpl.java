// Stand-in for Minecraft's ServerGamePacketListenerImpl: a joined player's connection; handles use, place and break actions.
package net.minecraft.server.network;

import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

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
        BlockHitResult hit = packet.getHitResult();
        ItemStack stack = player.getItemInHand(packet.getHand());
        // Only the event, the block's item-free use and block placement are tried. Minecraft first
        // lets the held item act on the block.
        if (UseBlockCallback.EVENT.invoker().interact(player, level, packet.getHand(), hit) == InteractionResult.PASS
                && level.getBlockState(hit.getBlockPos()).useWithoutItem(level, player, hit) == InteractionResult.PASS
                && stack.getItem() instanceof BlockItem item)
            item.place(new BlockPlaceContext(level, player, packet.getHand(), stack, beside(hit.getBlockPos(), hit.getDirection())));
    }

    private static BlockPos beside(BlockPos pos, Direction face) {
        return switch (face) {
            case UP -> pos.above();
            case DOWN -> pos.below();
            case NORTH -> pos.offset(0, 0, -1);
            case SOUTH -> pos.offset(0, 0, 1);
            case WEST -> pos.offset(-1, 0, 0);
            case EAST -> pos.offset(1, 0, 0);
        };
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
