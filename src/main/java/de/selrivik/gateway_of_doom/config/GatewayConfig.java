package de.selrivik.gateway_of_doom.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.selrivik.gateway_of_doom.GatewayDifficulty;
import de.selrivik.gateway_of_doom.Gateway_of_doom;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1299;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

public class GatewayConfig {

    private static GatewayConfig INSTANCE;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Durations are in ticks: 80 ticks are 4 s and 60 ticks are 3 s at 20 ticks per second.
     */
    private int openingTicks = 80;
    private int wavePauseTicks = 60;
    private int leashRangeBlocks = 50;
    private boolean nightOnly = false;
    /** Globaler Mob-Drop-Schalter (Default: AUS). */
    private boolean mobDropsEnabled = false;

    /**
     * Import and reset build a fresh LinkedHashMap and swap the reference in a single write, so a
     * reader sees either the whole old set or the whole new one. addProfile and removeProfile
     * change the current map in place. Insertion order is the order exported and the order
     * getFindableProfileFor checks.
     */
    private volatile Map<String, DifficultyConfig> profiles = new LinkedHashMap<>();

    /**
     * Adds easy, medium and hard in this order, which becomes the export order and the search
     * order of getFindableProfileFor.
     */
    public GatewayConfig() {
        addProfile(createDefaultEasy());
        addProfile(createDefaultMedium());
        addProfile(createDefaultHard());
    }

    /**
     * The instance is created on first use with built-in defaults. load() must run separately to
     * read the file.
     */
    public static GatewayConfig getInstance() {
        if (INSTANCE == null) INSTANCE = new GatewayConfig();
        return INSTANCE;
    }

    public static class WaveEntry {
        private String mobType;
        private int count;

        public WaveEntry(String mobType, int count) {
            this.mobType = mobType;
            this.count = count;
        }

        public String getMobType() { return mobType; }
        public void setMobType(String mobType) { this.mobType = mobType; }
        public int getCount() { return count; }
        public void setCount(int count) { this.count = count; }

        public class_1299<?> getEntityType() {
            return class_7923.field_41177.method_10223(new class_2960(mobType));
        }
    }

    /** Welle = Mob-Liste + optionales Per-Wave-Timer-Limit (0 = Default-Timer). */
    public static class WaveData {
        private final List<WaveEntry> mobs;
        private int timeLimitSeconds; // 0 = Default

        public WaveData(List<WaveEntry> mobs, int timeLimitSeconds) {
            this.mobs = mobs;
            this.timeLimitSeconds = timeLimitSeconds;
        }

        public List<WaveEntry> getMobs() { return mobs; }
        public int getTimeLimitSeconds() { return timeLimitSeconds; }
        public void setTimeLimitSeconds(int s) { this.timeLimitSeconds = s; }
        /**
         * Returns 0 for a wave without its own timer. The fallback to the profile default lives
         * only in DifficultyConfig.getWaveTimeLimitTicks.
         */
        public int getTimeLimitTicks() { return timeLimitSeconds * 20; }
    }

    public static class RewardEntry {
        private String itemType;
        private int count;
        private double dropChancePercent;

        public RewardEntry(String itemType, int count, double dropChancePercent) {
            this.itemType = itemType;
            this.count = count;
            this.dropChancePercent = dropChancePercent;
        }

        public String getItemType() { return itemType; }
        public void setItemType(String itemType) { this.itemType = itemType; }
        public int getCount() { return count; }
        public void setCount(int count) { this.count = count; }
        public double getDropChancePercent() { return dropChancePercent; }
        public void setDropChancePercent(double p) { this.dropChancePercent = p; }

        public class_1792 getItem() {
            return class_7923.field_41178.method_10223(new class_2960(itemType));
        }

        public class_1799 createStack() {
            class_1792 item = getItem();
            // When the lookup yields class_1802.field_8162, class_1799.field_8037 is returned
            // instead of a stack built with count.
            if (item == class_1802.field_8162) return class_1799.field_8037;
            return new class_1799(item, count);
        }
    }

    /** Pro-Mob-Drop-Eintrag. */
    public static class MobDropEntry {
        private String mobType;
        private double dropChancePercent;

        public MobDropEntry(String mobType, double dropChancePercent) {
            this.mobType = mobType;
            this.dropChancePercent = dropChancePercent;
        }

        public String getMobType() { return mobType; }
        public void setMobType(String m) { this.mobType = m; }
        public double getDropChancePercent() { return dropChancePercent; }
        /**
         * The setter clamps to 0..100 percent; the constructor does not clamp.
         */
        public void setDropChancePercent(double p) { this.dropChancePercent = Math.max(0, Math.min(100, p)); }

        public class_1299<?> getEntityType() {
            return class_7923.field_41177.method_10223(new class_2960(mobType));
        }
    }

    public static class FailureDebuffEntry {
        private String effectId;
        private int amplifier;
        private int durationSeconds;

        public FailureDebuffEntry(String effectId, int amplifier, int durationSeconds) {
            this.effectId = effectId;
            this.amplifier = amplifier;
            this.durationSeconds = durationSeconds;
        }

        public String getEffectId() { return effectId; }
        public void setEffectId(String effectId) { this.effectId = effectId; }
        public int getAmplifier() { return amplifier; }
        public int getDurationSeconds() { return durationSeconds; }
        public void setAmplifier(int a) { this.amplifier = a; }
        public void setDurationSeconds(int s) { this.durationSeconds = s; }
    }

    /** Wie die Mob-Liste jeder Welle generiert wird. */
    public enum WaveMode { FIXED, RANDOM }

    /** Optionale Boss-aufgewertete Wachen neben dem Boss. */
    public static class BossGuard {
        private String mobType;
        private int count;
        private double sizeScale;
        private double healthBoostPercent;
        private double damageBoostPercent;

        public BossGuard(String mobType, int count, double sizeScale, double healthBoostPercent, double damageBoostPercent) {
            this.mobType = mobType;
            this.count = count;
            this.sizeScale = sizeScale;
            this.healthBoostPercent = healthBoostPercent;
            this.damageBoostPercent = damageBoostPercent;
        }

        public String getMobType() { return mobType; }
        public void setMobType(String m) { this.mobType = m; }
        public int getCount() { return count; }
        /**
         * Only the setters enforce at least one guard and a scale of at least 0.1.
         */
        public void setCount(int c) { this.count = Math.max(1, c); }
        public double getSizeScale() { return sizeScale; }
        public void setSizeScale(double s) { this.sizeScale = Math.max(0.1, s); }
        public double getHealthBoostPercent() { return healthBoostPercent; }
        public void setHealthBoostPercent(double p) { this.healthBoostPercent = p; }
        public double getDamageBoostPercent() { return damageBoostPercent; }
        public void setDamageBoostPercent(double p) { this.damageBoostPercent = p; }

        public class_1299<?> getEntityType() {
            return class_7923.field_41177.method_10223(new class_2960(mobType));
        }
    }

    /** Konfigurierbarer Boss. */
    public static class BossConfig {
        public enum StrengthMode { SCALE_WITH_WAVES, CUSTOM }

        private boolean enabled;
        private String mobType;
        private int count;
        private StrengthMode strengthMode;
        private double healthBoostPercent;
        private double damageBoostPercent;
        private double speedBoostPercent; // Geschwindigkeit-+% fuer den Boss (0 = neutral)
        private double sizeScale; // Boss-Groesse
        private int bossTimeLimitSeconds; // eigener Boss-Timer (0 = Wellen-Default)
        private final List<BossGuard> guards = new ArrayList<>();

