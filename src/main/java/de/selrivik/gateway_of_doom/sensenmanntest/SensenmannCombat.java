/*
 * Static helpers that decide whom the boss attacks. nearbyPlayers filters the players around the
 * boss by liveness, dimension, game mode, alliance, attackability and a true spherical distance,
 * optionally requiring line of sight, and the target pickers build on it. randomSoulTarget picks
 * uniformly among players within 32 blocks, while teleportTargets pairs players within 24 blocks
 * with a landing spot from SoulStep.findLanding and chooseTeleportTarget picks one pair.
 * heavySource wraps the registered heavy damage type with the boss as attacker.
 */
package de.selrivik.gateway_of_doom.sensenmanntest;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class SensenmannCombat {
	public static final float NORMAL_DAMAGE = 8.0F;
	public static final float HEAVY_DAMAGE = 14.0F;
	public static final int SOUL_TARGET_RADIUS = 32;
	public static final int FOCUS_RADIUS = 24;
	public static final int AMBUSH_MIN_TICKS = 160;
	public static final int AMBUSH_VARIATION = 201;
	public static final float WEAKEST_TARGET_CHANCE = 0.4F;

	/**
	 * The key is only resolved inside heavySource, where getOrThrow throws if no damage type with
	 * this key is registered.
	 */
	private static final ResourceKey<DamageType> HEAVY_TYPE = ResourceKey.create(Registries.DAMAGE_TYPE,
			Identifier.fromNamespaceAndPath("gateway_of_doom", "sensenmann_heavy"));

	private SensenmannCombat() {
	}

	public static DamageSource heavySource(SensenmannEntity boss) {
		return new DamageSource(boss.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE)
				.getOrThrow(HEAVY_TYPE), boss);
	}

	public static List<Player> nearbyPlayers(SensenmannEntity boss, double radius, boolean visibleOnly) {
		// The inflated box is a cube, so its corners reach past the radius; the squared-distance
		// test trims the hits to a sphere, e.g. radius 24 compares against 576.
		return boss.level().getEntitiesOfClass(Player.class, boss.getBoundingBox().inflate(radius),
				player -> player.isAlive() && !player.isRemoved() && player.level() == boss.level()
						&& !player.isCreative() && !player.isSpectator() && !boss.isAlliedTo(player)
						&& boss.canAttack(player)
						&& boss.distanceToSqr(player) <= radius * radius
						&& (!visibleOnly || boss.hasLineOfSight(player)));
	}

	/** Random active target, without a line-of-sight check. */
	public static LivingEntity randomSoulTarget(SensenmannEntity boss, LivingEntity fallback) {
		List<Player> players = nearbyPlayers(boss, SOUL_TARGET_RADIUS, false);
		// With nobody in range the given fallback is returned as is, which may be null if the
		// caller passes null.
		return players.isEmpty() ? fallback : players.get(boss.getRandom().nextInt(players.size()));
	}

	public record TeleportTarget(LivingEntity target, Vec3 landing) {
	}

	/** Usable ambush sites around each other nearby player, falling back to the current target if there are none. */
	public static List<TeleportTarget> teleportTargets(ServerLevel level, SensenmannEntity boss, LivingEntity current) {
		ArrayList<TeleportTarget> choices = new ArrayList<>();
		for (Player player : nearbyPlayers(boss, FOCUS_RADIUS, false)) {
			// The current target is skipped here so the boss prefers someone else; it is only
			// reconsidered below when no other player gave a landing spot.
			if (player == current) {
				continue;
			}
			Vec3 landing = SoulStep.findLanding(level, boss, player);
			if (landing != null) {
				choices.add(new TeleportTarget(player, landing));
			}
		}
		// This repeats the player filters of nearbyPlayers for the current target but with no
		// radius or line-of-sight check, and also admits non-player targets.
		if (choices.isEmpty() && current != null && current.isAlive() && !current.isRemoved()
				&& current.level() == level && boss.canAttack(current) && !boss.isAlliedTo(current)
				&& (!(current instanceof Player p) || (!p.isCreative() && !p.isSpectator()))) {
			Vec3 landing = SoulStep.findLanding(level, boss, current);
			if (landing != null) {
				choices.add(new TeleportTarget(current, landing));
			}
		}
		return choices;
	}

	/** 40 % weakest qualified target, otherwise uniformly random. */
	public static TeleportTarget chooseTeleportTarget(SensenmannEntity boss, List<TeleportTarget> choices) {
		// Callers get null when teleportTargets found no landing spot at all.
		if (choices.isEmpty()) {
			return null;
		}
		// In 40 % of calls the choice is narrowed to the lowest-health targets, otherwise all
		// choices stay in play.
		if (boss.getRandom().nextFloat() < WEAKEST_TARGET_CHANCE) {
			float lowest = Float.MAX_VALUE;
			for (TeleportTarget choice : choices) {
				lowest = Math.min(lowest, choice.target().getHealth());
			}
			float health = lowest;
			// Exact equality keeps ties: healths 6, 6 and 20 leave the two 6-health choices. Since
			// lowest was taken from these same values, at least one choice always survives.
			choices = choices.stream().filter(choice -> choice.target().getHealth() == health).toList();
		}
		// The final pick is uniform over whichever list is left, so ties among the weakest are
		// broken at random.
		return choices.get(boss.getRandom().nextInt(choices.size()));
	}
}
