package de.selrivik.gateway_of_doom.client;

/**
 * Gives the portal wave's scale factor for a point in time, blending into a charge-up scale
 * outside an 18-tick surge window.
 */
final class PortalWaveSurge {
	static final float MAX_SCALE = 1.20F;
	static final float CHARGED_SCALE = 0.82F;
	static final int DURATION_TICKS = 18;

	private PortalWaveSurge() {
	}

	static float scale(float ticks, float chargeProgress) {
		if (ticks < 0.0F || ticks >= DURATION_TICKS) {
			// Outside the surge, a negative charge means no charge and scale 1. Otherwise the
			// scale eases toward 0.82, e.g. charge 0.5 gives 0.91.
			return chargeProgress < 0.0F ? 1.0F : smooth(1.0F, CHARGED_SCALE, chargeProgress);
		}
		if (ticks < 2.0F) {
			float t = ticks / 2.0F;
			float inverse = 1.0F - t;
			// The burst starts at the charged scale and follows a cubic ease-out toward 1.20; at
			// tick 1, inverse is 0.5, so the result is 0.82 + 0.38 × 0.875 = 1.1525.
			return CHARGED_SCALE + (MAX_SCALE - CHARGED_SCALE) * (1.0F - inverse * inverse * inverse);
		}
		if (ticks < 8.0F) {
			// From tick 2 to 18, three smoothstep stages go 1.20 to 0.97, then up to 1.02, then
			// back to 1.0, so the wave ends at rest size.
			return smooth(MAX_SCALE, 0.97F, (ticks - 2.0F) / 6.0F);
		}
		if (ticks < 13.0F) {
			return smooth(0.97F, 1.02F, (ticks - 8.0F) / 5.0F);
		}
		return smooth(1.02F, 1.0F, (ticks - 13.0F) / 5.0F);
	}

	/**
	 * Smoothstep blend that keeps the 0.5 midpoint, e.g. from 1.20 to 0.97 at value 0.5 gives
	 * 1.085.
	 */
	private static float smooth(float from, float to, float value) {
		return from + (to - from) * value * value * (3.0F - 2.0F * value);
	}
}
