// Stand-in for Minecraft's ContextIntProviders.
package net.minecraft.world.level.storage.loot.providers.number.ints;

public class ContextIntProviders {
    public static ContextIntProvider exactly(int value) {
        return random -> value;
    }
}
