/*
 * Builds a random list of waves from a weighted mob pool. The wave count and each wave's mob
 * budget are drawn from clamped ranges, and the budget grows with the wave index. Mobs are picked
 * by weight in groups until the budget is filled or no entry can still be picked. Each wave's
 * counts become wave entries, and the wave takes its time limit from the config.
 */
package de.selrivik.gateway_of_doom.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class RandomWaveGenerator {
    private RandomWaveGenerator() {
    }

    public static List<GatewayConfig.WaveData> generate(GatewayConfig.RandomWaveConfig cfg, Random rng) {
        List<GatewayConfig.WaveData> waves = new ArrayList<>();
        List<GatewayConfig.RandomMobEntry> pool = cfg.getPool();
        if (pool.isEmpty()) return waves;

        // Reversed bounds are swapped and clamped to 1..64, so min 5 and max 3 give a count of 3,
        // 4 or 5.
        int minW = Math.max(1, Math.min(64, Math.min(cfg.getMinWaves(), cfg.getMaxWaves())));
        int maxW = Math.max(minW, Math.min(64, Math.max(cfg.getMinWaves(), cfg.getMaxWaves())));
        int waveCount = minW + (maxW > minW ? rng.nextInt(maxW - minW + 1) : 0);

        int minMobs = Math.max(1, Math.min(256, Math.min(cfg.getMinMobsPerWave(), cfg.getMaxMobsPerWave())));
        int maxMobs = Math.max(minMobs, Math.min(256, Math.max(cfg.getMinMobsPerWave(), cfg.getMaxMobsPerWave())));

        for (int w = 0; w < waveCount; w++) {
            int budgetBase = minMobs + (maxMobs > minMobs ? rng.nextInt(maxMobs - minMobs + 1) : 0);
            double growth = Double.isFinite(cfg.getCountGrowthPerWave()) ? Math.max(0D, Math.min(10D, cfg.getCountGrowthPerWave())) : 0D;
            // Growth is clamped to 0..10, and non-finite growth counts as 0. w is zero-based, so
            // the first wave gets no growth; with base 10 and growth 0.5, the third wave gets
            // round(10 * 2.0) = 20, capped at 256.
            int budget = (int) Math.round(budgetBase * (1D + growth * w));
            budget = Math.max(1, Math.min(256, budget));

            Map<GatewayConfig.RandomMobEntry, Integer> counts = new LinkedHashMap<>();
            int guard = 0;
            // Each pick adds at least one mob, so the budget alone ends the loop; guard is an
            // extra bound.
            int guardLimit = budget * 4 + 16;
            for (int spawned = 0; spawned < budget && guard < guardLimit; guard++) {
                List<GatewayConfig.RandomMobEntry> available = new ArrayList<>();
                long totalWeight = 0L;
                for (GatewayConfig.RandomMobEntry candidate : pool) {
                    // firstWave is one-based, hence w + 1; a maxPerWave of zero or less means no
                    // cap.
                    if (candidate.getFirstWave() > w + 1) continue;
                    int count = counts.getOrDefault(candidate, 0);
                    if (candidate.getMaxPerWave() > 0 && count >= candidate.getMaxPerWave()) continue;
                    available.add(candidate);
                    // Weights are clamped the same way here and in pickWeighted, so this total
                    // equals the final cumulative sum there.
                    totalWeight += Math.max(1, Math.min(10000, candidate.getWeight()));
                }
                // When every entry is capped or not yet introduced, the wave ends below its budget
                // and can even be empty.
                if (available.isEmpty()) break;
                GatewayConfig.RandomMobEntry e = pickWeighted(available, totalWeight, rng);
                int entryMin = Math.max(1, Math.min(128, Math.min(e.getMinCount(), e.getMaxCount())));
                int entryMax = Math.max(entryMin, Math.min(128, Math.max(e.getMinCount(), e.getMaxCount())));
                int span = entryMax - entryMin;
                int c = entryMin + (span > 0 ? rng.nextInt(span + 1) : 0);
                // The group size is trimmed to the remaining budget and the entry's remaining cap;
                // for example, a budget of 10 with 8 spawned cuts a group of 5 to 2.
                c = Math.min(Math.max(1, c), budget - spawned);
                if (e.getMaxPerWave() > 0) c = Math.min(c, e.getMaxPerWave() - counts.getOrDefault(e, 0));
                counts.merge(e, c, Integer::sum);
                spawned += c;
            }

            List<GatewayConfig.WaveEntry> entries = new ArrayList<>();
            for (Map.Entry<GatewayConfig.RandomMobEntry, Integer> en : counts.entrySet()) {
                GatewayConfig.WaveEntry entry = new GatewayConfig.WaveEntry(en.getKey().getMobType(), en.getValue());
                entry.setSettings(en.getKey().getSettings().copy());
                entries.add(entry);
            }
            waves.add(new GatewayConfig.WaveData(entries, cfg.getWaveTimeLimitForWave(w)));
        }
        return waves;
    }

    private static GatewayConfig.RandomMobEntry pickWeighted(List<GatewayConfig.RandomMobEntry> pool, long totalWeight, Random rng) {
        // r is uniform in [0, total): with weights 3 and 1, values 0..2 pick the first entry and 3
        // picks the second. The final return is reached only if the sums fall short of the total.
        long r = rng.nextLong(totalWeight);
        long acc = 0L;
        for (GatewayConfig.RandomMobEntry e : pool) {
            acc += Math.max(1, Math.min(10000, e.getWeight()));
            if (r < acc) return e;
        }
        return pool.get(pool.size() - 1);
    }
}
