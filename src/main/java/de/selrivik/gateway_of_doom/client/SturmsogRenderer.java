/*
 * Interpolates each portal's scale between ticks and writes the storm fields of its render state.
 * One Sample per portal is kept in a WeakHashMap, so the map does not keep a portal object alive.
 */
package de.selrivik.gateway_of_doom.client;

import de.selrivik.gateway_of_doom.entity.GatewayPortalEntity;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.util.Mth;

final class SturmsogRenderer {

	static final String STYLE = "sturmsog";

	private static final class Sample {
		int tick;
		float previous;
		float current;
	}

	private final Map<GatewayPortalEntity, Sample> samples = new WeakHashMap<>();

	void extract(
			GatewayPortalEntity portal,
			GatewayPortalEntityRenderer.GatewayPortalRenderState state,
			float partialTick) {
		Sample sample = samples.get(portal);
		// On first sight, previous and current are both seeded with the live scale, so the first
		// frame has nothing to lerp from and cannot jump.
		if (sample == null) {
			sample = new Sample();
			sample.tick = portal.tickCount;
			sample.previous = sample.current = portal.getPortalScale();
			samples.put(portal, sample);
		}
		// Only interpolate from the last sample when exactly one tick has passed.
		if (sample.tick != portal.tickCount) {
			// If tickCount went from 10 to 13, previous takes the fresh scale rather than a stale
			// one, so no lerp spans the gap.
			sample.previous = portal.tickCount == sample.tick + 1
					? sample.current
					: portal.getPortalScale();
			sample.current = portal.getPortalScale();
			sample.tick = portal.tickCount;
		}
		float progress = Mth.lerp(partialTick, sample.previous, sample.current);
		state.stormProgress = Mth.clamp(progress, 0f, 1f);
		// Converts age in ticks to seconds at 20 ticks per second.
		state.stormTime = state.ageInTicks / 20f;
		state.stormYaw = portal.getYRot();
		state.stormClosing = portal.getGatewayState() == GatewayPortalEntity.GatewayState.CLOSING;
	}

}
