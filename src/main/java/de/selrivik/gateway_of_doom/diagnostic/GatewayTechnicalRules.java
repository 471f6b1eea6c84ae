/*
 * Decides whether a difficulty profile applies to a chest loot table or a mob drop; mob checks
 * filter by dimension, then reuse the percentage-roll test.
 */
package de.selrivik.gateway_of_doom.diagnostic;

import de.selrivik.gateway_of_doom.config.GatewayConfig;

import java.util.Locale;

public final class GatewayTechnicalRules {
    private GatewayTechnicalRules() {}

    public static boolean chanceSucceeds(double percent, double rollPercent) {
        if (!Double.isFinite(percent) || !Double.isFinite(rollPercent)) return false;
        double chance = Math.clamp(percent, 0.0, 100.0);
        // The roll must lie in [0, 100) and below the clamped chance, so a chance of 0 never
        // succeeds; e.g. chance 150 clamps to 100 and roll 99.9 passes.
        return rollPercent >= 0.0 && rollPercent < 100.0 && rollPercent < chance;
    }

    public static boolean chestProfileMatches(GatewayConfig.DifficultyConfig profile, String tableId) {
        if (profile == null || tableId == null || !profile.isChestDropsEnabled() || profile.getChestDropChance() <= 0.0) {
            return false;
        }
        String normalized = tableId.trim().toLowerCase(Locale.ROOT);
        int separator = normalized.indexOf(':');
        // A table id such as "minecraft:chests/x" yields path "chests/x" for the inject-all rule,
        // while the list check uses the full lowercased id.
        String path = separator >= 0 ? normalized.substring(separator + 1) : normalized;
        return profile.getChestLootTables().contains(normalized)
                || (profile.isInjectIntoAllChests() && path.startsWith("chests/"));
    }

    public static boolean mobProfileMatches(GatewayConfig.DifficultyConfig profile, String dimension, String mobId,
            double rollPercent) {
        if (profile == null || dimension == null || mobId == null || !profile.isMobDropsEnabled()) return false;
        // The dimension is matched as given, without the trimming and lowercasing applied to table
        // ids.
        if (!profile.getFindableDimensions().contains(dimension)) return false;
        return chanceSucceeds(profile.getMobDropChancePercentFor(mobId), rollPercent);
    }
}
