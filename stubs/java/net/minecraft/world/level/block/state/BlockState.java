// Stand-in for Minecraft's BlockState: the one state of a block (the mod reads no state properties).
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean is(TagKey<Block> tag) {
        return BuiltInRegistries.BLOCK.isIn(tag, block);
    }

    public boolean canBeReplaced() {
        // Replaceability follows collision here, so fire, cobweb and the portals count as
        // replaceable; Minecraft reads a separate replaceable property instead.
        return !block.properties.collision;
    }

    public boolean isAir() {
        // Only plain air counts; in Minecraft cave air and void air are air too.
        return block == Blocks.AIR;
    }

    public FluidState getFluidState() {
        return new FluidState(block == Blocks.WATER ? Fluids.WATER : block == Blocks.LAVA ? Fluids.LAVA : Fluids.EMPTY);
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        // A full cube or nothing; Minecraft gives each block its own shape.
        return block.properties.collision ? VoxelShape.BLOCK : VoxelShape.EMPTY;
    }

    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
        return block.properties.collision;
    }

    public float getDestroySpeed(BlockGetter level, BlockPos pos) {
        return block.properties.destroyTime;
    }

    public MapColor getMapColor(BlockGetter level, BlockPos pos) {
        return block.properties.mapColor;
    }

    public boolean hasBlockEntity() {
        // Always false here; in Minecraft it is true for blocks that own a block entity.
        return false;
    }

    public void onPlace(Level level, BlockPos pos, BlockState old, boolean moved) {
        block.onPlace(this, level, pos, old, moved);
    }

    public void affectNeighborsAfterRemoval(ServerLevel level, BlockPos pos, boolean moved) {
        block.affectNeighborsAfterRemoval(this, level, pos, moved);
    }

    public void onExplosionHit(ServerLevel level, BlockPos pos, net.minecraft.world.level.Explosion explosion) {
        block.onExplosionHit(this, level, pos, explosion, (stack, at) -> {});
    }

    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return block.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.getKey(block) + "}";
    }
}
