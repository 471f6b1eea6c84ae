// Stand-in for Minecraft's SoundType: a block's sound set (no sound is played).
package net.minecraft.world.level.block;

public final class SoundType {
    public static final SoundType STONE = new SoundType();
    public static final SoundType LODESTONE = new SoundType();
}
