/*
 * Decides at which remaining-tick counts within the last 300 ticks a heartbeat plays, closer
 * together toward zero, and how loud it is. For example, with waitTicks 100, beats fall at 99, 66,
 * 48, 31 and 15, and 86 is dropped because 99 - 86 < 15.
 */
package de.selrivik.gateway_of_doom.sound;

public final class GatewayHeartbeat {
	
	public static final int WINDOW_TICKS = 300;
	public static final int MIN_INTERVAL_TICKS = 15;
	private static final int[] BEATS = {
		300,
		270,
		240,
		210,
		184,
		158,
		132,
		108,
		86,
		66,
		48,
		31,
		15
	};
	
	private GatewayHeartbeat() {}
	
	public static boolean isBeatDue(int remaining, int waitTicks) {
		if (remaining <= 0 || remaining > WINDOW_TICKS) return false;
		
		int first = Math.min(WINDOW_TICKS, waitTicks - 1);
		if (remaining == first) return first >= MIN_INTERVAL_TICKS;
		
		for (int beat : BEATS) {
			if (remaining == beat && first - beat >= MIN_INTERVAL_TICKS) return true;
		}
		return false;
	}
	
	public static float volumeScale(int remaining) {
		// Volume rises linearly from 0.4 at remaining 300 to 0.9 at remaining 15.
		float progress = Math.max(0f, Math.min(1f, (WINDOW_TICKS - remaining) / 285f));
		return 0.4f + 0.5f * progress;
	}
}
