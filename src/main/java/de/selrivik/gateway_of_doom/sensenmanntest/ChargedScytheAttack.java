/*
 * Tick timings, pose curve and hit-arc test for the heavy charged scythe strike. It reuses
 * ScytheAttack.smooth for easing. The attack is longer and reaches wider than the normal swing.
 */
package de.selrivik.gateway_of_doom.sensenmanntest;

/**
 * Timings and geometry for the heavy charged scythe: draw back, hold the charge, then strike.
 */
public final class ChargedScytheAttack {
    public static final int DRAW_BACK = 32;
    public static final int CHARGE_END = 42;
    public static final int HIT = 49;
    public static final int SWING_END = 54;
    public static final int DURATION = 80;
    public static final int COOLDOWN = 40;
    public static final double REACH = 5.5D;
    public static final double HALF_ARC = 85.0D;
    public static final double KNOCKBACK = 1.75D;
    public static final float DAMAGE_MULTIPLIER = 1.75F;

    private ChargedScytheAttack() {
    }

    /**
     * The pose eases to windup over ticks 0..32 and holds until 42. It covers 80% of the way to
     * release by 49 and the last 20% by 54, then eases to 0 by 80. Outside 0..80 it returns 0. At
     * tick 45.5 the pose is smooth(3.5 / 7) = 0.5, giving windup + 0.4 × (release − windup).
     */
    public static float pose(float tick, float windup, float release) {
        if (tick < 0.0F || tick >= DURATION) return 0.0F;
        if (tick < DRAW_BACK) return windup * ScytheAttack.smooth(tick / DRAW_BACK);
        if (tick <= CHARGE_END) return windup;
        if (tick < HIT) return windup + (release - windup) * 0.8F * ScytheAttack.smooth((tick - CHARGE_END) / 7.0F);
        if (tick < SWING_END) return windup + (release - windup)
                * (0.8F + 0.2F * ScytheAttack.smooth((tick - HIT) / 5.0F));
        return release * (1.0F - ScytheAttack.smooth((tick - SWING_END) / (DURATION - SWING_END)));
    }

    /**
     * x and z are the target's offset from the attacker. The forward component projects them onto
     * the yaw facing (−sin, cos). A hit needs forward / distance ≥ cos 85°, about 0.087, so nearly
     * the whole front half counts. Anything closer than 0.2 always hits, which avoids dividing by
     * a near-zero distance.
     */
    public static boolean inArc(double x, double z, float yaw, double targetRadius) {
        double distance = Math.hypot(x, z);
        if (distance > REACH + targetRadius) return false;
        if (distance < 0.2D) return true;
        double radians = Math.toRadians(yaw);
        double forward = -Math.sin(radians) * x + Math.cos(radians) * z;
        return forward / distance >= Math.cos(Math.toRadians(HALF_ARC));
    }
}
