package de.selrivik.gateway_of_doom.sensenmanntest.client;

/** Pure samples of owner-to-soul cinders. */
public final class SoulBandMotes {
    public static final int COUNT = 3;
    public static final int PERIOD = 42;
    public static final int INTERVAL = 14;
    public static final double CAMERA_CLEARANCE = 1.1D;
    public static final double WIDTH = 0.16D;

    private SoulBandMotes() {}

    public record Mote(double x, double y, double z, int alpha) {}

    /** Offsets are owner-to-soul; chest is the band's start height on the owner. */
    public static Mote sample(float age, int index, double x, double y, double z,
            double chest) {
        double dy = y - chest;
        double length = Math.sqrt(x * x + dy * dy + z * z);
        // Bands of 1.4 or shorter produce no mote, and callers get null.
        if (length <= 1.4000000000000001) return null;
        // The double modulo keeps the phase in [0, 1) for negative offsets. At age 10, index 1:
        // (10 − 14) mod 42 = 38, so the phase is about 0.905. Indices 0–2 are spaced 14 ticks
        // apart over the 42-tick period.
        double phase = ((age - index * INTERVAL) % PERIOD + PERIOD) % PERIOD / PERIOD;
        // Fades in over the first 12% of the phase and out over the last 22%.
        double fade = Math.min(1.0, phase / 0.12) * Math.min(1.0, (1.0 - phase) / 0.22);
        // Travel stops CAMERA_CLEARANCE short of the band's far end.
        double travel = phase * (length - CAMERA_CLEARANCE);
        // Scale the whole offset vector along the band.
        double fraction = travel / length;
        return new Mote(x * fraction, chest + dy * fraction + Math.sin(phase * Math.PI * 2.0) * 0.06,
                z * fraction, (int) Math.round(150.0 * fade));
    }
}
