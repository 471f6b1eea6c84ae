/*
 * Spreads mobs across players by recording in a weak map which player each mob has chosen. select
 * scores every valid player by distance, plus 6 per other mob already assigned to that player,
 * plus 8 when out of sight. The mob's current target gets a 4-point bonus and is kept unless
 * another player scores more than 3 lower, which stops targets from flickering. select stores its
 * result through claim, and release drops the mob's entry.
 */
package de.selrivik.gateway_of_doom.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

public final class GatewayTargeting {

    private static final double PRESSURE_COST = 6.0D;
    private static final double HIDDEN_COST = 8.0D;
    private static final double CURRENT_TARGET_BONUS = 4.0D;
    private static final double SWITCH_MARGIN = 3.0D;

    /**
     * Weak keys let discarded mobs drop out, and select also prunes dead, removed or other-level
     * mobs before counting.
     */
    private final Map<Mob, UUID> assignments = new WeakHashMap<>();

    static boolean isValid(Mob mob, Player player, double range) {
        return player != null
                && player.isAlive()
                && !player.isRemoved()
                && !player.isCreative()
                && !player.isSpectator()
                && player.level() == mob.level()
                && !mob.isAlliedTo(player)
                && mob.distanceToSqr(player) <= range * range;
    }

    Player select(Mob mob, double range, Player current) {
        Map<UUID, Integer> pressure = new HashMap<>();
        assignments.entrySet().removeIf(entry ->
                !entry.getKey().isAlive()
                        || entry.getKey().isRemoved()
                        || entry.getKey().level() != mob.level());
        for (Map.Entry<Mob, UUID> entry : assignments.entrySet()) {
            // Skips the calling mob so its own earlier claim never penalises the player it already
            // chose.
            if (entry.getKey() != mob) pressure.merge(entry.getValue(), 1, Integer::sum);
        }

        Player best = null;
        double bestScore = Double.POSITIVE_INFINITY;
        double currentScore = Double.POSITIVE_INFINITY;
        for (Player player : mob.level().players()) {
            if (!isValid(mob, player, range)) continue;
            double score = Math.sqrt(mob.distanceToSqr(player))
                    + pressure.getOrDefault(player.getUUID(), 0) * PRESSURE_COST
                    + (mob.hasLineOfSight(player) ? 0.0D : HIDDEN_COST);
            if (player == current) {
                score -= CURRENT_TARGET_BONUS;
                currentScore = score;
            }
            if (score < bestScore) {
                bestScore = score;
                best = player;
            }
        }
        // Example: current target 10 blocks away and visible scores 6; another visible player 4
        // blocks away scores 4, and 4 + 3 >= 6 keeps the current target. If the current target is
        // invalid, currentScore stays infinite and the best player wins. With no valid player,
        // null is claimed, removing the entry.
        if (currentScore < Double.POSITIVE_INFINITY && bestScore + SWITCH_MARGIN >= currentScore) {
            best = current;
        }
        claim(mob, best);
        return best;
    }

    void claim(Mob mob, Player player) {
        if (player == null) {
            assignments.remove(mob);
        } else {
            assignments.put(mob, player.getUUID());
        }
    }

    void release(Mob mob) {
        assignments.remove(mob);
    }
}
