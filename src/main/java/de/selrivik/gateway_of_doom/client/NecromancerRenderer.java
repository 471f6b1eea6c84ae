/*
 * Keeps per-entity interpolation state for a portal's scale and turns it, together with the
 * entity's wave and closing data, into the necromancer fields of a render state. Static helpers
 * supply a smoothstep ramp, a surge flash curve and the placement of four orbiting positions.
 */
package de.selrivik.gateway_of_doom.client;

import de.selrivik.gateway_of_doom.entity.GatewayPortalEntity;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Client-only geometry and presentation state for the necromancer layer of the gateway. */
final class NecromancerRenderer {
	static final String STYLE = "necromancer";

	private final Map<GatewayPortalEntity, Sample> samples = new WeakHashMap<>();

	/** Retain one interpolation sample per client entity, keyed weakly. */
	private static final class Sample {
		int tick;
		float previous;
		float current;
	}

	/**
	 * Interpolates the portal scale between ticks and fills the necromancer fields of the render state.
	 */
	void extract(GatewayPortalEntity entity, GatewayPortalEntityRenderer.GatewayPortalRenderState state, float partial) {
		Sample s = samples.get(entity);
		if (s == null) {
			s = new Sample();
			s.tick = entity.tickCount;
			s.previous = s.current = entity.getPortalScale();
			samples.put(entity, s);
		}
		if (s.tick != entity.tickCount) {
			// Only a single-tick advance interpolates from the old value. After a skipped or
			// rewound tick, both ends take the current scale, so nothing is blended across stale
			// data.
			s.previous = entity.tickCount == s.tick + 1 ? s.current : entity.getPortalScale();
			s.current = entity.getPortalScale();
			s.tick = entity.tickCount;
		}
		state.necroProgress = Mth.clamp(Mth.lerp(partial, s.previous, s.current), 0, 1);
		state.necroTime = state.ageInTicks / 20F;
		state.necroYaw = entity.getYRot();
		state.necroClosing = entity.getGatewayState() == GatewayPortalEntity.GatewayState.CLOSING;
		state.necroCharge = Math.max(0, entity.getWaveChargeProgress(partial));
		state.necroSurge = entity.getWaveSurgeAge(partial);
	}

	static float ramp(float x, float a, float b) {
		float q = Mth.clamp((x - a) / (b - a), 0, 1);
		// Smoothstep of the clamped fraction: ramp(1, 0, 2) gives q 0.5, and 0.5 * 0.5 * 2 = 0.5.
		return q * q * (3 - 2 * q);
	}

	/** Surge flash intensity: rises until age 2, then fades out by age 20. */
	static float release(float age) {
		return Float.isFinite(age) && age >= 0 && age < 20 ? age < 2 ? ramp(age, 0, 2) : 1 - ramp(age, 2, 20) : 0;
	}

	static Vec3 orbitPosition(int index, float time, float waveScale, float progress, boolean closing) {
		float collapse = closing ? 1 - progress : 0;
		// Bit 0 of the index adds a quarter turn, and indices below 2 use sign +1 while the others
		// use -1, mirroring through the centre. Indices 0 to 3 therefore sit a quarter turn apart.
		double angle = (index & 1) * Math.PI / 2 + 0.36D + time * 0.19D, sign = index < 2 ? 1D : -1D;
		// While closing, the radius shrinks with collapse = 1 - progress, down to 7 percent of
		// full once collapse reaches 0.85.
		double radius = 2.82D * waveScale * (1 - 0.93D * ramp(collapse, 0.08F, 0.85F));
		// While opening, positions sit 2.7 lower at progress 0 and rise to no offset by progress
		// 0.5.
		double lift = closing ? 0D : 2.7D * (1 - ramp(progress, 0F, 0.5F));
		double depth = sign * 0.42D * waveScale * (1 - 0.93D * ramp(collapse, 0.08F, 0.85F)) * Math.sin(2D * angle + time * 0.8D);
		return new Vec3(sign * Math.cos(angle) * radius, sign * Math.sin(angle) * radius * 0.93D - lift, depth);
	}
}
