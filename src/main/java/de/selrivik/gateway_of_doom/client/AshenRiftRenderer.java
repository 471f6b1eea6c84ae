/*
 * Fills the ash-rift fields of the portal render state each frame. It keeps a per-entity sample of
 * the portal scale from the last two ticks so that growth can be interpolated between ticks.
 */
package de.selrivik.gateway_of_doom.client;

import de.selrivik.gateway_of_doom.entity.GatewayPortalEntity;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.util.Mth;

final class AshenRiftRenderer {
    static final String STYLE = "ashenrift";

    private static final class Sample {
        int tick;
        float previousScale;
        float scale;
    }

    /**
     * Weak keys let a sample go once its entity is no longer referenced.
     */
    private final Map<GatewayPortalEntity, Sample> samples = new WeakHashMap<>();

    void extract(GatewayPortalEntity entity, GatewayPortalEntityRenderer.GatewayPortalRenderState state,
                 float partialTick) {
        float age = state.ageInTicks;
        GatewayPortalEntity.GatewayState phase = entity.getGatewayState();
        Sample sample = this.samples.get(entity);
        if (sample == null) {
            sample = new Sample();
            sample.tick = entity.tickCount;
            sample.previousScale = sample.scale = entity.getPortalScale();
            this.samples.put(entity, sample);
        }
        if (sample.tick != entity.tickCount) {
            // The old scale is used as the start only after a single-tick step; after a larger gap
            // the start equals the current scale, so no stale value is blended in.
            sample.previousScale = entity.tickCount == sample.tick + 1 ? sample.scale : entity.getPortalScale();
            sample.scale = entity.getPortalScale();
            sample.tick = entity.tickCount;
        }
        // For example, scale 0.4 then 0.5 at partialTick 0.25 gives 0.425.
        state.ashenProgress = Mth.clamp(Mth.lerp(partialTick, sample.previousScale, sample.scale), 0.0F, 1.0F);
        state.ashenPulse = phase == GatewayPortalEntity.GatewayState.ACTIVE
                ? entity.getWaveSurgeAge(partialTick) : Float.POSITIVE_INFINITY;
        // Dividing by 20 ticks per second turns age into seconds.
        state.ashenYaw = entity.getYRot(); state.ashenTime = age / 20.0F;
        state.ashenClosing = phase == GatewayPortalEntity.GatewayState.CLOSING;
    }
}