        public BossConfig(boolean enabled, String mobType, int count, StrengthMode strengthMode,
                          double healthBoostPercent, double damageBoostPercent, double sizeScale,
                          int bossTimeLimitSeconds) {
            this.enabled = enabled;
            this.mobType = mobType;
            this.count = count;
            this.strengthMode = strengthMode;
            this.healthBoostPercent = healthBoostPercent;
            this.damageBoostPercent = damageBoostPercent;
            this.sizeScale = sizeScale;
            this.bossTimeLimitSeconds = bossTimeLimitSeconds;
        }

        /** Standard-Boss fuer einen neuen/migrierten Modus. */
        public static BossConfig defaultFor(String mobType) {
            // The default is an enabled single boss with +50 % health, +15 % damage, 1.3 size and
            // timer 0, which means the wave default.
            return new BossConfig(true, mobType, 1, StrengthMode.CUSTOM, 50.0, 15.0, 1.3, 0);
        }

        public boolean isEnabled() { return enabled; }
        public void setEnabled(boolean b) { this.enabled = b; }
        public String getMobType() { return mobType; }
        public void setMobType(String m) { this.mobType = m; }
        public class_1299<?> getEntityType() {
            return class_7923.field_41177.method_10223(new class_2960(mobType));
        }
        public int getCount() { return count; }
        public void setCount(int c) { this.count = Math.max(1, c); }
        public StrengthMode getStrengthMode() { return strengthMode; }
        public void setStrengthMode(StrengthMode m) { this.strengthMode = m; }
        public double getHealthBoostPercent() { return healthBoostPercent; }
        public void setHealthBoostPercent(double p) { this.healthBoostPercent = p; }
        public double getDamageBoostPercent() { return damageBoostPercent; }
        public void setDamageBoostPercent(double p) { this.damageBoostPercent = p; }
        public double getSpeedBoostPercent() { return speedBoostPercent; }
        public void setSpeedBoostPercent(double p) { this.speedBoostPercent = Math.max(0, Math.min(100, p)); }
        public double getSizeScale() { return sizeScale; }
        public void setSizeScale(double s) { this.sizeScale = Math.max(0.1, s); }
        public int getBossTimeLimitSeconds() { return bossTimeLimitSeconds; }
        /**
         * Negative values become 0, which means the wave default timer is used.
         */
        public void setBossTimeLimitSeconds(int s) { this.bossTimeLimitSeconds = Math.max(0, s); }
        public List<BossGuard> getGuards() { return guards; }
    }

    /** Ein Mob-Typ im Zufallswellen-Pool. */
    public static class RandomMobEntry {
        private String mobType;
        private int weight;
        private int minCount;
        private int maxCount;

        public RandomMobEntry(String mobType, int weight, int minCount, int maxCount) {
            this.mobType = mobType;
            this.weight = weight;
            this.minCount = minCount;
            this.maxCount = maxCount;
        }

        public String getMobType() { return mobType; }
        public void setMobType(String m) { this.mobType = m; }
        public int getWeight() { return weight; }
        public void setWeight(int w) { this.weight = Math.max(1, w); }
        public int getMinCount() { return minCount; }
        public void setMinCount(int c) { this.minCount = Math.max(1, c); }
        public int getMaxCount() { return maxCount; }
        public void setMaxCount(int c) { this.maxCount = Math.max(1, c); }

        public class_1299<?> getEntityType() {
            return class_7923.field_41177.method_10223(new class_2960(mobType));
        }
    }

    /** Generator-Parameter fuer Zufallswellen. */
    public static class RandomWaveConfig {
        private int minWaves;
        private int maxWaves;
        private int minMobsPerWave;
        private int maxMobsPerWave;
        private double countGrowthPerWave; // Faktor pro Welle (0.25 = 25% mehr pro Welle)
        private int waveTimeLimitSeconds;  // 0 = Default-Timer
        private final List<RandomMobEntry> pool;

        public RandomWaveConfig(int minWaves, int maxWaves, int minMobsPerWave, int maxMobsPerWave,
                                double countGrowthPerWave, int waveTimeLimitSeconds, List<RandomMobEntry> pool) {
            this.minWaves = minWaves;
            this.maxWaves = maxWaves;
            this.minMobsPerWave = minMobsPerWave;
            this.maxMobsPerWave = maxMobsPerWave;
            this.countGrowthPerWave = countGrowthPerWave;
            this.waveTimeLimitSeconds = waveTimeLimitSeconds;
            this.pool = pool;
        }

        public static RandomWaveConfig createDefault() {
            return new RandomWaveConfig(3, 5, 4, 10, 0.25, 0, new ArrayList<>());
        }

        public int getMinWaves() { return minWaves; }
        /**
         * Each bound is kept at 1 or more, but nothing here keeps min at or below max.
         */
        public void setMinWaves(int v) { this.minWaves = Math.max(1, v); }
        public int getMaxWaves() { return maxWaves; }
        public void setMaxWaves(int v) { this.maxWaves = Math.max(1, v); }
        public int getMinMobsPerWave() { return minMobsPerWave; }
        public void setMinMobsPerWave(int v) { this.minMobsPerWave = Math.max(1, v); }
        public int getMaxMobsPerWave() { return maxMobsPerWave; }
        public void setMaxMobsPerWave(int v) { this.maxMobsPerWave = Math.max(1, v); }
        public double getCountGrowthPerWave() { return countGrowthPerWave; }
        public void setCountGrowthPerWave(double v) { this.countGrowthPerWave = Math.max(0, v); }
        public int getWaveTimeLimitSeconds() { return waveTimeLimitSeconds; }
        public void setWaveTimeLimitSeconds(int v) { this.waveTimeLimitSeconds = Math.max(0, v); }
        public List<RandomMobEntry> getPool() { return pool; }
    }

    public static class DifficultyConfig {
        private int defaultWaveTimeLimitSeconds;
        private double healthBoostPercent;
        private double damageBoostPercent;
        private double speedBoostPercent; // Geschwindigkeit-+% fuer Spawn-Mobs (0 = neutral)
        private int completionXp;
        private final List<WaveData> waves;
        private final List<RewardEntry> rewards;
        private final List<FailureDebuffEntry> failureDebuffs;
        private final Set<String> findableDimensions;
        private final Set<String> activatableDimensions;
        private double chestDropChance;
        private double mobDropChance;
        private final Set<String> chestLootTables;
        private boolean injectIntoAllChests;
        private boolean chestDropsEnabled;
        private boolean mobDropsEnabled;

        // Boss, Wellen-Modus, Zufallswellen, Mob-Drops
        private BossConfig boss = BossConfig.defaultFor("minecraft:wither_skeleton");
        private WaveMode waveMode = WaveMode.FIXED;
        private RandomWaveConfig random = RandomWaveConfig.createDefault();
        private final List<MobDropEntry> mobDrops = new ArrayList<>();

        // Profil-Identitaet (benutzerdefinierte Teufelsaugen)
        private String id = "";
        private String displayName = "";
        private int colorRGB = 0xFFFFFF;
        private String portalStyle = "ritual";

        public DifficultyConfig(int defaultWaveTimeLimitSeconds, double healthBoostPercent, double damageBoostPercent,
                                int completionXp, List<WaveData> waves, List<RewardEntry> rewards,
                                List<FailureDebuffEntry> failureDebuffs,
                                Set<String> findableDimensions, Set<String> activatableDimensions,
                                double chestDropChance, double mobDropChance,
                                Set<String> chestLootTables, boolean injectIntoAllChests,
                                boolean chestDropsEnabled, boolean mobDropsEnabled) {
            this.defaultWaveTimeLimitSeconds = defaultWaveTimeLimitSeconds;
            this.healthBoostPercent = healthBoostPercent;
            this.damageBoostPercent = damageBoostPercent;
            this.completionXp = completionXp;
            this.waves = waves;
            this.rewards = rewards;
            this.failureDebuffs = failureDebuffs;
            this.findableDimensions = findableDimensions;
            this.activatableDimensions = activatableDimensions;
            this.chestDropChance = chestDropChance;
            this.mobDropChance = mobDropChance;
            this.chestLootTables = chestLootTables;
            this.injectIntoAllChests = injectIntoAllChests;
            this.chestDropsEnabled = chestDropsEnabled;
            this.mobDropsEnabled = mobDropsEnabled;
        }

