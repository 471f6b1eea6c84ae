// Stand-in for Minecraft's ContextIntProvider: an int drawn for a loot roll.
package net.minecraft.world.level.storage.loot.providers.number.ints;

import net.minecraft.util.RandomSource;

public interface ContextIntProvider {
    int getInt(RandomSource random);
}
