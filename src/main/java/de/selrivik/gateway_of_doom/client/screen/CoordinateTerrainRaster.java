/*
 * Holds colours for a fixed 256 by 128 grid tied to one map view, plus a per-cell flag telling
 * real terrain apart from the checkerboard placeholder. clear fills every cell with the
 * placeholder and forgets the view. changeView maps each cell of the new view back to the old
 * view's cell covering the same world point. It copies known colours, fills the rest with the
 * placeholder, then swaps the working arrays so no arrays are allocated per change.
 */
package de.selrivik.gateway_of_doom.client.screen;

import java.util.Arrays;

/** Fixed-size world raster: zoom and pan resample it without discarding captured terrain. */
final class CoordinateTerrainRaster {
    private static final int WIDTH = 256;
    private static final int HEIGHT = 128;

    private int[] pixels = new int[WIDTH * HEIGHT];
    private int[] scratch = new int[WIDTH * HEIGHT];
    private boolean[] known = new boolean[WIDTH * HEIGHT];
    private boolean[] scratchKnown = new boolean[WIDTH * HEIGHT];
    private CoordinateMapView view;

    CoordinateTerrainRaster() {
        clear();
    }

    int argb(int index) {
        return pixels[index];
    }

    boolean hasTerrain(int index) {
        return known[index];
    }

    void set(int index, int argb) {
        pixels[index] = argb;
        known[index] = true;
    }

    void clear() {
        view = null;
        Arrays.fill(known, false);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = unknown(i % WIDTH, i / WIDTH);
        }
    }

    void changeView(CoordinateMapView requested) {
        for (int row = 0; row < HEIGHT; row++) {
            for (int column = 0; column < WIDTH; column++) {
                int index = row * WIDTH + column;
                scratch[index] = unknown(column, row);
                scratchKnown[index] = false;
                // With no previous view, which is the state after clear, every cell stays a
                // placeholder.
                if (view == null) continue;

                // Uses the world position at the centre of the new cell. If the old view had left
                // 0 and width 256 and the new one left 0 and width 128, column 10 lands at x 5.25
                // and reads old column 5.
                double x = requested.left() + (column + 0.5) * requested.width() / WIDTH;
                double z = requested.top() + (row + 0.5) * requested.depth() / HEIGHT;
                int oldX = (int) Math.floor((x - view.left()) / view.width() * WIDTH);
                int oldZ = (int) Math.floor((z - view.top()) / view.depth() * HEIGHT);
                // Cells whose world point lies outside the old view have nothing to inherit.
                if (oldX < 0 || oldX >= WIDTH || oldZ < 0 || oldZ >= HEIGHT) continue;
                int oldIndex = oldZ * WIDTH + oldX;
                if (known[oldIndex]) {
                    scratch[index] = pixels[oldIndex];
                    scratchKnown[index] = true;
                }
            }
        }
        // Swaps the current arrays with the scratch arrays instead of copying; the old contents
        // are overwritten on the next change.
        int[] oldPixels = pixels;
        pixels = scratch;
        scratch = oldPixels;
        boolean[] oldKnown = known;
        known = scratchKnown;
        scratchKnown = oldKnown;
        view = requested;
    }

    /**
     * Alternates two dark colours in 4 by 4 cell blocks. Column 5, row 2 gives 1 + 0 = 1, which is
     * odd and picks the second colour; column 0, row 0 picks the first.
     */
    private static int unknown(int x, int z) {
        return ((x / 4 + z / 4) & 1) == 0 ? 0xFF202833 : 0xFF252F3B;
    }
}
