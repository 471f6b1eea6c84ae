// Stand-in for Minecraft's Biome: the colors a biome paints.
package net.minecraft.world.level.biome;

public record Biome(int getWaterColor, int getFoliageColor, int grassColor) {
    public int getGrassColor(double x, double z) {
        return grassColor;
    }
}
