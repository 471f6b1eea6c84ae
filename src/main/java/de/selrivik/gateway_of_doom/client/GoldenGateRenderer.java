/*
 * Tracks the golden-gate portal style. extract interpolates each portal's scale between ticks into
 * render state, and opacity turns the scale progress and a radius into a fade.
 */
package de.selrivik.gateway_of_doom.client;

import de.selrivik.gateway_of_doom.entity.GatewayPortalEntity;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.util.Mth;

final class GoldenGateRenderer {
    static final String STYLE = "golden_gate";
    static final float RADIUS = 2.1832058f;
    /**
     * Weak keys let an entry go away once its portal entity is no longer referenced.
     */
    private final Map<GatewayPortalEntity, Sample> samples = new WeakHashMap<>();

    private static final class Sample {
        int tick;
        float previous;
        float current;
    }

    void extract(GatewayPortalEntity entity, GatewayPortalEntityRenderer.GatewayPortalRenderState state, float partial) {
        Sample sample = samples.get(entity);
        if (sample == null) {
            sample = new Sample();
            sample.tick = entity.tickCount;
            sample.previous = sample.current = entity.getPortalScale();
            samples.put(entity, sample);
        }
        // When the tick has advanced by exactly one, the previous value becomes the old current
        // one. Any other jump resets both values to the present scale, so nothing is interpolated
        // across the gap.
        if (sample.tick != entity.tickCount) {
            sample.previous = entity.tickCount == sample.tick + 1 ? sample.current : entity.getPortalScale();
            sample.current = entity.getPortalScale();
            sample.tick = entity.tickCount;
        }
        state.goldProgress = Mth.clamp(Mth.lerp(partial, sample.previous, sample.current), 0, 1);
        // Age in ticks over 20 gives seconds.
        state.goldTime = state.ageInTicks / 20;
        state.goldYaw = entity.getYRot();
        state.goldClosing = entity.getGatewayState() == GatewayPortalEntity.GatewayState.CLOSING;
    }

    /**
     * An opening portal is fully opaque from p=0.94. Otherwise opacity is a fade-in by p times a
     * soft edge around front. For example, an opening portal at p=0.5 has front≈0.809, so it is
     * opaque up to radius 0.659 and clear beyond 0.959.
     */
    static float opacity(float radius, float p, boolean closing) {
        if (!closing && p >= 0.94f) return 1;
        float front = closing ? 1.3f * ramp(p, 0.06f, 1) : 0.025f + 1.4f * ramp(p, 0.03f, 0.9f);
        return ramp(p, 0, closing ? 0.62f : 0.18f) * (1 - ramp(radius, front - 0.15f, front + 0.15f));
    }

    /**
     * Smoothstep: the input is clamped to 0-1 between a and b, then eased by q²(3-2q).
     */
    private static float ramp(float x, float a, float b) {
        float q = Mth.clamp((x - a) / (b - a), 0, 1);
        return q * q * (3 - 2 * q);
    }
}