        public int getDefaultWaveTimeLimitSeconds() { return defaultWaveTimeLimitSeconds; }
        public void setDefaultWaveTimeLimitSeconds(int s) { this.defaultWaveTimeLimitSeconds = s; }
        public double getHealthBoostPercent() { return healthBoostPercent; }
        public void setHealthBoostPercent(double p) { this.healthBoostPercent = p; }
        public double getDamageBoostPercent() { return damageBoostPercent; }
        public void setDamageBoostPercent(double p) { this.damageBoostPercent = p; }
        public double getSpeedBoostPercent() { return speedBoostPercent; }
        public void setSpeedBoostPercent(double p) { this.speedBoostPercent = Math.max(0, Math.min(100, p)); }
        public int getCompletionXp() { return completionXp; }
        public void setCompletionXp(int xp) { this.completionXp = xp; }

        public List<WaveData> getWaves() { return waves; }
        public int getWaveCount() { return waves.size(); }
        public List<RewardEntry> getRewards() { return rewards; }
        public List<FailureDebuffEntry> getFailureDebuffs() { return failureDebuffs; }
        public Set<String> getFindableDimensions() { return findableDimensions; }
        public Set<String> getActivatableDimensions() { return activatableDimensions; }
        public double getChestDropChance() { return chestDropChance; }
        /**
         * This is a fraction, not a percent: 0.15 means 15 %. The setter clamps to 0..1, but
         * values passed to the constructor are stored as given.
         */
        public void setChestDropChance(double c) { this.chestDropChance = Math.max(0, Math.min(1, c)); }
        public double getMobDropChance() { return mobDropChance; }
        public void setMobDropChance(double c) { this.mobDropChance = Math.max(0, Math.min(1, c)); }
        public Set<String> getChestLootTables() { return chestLootTables; }
        public boolean isInjectIntoAllChests() { return injectIntoAllChests; }
        public void setInjectIntoAllChests(boolean b) { this.injectIntoAllChests = b; }
        public boolean isChestDropsEnabled() { return chestDropsEnabled; }
        public void setChestDropsEnabled(boolean b) { this.chestDropsEnabled = b; }
        public boolean isMobDropsEnabled() { return mobDropsEnabled; }
        public void setMobDropsEnabled(boolean b) { this.mobDropsEnabled = b; }

        public BossConfig getBoss() { return boss; }
        public void setBoss(BossConfig b) { this.boss = b; }
        public WaveMode getWaveMode() { return waveMode; }
        public void setWaveMode(WaveMode m) { this.waveMode = m; }
        public RandomWaveConfig getRandom() { return random; }
        public void setRandom(RandomWaveConfig r) { this.random = r; }
        public List<MobDropEntry> getMobDrops() { return mobDrops; }

        /** Drop-Chance in Prozent fuer einen Mob-Typ (0 = kein Eintrag). */
        public double getMobDropChancePercentFor(String mobId) {
            // The first entry with a matching id wins. The result is a percentage, so 5 means 5 %,
            // unlike mobDropChance, which is a 0..1 fraction.
            for (MobDropEntry e : mobDrops) if (e.getMobType().equals(mobId)) return e.getDropChancePercent();
            return 0;
        }

        public String getId() { return id; }
        public void setId(String id) { this.id = id; }
        public String getDisplayName() { return displayName; }
        public void setDisplayName(String n) { this.displayName = n; }
        public int getColorRGB() { return colorRGB; }
        /**
         * Only the low 24 bits are kept, so any alpha byte is dropped.
         */
        public void setColorRGB(int c) { this.colorRGB = c & 0xFFFFFF; }
        public String getPortalStyle() { return portalStyle; }
        public void setPortalStyle(String s) { this.portalStyle = (s == null || s.isEmpty()) ? "ritual" : s; }
        public boolean isFindableIn(String dim) { return findableDimensions.contains(normalizeDim(dim)); }
        public boolean isActivatableIn(String dim) { return activatableDimensions.contains(normalizeDim(dim)); }

        /**
         * A per-wave timer above 0 overrides the profile default. A timer of 0, or an out-of-range
         * index, uses the default. At 20 ticks per second, a 130 s default gives 2600 ticks.
         */
        public int getWaveTimeLimitTicks(int waveIndex) {
            if (waveIndex >= 0 && waveIndex < waves.size()) {
                int custom = waves.get(waveIndex).getTimeLimitSeconds();
                if (custom > 0) return custom * 20;
            }
            return defaultWaveTimeLimitSeconds * 20;
        }
        /**
         * This follows the same fallback as getWaveTimeLimitTicks, in seconds.
         */
        public int getWaveTimeLimitSeconds(int waveIndex) {
            if (waveIndex >= 0 && waveIndex < waves.size()) {
                int custom = waves.get(waveIndex).getTimeLimitSeconds();
                if (custom > 0) return custom;
            }
            return defaultWaveTimeLimitSeconds;
        }

        /**
         * A new wave starts with its own 60 s timer, which overrides the profile default until it
         * is set to 0.
         */
        public void addWave() { waves.add(new WaveData(new ArrayList<>(), 60)); }
        public boolean removeWave(int index) {
            if (index < 0 || index >= waves.size()) return false;
            waves.remove(index);
            return true;
        }

        /**
         * This is an upsert by mob id: an existing entry has its count replaced, not added to.
         * Returns false only for an invalid index.
         */
        public boolean addMobToWave(int waveIndex, String mobType, int count) {
            if (waveIndex < 0 || waveIndex >= waves.size()) return false;
            List<WaveEntry> mobs = waves.get(waveIndex).getMobs();
            for (WaveEntry e : mobs) {
                if (e.getMobType().equals(mobType)) { e.setCount(count); return true; }
            }
            mobs.add(new WaveEntry(mobType, count));
            return true;
        }

        public boolean removeMobFromWave(int waveIndex, String mobType) {
            if (waveIndex < 0 || waveIndex >= waves.size()) return false;
            return waves.get(waveIndex).getMobs().removeIf(e -> e.getMobType().equals(mobType));
        }

        public boolean setWaveTimer(int waveIndex, int seconds) {
            if (waveIndex < 0 || waveIndex >= waves.size()) return false;
            waves.get(waveIndex).setTimeLimitSeconds(seconds);
            return true;
        }

        /**
         * This is an upsert by item id: the count and chance of an existing entry are overwritten,
         * so adding here never creates a second entry for the same item.
         */
        public void addReward(String itemType, int count, double chance) {
            for (RewardEntry r : rewards) {
                if (r.getItemType().equals(itemType)) {
                    r.setCount(count);
                    r.setDropChancePercent(chance);
                    return;
                }
            }
            rewards.add(new RewardEntry(itemType, count, chance));
        }
        public boolean removeReward(String itemType) { return rewards.removeIf(r -> r.getItemType().equals(itemType)); }
        public void clearRewards() { rewards.clear(); }

