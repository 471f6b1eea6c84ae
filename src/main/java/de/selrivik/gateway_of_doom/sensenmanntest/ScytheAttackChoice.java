/*
 * Returns a charged attack with a base chance of 0.22, raised by crowd, distance and retreat and
 * capped at 0.75. Any recovery blocks it. Crowd 3 at distance 3 gives 0.22 + 0.26 + 0.12 + 0.10 =
 * 0.70.
 */
package de.selrivik.gateway_of_doom.sensenmanntest;

/** Decides whether the next scythe attack is the charged variant. */
public final class ScytheAttackChoice {
    private ScytheAttackChoice() {
    }

    public static boolean charged(int recovery, int crowd, double distance, boolean retreat, float roll) {
        if (recovery > 0) return false;
        float probability = 0.22F;
        if (crowd >= 2) probability += 0.26F;
        if (crowd >= 3) probability += 0.12F;
        if (distance > 2.8D) probability += 0.10F;
        if (retreat) probability += 0.15F;
        return roll < Math.min(0.75F, probability);
    }
}
