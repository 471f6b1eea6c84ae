/*
 * A block whose placement registers a chunk-sized protected area with PortalProtectionManager and
 * whose removal unregisters it. On the server, placement is refused when the manager says the
 * position cannot register. setPlacedBy registers with the placer as owner, while onPlace
 * registers any newly placed ward with no owner, including placements that come from no entity.
 * Using the ward sends the player a payload with the protected chunk bounds, the ward's and the
 * player's chunks, and the dimension id.
 */
package de.selrivik.gateway_of_doom.block;

import de.selrivik.gateway_of_doom.network.OpenWardMapS2CPayload;
import de.selrivik.gateway_of_doom.protection.PortalProtectionManager;

import java.util.function.BiConsumer;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public final class PortalWardBlock extends Block {
    private final int chunkSize;

    public PortalWardBlock(int chunkSize, BlockBehaviour.Properties properties) {
        super(properties);
        // Sizes outside 1 to 5 are clamped, so 0 becomes 1 and 9 becomes 5.
        this.chunkSize = Math.clamp(chunkSize, 1, 5);
    }

    public int chunkSize() {
        return chunkSize;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Returning null cancels the placement; on the client no check is made and the normal
        // state is returned.
        if (context.getLevel() instanceof ServerLevel level
                && !PortalProtectionManager.canRegister(level, context.getClickedPos())) return null;
        return super.getStateForPlacement(context);
    }

    @Override
    protected void onExplosionHit(BlockState state,
                                  ServerLevel level,
                                  BlockPos pos,
                                  Explosion explosion,
                                  BiConsumer<ItemStack, BlockPos> dropConsumer) {
        // Explosions leave the ward in place and drop nothing.
    }

    @Override
    public void setPlacedBy(Level level,
                            BlockPos pos,
                            BlockState state,
                            LivingEntity placer,
                            ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (level instanceof ServerLevel serverLevel) {
            // A null placer registers the ward with no owner.
            PortalProtectionManager.register(serverLevel, pos, chunkSize, placer == null ? null : placer.getUUID());
        }
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state,
                                               ServerLevel level,
                                               BlockPos pos,
                                               boolean movedByPiston) {
        // The protected area is unregistered before the parent's neighbour updates run.
        PortalProtectionManager.unregister(level, pos);
        super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        // The oldState check skips updates where this same ward block was already present, so only
        // a fresh ward registers.
        if (level instanceof ServerLevel serverLevel && !oldState.is(this)) {
            // Registers the ward without an owner, also for placements that never reach setPlacedBy.
            PortalProtectionManager.register(serverLevel, pos, chunkSize, null);
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state,
                                               Level level,
                                               BlockPos pos,
                                               Player player,
                                               BlockHitResult hit) {
        if (player instanceof ServerPlayer serverPlayer) {
            // The bounds come from the ward's position and size through the manager, so the
            // payload describes the same area the manager uses; the player's chunk is sent along
            // with the ward's.
            PortalProtectionManager.Bounds bounds = PortalProtectionManager.bounds(pos, chunkSize);
            ChunkPos wardChunk = ChunkPos.containing(pos);
            ChunkPos playerChunk = ChunkPos.containing(serverPlayer.blockPosition());
            ServerPlayNetworking.send(serverPlayer, new OpenWardMapS2CPayload(
                    chunkSize,
                    bounds.minChunkX(),
                    bounds.minChunkZ(),
                    bounds.maxChunkX(),
                    bounds.maxChunkZ(),
                    wardChunk.x(),
                    wardChunk.z(),
                    playerChunk.x(),
                    playerChunk.z(),
                    serverPlayer.level().dimension().identifier().toString()));
        }
        // SUCCESS is returned on both client and server, so the use is consumed even though only
        // the server sends the payload.
        return InteractionResult.SUCCESS;
    }
}
