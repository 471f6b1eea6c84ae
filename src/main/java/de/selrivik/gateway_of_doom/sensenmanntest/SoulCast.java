/*
 * Tick timings and counts for the three-skull volley cast, its combo, cooldown spread and the
 * status effects it applies.
 */
package de.selrivik.gateway_of_doom.sensenmanntest;

/** Timings for the three-skull volley. */
public final class SoulCast {
	public static final int RELEASE = 32;
	public static final int DURATION = 60;
	public static final int RECOVERY = 30;
	public static final int SKULL_COUNT = 3;
	public static final int COMBO_DURATION = 46;
	public static final int MIN_COOLDOWN = 240;
	public static final int COOLDOWN_VARIATION = 121;
	public static final int BLINDNESS_TICKS = 100;
	public static final int SLOWNESS_TICKS = 200;
	/**
	 * SoulBandVolley adds 20 ticks to this to get its group deadline.
	 */
	public static final int LIFETIME = 160;

	private SoulCast() {
	}
}
