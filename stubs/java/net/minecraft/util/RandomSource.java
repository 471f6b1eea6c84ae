// Stand-in for Minecraft's RandomSource: a java.util.Random, seeded in creation order so runs repeat.
package net.minecraft.util;

import java.util.Random;

public class RandomSource extends Random {
    private static long created;

    private RandomSource(long seed) {
        super(seed);
    }

    public static synchronized RandomSource create() {
        return new RandomSource(++created);
    }
}
