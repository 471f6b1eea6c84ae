// Stand-in for Minecraft's DimensionType: whether a dimension's clock stands still.
package net.minecraft.world.level.dimension;

public record DimensionType(boolean hasFixedTime) {
}