        /**
         * The same upsert rule applies, keyed by effect id.
         */
        public void addDebuff(String effectId, int amplifier, int durationSeconds) {
            for (FailureDebuffEntry d : failureDebuffs) {
                if (d.getEffectId().equals(effectId)) {
                    d.setAmplifier(amplifier);
                    d.setDurationSeconds(durationSeconds);
                    return;
                }
            }
            failureDebuffs.add(new FailureDebuffEntry(effectId, amplifier, durationSeconds));
        }
        public boolean removeDebuff(String effectId) { return failureDebuffs.removeIf(d -> d.getEffectId().equals(effectId)); }
        public void clearDebuffs() { failureDebuffs.clear(); }

        public void addFindableDimension(String dim) { findableDimensions.add(normalizeDim(dim)); }
        public boolean removeFindableDimension(String dim) { return findableDimensions.remove(normalizeDim(dim)); }
        public void addActivatableDimension(String dim) { activatableDimensions.add(normalizeDim(dim)); }
        public boolean removeActivatableDimension(String dim) { return activatableDimensions.remove(normalizeDim(dim)); }

        public void addChestLootTable(String table) { chestLootTables.add(normalizeLootTable(table)); }
        public boolean removeChestLootTable(String table) { return chestLootTables.remove(normalizeLootTable(table)); }
    }

    /**
     * The entries are copied into an ArrayList because List.of is immutable and the wave editing
     * methods add and remove mobs.
     */
    private static WaveData wave(int timerSec, WaveEntry... entries) {
        return new WaveData(new ArrayList<>(List.of(entries)), timerSec);
    }

    // ─── Default-Profile ────────────────────────────────────────────────────

    private DifficultyConfig createDefaultEasy() {
        List<WaveData> waves = new ArrayList<>();
        waves.add(wave(130, new WaveEntry("minecraft:zombie", 3), new WaveEntry("minecraft:skeleton", 2)));
        waves.add(wave(130, new WaveEntry("minecraft:spider", 2), new WaveEntry("minecraft:husk", 2), new WaveEntry("minecraft:creeper", 2)));
        waves.add(wave(160, new WaveEntry("minecraft:witch", 2), new WaveEntry("minecraft:pillager", 2), new WaveEntry("minecraft:drowned", 2)));

        List<RewardEntry> rewards = new ArrayList<>(List.of(
            new RewardEntry("minecraft:iron_ingot",           6,  100),
            new RewardEntry("minecraft:gold_ingot",           4,  100),
            new RewardEntry("minecraft:bread",                6,  100),
            new RewardEntry("minecraft:emerald",              3,   80),
            new RewardEntry("minecraft:diamond",              2,   60),
            new RewardEntry("minecraft:experience_bottle",    6,  100)
        ));
        List<FailureDebuffEntry> debuffs = new ArrayList<>(List.of(
            new FailureDebuffEntry("minecraft:weakness", 0, 30)
        ));

        // These are wrapped in HashSet because Set.of is immutable, and the add/remove dimension
        // and loot-table methods mutate the sets.
        Set<String> find = new HashSet<>(Set.of("minecraft:overworld"));
        Set<String> activate = new HashSet<>(Set.of("minecraft:overworld"));

        Set<String> tables = new HashSet<>(Set.of(
            "minecraft:chests/simple_dungeon",
            "minecraft:chests/abandoned_mineshaft",
            "minecraft:chests/stronghold_corridor",
            "minecraft:chests/stronghold_crossing",
            "minecraft:chests/stronghold_library"
        ));

        // Standard-Drop-Chance 15 %, Mob-Drops angeschaltet.
        DifficultyConfig dc = new DifficultyConfig(130, 0, 0, 100, waves, rewards, debuffs, find, activate, 0.15, 0.05, tables, false, true, true);
        dc.setId("easy"); dc.setDisplayName("item.gateway_of_doom.devil_eye_blue"); dc.setColorRGB(0x4AA0FF);
        // The easy boss is a pig with +200 % health, +10 % damage and size 1.5.
        BossConfig easyBoss = new BossConfig(true, "minecraft:pig", 1, BossConfig.StrengthMode.CUSTOM, 200.0, 10.0, 1.5, 0);
        dc.setBoss(easyBoss);
        dc.getMobDrops().add(new MobDropEntry("minecraft:zombie", 5));
        dc.getMobDrops().add(new MobDropEntry("minecraft:skeleton", 5));
        dc.getMobDrops().add(new MobDropEntry("minecraft:creeper", 5));
        dc.getMobDrops().add(new MobDropEntry("minecraft:spider", 5));
        return dc;
    }

    private DifficultyConfig createDefaultMedium() {
        List<WaveData> waves = new ArrayList<>();
        waves.add(wave(160, new WaveEntry("minecraft:piglin", 3), new WaveEntry("minecraft:magma_cube", 3)));
        waves.add(wave(160, new WaveEntry("minecraft:blaze", 3), new WaveEntry("minecraft:wither_skeleton", 2)));
        waves.add(wave(190, new WaveEntry("minecraft:hoglin", 2), new WaveEntry("minecraft:piglin_brute", 2), new WaveEntry("minecraft:wither_skeleton", 2)));
        waves.add(wave(190, new WaveEntry("minecraft:ghast", 2), new WaveEntry("minecraft:blaze", 2), new WaveEntry("minecraft:wither_skeleton", 3)));

        List<RewardEntry> rewards = new ArrayList<>(List.of(
            new RewardEntry("minecraft:diamond",              5,  100),
            new RewardEntry("minecraft:gold_block",           2,  100),
            new RewardEntry("minecraft:blaze_rod",            4,  100),
            new RewardEntry("minecraft:ender_pearl",          6,  100),
            new RewardEntry("minecraft:golden_apple",         2,   75),
            new RewardEntry("minecraft:netherite_scrap",      1,   40),
            new RewardEntry("minecraft:experience_bottle",   12,  100)
        ));
        List<FailureDebuffEntry> debuffs = new ArrayList<>(List.of(
            new FailureDebuffEntry("minecraft:weakness", 0, 45),
            new FailureDebuffEntry("minecraft:slowness", 0, 45)
        ));

        Set<String> find = new HashSet<>(Set.of("minecraft:the_nether"));
        Set<String> activate = new HashSet<>(Set.of("minecraft:the_nether"));

        Set<String> tables = new HashSet<>(Set.of(
            "minecraft:chests/bastion_treasure",
            "minecraft:chests/bastion_other",
            "minecraft:chests/bastion_bridge",
            "minecraft:chests/bastion_hoglin_stable",
            "minecraft:chests/nether_bridge"
        ));

        // Standard-Drop-Chance 15 %, Mob-Drops angeschaltet.
        DifficultyConfig dc = new DifficultyConfig(160, 20, 10, 350, waves, rewards, debuffs, find, activate, 0.15, 0.05, tables, false, true, true);
        dc.setId("medium"); dc.setDisplayName("item.gateway_of_doom.devil_eye_violet"); dc.setColorRGB(0xFF4A4A);
        dc.setBoss(new BossConfig(true, "minecraft:wither_skeleton", 1, BossConfig.StrengthMode.CUSTOM, 120.0, 25.0, 1.4, 0));
        dc.getMobDrops().add(new MobDropEntry("minecraft:piglin", 5));
        dc.getMobDrops().add(new MobDropEntry("minecraft:blaze", 5));
        dc.getMobDrops().add(new MobDropEntry("minecraft:wither_skeleton", 5));
        dc.getMobDrops().add(new MobDropEntry("minecraft:magma_cube", 5));
        return dc;
    }

