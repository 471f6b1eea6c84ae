/*
 * Timing, easing, pose curve and hit-arc test for the normal scythe swing. tick maps real chase
 * ticks to authored animation ticks: the first 14 real ticks cover authored ticks 0..12, then the
 * swing advances by swingSpeed per tick. elapsed maps authored ticks back to real ticks for values
 * below the 32 cap.
 */
package de.selrivik.gateway_of_doom.sensenmanntest;

/**
 * Shared timing and geometry for the Sensenmann melee attack.
 */
public final class ScytheAttack {
    public static final int WINDUP = 12;
    public static final int HIT = 16;
    public static final int SWING_END = 19;
    public static final int DURATION = 32;
    public static final int COOLDOWN = 22;
    /** Real ticks the wind-up takes; after that the swing advances at the given rate. */
    public static final int WINDUP_TICKS = 14;
    public static final double REACH = 4.1D;
    private static final double HALF_ARC_COS = Math.cos(Math.toRadians(65.0D));

    private ScytheAttack() {
    }

    /**
     * Negative input gives −1. With chaseTick 7 the result is 6. With chaseTick 20 and swingSpeed
     * 1.5 it is 12 + 6 × 1.5 = 21. The result never exceeds 32.
     */
    public static float tick(float chaseTick, float swingSpeed) {
        if (chaseTick < 0.0F) return -1.0F;
        float authored = chaseTick <= WINDUP_TICKS
                ? WINDUP * chaseTick / WINDUP_TICKS
                : WINDUP + (chaseTick - WINDUP_TICKS) * swingSpeed;
        return Math.min(DURATION, authored);
    }

    public static float elapsed(float attackTick, float swingSpeed) {
        return attackTick <= WINDUP
                ? attackTick * WINDUP_TICKS / WINDUP
                : WINDUP_TICKS + (attackTick - WINDUP) / swingSpeed;
    }

    /**
     * Smoothstep 3x² − 2x³ on the input clamped to 0..1. It maps 0.5 to 0.5 and 0.25 to 0.15625.
     */
    public static float smooth(float value) {
        float clamped = Math.max(0.0F, Math.min(1.0F, value));
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }

    /**
     * The pose eases to windup by tick 12, to release over the 7 ticks to 19, and back to 0 over
     * the 13 ticks to 32.
     */
    public static float pose(float tick, float windup, float release) {
        if (tick < 0.0F || tick >= DURATION) return 0.0F;
        if (tick <= WINDUP) return windup * smooth(tick / WINDUP);
        if (tick <= SWING_END) return windup + (release - windup) * smooth((tick - WINDUP) / 7.0F);
        return release * (1.0F - smooth((tick - SWING_END) / 13.0F));
    }

    /**
     * This uses the same projection as the charged arc with a 65° half-angle, so a hit needs
     * forward / distance ≥ about 0.423.
     */
    public static boolean inArc(double dx, double dz, float yaw, double targetRadius) {
        double distance = Math.hypot(dx, dz);
        if (distance > REACH + targetRadius) return false;
        if (distance < 0.2D) return true;
        double radians = Math.toRadians(yaw);
        double forward = -Math.sin(radians) * dx + Math.cos(radians) * dz;
        return forward / distance >= HALF_ARC_COS;
    }
}
