/*
 * Registers six sound events in the gateway_of_doom namespace into the built-in sound registry as
 * the class's static fields initialize, and returns them through getters. initialize only logs,
 * but calling it loads the class and so runs all the registrations, which must happen during mod
 * setup.
 */
package de.selrivik.gateway_of_doom.sound;

import de.selrivik.gateway_of_doom.Gateway_of_doom;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

public final class ModSounds {
	
	public static final SoundEvent PORTAL_OPEN = register("portal_open");
	public static final SoundEvent BOSS_DEAD = register("boss_dead");
	public static final SoundEvent PORTAL_CLOSE = register("portal_close");
	public static final SoundEvent BOSS_SUMMON = register("boss_summon");
	public static final SoundEvent PORTAL_WAVE_CHARGE = register("portal_wave_charge");
	public static final SoundEvent PORTAL_WAVE_BURST = register("portal_wave_burst");
	
	private ModSounds() {}
	
	/**
	 * A variable-range event scales its hearing distance with playback volume.
	 */
	private static SoundEvent register(String name) {
		Identifier id = Identifier.fromNamespaceAndPath("gateway_of_doom", name);
		
		return Registry.register(
			BuiltInRegistries.SOUND_EVENT,
			id,
			SoundEvent.createVariableRangeEvent(id)
		);
	}
	
	public static SoundEvent portalOpen() {
		return PORTAL_OPEN;
	}
	
	public static SoundEvent bossDead() {
		return BOSS_DEAD;
	}
	
	public static SoundEvent portalClose() {
		return PORTAL_CLOSE;
	}
	
	public static SoundEvent bossSummon() {
		return BOSS_SUMMON;
	}
	
	public static SoundEvent portalWaveCharge() {
		return PORTAL_WAVE_CHARGE;
	}
	
	public static SoundEvent portalWaveBurst() {
		return PORTAL_WAVE_BURST;
	}
	
	/**
	 * The log call itself does nothing needed; the point is that the call forces the static
	 * registrations above to run.
	 */
	public static void initialize() {
		Gateway_of_doom.LOGGER.info("Registriere Sounds für {}", "gateway_of_doom");
	}
}
