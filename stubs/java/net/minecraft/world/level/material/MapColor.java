// Stand-in for Minecraft's MapColor: a block's map color.
package net.minecraft.world.level.material;

public final class MapColor {
    public static final MapColor NONE = new MapColor(0), COLOR_BLACK = new MapColor(0x191919),
            STONE = new MapColor(0x707070), GRASS = new MapColor(0x7FB238), WATER = new MapColor(0x4040FF);
    public final int col;

    private MapColor(int col) {
        this.col = col;
    }

    public int calculateARGBColor(Brightness brightness) {
        // Ignores brightness; Minecraft's NORMAL darkens the color.
        return 0xFF000000 | col;
    }

    public enum Brightness { NORMAL }
}
