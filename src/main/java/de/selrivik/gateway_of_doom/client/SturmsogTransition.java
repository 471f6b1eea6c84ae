package de.selrivik.gateway_of_doom.client;

/**
 * Client-side visual form of the "Sturmsog" portal. Opening expands a compact,
 * deterministic sand-storm outward; closing uses a separate reverse field.
 */
final class SturmsogTransition {

	private SturmsogTransition() {}

	/**
	 * Opacity of the storm at a polar position around the portal: the outer
	 * rim is feathered, and the turbulence only perturbs the boundary.
	 */
	static float opacity(float portalRadius, float angle, float progress,
			float time, boolean closing) {
		// A slowly moving polar shell keeps the edge from looking static.
		float boundary = 0.810f
				+ 0.015f * sin(angle * 5f + time * 0.30f);
		// Full opacity inside the wobbling boundary near 0.81, falling to zero by about 0.985.
		float shell = 1f - ramp(portalRadius, boundary,
				0.985f + 0.012f * sin(angle * 7f - time * 0.4f));
		// Once opening is essentially complete only the feathered shell remains.
		if (!closing && progress >= 0.920f) return shell;

		// No random table or random() lookup: the swirl is a continuous polar
		// coordinate field, so it is identical for every observer at a given
		// game time.
		float vortex = angle * 4f + 3.55f * (float) Math.log(portalRadius + 0.095f)
					- time * 0.48f;
		// The ramp fades the swirl out within radius 0.20, so the centre stays undistorted.
		float swirl = (0.075f * sin(vortex)
					+ 0.035f * sin(angle * 7f - portalRadius * 19f
							+ time * 0.63f))
				* ramp(portalRadius, 0f, 0.20f);

		if (closing) {
			// Reverse: the cloud front moves inward while the whole field fades.
			float reverse = 1f - progress;
			// With reverse = 1 - progress, cloudFront runs from 1.36 (reverse ≤ 0.06) down to
			// -0.20 (reverse ≥ 0.91). The front sweeps from outside the rim to past the centre.
			float cloudMask = ramp(reverse, 0.06f, 0.91f);
			float cloudFront = 1.36f - 1.56f
					* cloudMask;
			float cloudField = portalRadius
					+ swirl * ramp(reverse, 0.04f, 0.30f)
							* (1f - ramp(reverse, 0.78f, 1f));
			float retreatShell = 1f - ramp(cloudField, cloudFront - 0.24f,
					cloudFront + 0.24f);
			// The whole field fades to zero as reverse goes from 0.24 to 1.
			float dissolve = 1f - ramp(reverse, 0.24f, 1f);
			return shell * dissolve * retreatShell;
		}

		float settled = ramp(progress, 0.44f, 0.91f);
		// The front grows from 0.035 to 1.38 and passes the shell's outer edge near 0.985 late in
		// the opening.
		float front = 0.035f + 1.345f * ramp(progress, 0.08f, 0.92f);
		// The soft edge narrows from 0.28 to 0.18 as the cloud settles.
		float width = 0.18f + 0.10f * (1f - settled);
		float cloudField = portalRadius + swirl * (1f - settled);
		float lane = 0.5f + 0.5f * sin(vortex);
		// Spiral lanes dominate while the cloud expands and fade out as it settles.
		float bandVisibility = ramp(lane, 0.28f, 0.78f);
		float spiralBands = 0.15f + 0.85f * bandVisibility;
		float openFill = 1f - (1f - spiralBands)
				* (1f - settled) * ramp(portalRadius, 0.08f, 0.25f);
		float wave = 1f - ramp(cloudField, front - width, front + width);
		// The first ramp fades the storm in over progress 0 to 0.26.
		return shell * ramp(progress, 0f, 0.26f) * wave * openFill;
	}

	/**
	 * Smoothstep from 0 at start to 1 at end. A quarter of the way gives 0.15625 and halfway gives
	 * 0.5.
	 */
	static float ramp(float value, float start, float end) {
		float t = Math.clamp((value - start) / (end - start), 0f, 1f);
		return t * t * (3f - 2f * t);
	}

	private static float sin(float value) {
		return (float) Math.sin(value);
	}

}