    private DifficultyConfig createDefaultHard() {
        List<WaveData> waves = new ArrayList<>();
        waves.add(wave(190, new WaveEntry("minecraft:enderman", 3), new WaveEntry("minecraft:phantom", 3)));
        waves.add(wave(190, new WaveEntry("minecraft:shulker", 2), new WaveEntry("minecraft:enderman", 3)));
        waves.add(wave(210, new WaveEntry("minecraft:wither_skeleton", 3), new WaveEntry("minecraft:enderman", 3), new WaveEntry("minecraft:shulker", 2)));
        waves.add(wave(210, new WaveEntry("minecraft:evoker", 2), new WaveEntry("minecraft:ravager", 1), new WaveEntry("minecraft:enderman", 3)));
        waves.add(wave(250, new WaveEntry("minecraft:shulker", 3), new WaveEntry("minecraft:enderman", 3), new WaveEntry("minecraft:wither_skeleton", 3), new WaveEntry("minecraft:ravager", 1)));

        List<RewardEntry> rewards = new ArrayList<>(List.of(
            new RewardEntry("minecraft:netherite_ingot",                  2,   75),
            new RewardEntry("minecraft:diamond_block",                    2,  100),
            new RewardEntry("minecraft:enchanted_golden_apple",           1,   50),
            new RewardEntry("minecraft:totem_of_undying",                 1,   40),
            new RewardEntry("minecraft:shulker_shell",                    4,  100),
            new RewardEntry("minecraft:netherite_upgrade_smithing_template", 1, 30),
            new RewardEntry("minecraft:elytra",                           1,    5),
            new RewardEntry("minecraft:dragon_breath",                    3,   75),
            new RewardEntry("minecraft:experience_bottle",               24,  100)
        ));
        List<FailureDebuffEntry> debuffs = new ArrayList<>(List.of(
            new FailureDebuffEntry("minecraft:weakness",       1, 60),
            new FailureDebuffEntry("minecraft:slowness",       1, 60),
            new FailureDebuffEntry("minecraft:mining_fatigue", 0, 60)
        ));

        Set<String> find = new HashSet<>(Set.of("minecraft:the_end"));
        Set<String> activate = new HashSet<>(Set.of("minecraft:the_end"));

        Set<String> tables = new HashSet<>(Set.of(
            "minecraft:chests/end_city_treasure"
        ));

        // Standard-Drop-Chance 15 %, Mob-Drops AN.
        DifficultyConfig dc = new DifficultyConfig(190, 70, 35, 1500, waves, rewards, debuffs, find, activate, 0.15, 0.05, tables, false, true, true);
        dc.setId("hard"); dc.setDisplayName("item.gateway_of_doom.devil_eye_red"); dc.setColorRGB(0xB45AFF);
        dc.setBoss(new BossConfig(true, "minecraft:wither", 1, BossConfig.StrengthMode.CUSTOM, 0.0, 10.0, 1.1, 0));
        dc.getMobDrops().add(new MobDropEntry("minecraft:enderman", 5));
        dc.getMobDrops().add(new MobDropEntry("minecraft:shulker", 5));
        dc.getMobDrops().add(new MobDropEntry("minecraft:phantom", 5));
        return dc;
    }

    // ─── Allgemeine Einstellungen ───────────────────────────────────────────

    public int getOpeningTicks() { return openingTicks; }
    public void setOpeningTicks(int t) { this.openingTicks = t; }
    public int getWavePauseTicks() { return wavePauseTicks; }
    public void setWavePauseTicks(int t) { this.wavePauseTicks = t; }
    public int getLeashRangeBlocks() { return leashRangeBlocks; }
    /**
     * The range never drops below 4 blocks when set through here.
     */
    public void setLeashRangeBlocks(int b) { this.leashRangeBlocks = Math.max(4, b); }
    public boolean isNightOnly() { return nightOnly; }
    public void setNightOnly(boolean b) { this.nightOnly = b; }
    public boolean isMobDropsEnabled() { return mobDropsEnabled; }
    public void setMobDropsEnabled(boolean b) { this.mobDropsEnabled = b; }

    /**
     * Any string containing a colon is kept as is; otherwise "the_nether" becomes
     * "minecraft:the_nether".
     */
    private static String normalizeDim(String dim) {
        return dim.contains(":") ? dim : "minecraft:" + dim;
    }
    private static String normalizeLootTable(String table) {
        return table.contains(":") ? table : "minecraft:" + table;
    }

    // ─── Profil-CRUD ────────────────────────────────────────────────────────

    public Map<String, DifficultyConfig> getProfiles() { return profiles; }
    public DifficultyConfig getProfile(String id) { return profiles.get(id); }
    /**
     * Profiles are keyed by their own id, so setId must run first. An existing id is replaced and
     * keeps its position in the order.
     */
    public void addProfile(DifficultyConfig p) { profiles.put(p.getId(), p); }
    public boolean removeProfile(String id) { return profiles.remove(id) != null; }
    public boolean hasProfile(String id) { return profiles.containsKey(id); }

    /** Neues Profil auf Basis der Easy-Defaults. */
    public DifficultyConfig newProfile(String id, String displayName, int colorRGB) {
        DifficultyConfig p = createDefaultEasy();
        p.setId(id);
        p.setDisplayName(displayName);
        p.setColorRGB(colorRGB);
        return p;
    }

    /** Generiere eine eindeutige Profil-ID aus einem Basis-String (Suffixe ab _2). */
    public String uniqueProfileId(String base) {
        String id = base;
        int n = 1;
        while (profiles.containsKey(id)) id = base + "_" + (++n);
        return id;
    }

    // ─── Profil-Lookups ─────────────────────────────────────────────────────

    public DifficultyConfig getDifficultyConfig(GatewayDifficulty diff) {
        // Returns null when no profile is stored under diff.method_15434().
        return profiles.get(diff.method_15434());
    }

    /**
     * Returns the first profile in map order whose findable set contains the dimension, or null.
     * When sets overlap, the earlier profile wins.
     */
    public DifficultyConfig getFindableProfileFor(String dim) {
        for (DifficultyConfig p : profiles.values()) if (p.isFindableIn(dim)) return p;
        return null;
    }

    /** Gibt den enum-Wert zurueck, dessen Profil in der Dimension findbar ist. */
    public GatewayDifficulty getFindableDifficultyFor(String dim) {
        for (GatewayDifficulty diff : GatewayDifficulty.values()) {
            DifficultyConfig p = profiles.get(diff.method_15434());
            if (p != null && p.isFindableIn(dim)) return diff;
        }
        return null;
    }

    // ─── Persistenz ─────────────────────────────────────────────────────────

    private static Path getConfigPath() {
        // This is a relative path, resolved against the process working directory.
        return Path.of("config", "gateway_of_doom.json");
    }

    public String exportToJson() {
        JsonObject root = new JsonObject();
        root.addProperty("openingTicks", openingTicks);
        root.addProperty("wavePauseTicks", wavePauseTicks);
        root.addProperty("leashRangeBlocks", leashRangeBlocks);
        root.addProperty("nightOnly", nightOnly);
        root.addProperty("mobDropsEnabled", mobDropsEnabled);

        // Keys are the map keys, which import reads back as profile ids.
        JsonObject profilesObj = new JsonObject();
        for (Map.Entry<String, DifficultyConfig> e : profiles.entrySet()) {
            profilesObj.add(e.getKey(), serializeDiffConfig(e.getValue()));
        }
        root.add("profiles", profilesObj);
        return GSON.toJson(root);
    }

