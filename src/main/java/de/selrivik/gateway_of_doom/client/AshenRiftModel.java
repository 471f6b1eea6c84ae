/*
 * Builds the gateway's stone ring once, when the class loads, from a fixed-seed Random, so every
 * run gets the same layout. It places twelve larger stones carrying runes on an ellipse, then
 * seven small stones without runes just outside them.
 */
package de.selrivik.gateway_of_doom.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

final class AshenRiftModel {
    private AshenRiftModel() {}

    record Stone(float x, float y, float z, float width, float height, float depth,
                 float lean, int material, int rune, float phase) {}

    static final Stone[] STONES = createStones();

    private static Stone[] createStones() {
        Random random = new Random(260325L);
        List<Stone> stones = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            // The twelve angles are evenly spaced, plus a small fixed offset and up to ±0.065
            // radians of jitter.
            float angle = (float) (Math.PI * 2.0 * i / 12.0 + 0.035 + (random.nextFloat() - 0.5) * 0.13);
            float radius = 2.56F + random.nextFloat() * 0.13F;
            float width = 0.49F + random.nextFloat() * 0.24F;
            float height = 0.89F + random.nextFloat() * 0.36F;
            float depth = 0.18F + random.nextFloat() * 0.10F;
            // Arguments are evaluated left to right, so the order of these nextFloat calls is part
            // of the layout.
            stones.add(stone((float) Math.cos(angle) * radius, (float) Math.sin(angle) * radius * 1.05F,
                    (random.nextFloat() - 0.5F) * 0.34F, width, height, depth,
                    (random.nextFloat() - 0.5F) * 0.70F, i % 3, i % 6, i * 1.93F, random));
        }
        for (int i = 0; i < 7; i++) {
            float angle = (float) (Math.PI * 2.0 * i / 7.0 + 0.29);
            float r = 2.92F + random.nextFloat() * 0.16F;
            stones.add(stone((float) Math.cos(angle) * r, (float) Math.sin(angle) * r * 1.04F,
                    (random.nextFloat() - 0.5F) * 0.60F, 0.14F + random.nextFloat() * 0.13F,
                    0.22F + random.nextFloat() * 0.20F, 0.09F, random.nextFloat() * 2.0F,
                    i % 3, -1, i * 2.34F, random));
        }
        return stones.toArray(Stone[]::new);
    }

    private static Stone stone(float x, float y, float z, float width, float height,
                               float depth, float lean, int material, int rune, float phase,
                               Random random) {
        // Each stone consumes 18 extra floats, so changing this count shifts the values of every
        // later stone.
        for (int i = 0; i < 18; i++) random.nextFloat();
        return new Stone(x, y, z, width, height, depth, lean, material, rune, phase);
    }
}
