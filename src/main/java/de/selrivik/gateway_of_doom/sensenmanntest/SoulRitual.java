/*
 * Timings, ring geometry and an arm-pose curve for the ten-skull ritual, with ticks counted from
 * the ritual's start. castPose raises linearly during ASCEND, sways while held until RELEASE, then
 * eases to a fixed end pose over DESCEND.
 */
package de.selrivik.gateway_of_doom.sensenmanntest;

import net.minecraft.world.phys.Vec3;

/** Timing and geometry for the skull ritual. */
public final class SoulRitual {
	public static final int ASCEND = 36;
	public static final int FIRST_SKULL = 26;
	public static final int SUMMON_INTERVAL = 3;
	public static final int SKULL_COUNT = 10;
	public static final int RELEASE = 88;
	public static final int DESCEND = 32;
	public static final int END = RELEASE + DESCEND;

	public static final double HEIGHT = 3.0;
	public static final double RADIUS = 3.1;

	private SoulRitual() {
	}

	/**
	 * Smoothstep after clamping to 0..1: 0.5 maps to 0.5, 0.25 to 0.15625, so changes start and
	 * end without a jump in speed.
	 */
	public static double smooth(double value) {
		double t = Math.clamp(value, 0.0, 1.0);
		return t * t * (3.0 - 2.0 * t);
	}

	public static Vec3 ringPosition(Vec3 origin, int index, float tick) {
		// Ten skulls sit 36 degrees apart and the ring turns 0.018 radians per tick; each bobs by
		// up to 0.12 around 2.6 above the origin, phase-shifted by its index.
		double angle = Math.PI * 2.0 * index / SKULL_COUNT + tick * 0.018;
		return origin.add(Math.cos(angle) * RADIUS,
				HEIGHT - 0.4 + Math.sin(tick * 0.09 + index) * 0.12,
				Math.sin(angle) * RADIUS);
	}

	/** Arm pose over the ritual: raise, hold with a slight sway, then move to the end pose. */
	public static float castPose(float tick) {
		if (tick < ASCEND) {
			return 21.0F * tick / ASCEND;
		}
		if (tick < RELEASE) {
			return heldPose(tick);
		}
		// Starting the descent from the held pose at RELEASE (about 28.2) avoids a jump; it then
		// eases to 60 over 32 ticks.
		float releasePose = heldPose(RELEASE);
		return releasePose + (60.0F - releasePose)
				* (float) smooth((tick - RELEASE) / DESCEND);
	}

	/**
	 * At tick 36 this gives exactly 21, matching the end of the ascent, and the sway of 9 ± 2
	 * fades in over the next 16 ticks.
	 */
	private static float heldPose(float tick) {
		return 21.0F + (9.0F + 2.0F * (float) Math.sin((tick - ASCEND) * 0.1))
				* (float) smooth((tick - ASCEND) / 16.0F);
	}
}