    /**
     * The profile map is replaced only when "profiles" or the legacy "difficulties" object is
     * present, and any profiles not listed in the file are dropped. With neither key, the current
     * profiles stay.
     */
    public void importFromJson(String json) {
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        // Top-level values are assigned directly, not through the setters, so the minimum of 4 in
        // setLeashRangeBlocks does not apply to imported values. Absent keys keep the current
        // value.
        if (root.has("openingTicks")) openingTicks = root.get("openingTicks").getAsInt();
        if (root.has("wavePauseTicks")) wavePauseTicks = root.get("wavePauseTicks").getAsInt();
        if (root.has("leashRangeBlocks")) leashRangeBlocks = root.get("leashRangeBlocks").getAsInt();
        if (root.has("nightOnly")) nightOnly = root.get("nightOnly").getAsBoolean();
        if (root.has("mobDropsEnabled")) mobDropsEnabled = root.get("mobDropsEnabled").getAsBoolean();

        if (root.has("profiles")) {
            Map<String, DifficultyConfig> next = new LinkedHashMap<>();
            JsonObject p = root.getAsJsonObject("profiles");
            for (String id : p.keySet()) {
                next.put(id, deserializeProfile(id, p.getAsJsonObject(id)));
            }
            // The new map is fully built before this assignment, so a malformed profile throws
            // before it and the previous profiles stay in place. The top-level settings above have
            // already been applied by then.
            profiles = next;
        } else if (root.has("difficulties")) {
            // Migration: profiles fehlt aber difficulties ist da -> in profiles umwandeln
            Map<String, DifficultyConfig> next = new LinkedHashMap<>();
            // Only keys that match a GatewayDifficulty value are migrated, in enum order. Any
            // other keys under "difficulties" are ignored.
            JsonObject d = root.getAsJsonObject("difficulties");
            for (GatewayDifficulty diff : GatewayDifficulty.values()) {
                if (d.has(diff.method_15434())) {
                    next.put(diff.method_15434(), deserializeProfile(diff.method_15434(), d.getAsJsonObject(diff.method_15434())));
                }
            }
            profiles = next;
        }
    }

    /**
     * Parsing starts from the three built-in profiles, so JSON without "profiles" or
     * "difficulties" yields those defaults.
     */
    public static GatewayConfig parse(String json) {
        GatewayConfig cfg = new GatewayConfig();
        cfg.importFromJson(json);
        return cfg;
    }

    /**
     * I/O failures are logged and not rethrown.
     */
    public void save() {
        try {
            Path path = getConfigPath();
            Files.createDirectories(path.getParent());
            Files.writeString(path, exportToJson());
        } catch (IOException e) {
            Gateway_of_doom.LOGGER.error("Config konnte nicht gespeichert werden!", e);
        }
    }

    /**
     * On first run the current in-memory config is written out. Read or parse errors are logged,
     * and whatever import applied before the error stays.
     */
    public void load() {
        Path path = getConfigPath();
        if (!Files.exists(path)) { save(); return; }
        try { importFromJson(Files.readString(path)); }
        catch (Exception e) { Gateway_of_doom.LOGGER.error("Config konnte nicht geladen werden!", e); }
    }

    // ─── Profil-Serialisierung ──────────────────────────────────────────────

    private JsonObject serializeDiffConfig(DifficultyConfig dc) {
        // The profile id is not written. The key under "profiles" carries it, and import uses that
        // key.
        JsonObject obj = new JsonObject();
        obj.addProperty("displayName", dc.getDisplayName());
        obj.addProperty("colorRGB", dc.getColorRGB());
        obj.addProperty("portalStyle", dc.getPortalStyle());
        obj.addProperty("defaultWaveTimeLimitSeconds", dc.getDefaultWaveTimeLimitSeconds());
        obj.addProperty("healthBoostPercent", dc.getHealthBoostPercent());
        obj.addProperty("damageBoostPercent", dc.getDamageBoostPercent());
        obj.addProperty("speedBoostPercent", dc.getSpeedBoostPercent());
        obj.addProperty("completionXp", dc.getCompletionXp());
        obj.addProperty("chestDropChance", dc.getChestDropChance());
        obj.addProperty("mobDropChance", dc.getMobDropChance());
        obj.addProperty("injectIntoAllChests", dc.isInjectIntoAllChests());
        obj.addProperty("chestDropsEnabled", dc.isChestDropsEnabled());
        obj.addProperty("mobDropsEnabled", dc.isMobDropsEnabled());

        JsonArray findArr = new JsonArray();
        for (String s : dc.getFindableDimensions()) findArr.add(s);
        obj.add("findableDimensions", findArr);

        JsonArray actArr = new JsonArray();
        for (String s : dc.getActivatableDimensions()) actArr.add(s);
        obj.add("activatableDimensions", actArr);

        JsonArray tablesArr = new JsonArray();
        for (String s : dc.getChestLootTables()) tablesArr.add(s);
        obj.add("chestLootTables", tablesArr);

        JsonArray wavesArr = new JsonArray();
        for (WaveData wd : dc.getWaves()) {
            JsonObject waveObj = new JsonObject();
            waveObj.addProperty("timeLimitSeconds", wd.getTimeLimitSeconds());
            JsonArray mobsArr = new JsonArray();
            for (WaveEntry we : wd.getMobs()) {
                JsonObject m = new JsonObject();
                m.addProperty("type", we.getMobType());
                m.addProperty("count", we.getCount());
                mobsArr.add(m);
            }
            waveObj.add("mobs", mobsArr);
            wavesArr.add(waveObj);
        }
        obj.add("waves", wavesArr);

        JsonArray rewardsArr = new JsonArray();
        for (RewardEntry re : dc.getRewards()) {
            JsonObject r = new JsonObject();
            r.addProperty("item", re.getItemType());
            r.addProperty("count", re.getCount());
            r.addProperty("dropChancePercent", re.getDropChancePercent());
            rewardsArr.add(r);
        }
        obj.add("rewards", rewardsArr);

        JsonArray debuffsArr = new JsonArray();
        for (FailureDebuffEntry d : dc.getFailureDebuffs()) {
            JsonObject f = new JsonObject();
            f.addProperty("effect", d.getEffectId());
            f.addProperty("amplifier", d.getAmplifier());
            f.addProperty("durationSeconds", d.getDurationSeconds());
            debuffsArr.add(f);
        }
        obj.add("failureDebuffs", debuffsArr);

        // Boss
        BossConfig boss = dc.getBoss();
        JsonObject bossObj = new JsonObject();
        bossObj.addProperty("enabled", boss.isEnabled());
        bossObj.addProperty("mobType", boss.getMobType());
        bossObj.addProperty("count", boss.getCount());
        // Enum names are written so valueOf can read them back. A renamed constant makes older
        // files fall back to the defaults.
        bossObj.addProperty("strengthMode", boss.getStrengthMode().name());
        bossObj.addProperty("healthBoostPercent", boss.getHealthBoostPercent());
        bossObj.addProperty("damageBoostPercent", boss.getDamageBoostPercent());
        bossObj.addProperty("speedBoostPercent", boss.getSpeedBoostPercent());
        bossObj.addProperty("sizeScale", boss.getSizeScale());
        bossObj.addProperty("bossTimeLimitSeconds", boss.getBossTimeLimitSeconds());
        JsonArray guardsArr = new JsonArray();
        for (BossGuard g : boss.getGuards()) {
            JsonObject go = new JsonObject();
            go.addProperty("type", g.getMobType());
            go.addProperty("count", g.getCount());
            go.addProperty("sizeScale", g.getSizeScale());
            go.addProperty("healthBoostPercent", g.getHealthBoostPercent());
            go.addProperty("damageBoostPercent", g.getDamageBoostPercent());
            guardsArr.add(go);
        }
        bossObj.add("guards", guardsArr);
        obj.add("boss", bossObj);

        // Mob-Drops
        JsonArray mobDropsArr = new JsonArray();
        for (MobDropEntry e : dc.getMobDrops()) {
            JsonObject m = new JsonObject();
            m.addProperty("type", e.getMobType());
            m.addProperty("dropChancePercent", e.getDropChancePercent());
            mobDropsArr.add(m);
        }
        obj.add("mobDrops", mobDropsArr);

        // Wellen-Modus + Zufallswellen-Konfiguration
        obj.addProperty("waveMode", dc.getWaveMode().name());
        RandomWaveConfig rnd = dc.getRandom();
        JsonObject rndObj = new JsonObject();
        rndObj.addProperty("minWaves", rnd.getMinWaves());
        rndObj.addProperty("maxWaves", rnd.getMaxWaves());
        rndObj.addProperty("minMobsPerWave", rnd.getMinMobsPerWave());
        rndObj.addProperty("maxMobsPerWave", rnd.getMaxMobsPerWave());
        rndObj.addProperty("countGrowthPerWave", rnd.getCountGrowthPerWave());
        rndObj.addProperty("waveTimeLimitSeconds", rnd.getWaveTimeLimitSeconds());
        JsonArray poolArr = new JsonArray();
        for (RandomMobEntry m : rnd.getPool()) {
            JsonObject mo = new JsonObject();
            mo.addProperty("type", m.getMobType());
            mo.addProperty("weight", m.getWeight());
            mo.addProperty("minCount", m.getMinCount());
            mo.addProperty("maxCount", m.getMaxCount());
            poolArr.add(mo);
        }
        rndObj.add("pool", poolArr);
        obj.add("random", rndObj);

        return obj;
    }

