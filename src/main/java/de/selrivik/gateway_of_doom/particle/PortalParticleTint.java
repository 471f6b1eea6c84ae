/*
 * Holds one static RGB tint, -1 when unset; begin returns the old value for restore, so nested
 * tints unwind in order.
 */
package de.selrivik.gateway_of_doom.particle;

public final class PortalParticleTint {
    private static int color = -1;

    private PortalParticleTint() {
    }

    public static int begin(int rgb) {
        int previous = color;
        // Masking drops the top byte, so a set tint is never -1.
        color = rgb & 0xFF_FFFF;
        return previous;
    }

    public static void restore(int previous) {
        color = previous;
    }

    public static int current() {
        return color;
    }

    public interface Target {
        void gateway$tintPortalParticle(int rgb);
    }
}
