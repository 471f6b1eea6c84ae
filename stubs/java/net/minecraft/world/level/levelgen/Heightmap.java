// Stand-in for Minecraft's Heightmap: the kinds of column heights.
package net.minecraft.world.level.levelgen;

public final class Heightmap {
    public enum Types { WORLD_SURFACE }
}
