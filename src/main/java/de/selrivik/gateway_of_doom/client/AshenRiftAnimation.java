/*
 * Computes per-frame poses for the gateway's stone ring and the spread of its fire from an opening
 * value and a time in seconds. ramp, a smoothstep, times every transition.
 */
package de.selrivik.gateway_of_doom.client;

final class AshenRiftAnimation {
    private AshenRiftAnimation() {}

    record StonePose(float x, float y, float z, float pitch, float yaw, float roll, float charge) {}

    static StonePose stone(AshenRiftModel.Stone s, float opening, float time) {
        // Each stone's start is shifted by 0.025 to 0.175 of opening, taken from its phase, so the
        // stones lift one after another.
        float delay = 0.025F + 0.15F * fract(s.phase() * 0.31831F);
        // lift eases from 0 to 1 across an opening span of 0.58. arc = sin(lift·π) peaks at lift
        // 0.5, which bows the path upward mid-flight.
        float lift = ramp(opening, delay, 0.58F + delay), arc = sin(lift * 3.1415927F);
        float groundX = s.x() * 1.04F + sin(s.phase() * 2.1F) * 0.22F;
        float groundY = -3.25F + sin(s.phase() * 1.7F) * 0.035F;
        float groundZ = sin(s.phase() * 1.3F) * 0.95F;
        float x = lerp(lift, groundX, s.x()) + arc * sin(s.phase()) * 0.32F;
        float y = lerp(lift, groundY, s.y() + sin(time * 0.65F + s.phase()) * 0.055F) + arc * 0.55F;
        float z = lerp(lift, groundZ, s.z() + sin(time * 0.43F + s.phase()) * 0.05F) + arc * cos(s.phase()) * 0.32F;
        // The ground tilt and twist shrink to zero as lift reaches 1.
        float pitch = (1.0F - lift) * (1.35F + 0.2F * sin(s.phase())), yaw = (1.0F - lift) * sin(s.phase() * 1.9F) * 0.65F;
        float roll = lerp(lift, sin(s.phase()) * 0.55F, s.lean() + sin(time * 0.31F + s.phase()) * 0.028F);
        float rune = Math.max(ramp(opening, 0.23F + delay, 0.57F + delay), energyCharge(s, opening) * 0.85F);
        return new StonePose(x, y, z, pitch, yaw, roll, rune);
    }

    static float energyCharge(AshenRiftModel.Stone s, float opening) {
        if (s.rune() < 0) return 0.0F;
        float delay = 0.15F * fract(s.phase() * 0.31831F);
        // This is a pulse: it rises from an opening near 0.16 and fades between 0.65 and 0.9.
        return ramp(opening, 0.16F + delay * 0.45F, 0.29F + delay * 0.45F) * (1.0F - ramp(opening, 0.65F, 0.9F));
    }

    static float fireReveal(float x, float y, float opening, float time) {
        // The fire is hidden up to 0.34 and fully shown from 0.96.
        if (opening <= 0.34F) return 0.0F;
        if (opening >= 0.96F) return 1.0F;
        float radius = (float) Math.sqrt(x * x + (y / 1.09F) * (y / 1.09F)), angle = (float) Math.atan2(y / 1.09F, x);
        // The front radius grows to 2.55 over an ellipse stretched by 1.09 vertically. At opening
        // 0.64, growth is 0.5 and the front is 1.275, so points within about 1.175 are lit.
        float growth = ramp(opening, 0.34F, 0.94F), front = 2.55F * growth;
        float turbulence = (0.026F * sin(angle * 5.0F - time * 1.3F) + 0.016F * sin(angle * 9.0F + time * 0.8F))
                * ramp(radius, 0.0F, 0.35F) * sin(growth * 3.1415927F);
        return ramp(opening, 0.34F, 0.4F) * (1.0F - ramp(radius + turbulence, front - 0.1F, front + 0.1F));
    }

    static float ramp(float value, float start, float end) {
        // A fraction of 0.25 gives 0.15625, and 0.5 gives 0.5.
        float q = Math.clamp((value - start) / (end - start), 0.0F, 1.0F); return q * q * (3.0F - 2.0F * q);
    }
    private static float lerp(float q, float a, float b) { return a + (b - a) * q; }
    private static float sin(float v) { return (float) Math.sin(v); }
    private static float cos(float v) { return (float) Math.cos(v); }
    private static float fract(float v) { return v - (float) Math.floor(v); }
}