    /** Standard-Profil fuer vordefinierte IDs (easy/medium/hard) - nutzt die existierenden createDefault-Methoden. */
    private DifficultyConfig defaultProfileFor(String id) {
        // Unknown ids get the easy defaults with the id as display name, so a custom profile that
        // lacks most fields still loads.
        return switch (id) {
            case "medium" -> createDefaultMedium();
            case "hard" -> createDefaultHard();
            case "easy" -> createDefaultEasy();
            default -> {
                // Fuer benutzerdefinierte IDs: Easy-Defaults mit eigener ID und Namen
                DifficultyConfig p = createDefaultEasy();
                p.setId(id);
                p.setDisplayName(id);
                yield p;
            }
        };
    }

    private DifficultyConfig deserializeProfile(String id, JsonObject obj) {
        // For easy, medium and hard, every missing field falls back to that tier's built-in value.
        // Any other id falls back to the easy values.
        DifficultyConfig defaults = defaultProfileFor(id);
        int timer = obj.has("defaultWaveTimeLimitSeconds") ? obj.get("defaultWaveTimeLimitSeconds").getAsInt() : defaults.getDefaultWaveTimeLimitSeconds();
        double health = obj.has("healthBoostPercent") ? obj.get("healthBoostPercent").getAsDouble() : defaults.getHealthBoostPercent();
        double damage = obj.has("damageBoostPercent") ? obj.get("damageBoostPercent").getAsDouble() : defaults.getDamageBoostPercent();
        int xp = obj.has("completionXp") ? obj.get("completionXp").getAsInt() : defaults.getCompletionXp();
        double chestChance = obj.has("chestDropChance") ? obj.get("chestDropChance").getAsDouble() : defaults.getChestDropChance();
        double mobChance = obj.has("mobDropChance") ? obj.get("mobDropChance").getAsDouble() : defaults.getMobDropChance();
        boolean allChests = obj.has("injectIntoAllChests") ? obj.get("injectIntoAllChests").getAsBoolean() : defaults.isInjectIntoAllChests();
        boolean chestEnabled = obj.has("chestDropsEnabled") ? obj.get("chestDropsEnabled").getAsBoolean() : defaults.isChestDropsEnabled();
        boolean mobEnabled = obj.has("mobDropsEnabled") ? obj.get("mobDropsEnabled").getAsBoolean() : defaults.isMobDropsEnabled();

        // An absent key falls back to the tier defaults, but a present empty array yields an empty
        // set. The same absent-versus-empty rule applies to waves, rewards, debuffs and mob drops
        // below.
        Set<String> find = new HashSet<>();
        // Dimension strings from the file are stored as written, without normalizeDim.
        // isFindableIn and isActivatableIn normalize only the query, so an entry matches only when
        // it carries a namespace such as minecraft:overworld.
        if (obj.has("findableDimensions")) for (JsonElement el : obj.getAsJsonArray("findableDimensions")) find.add(el.getAsString());
        else find.addAll(defaults.getFindableDimensions());

        Set<String> act = new HashSet<>();
        if (obj.has("activatableDimensions")) for (JsonElement el : obj.getAsJsonArray("activatableDimensions")) act.add(el.getAsString());
        else act.addAll(defaults.getActivatableDimensions());

        Set<String> tables = new HashSet<>();
        if (obj.has("chestLootTables")) for (JsonElement el : obj.getAsJsonArray("chestLootTables")) tables.add(el.getAsString());
        else tables.addAll(defaults.getChestLootTables());

        List<WaveData> waves = new ArrayList<>();
        if (obj.has("waves")) {
            for (JsonElement waveEl : obj.getAsJsonArray("waves")) {
                JsonObject waveObj = waveEl.getAsJsonObject();
                // A missing per-wave timer reads as 0, which means the profile default is used.
                int waveTimer = waveObj.has("timeLimitSeconds") ? waveObj.get("timeLimitSeconds").getAsInt() : 0;
                List<WaveEntry> mobs = new ArrayList<>();
                if (waveObj.has("mobs")) {
                    for (JsonElement mobEl : waveObj.getAsJsonArray("mobs")) {
                        JsonObject m = mobEl.getAsJsonObject();
                        // type and count are required. Gson's JsonObject.get returns null for a
                        // missing key, so the chained call throws and aborts the whole import;
                        // load logs the error.
                        mobs.add(new WaveEntry(m.get("type").getAsString(), m.get("count").getAsInt()));
                    }
                }
                waves.add(new WaveData(mobs, waveTimer));
            }
        } else {
            // defaults was created for this call alone, so these WaveData objects are not shared
            // with any other profile. The same holds for the boss and lists copied from defaults
            // below.
            waves.addAll(defaults.getWaves());
        }

        List<RewardEntry> rewards = new ArrayList<>();
        if (obj.has("rewards")) {
            for (JsonElement rewardEl : obj.getAsJsonArray("rewards")) {
                JsonObject r = rewardEl.getAsJsonObject();
                // All three keys are required. dropChancePercent is on a 0..100 scale and is
                // stored unclamped.
                rewards.add(new RewardEntry(r.get("item").getAsString(), r.get("count").getAsInt(), r.get("dropChancePercent").getAsDouble()));
            }
        } else {
            rewards.addAll(defaults.getRewards());
        }

        List<FailureDebuffEntry> debuffs = new ArrayList<>();
        if (obj.has("failureDebuffs")) {
            for (JsonElement debuffEl : obj.getAsJsonArray("failureDebuffs")) {
                JsonObject d = debuffEl.getAsJsonObject();
                debuffs.add(new FailureDebuffEntry(d.get("effect").getAsString(),
                    d.has("amplifier") ? d.get("amplifier").getAsInt() : 0,
                    d.has("durationSeconds") ? d.get("durationSeconds").getAsInt() : 30));
            }
        } else {
            debuffs.addAll(defaults.getFailureDebuffs());
        }

        DifficultyConfig result = new DifficultyConfig(timer, health, damage, xp, waves, rewards, debuffs, find, act, chestChance, mobChance, tables, allChests, chestEnabled, mobEnabled);
        // speedBoostPercent is set through the clamping setter because the constructor has no
        // parameter for it.
        result.setSpeedBoostPercent(obj.has("speedBoostPercent") ? obj.get("speedBoostPercent").getAsDouble() : defaults.getSpeedBoostPercent());

        // Boss
        if (obj.has("boss")) {
            JsonObject b = obj.getAsJsonObject("boss");
            // Fehlende Werte kommen vom jeweiligen Tier-Default, nicht von easy
            BossConfig def = defaults.getBoss();
            // An unknown or absent strengthMode keeps the tier's mode instead of failing the
            // import.
            BossConfig.StrengthMode mode = def.getStrengthMode();
            if (b.has("strengthMode")) {
                try { mode = BossConfig.StrengthMode.valueOf(b.get("strengthMode").getAsString()); }
                catch (IllegalArgumentException ignored) {}
            }
            // The constructor stores count, sizeScale and the time limit exactly as read. Only the
            // setters clamp them: count at least 1, size at least 0.1, timer at least 0.
            result.setBoss(new BossConfig(
                b.has("enabled") ? b.get("enabled").getAsBoolean() : def.isEnabled(),
                b.has("mobType") ? b.get("mobType").getAsString() : def.getMobType(),
                b.has("count") ? b.get("count").getAsInt() : def.getCount(),
                mode,
                b.has("healthBoostPercent") ? b.get("healthBoostPercent").getAsDouble() : def.getHealthBoostPercent(),
                b.has("damageBoostPercent") ? b.get("damageBoostPercent").getAsDouble() : def.getDamageBoostPercent(),
                b.has("sizeScale") ? b.get("sizeScale").getAsDouble() : def.getSizeScale(),
                b.has("bossTimeLimitSeconds") ? b.get("bossTimeLimitSeconds").getAsInt() : def.getBossTimeLimitSeconds()
            ));
            // Speed is not a constructor parameter, so it is set afterwards. The setter clamps it
            // to 0..100, so 150 is stored as 100.
            result.getBoss().setSpeedBoostPercent(b.has("speedBoostPercent") ? b.get("speedBoostPercent").getAsDouble() : def.getSpeedBoostPercent());
            // Without a guards array the boss has no guards.
            if (b.has("guards")) {
                for (JsonElement el : b.getAsJsonArray("guards")) {
                    JsonObject g = el.getAsJsonObject();
                    // type and count are required and count is not clamped here. A missing scale
                    // defaults to 1.0 and missing boosts to 0.
                    result.getBoss().getGuards().add(new BossGuard(
                        g.get("type").getAsString(),
                        g.get("count").getAsInt(),
                        g.has("sizeScale") ? g.get("sizeScale").getAsDouble() : 1.0,
                        g.has("healthBoostPercent") ? g.get("healthBoostPercent").getAsDouble() : 0,
                        g.has("damageBoostPercent") ? g.get("damageBoostPercent").getAsDouble() : 0
                    ));
                }
            }
        } else {
            // The boss object comes from a fresh defaults instance, so it is not shared with
            // another profile.
            result.setBoss(defaults.getBoss());
        }

        // Mob-Drops
        if (obj.has("mobDrops")) {
            for (JsonElement el : obj.getAsJsonArray("mobDrops")) {
                JsonObject m = el.getAsJsonObject();
                // type and dropChancePercent are required. The constructor stores the percentage
                // unclamped; only setDropChancePercent limits it to 0..100.
                result.getMobDrops().add(new MobDropEntry(m.get("type").getAsString(), m.get("dropChancePercent").getAsDouble()));
            }
        } else {
            result.getMobDrops().addAll(defaults.getMobDrops());
        }

        // Wellen-Modus + Zufallswellen
        if (obj.has("waveMode")) {
            // An unknown mode name falls back to FIXED, whereas an unknown boss strengthMode keeps
            // the tier default. An absent waveMode keeps the field default FIXED.
            try { result.setWaveMode(WaveMode.valueOf(obj.get("waveMode").getAsString())); }
            catch (IllegalArgumentException ignored) { result.setWaveMode(WaveMode.FIXED); }
        }
        // Without a random block the profile keeps the RandomWaveConfig.createDefault() from the
        // field initializer. Missing fields inside the block take those generic defaults, not
        // tier-specific ones, and a missing pool becomes an empty pool.
        if (obj.has("random")) {
            JsonObject r = obj.getAsJsonObject("random");
            RandomWaveConfig rdef = RandomWaveConfig.createDefault();
            List<RandomMobEntry> pool = new ArrayList<>();
            if (r.has("pool")) {
                for (JsonElement el : r.getAsJsonArray("pool")) {
                    JsonObject m = el.getAsJsonObject();
                    // type is required. Missing weight, minCount and maxCount each default to 1.
                    pool.add(new RandomMobEntry(m.get("type").getAsString(),
                        m.has("weight") ? m.get("weight").getAsInt() : 1,
                        m.has("minCount") ? m.get("minCount").getAsInt() : 1,
                        m.has("maxCount") ? m.get("maxCount").getAsInt() : 1));
                }
            }
            // Values go through the constructor, so the setters' minimums of 1 and 0 are not
            // applied to data read from the file.
            result.setRandom(new RandomWaveConfig(
                r.has("minWaves") ? r.get("minWaves").getAsInt() : rdef.getMinWaves(),
                r.has("maxWaves") ? r.get("maxWaves").getAsInt() : rdef.getMaxWaves(),
                r.has("minMobsPerWave") ? r.get("minMobsPerWave").getAsInt() : rdef.getMinMobsPerWave(),
                r.has("maxMobsPerWave") ? r.get("maxMobsPerWave").getAsInt() : rdef.getMaxMobsPerWave(),
                r.has("countGrowthPerWave") ? r.get("countGrowthPerWave").getAsDouble() : rdef.getCountGrowthPerWave(),
                r.has("waveTimeLimitSeconds") ? r.get("waveTimeLimitSeconds").getAsInt() : rdef.getWaveTimeLimitSeconds(),
                pool
            ));
        }

        // Profil-Identitaet
        result.setId(id);
        // Eingebaute Tiers: leere oder Klartext-Namen ("Teufelsauge..."/"Devil Eye...") werden durch den
        // Translation-Key (z.B. "item.gateway_of_doom.devil_eye_blue") ersetzt.
        String dn = obj.has("displayName") ? obj.get("displayName").getAsString() : defaults.getDisplayName();
        // Only ids that GatewayDifficulty.fromIdString recognises are rewritten. Custom profiles
        // keep whatever name the file holds, including an empty one. The id always comes from the
        // map key, since serializeDiffConfig never writes it.
        if (GatewayDifficulty.fromIdString(id) != null
                && (dn.isEmpty() || dn.startsWith("Teufelsauge") || dn.startsWith("Devil Eye"))) {
            dn = defaults.getDisplayName();
        }
        result.setDisplayName(dn);
        // setColorRGB keeps only the low 24 bits, so 0xFF4AA0FF is stored as 0x4AA0FF.
        result.setColorRGB(obj.has("colorRGB") ? obj.get("colorRGB").getAsInt() : defaults.getColorRGB());
        // The setter replaces a null or empty style with "ritual".
        result.setPortalStyle(obj.has("portalStyle") ? obj.get("portalStyle").getAsString() : defaults.getPortalStyle());

        return result;
    }

    /**
     * This must mirror the field initialisers and the constructor, so a new global setting needs a
     * reset line here too.
     */
    public void resetToDefaults() {
        openingTicks = 80;
        wavePauseTicks = 60;
        leashRangeBlocks = 50;
        nightOnly = false;
        mobDropsEnabled = false;
        Map<String, DifficultyConfig> next = new LinkedHashMap<>();
        DifficultyConfig e = createDefaultEasy(); next.put(e.getId(), e);
        DifficultyConfig m = createDefaultMedium(); next.put(m.getId(), m);
        DifficultyConfig h = createDefaultHard(); next.put(h.getId(), h);
        profiles = next;
    }
}
