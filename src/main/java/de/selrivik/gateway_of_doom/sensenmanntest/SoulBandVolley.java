/*
 * Tracks groups of soul skulls fired together while the boss is at or below 30 % health and, once
 * every skull in a group is settled, starts a soul band on the weakest eligible player that group
 * hit. watch tags each living skull with a fresh group id through bindSoulVolley, resolved records
 * a skull's outcome for that group, and tick drops skulls that vanished or outlived the deadline.
 * Each group completes exactly once, because complete first removes it from the map.
 */
package de.selrivik.gateway_of_doom.sensenmanntest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

final class SoulBandVolley {
	/**
	 * pending holds skull UUIDs not yet settled, hit holds UUIDs of players struck, and deadline
	 * is the game time after which leftover skulls count as missed.
	 */
	private record Group(Set<UUID> pending, Set<UUID> hit, long deadline) {
	}

	private final SensenmannEntity boss;
	private final Map<UUID, Group> groups = new HashMap<>();

	SoulBandVolley(SensenmannEntity boss) {
		this.boss = boss;
	}

	void watch(List<SoulSkullEntity> skulls) {
		// Above 30 % of max health no group is made, e.g. a boss with 300 max health starts
		// tracking at 90 or less.
		if (boss.getHealth() > boss.getMaxHealth() * 0.3F) {
			return;
		}
		UUID id = UUID.randomUUID();
		Set<UUID> pending = new HashSet<>();
		for (SoulSkullEntity skull : skulls) {
			if (skull.isAlive()) {
				pending.add(skull.getUUID());
				skull.bindSoulVolley(id);
			}
		}
		if (!pending.isEmpty()) {
			// The deadline lies 180 ticks ahead: the skull lifetime of 160 plus 20 ticks of slack.
			groups.put(id, new Group(pending, new HashSet<>(), boss.level().getGameTime()
					+ SoulCast.LIFETIME + 20L));
		}
	}

	void resolved(UUID group, UUID skull, Player hit) {
		Group state = groups.get(group);
		// remove returns false for an unknown or already settled skull, so duplicate reports are
		// ignored and each skull counts once.
		if (state == null || !state.pending.remove(skull)) {
			return;
		}
		if (hit != null) {
			state.hit.add(hit.getUUID());
		}
		if (state.pending.isEmpty()) {
			complete(group, state);
		}
	}

	private void complete(UUID group, Group state) {
		groups.remove(group);
		if (!(boss.level() instanceof ServerLevel server) || !boss.isAlive()) {
			return;
		}
		Player lowest = null;
		for (UUID id : state.hit) {
			// The strict comparison keeps the first of equally low players, and since hit is a
			// HashSet, which one comes first is not fixed. Players more than 48 blocks away are
			// ignored.
			if (server.getEntity(id) instanceof Player player && player.isAlive() && !player.isRemoved()
					&& !player.isCreative() && !player.isSpectator() && !boss.isAlliedTo(player)
					&& boss.distanceToSqr(player) <= 48.0 * 48.0
					&& (lowest == null || player.getHealth() < lowest.getHealth())) {
				lowest = player;
			}
		}
		if (lowest != null) {
			boss.beginSoulBand(lowest);
		}
	}

	void tick(ServerLevel server) {
		// Iterates a copy because complete removes entries from groups during the loop.
		for (var entry : new ArrayList<>(groups.entrySet())) {
			Group state = entry.getValue();
			// Once the deadline passes, every skull still pending is dropped at once, which
			// completes the group.
			state.pending.removeIf(id -> server.getEntity(id) == null || server.getEntity(id).isRemoved()
					|| server.getGameTime() >= state.deadline);
			if (state.pending.isEmpty()) {
				complete(entry.getKey(), state);
			}
		}
	}

	void clear() {
		groups.clear();
	}
}
