/*
 * Holds the gateway mod's whole configuration: global settings, an ordered map of named gateway
 * profiles (waves, boss, rewards, debuffs, drops, equipment, eye rules) and the automatic gateway
 * rules, all stored as one JSON file under the config folder. The live object comes lazily from
 * getInstance, and a server reload copies new values into it with replaceWith, so references held
 * elsewhere stay valid. A client keeps a separately parsed copy of what the server sent. Edits and
 * menu requests arrive as JSON text, candidateForSave turns them into a validated candidate, and a
 * revision hash shows whether an edit began from an outdated copy. When a profile key is missing,
 * reading falls back to the built-in or bundled profile of the same id.
 */
package de.selrivik.gateway_of_doom.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.selrivik.gateway_of_doom.GatewayDifficulty;
import de.selrivik.gateway_of_doom.Gateway_of_doom;
import de.selrivik.gateway_of_doom.item.EyeDesign;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntUnaryOperator;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class GatewayConfig {

    /**
     * Created on the first getInstance call; initializeServerConfig reloads into this same object
     * instead of replacing it.
     */
    private static GatewayConfig INSTANCE;
    /** The client's copy of the server's config, set by the config sync and dropped on disconnect. */
    private static volatile GatewayConfig CLIENT;
    /**
     * Pretty-printed output is used for the file, for exports and for the revision hash, so all
     * three hash the same text for the same config.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Stored in ticks; validateAndNormalize raises it to at least 1, while the plain setter stores
     * any value.
     */
    private int openingTicks = 80;
    /**
     * Global pause between waves in ticks; a profile whose own pause is negative uses this value.
     * Validation keeps it at 0 or more.
     */
    private int wavePauseTicks = 60;
    /**
     * The setter and validateAndNormalize both keep this at 4 blocks or more.
     */
    private int leashRangeBlocks = 50;
    /** Older global night rule; profiles without their own eyeTimeCondition read it as NIGHT. */
    private boolean nightOnly = false;
    /**
     * Globaler Mob-Drop-Schalter (Default: AUS). Older layout: profiles without their own
     * waveMobVanillaLootEnabled take this value.
     */
    private boolean mobDropsEnabled = false;
    /**
     * At least 1 through its setter, which validateAndNormalize calls again after import.
     */
    private int maxActivePortalsPerPlayer = 1;
    /**
     * When true, nearbyGatewayLimit caps how many gateways may stand within
     * nearbyGatewayRadiusBlocks.
     */
    private boolean nearbyGatewayLimitEnabled = true;
    /**
     * Clamped to at least 1 by its setter.
     */
    private int nearbyGatewayLimit = 1;
    /**
     * Its setter clamps it to 1..1024 blocks, so 5000 is stored as 1024.
     */
    private int nearbyGatewayRadiusBlocks = 64;
    /**
     * Written to the file as the lower-case id and read back by enumOf, which accepts any case.
     */
    private SoundPackage soundPackage = SoundPackage.IMMERSIVE;
    private boolean creativePlayersCountAsPresent = false;
    private boolean creativeAutomaticGatewaysEnabled = false;
    private boolean diagnosticTestCommandsEnabled = false;
    /**
     * Replaced as a whole when an imported file carries the automaticGateways key; otherwise the
     * current object stays.
     */
    private AutomaticGatewayConfig automaticGateways = new AutomaticGatewayConfig();
    /**
     * Decides which bundled profiles are active: isProfileActive disables bundled profiles of the
     * other mode.
     */
    private PortalContentMode portalContentMode = PortalContentMode.VANILLA;
    /**
     * Stays false until applyDefaultsAction runs VANILLA or CUSTOM; while false,
     * shouldPromptPortalContentSetup can fire for each player.
     */
    private boolean portalContentSetupComplete = false;
    /** The bundled defaults revision this config was last reconciled with (0 = never). */
    private int defaultsVersion = 0;
    /** Set only on copies sent to editors: the revision of the server config the edit started from. */
    private String editRevision;
    /** Players told about new defaults or asked for the content choice during this server run. */
    private final Set<UUID> defaultsNotified = ConcurrentHashMap.newKeySet();
    /**
     * Neither set is written to JSON, and replaceWith leaves both alone; only
     * initializeServerConfig clears them, at the start of a server run.
     */
    private final Set<UUID> contentPrompted = ConcurrentHashMap.newKeySet();

    /**
     * Keyed by profile id in insertion order, which is also the order written to the file. Bulk
     * changes (import, bundled defaults, reset, replaceWith) build a new map and swap the
     * reference; addProfile and removeProfile change the current map in place.
     */
    private volatile Map<String, DifficultyConfig> profiles = new LinkedHashMap<>();

    /**
     * The three legacy tiers make a fresh object usable at once; parse starts from them, so a file
     * without profiles or difficulties keys ends up with easy, medium and hard.
     */
    public GatewayConfig() {
        addProfile(createDefaultEasy());
        addProfile(createDefaultMedium());
        addProfile(createDefaultHard());
    }

    /**
     * Lazy creation with no lock; the first caller creates the object.
     */
    public static GatewayConfig getInstance() {
        if (INSTANCE == null) INSTANCE = new GatewayConfig();
        return INSTANCE;
    }

    /** The server's config as last synced to this client; the local instance before any sync. */
    public static GatewayConfig getClientInstance() {
        // The volatile field is read once into a local, so the null check and the returned value
        // see the same snapshot.
        GatewayConfig client = CLIENT;
        return client != null ? client : getInstance();
    }

    /**
     * A malformed snapshot is logged and the previous CLIENT copy, or none, stays in place; parse
     * signals bad JSON with runtime exceptions, which this catch covers.
     */
    public static void acceptClientSnapshot(String json) {
        try { CLIENT = parse(json); }
        catch (RuntimeException e) { Gateway_of_doom.LOGGER.error("Config-Snapshot des Servers ist ungültig.", e); }
    }

    /**
     * Afterwards getClientInstance falls back to the local instance until the next sync.
     */
    public static void clearClientSnapshot() { CLIENT = null; }

    /** Registry lookups give null for ids that are malformed or not registered. */
    private static EntityType<?> entityType(String id) {
        // Identifier.tryParse gives null for malformed text; the registry is queried only for a
        // parsed key it contains.
        Identifier key = id == null ? null : Identifier.tryParse(id);
        return key != null && BuiltInRegistries.ENTITY_TYPE.containsKey(key) ? BuiltInRegistries.ENTITY_TYPE.getValue(key) : null;
    }

    /**
     * Gives Items.AIR for a null, malformed or unregistered id; the stack builders compare against
     * AIR and return ItemStack.EMPTY.
     */
    private static Item item(String id) {
        Identifier key = id == null ? null : Identifier.tryParse(id);
        return key != null && BuiltInRegistries.ITEM.containsKey(key) ? BuiltInRegistries.ITEM.getValue(key) : Items.AIR;
    }

    /**
     * Written to JSON through id(), e.g. IMMERSIVE as "immersive".
     */
    public enum SoundPackage {
        MUTED, CLASSIC, IMMERSIVE;
        public String id() { return name().toLowerCase(Locale.ROOT); }
    }

    /**
     * FIXED rolls each reward against its own chance; RANDOM_POOL draws entries by weight through
     * selectRandomRewards.
     */
    public enum RewardMode { FIXED, RANDOM_POOL }

    /**
     * Content mode of the bundled profiles; see BUNDLED_CONTENT and isProfileActive.
     */
    public enum PortalContentMode { VANILLA, CUSTOM }

    /** KEEP, ADD, SWITCH and RESTORE apply the bundled profiles; VANILLA and CUSTOM pick the content. */
    public enum DefaultsAction { KEEP, ADD, SWITCH, RESTORE, VANILLA, CUSTOM }

    /** When an eye (or an automatic gateway) may open, by the overworld clock. */
    public enum TimeCondition {
        /**
         * Written by name() in profiles and by the enum name in rules, and read back in any case
         * by enumOf.
         */
        ANY, DAY, NIGHT;
        public String id() { return name().toLowerCase(Locale.ROOT); }

        /**
         * Dimensions with a fixed time have no day and night, so every condition passes there.
         * Night is the span in which beds can be used, 12542 to 23459 of each 24000-tick day.
         */
        public boolean allows(long clockTime, boolean fixedTime) {
            // ANY passes everywhere; a fixed-time dimension passes every condition before the
            // clock is looked at.
            if (this == ANY || fixedTime) return true;
            // floorMod keeps negative clocks in range: -1000 maps to 23000, which is night, and
            // 30000 maps to 6000, which is day.
            long time = Math.floorMod(clockTime, 24000L);
            boolean night = time >= 12542L && time < 23460L;
            // Parsed as (this == NIGHT) == night, so NIGHT passes only at night and DAY only
            // outside it; at time 13000, NIGHT gives true and DAY false.
            return this == NIGHT == night;
        }
    }

    /**
     * Maps the config's slot names to the game's slots; JSON stores them in lower case and
     * fromJson upper-cases them again.
     */
    public enum EquipmentTargetSlot {
        HEAD(EquipmentSlot.HEAD), CHEST(EquipmentSlot.CHEST), LEGS(EquipmentSlot.LEGS),
        FEET(EquipmentSlot.FEET), MAINHAND(EquipmentSlot.MAINHAND), OFFHAND(EquipmentSlot.OFFHAND);

        /**
         * The game's own slot, used when gear is put on a spawned mob.
         */
        private final EquipmentSlot vanilla;
        EquipmentTargetSlot(EquipmentSlot vanilla) { this.vanilla = vanilla; }
        public EquipmentSlot vanillaSlot() { return vanilla; }
    }

    /** Which mobs of a gateway a profile-level equipment rule is meant for. */
    public enum EquipmentRole { WAVE, GUARD, BOSS }

    /** One piece of gear: given to the mob in its slot when the roll falls into its chance. */
    public static class EquipmentRule {
        /**
         * A mob id; fromJson stores it in MobIds.canonical form, the setter as given.
         */
        private String mobType;
        private String itemType;
        private EquipmentTargetSlot slot;
        /**
         * Kept within 0..100 by setChancePercent, which the constructor also uses.
         */
        private double chancePercent;
        /**
         * Fixed at construction; a rule cannot change role, only be rebuilt.
         */
        private final EquipmentRole role;
        private String nbt = "";

        /**
         * Rules built without a role are wave rules.
         */
        public EquipmentRule(String mobType, String itemType, EquipmentTargetSlot slot, double chancePercent) {
            this(mobType, itemType, slot, chancePercent, EquipmentRole.WAVE);
        }

        public EquipmentRule(String mobType, String itemType, EquipmentTargetSlot slot, double chancePercent, EquipmentRole role) {
            this.mobType = mobType;
            this.itemType = itemType;
            this.slot = slot;
            // Goes through the setter so a constructed rule is already clamped, e.g. 120 becomes
            // 100.
            setChancePercent(chancePercent);
            // A null role falls back to WAVE, so getRole never returns null.
            this.role = role == null ? EquipmentRole.WAVE : role;
        }

        public String getMobType() { return mobType; }
        public void setMobType(String m) { this.mobType = m; }
        public String getItemType() { return itemType; }
        public void setItemType(String i) { this.itemType = i; }
        public EquipmentTargetSlot getSlot() { return slot; }
        public void setSlot(EquipmentTargetSlot s) { this.slot = s; }
        public double getChancePercent() { return chancePercent; }
        /**
         * Clamps to 0..100: -5 becomes 0, 150 becomes 100.
         */
        public void setChancePercent(double p) { this.chancePercent = Math.max(0, Math.min(100, p)); }
        public EquipmentRole getRole() { return role; }
        public String getNbt() { return nbt; }
        /**
         * Null becomes the empty string, so toJson can call isBlank without a null check.
         */
        public void setNbt(String n) { this.nbt = n == null ? "" : n; }
        /**
         * Resolves on each call, so a registry change is seen at once; null for an unknown id.
         */
        public EntityType<?> getEntityType() { return entityType(mobType); }
        public Item getItem() { return item(itemType); }

        /** The NBT text is applied to the stack; a bad component patch throws IllegalArgumentException. */
        public ItemStack createStackWithRegistry(Object registryAccess) {
            Item item = getItem();
            // An unknown item gives ItemStack.EMPTY without touching the NBT text; a known item
            // gets a one-item stack with the text applied.
            return item == Items.AIR ? ItemStack.EMPTY : GatewayItemNbt.apply(new ItemStack(item), nbt, registryAccess);
        }

        /**
         * A deep copy through JSON, so distributing a rule to many entries leaves no shared
         * objects; the mob id passes through MobIds.canonical again on the way.
         */
        EquipmentRule copy() { return fromJson(toJson()); }

        /**
         * Writes the layout fromJson reads: slot in lower case, role by enum name, nbt only when
         * not blank.
         */
        JsonObject toJson() {
            JsonObject o = new JsonObject();
            o.addProperty("mobType", mobType);
            o.addProperty("itemType", itemType);
            // Lower case here; fromJson trims and upper-cases before valueOf, so "Head" and "HEAD"
            // read the same.
            o.addProperty("slot", slot.name().toLowerCase(Locale.ROOT));
            o.addProperty("chancePercent", chancePercent);
            o.addProperty("role", role.name());
            // Blank text is left out and reads back as "" through str.
            if (!nbt.isBlank()) o.addProperty("nbt", nbt);
            return o;
        }

        /** The slot is read in any case; a rule without a role is a WAVE rule. */
        static EquipmentRule fromJson(JsonObject o) {
            // mobType, itemType and slot are required: a missing key gives null from get and the
            // getAsString call throws, and an unknown slot name throws from valueOf. chancePercent
            // defaults to 100 and an unknown role falls back to WAVE.
            EquipmentRule rule = new EquipmentRule(MobIds.canonical(o.get("mobType").getAsString()),
                    o.get("itemType").getAsString(),
                    EquipmentTargetSlot.valueOf(o.get("slot").getAsString().trim().toUpperCase(Locale.ROOT)),
                    dbl(o, "chancePercent", 100.0), enumOf(o, "role", EquipmentRole.WAVE));
            // A missing nbt key reads as "", the same as an empty setter value.
            rule.setNbt(str(o, "nbt", ""));
            return rule;
        }
    }

    /**
     * Per-mob settings of a wave entry, boss, guard or random-pool entry. A null boost inherits
     * the multiplier handed in (the profile's boost for wave mobs and the boss, 1.0 for guards);
     * a set boost replaces it, e.g. 50 gives 1.5.
     */
    public static class MobSettings {
        /**
         * Boxed so null can stand for inheriting the multiplier handed in; a set value, even 0.0,
         * replaces it.
         */
        private Double healthBoostPercent;
        private Double damageBoostPercent;
        private Double speedBoostPercent;
        /**
         * Kept within 0.1..16 by setSizeScale; fromJson goes through the setter too.
         */
        private double sizeScale = 1.0;
        private String customName = "";
        private final List<EquipmentRule> equipment = new ArrayList<>();

        public Double getHealthBoostPercent() { return healthBoostPercent; }
        public void setHealthBoostPercent(Double p) { this.healthBoostPercent = p; }
        public Double getDamageBoostPercent() { return damageBoostPercent; }
        public void setDamageBoostPercent(Double p) { this.damageBoostPercent = p; }
        public Double getSpeedBoostPercent() { return speedBoostPercent; }
        public void setSpeedBoostPercent(Double p) { this.speedBoostPercent = p; }
        public double getSizeScale() { return sizeScale; }
        /**
         * 0.05 is stored as 0.1 and 20 as 16.
         */
        public void setSizeScale(double s) { this.sizeScale = Math.max(0.1, Math.min(16.0, s)); }
        public String getCustomName() { return customName; }
        public void setCustomName(String n) { this.customName = n == null ? "" : n; }
        public List<EquipmentRule> getEquipment() { return equipment; }

        /**
         * Each multiplier asks for the caller's inherited value and only uses it when this
         * settings object has no boost of its own.
         */
        public double healthMultiplier(double inherited) { return multiplier(healthBoostPercent, inherited); }
        public double damageMultiplier(double inherited) { return multiplier(damageBoostPercent, inherited); }
        public double speedMultiplier(double inherited) { return multiplier(speedBoostPercent, inherited); }

        private static double multiplier(Double boost, double inherited) {
            // A boost of 50 gives 1.5 and of -40 gives 0.6; anything at or below -100 clamps to
            // 0.0, and a null boost with inherited 1.2 gives 1.2.
            return boost == null ? inherited : Math.max(0.0, 1.0 + boost / 100.0);
        }

        /**
         * The rules of the slot share the 0..100 roll in list order: chances 30 and 50 take the
         * rolls below 30 and from 30 to below 80. A roll past the sum gives null (no gear).
         */
        public EquipmentRule selectEquipment(EquipmentTargetSlot slot, double roll) {
            // Running sum of the chances seen so far in this slot; rules of other slots neither
            // match nor add to it.
            double reach = 0;
            for (EquipmentRule rule : equipment) {
                // Skipping other slots lets one list hold gear for every slot while each slot
                // keeps its own 0..100 range.
                if (rule.getSlot() != slot) continue;
                reach += rule.getChancePercent();
                // The first rule whose running sum passes the roll wins: chances 30 and 50 with
                // roll 85 reach 30 and then 80, neither above 85, so no rule matches.
                if (roll < reach) return rule;
            }
            // Also the result for an empty list or a slot without rules, which callers read as no
            // gear.
            return null;
        }

        /**
         * A deep copy through JSON: boosts keep their null state and every equipment rule is
         * copied.
         */
        public MobSettings copy() { return fromJson(toJson()); }

        public JsonObject toJson() {
            JsonObject o = new JsonObject();
            // Null boosts are left out so a round trip keeps them null, meaning inherit; writing 0
            // instead would turn them into a fixed multiplier of 1.0.
            if (healthBoostPercent != null) o.addProperty("healthBoostPercent", healthBoostPercent);
            if (damageBoostPercent != null) o.addProperty("damageBoostPercent", damageBoostPercent);
            if (speedBoostPercent != null) o.addProperty("speedBoostPercent", speedBoostPercent);
            o.addProperty("sizeScale", sizeScale);
            // An empty name is left out and reads back as "" through str.
            if (!customName.isEmpty()) o.addProperty("customName", customName);
            JsonArray rules = new JsonArray();
            for (EquipmentRule rule : equipment) rules.add(rule.toJson());
            // Always written, as an empty array when there is no gear, so readers can count on the
            // key.
            o.add("equipment", rules);
            return o;
        }

        /** Anything but a JSON object gives default settings. */
        public static MobSettings fromJson(JsonElement element) {
            MobSettings s = new MobSettings();
            // Null, JSON null or any non-object gives a default settings object rather than
            // failing, so entries without settings still load.
            if (element == null || !element.isJsonObject()) return s;
            JsonObject o = element.getAsJsonObject();
            if (o.has("healthBoostPercent")) s.healthBoostPercent = o.get("healthBoostPercent").getAsDouble();
            if (o.has("damageBoostPercent")) s.damageBoostPercent = o.get("damageBoostPercent").getAsDouble();
            if (o.has("speedBoostPercent")) s.speedBoostPercent = o.get("speedBoostPercent").getAsDouble();
            // Through the setter, so a size read from the file is clamped to 0.1..16.
            s.setSizeScale(dbl(o, "sizeScale", 1.0));
            s.setCustomName(str(o, "customName", ""));
            // Each element must be a JSON object; getAsJsonObject throws on anything else, and
            // EquipmentRule.fromJson throws on missing required keys.
            if (o.has("equipment")) for (JsonElement el : o.getAsJsonArray("equipment")) s.equipment.add(EquipmentRule.fromJson(el.getAsJsonObject()));
            return s;
        }
    }

    /**
     * One mob type and count inside a fixed wave; the count is not clamped here.
     */
    public static class WaveEntry {
        private String mobType;
        private int count;
        private MobSettings settings = new MobSettings();

        /**
         * Starts with default settings: no own boosts, size 1.0, no name and no gear.
         */
        public WaveEntry(String mobType, int count) {
            this.mobType = mobType;
            this.count = count;
        }

        /** The settings come as MobSettings JSON text, as saved with queued spawns. */
        public WaveEntry(String mobType, int count, String settingsJson) {
            this(mobType, count);
            // The text must be valid JSON, or parseString throws; text that is valid JSON but not
            // an object gives default settings.
            this.settings = MobSettings.fromJson(JsonParser.parseString(settingsJson));
        }

        public String getMobType() { return mobType; }
        public void setMobType(String mobType) { this.mobType = mobType; }
        public int getCount() { return count; }
        public void setCount(int count) { this.count = count; }
        public MobSettings getSettings() { return settings; }
        public void setSettings(MobSettings settings) { this.settings = settings; }
        /**
         * Compact JSON text that the three-argument constructor reads back.
         */
        public String getSettingsJson() { return settings.toJson().toString(); }

        /**
         * The mob id is copied as is, without canonical form, and the settings are copied deeply,
         * so editing the copy never touches the original.
         */
        public WaveEntry copy() {
            WaveEntry copy = new WaveEntry(mobType, count);
            copy.settings = settings.copy();
            return copy;
        }

        /** Null for an unknown id, so a spawn of it fails instead of producing the default type. */
        public EntityType<?> getEntityType() {
            // Resolves on each call; the existing doc explains why null is kept.
            return entityType(mobType);
        }
    }

    /** Welle = Mob-Liste + optionales Per-Wave-Timer-Limit (0 = Default-Timer). */
    public static class WaveData {
        /**
         * The list handed to the constructor is kept, not copied, so changes made through getMobs
         * change this wave.
         */
        private final List<WaveEntry> mobs;
        private int timeLimitSeconds; // 0 = Default

        public WaveData(List<WaveEntry> mobs, int timeLimitSeconds) {
            // No check on the list; callers pass a mutable list because addMobToWave and
            // removeMobFromWave edit it.
            this.mobs = mobs;
            this.timeLimitSeconds = timeLimitSeconds;
        }

        public List<WaveEntry> getMobs() { return mobs; }
        public int getTimeLimitSeconds() { return timeLimitSeconds; }
        public void setTimeLimitSeconds(int s) { this.timeLimitSeconds = s; }
        /**
         * Seconds to ticks at 20 per second: 45 gives 900; 0 stays 0, and
         * DifficultyConfig.getWaveTimeLimitTicks swaps in the profile default.
         */
        public int getTimeLimitTicks() { return timeLimitSeconds * 20; }
    }

    /**
     * FIXED mode rolls every entry against its chance; RANDOM_POOL draws entries by weight. The
     * amount is uniform between min and max count.
     */
    public static class RewardEntry {
        /**
         * An item id; resolved by item(), so an unknown id makes the entry produce no stack.
         */
        private String itemType;
        private int minCount;
        private int maxCount;
        /**
         * A percentage on a 0..100 scale that neither constructor nor setter clamps.
         */
        private double dropChancePercent;
        /**
         * Draw weight for RANDOM_POOL; weights below 1 still count as 1 in the share and draw
         * code.
         */
        private int weight;
        private String nbt = "";

        public RewardEntry(String itemType, int count, double dropChancePercent) {
            // The short form gives equal bounds and weight 1, e.g. ("minecraft:diamond", 2, 60)
            // always yields 2 diamonds at 60 %.
            this(itemType, count, count, dropChancePercent, 1);
        }

        /**
         * Values are stored without clamping or swapping; the profile's validateAndNormalize puts
         * bounds in order and raises counts and weight to at least 1.
         */
        public RewardEntry(String itemType, int minCount, int maxCount, double dropChancePercent, int weight) {
            this.itemType = itemType;
            this.minCount = minCount;
            this.maxCount = maxCount;
            this.dropChancePercent = dropChancePercent;
            this.weight = weight;
        }

        public String getItemType() { return itemType; }
        public void setItemType(String itemType) { this.itemType = itemType; }
        /** The upper count; setting a count sets both bounds. */
        public int getCount() { return maxCount; }
        /**
         * Both bounds are set directly, so this setter does not apply the at-least-1 rule of
         * setMinCount and setMaxCount.
         */
        public void setCount(int count) { this.minCount = count; this.maxCount = count; }
        public int getMinCount() { return minCount; }
        /**
         * Raised to at least 1; a minimum above the maximum stays until validateAndNormalize swaps
         * them.
         */
        public void setMinCount(int c) { this.minCount = Math.max(1, c); }
        public int getMaxCount() { return maxCount; }
        public void setMaxCount(int c) { this.maxCount = Math.max(1, c); }
        public double getDropChancePercent() { return dropChancePercent; }
        /**
         * Stored as given, no clamping.
         */
        public void setDropChancePercent(double p) { this.dropChancePercent = p; }
        public int getWeight() { return weight; }
        /**
         * 0 or a negative weight becomes 1.
         */
        public void setWeight(int w) { this.weight = Math.max(1, w); }
        public String getNbt() { return nbt; }
        public void setNbt(String n) { this.nbt = n == null ? "" : n; }

        public Item getItem() {
            return item(itemType);
        }

        public ItemStack createStack() {
            Item item = getItem();
            // When the lookup yields Items.AIR, ItemStack.EMPTY is returned instead of a stack
            // built with count.
            if (item == Items.AIR) return ItemStack.EMPTY;
            // Uses the upper count and ignores the NBT text; createStackWithRegistry is the
            // variant that applies it.
            return new ItemStack(item, getCount());
        }

        /** Applies the NBT text; a bad component patch throws IllegalArgumentException. */
        public ItemStack createStackWithRegistry(int count, Object registryAccess) {
            Item item = getItem();
            if (item == Items.AIR) return ItemStack.EMPTY;
            // The count comes from the caller, e.g. a RewardSelection count, not from the bounds
            // stored here.
            return GatewayItemNbt.apply(new ItemStack(item, count), nbt, registryAccess);
        }
    }

    /** Pro-Mob-Drop-Eintrag. */
    public static class MobDropEntry {
        /**
         * Mob id this drop chance applies to; getMobDropChancePercentFor compares against it by
         * exact string match.
         */
        private String mobType;
        private double dropChancePercent;

        /**
         * The constructor stores the chance unclamped; only the setter keeps it within 0..100.
         */
        public MobDropEntry(String mobType, double dropChancePercent) {
            this.mobType = mobType;
            this.dropChancePercent = dropChancePercent;
        }

        public String getMobType() { return mobType; }
        public void setMobType(String m) { this.mobType = m; }
        public double getDropChancePercent() { return dropChancePercent; }
        /**
         * Clamps to 0..100, e.g. 250 becomes 100.
         */
        public void setDropChancePercent(double p) { this.dropChancePercent = Math.max(0, Math.min(100, p)); }

        public EntityType<?> getEntityType() {
            return entityType(mobType);
        }
    }

    /**
     * A status effect given on failure: effect id, amplifier and duration in seconds, none of them
     * clamped here.
     */
    public static class FailureDebuffEntry {
        private String effectId;
        private int amplifier;
        private int durationSeconds;

        /**
         * Nothing is checked; deserializeProfile defaults a missing amplifier to 0 and a missing
         * duration to 30 seconds.
         */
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

    /** Optionale Boss-aufgewertete Wachen neben dem Boss. Size and boosts live in its settings. */
    public static class BossGuard {
        /**
         * The guard's mob id; its size, boosts, name and gear live in settings.
         */
        private String mobType;
        private int count;
        private final MobSettings settings = new MobSettings();

        /**
         * All three values go into the settings, so a guard built here has a fixed multiplier
         * rather than inheriting one; the count is stored unclamped.
         */
        public BossGuard(String mobType, int count, double sizeScale, double healthBoostPercent, double damageBoostPercent) {
            this.mobType = mobType;
            this.count = count;
            settings.setSizeScale(sizeScale);
            settings.setHealthBoostPercent(healthBoostPercent);
            settings.setDamageBoostPercent(damageBoostPercent);
        }

        public String getMobType() { return mobType; }
        public void setMobType(String m) { this.mobType = m; }
        public int getCount() { return count; }
        /**
         * Raised to at least 1, which the constructor does not do.
         */
        public void setCount(int c) { this.count = Math.max(1, c); }
        public double getSizeScale() { return settings.getSizeScale(); }
        public void setSizeScale(double s) { settings.setSizeScale(s); }
        /**
         * An unset boost, which inherits the multiplier handed in, reads as 0 here for display and
         * editing.
         */
        public double getHealthBoostPercent() { return orZero(settings.getHealthBoostPercent()); }
        public void setHealthBoostPercent(double p) { settings.setHealthBoostPercent(p); }
        public double getDamageBoostPercent() { return orZero(settings.getDamageBoostPercent()); }
        public void setDamageBoostPercent(double p) { settings.setDamageBoostPercent(p); }
        public MobSettings getSettings() { return settings; }

        public EntityType<?> getEntityType() {
            return entityType(mobType);
        }
    }

    /**
     * A missing boost, meaning inherit, shows as 0 % in getters that return a plain double.
     */
    private static double orZero(Double value) { return value == null ? 0.0 : value; }

    /**
     * Konfigurierbarer Boss. Always a single boss; its boosts, size and name live in its settings.
     * CUSTOM keeps the boss's own boosts, SCALE_WITH_WAVES leaves them unset so the boss takes the
     * profile's boosts like the wave mobs.
     */
    public static class BossConfig {
        /**
         * Decides whether the constructor stores its own boosts or leaves them unset.
         */
        public enum StrengthMode { SCALE_WITH_WAVES, CUSTOM }

        private boolean enabled;
        private String mobType;
        /**
         * Kept at 1 by setCount and by validateAndNormalize.
         */
        private int count;
        private StrengthMode strengthMode;
        private int bossTimeLimitSeconds; // eigener Boss-Timer (0 = Wellen-Default)
        private final List<BossGuard> guards = new ArrayList<>();
        private final MobSettings settings = new MobSettings();

        public BossConfig(boolean enabled, String mobType, int count, StrengthMode strengthMode,
                          double healthBoostPercent, double damageBoostPercent, double sizeScale,
                          int bossTimeLimitSeconds) {
            this.enabled = enabled;
            this.mobType = mobType;
            // Through the setter, so any count passed in ends up as 1.
            setCount(count);
            this.strengthMode = strengthMode;
            // Under SCALE_WITH_WAVES the health and damage arguments are dropped and the boosts
            // stay null, so the boss inherits the profile's multipliers.
            if (strengthMode != StrengthMode.SCALE_WITH_WAVES) {
                settings.setHealthBoostPercent(healthBoostPercent);
                settings.setDamageBoostPercent(damageBoostPercent);
                // A speed of 0.0 instead of null gives a fixed multiplier of 1.0, so a custom boss
                // does not pick up the profile's speed boost.
                settings.setSpeedBoostPercent(0.0);
            }
            // Size is set in either mode and clamped to 0.1..16 by the settings.
            settings.setSizeScale(sizeScale);
            this.bossTimeLimitSeconds = bossTimeLimitSeconds;
        }

        /** Standard-Boss fuer einen neuen/migrierten Modus. */
        public static BossConfig defaultFor(String mobType) {
            // Enabled, one boss in CUSTOM mode with +50 % health, +15 % damage, size 1.3, and no
            // own timer (0), so the wave default applies.
            return new BossConfig(true, mobType, 1, StrengthMode.CUSTOM, 50.0, 15.0, 1.3, 0);
        }

        public boolean isEnabled() { return enabled; }
        public void setEnabled(boolean b) { this.enabled = b; }
        public String getMobType() { return mobType; }
        public void setMobType(String m) { this.mobType = m; }
        public EntityType<?> getEntityType() {
            return entityType(mobType);
        }
        public int getCount() { return count; }
        /** A gateway has exactly one boss, so any requested count is stored as 1. */
        public void setCount(int c) { this.count = 1; }
        public StrengthMode getStrengthMode() { return strengthMode; }
        public void setStrengthMode(StrengthMode m) { this.strengthMode = m; }
        public double getHealthBoostPercent() { return orZero(settings.getHealthBoostPercent()); }
        public void setHealthBoostPercent(double p) { settings.setHealthBoostPercent(p); }
        public double getDamageBoostPercent() { return orZero(settings.getDamageBoostPercent()); }
        public void setDamageBoostPercent(double p) { settings.setDamageBoostPercent(p); }
        public double getSpeedBoostPercent() { return orZero(settings.getSpeedBoostPercent()); }
        /**
         * Clamped to 0..100 before it reaches the settings, e.g. 150 is stored as 100; the
         * settings' own setter does not clamp.
         */
        public void setSpeedBoostPercent(double p) { settings.setSpeedBoostPercent(Math.max(0, Math.min(100, p))); }
        public double getSizeScale() { return settings.getSizeScale(); }
        public void setSizeScale(double s) { settings.setSizeScale(s); }
        public int getBossTimeLimitSeconds() { return bossTimeLimitSeconds; }
        /**
         * Negative values become 0, the value that falls back to the wave default.
         */
        public void setBossTimeLimitSeconds(int s) { this.bossTimeLimitSeconds = Math.max(0, s); }
        public List<BossGuard> getGuards() { return guards; }
        public MobSettings getSettings() { return settings; }
        public String getCustomName() { return settings.getCustomName(); }
        public void setCustomName(String n) { settings.setCustomName(n); }
    }

    /** Ein Mob-Typ im Zufallswellen-Pool. */
    public static class RandomMobEntry {
        /**
         * Mob id of the pool entry; deserializeProfile stores it in canonical form.
         */
        private String mobType;
        private int weight;
        private int minCount;
        private int maxCount;
        private int firstWave = 1;   // one-based: the entry joins the pool from this wave on
        private int maxPerWave = 0;  // 0 = no cap per wave
        private MobSettings settings = new MobSettings();

        /**
         * The constructor stores weight and counts unclamped; only the setters raise them to at
         * least 1.
         */
        public RandomMobEntry(String mobType, int weight, int minCount, int maxCount) {
            this.mobType = mobType;
            this.weight = weight;
            this.minCount = minCount;
            this.maxCount = maxCount;
        }

        public String getMobType() { return mobType; }
        public void setMobType(String m) { this.mobType = m; }
        public int getWeight() { return weight; }
        /**
         * Weight 0 or below becomes 1.
         */
        public void setWeight(int w) { this.weight = Math.max(1, w); }
        public int getMinCount() { return minCount; }
        public void setMinCount(int c) { this.minCount = Math.max(1, c); }
        public int getMaxCount() { return maxCount; }
        public void setMaxCount(int c) { this.maxCount = Math.max(1, c); }
        public int getFirstWave() { return firstWave; }
        /**
         * One-based, unlike the zero-based index of getWaveTimeLimitForWave: firstWave 3 means the
         * third generated wave.
         */
        public void setFirstWave(int w) { this.firstWave = Math.max(1, w); }
        public int getMaxPerWave() { return maxPerWave; }
        public void setMaxPerWave(int m) { this.maxPerWave = Math.max(0, m); }
        public MobSettings getSettings() { return settings; }

        public EntityType<?> getEntityType() {
            return entityType(mobType);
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
        /**
         * Held as given, not copied; edits through getPool change this config.
         */
        private final List<RandomMobEntry> pool;
        /** Own timers of the first generated waves, in order; 0 or a missing entry uses waveTimeLimitSeconds. */
        private final List<Integer> waveTimeLimitsSeconds = new ArrayList<>();

        /**
         * Nothing is clamped or swapped here; setters clamp and the profile's validateAndNormalize
         * swaps reversed min/max pairs.
         */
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
            // 3 to 5 waves of 4 to 10 mobs, 25 % more mobs per wave, the default timer (0) and an
            // empty pool.
            return new RandomWaveConfig(3, 5, 4, 10, 0.25, 0, new ArrayList<>());
        }

        public int getMinWaves() { return minWaves; }
        /**
         * Every wave and mob bound is raised to at least 1 by its setter.
         */
        public void setMinWaves(int v) { this.minWaves = Math.max(1, v); }
        public int getMaxWaves() { return maxWaves; }
        public void setMaxWaves(int v) { this.maxWaves = Math.max(1, v); }
        public int getMinMobsPerWave() { return minMobsPerWave; }
        public void setMinMobsPerWave(int v) { this.minMobsPerWave = Math.max(1, v); }
        public int getMaxMobsPerWave() { return maxMobsPerWave; }
        public void setMaxMobsPerWave(int v) { this.maxMobsPerWave = Math.max(1, v); }
        public double getCountGrowthPerWave() { return countGrowthPerWave; }
        /**
         * Negative growth becomes 0, meaning no growth per wave.
         */
        public void setCountGrowthPerWave(double v) { this.countGrowthPerWave = Math.max(0, v); }
        public int getWaveTimeLimitSeconds() { return waveTimeLimitSeconds; }
        public void setWaveTimeLimitSeconds(int v) { this.waveTimeLimitSeconds = Math.max(0, v); }
        public List<RandomMobEntry> getPool() { return pool; }
        public List<Integer> getWaveTimeLimitsSeconds() { return waveTimeLimitsSeconds; }
        public void setWaveTimeLimitsSeconds(List<Integer> seconds) {
            // The list is refilled rather than replaced, since the field is final and other code
            // may hold it.
            waveTimeLimitsSeconds.clear();
            // Negative seconds become 0, which getWaveTimeLimitForWave reads as use the common
            // timer.
            for (int s : seconds) waveTimeLimitsSeconds.add(Math.max(0, s));
        }

        /** Seconds for the zero-based wave: its own timer when above 0, else the common one. */
        public int getWaveTimeLimitForWave(int wave) {
            // Negative indices and indices past the list give 0: with own timers [0, 90], wave 1
            // gets 90 and waves 0 and 2 fall through.
            int own = wave >= 0 && wave < waveTimeLimitsSeconds.size() ? waveTimeLimitsSeconds.get(wave) : 0;
            // waveTimeLimitSeconds may itself be 0, meaning the caller's default timer.
            return own > 0 ? own : waveTimeLimitSeconds;
        }
    }

    /** Automatic gateways: the master switch and the rules the scheduler runs. */
    public static class AutomaticGatewayConfig {
        private boolean enabled = false;
        /**
         * Rules in file order; GatewayConfig.validateAndNormalize checks ids, profiles and
         * dimensions and swaps reversed bounds.
         */
        private final List<AutomaticGatewayRule> rules = new ArrayList<>();

        public boolean isEnabled() { return enabled; }
        public void setEnabled(boolean b) { this.enabled = b; }
        public List<AutomaticGatewayRule> getRules() { return rules; }

        /**
         * Layout: {"enabled": bool, "rules": [rule objects]}.
         */
        JsonObject toJson() {
            JsonObject o = new JsonObject();
            o.addProperty("enabled", enabled);
            JsonArray arr = new JsonArray();
            for (AutomaticGatewayRule rule : rules) arr.add(rule.toJson());
            o.add("rules", arr);
            return o;
        }

        /**
         * A missing enabled key reads as false; a missing rules key leaves the list empty.
         */
        static AutomaticGatewayConfig fromJson(JsonObject o) {
            AutomaticGatewayConfig c = new AutomaticGatewayConfig();
            c.enabled = bool(o, "enabled", false);
            // Each element must be a JSON object carrying the required id and profile keys, or
            // reading throws.
            if (o.has("rules")) for (JsonElement el : o.getAsJsonArray("rules")) c.rules.add(AutomaticGatewayRule.fromJson(el.getAsJsonObject()));
            return c;
        }
    }

    /**
     * One automatic gateway event. Timer modes fire after a random interval between min and max
     * (the chance modes after exactly the minimum, then roll the chance); exploration modes fire
     * once a player has travelled the distance. PLAYER scope counts per player, SERVER once for
     * the server. The gateway opens between min and max distance from the chosen player.
     */
    public static class AutomaticGatewayRule {
        /**
         * Timer modes count time and exploration modes count distance; the chance variants also
         * roll triggerChancePercent.
         */
        public enum TriggerMode {
            TIMER, EXPLORATION, TIMER_CHANCE, EXPLORATION_CHANCE;
            /**
             * True for both timer kinds, so the scheduler can pick the time or the distance
             * bounds.
             */
            public boolean isTimer() { return this == TIMER || this == TIMER_CHANCE; }
            /**
             * True for the two chance variants only.
             */
            public boolean usesChance() { return this == TIMER_CHANCE || this == EXPLORATION_CHANCE; }
        }

        /**
         * PLAYER keeps a counter per player, SERVER one for the whole server.
         */
        public enum EventScope { PLAYER, SERVER }

        private String id;
        private String profileId;
        private boolean enabled = true;
        private TriggerMode triggerMode = TriggerMode.TIMER;
        private EventScope eventScope = EventScope.PLAYER;
        /**
         * Starts with the overworld only; fromJson replaces the whole set when the key is present,
         * and an empty array leaves it empty, which validation refuses.
         */
        private final Set<String> dimensions = new LinkedHashSet<>(Set.of("minecraft:overworld"));
        private int minPlayers = 1;
        private int maxActive = 1;
        /**
         * Interval bounds in seconds; both setters enforce a floor of 60.
         */
        private int minIntervalSeconds = 1800;
        private int maxIntervalSeconds = 3600;
        private int minExplorationDistanceBlocks = 1000;
        private int maxExplorationDistanceBlocks = 2000;
        private int minDistanceBlocks = 24;
        private int maxDistanceBlocks = 48;
        /**
         * Percentage for the chance modes, clamped to 0..100 by its setter.
         */
        private int triggerChancePercent = 25;
        private TimeCondition timeCondition = TimeCondition.ANY;
        private boolean announce = true;

        /**
         * Other fields keep their initial values until setters or fromJson change them.
         */
        public AutomaticGatewayRule(String id, String profileId) {
            this.id = id;
            this.profileId = profileId;
        }

        public String getId() { return id; }
        public void setId(String id) { this.id = id; }
        public String getProfileId() { return profileId; }
        public void setProfileId(String p) { this.profileId = p; }
        public boolean isEnabled() { return enabled; }
        public void setEnabled(boolean b) { this.enabled = b; }
        public TriggerMode getTriggerMode() { return triggerMode; }
        public void setTriggerMode(TriggerMode m) { this.triggerMode = m; }
        public EventScope getEventScope() { return eventScope; }
        public void setEventScope(EventScope s) { this.eventScope = s; }
        public Set<String> getDimensions() { return dimensions; }
        public int getMinPlayers() { return minPlayers; }
        public void setMinPlayers(int v) { this.minPlayers = Math.max(1, v); }
        public int getMaxActive() { return maxActive; }
        public void setMaxActive(int v) { this.maxActive = Math.max(1, v); }
        public int getMinIntervalSeconds() { return minIntervalSeconds; }
        /**
         * Values below 60 seconds become 60, e.g. 10 is stored as 60.
         */
        public void setMinIntervalSeconds(int v) { this.minIntervalSeconds = Math.max(60, v); }
        public int getMaxIntervalSeconds() { return maxIntervalSeconds; }
        public void setMaxIntervalSeconds(int v) { this.maxIntervalSeconds = Math.max(60, v); }
        public int getMinExplorationDistanceBlocks() { return minExplorationDistanceBlocks; }
        public void setMinExplorationDistanceBlocks(int v) { this.minExplorationDistanceBlocks = Math.max(1, v); }
        public int getMaxExplorationDistanceBlocks() { return maxExplorationDistanceBlocks; }
        public void setMaxExplorationDistanceBlocks(int v) { this.maxExplorationDistanceBlocks = Math.max(1, v); }
        public int getMinDistanceBlocks() { return minDistanceBlocks; }
        public void setMinDistanceBlocks(int v) { this.minDistanceBlocks = Math.max(0, v); }
        public int getMaxDistanceBlocks() { return maxDistanceBlocks; }
        public void setMaxDistanceBlocks(int v) { this.maxDistanceBlocks = Math.max(0, v); }
        public int getTriggerChancePercent() { return triggerChancePercent; }
        /**
         * Clamped to 0..100, e.g. 120 becomes 100.
         */
        public void setTriggerChancePercent(int v) { this.triggerChancePercent = Math.max(0, Math.min(100, v)); }
        public TimeCondition getTimeCondition() { return timeCondition; }
        public void setTimeCondition(TimeCondition t) { this.timeCondition = t; }
        public boolean isAnnounce() { return announce; }
        public void setAnnounce(boolean b) { this.announce = b; }

        /** Bounds given the wrong way round are swapped. */
        void normalize() {
            // min 3600 and max 1800 become 1800 and 3600; equal bounds stay as they are.
            if (minIntervalSeconds > maxIntervalSeconds) { int t = minIntervalSeconds; minIntervalSeconds = maxIntervalSeconds; maxIntervalSeconds = t; }
            if (minExplorationDistanceBlocks > maxExplorationDistanceBlocks) { int t = minExplorationDistanceBlocks; minExplorationDistanceBlocks = maxExplorationDistanceBlocks; maxExplorationDistanceBlocks = t; }
            if (minDistanceBlocks > maxDistanceBlocks) { int t = minDistanceBlocks; minDistanceBlocks = maxDistanceBlocks; maxDistanceBlocks = t; }
        }

        /**
         * The profile id is stored under the key "profile"; enums by name, dimensions as an array
         * in set order.
         */
        JsonObject toJson() {
            JsonObject o = new JsonObject();
            o.addProperty("id", id);
            // The key is "profile", not "profileId"; fromJson reads the same key.
            o.addProperty("profile", profileId);
            o.addProperty("enabled", enabled);
            o.addProperty("triggerMode", triggerMode.name());
            o.addProperty("eventScope", eventScope.name());
            // The set keeps insertion order, so the array lists dimensions in the order they were
            // added.
            o.add("dimensions", strings(dimensions));
            o.addProperty("minPlayers", minPlayers);
            o.addProperty("maxActive", maxActive);
            o.addProperty("minIntervalSeconds", minIntervalSeconds);
            o.addProperty("maxIntervalSeconds", maxIntervalSeconds);
            o.addProperty("minExplorationDistanceBlocks", minExplorationDistanceBlocks);
            o.addProperty("maxExplorationDistanceBlocks", maxExplorationDistanceBlocks);
            o.addProperty("minDistanceBlocks", minDistanceBlocks);
            o.addProperty("maxDistanceBlocks", maxDistanceBlocks);
            o.addProperty("triggerChancePercent", triggerChancePercent);
            o.addProperty("timeCondition", timeCondition.name());
            o.addProperty("announce", announce);
            return o;
        }

        static AutomaticGatewayRule fromJson(JsonObject o) {
            // id and profile are required; a missing key gives null from get and the getAsString
            // call throws.
            AutomaticGatewayRule r = new AutomaticGatewayRule(o.get("id").getAsString(), o.get("profile").getAsString());
            r.enabled = bool(o, "enabled", true);
            r.triggerMode = enumOf(o, "triggerMode", TriggerMode.TIMER);
            r.eventScope = enumOf(o, "eventScope", EventScope.PLAYER);
            // Only a present key replaces the default overworld; each entry is normalized, e.g.
            // "the_nether" becomes "minecraft:the_nether".
            if (o.has("dimensions")) {
                r.dimensions.clear();
                for (JsonElement el : o.getAsJsonArray("dimensions")) r.dimensions.add(normalizeDim(el.getAsString()));
            }
            // Every number goes through its setter, so floors and clamps apply; a missing key
            // keeps the initial value. Reversed bounds are only swapped later by normalize.
            r.setMinPlayers(integer(o, "minPlayers", r.minPlayers));
            r.setMaxActive(integer(o, "maxActive", r.maxActive));
            r.setMinIntervalSeconds(integer(o, "minIntervalSeconds", r.minIntervalSeconds));
            r.setMaxIntervalSeconds(integer(o, "maxIntervalSeconds", r.maxIntervalSeconds));
            r.setMinExplorationDistanceBlocks(integer(o, "minExplorationDistanceBlocks", r.minExplorationDistanceBlocks));
            r.setMaxExplorationDistanceBlocks(integer(o, "maxExplorationDistanceBlocks", r.maxExplorationDistanceBlocks));
            r.setMinDistanceBlocks(integer(o, "minDistanceBlocks", r.minDistanceBlocks));
            r.setMaxDistanceBlocks(integer(o, "maxDistanceBlocks", r.maxDistanceBlocks));
            r.setTriggerChancePercent(integer(o, "triggerChancePercent", r.triggerChancePercent));
            // Unknown names or a missing key give ANY, and a missing announce key gives true.
            r.timeCondition = enumOf(o, "timeCondition", TimeCondition.ANY);
            r.announce = bool(o, "announce", true);
            return r;
        }
    }

    /**
     * One gateway profile: waves or random-wave settings, boss and guards, rewards, failure
     * debuffs, where its eye can be found and used, chest and mob drops, highlights, pauses and
     * extra equipment. Lists and sets passed to the constructor are kept, not copied.
     */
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
        /**
         * A fraction from 0 to 1 (0.15 = 15 %), unlike the percentage fields; its setter clamps it
         * to that range.
         */
        private double chestDropChance;
        /**
         * Also a 0..1 fraction, clamped by its setter.
         */
        private double mobDropChance;
        private final Set<String> chestLootTables;
        private boolean injectIntoAllChests;
        private boolean chestDropsEnabled;
        /**
         * The profile's switch for its eye dropping from mobs; waveMobVanillaLootEnabled is a
         * separate switch for vanilla loot from wave mobs.
         */
        private boolean mobDropsEnabled;

        // Boss, Wellen-Modus, Zufallswellen, Mob-Drops
        private BossConfig boss = BossConfig.defaultFor("minecraft:wither_skeleton");
        /**
         * Starts FIXED; deserializeProfile changes it only when the waveMode key is present.
         */
        private WaveMode waveMode = WaveMode.FIXED;
        /**
         * A fresh default per profile; used when waveMode is RANDOM.
         */
        private RandomWaveConfig random = RandomWaveConfig.createDefault();
        private final List<MobDropEntry> mobDrops = new ArrayList<>();

        // Profil-Identitaet (benutzerdefinierte Teufelsaugen)
        private String id = "";
        private String displayName = "";
        /**
         * The setter keeps only the low 24 bits.
         */
        private int colorRGB = 0xFFFFFF;
        /**
         * Setting null or an empty string gives "ritual".
         */
        private String portalStyle = "ritual";
        private String eyeDesign = EyeDesign.DEFAULT_ID;
        private TimeCondition eyeTimeCondition = TimeCondition.ANY;

        // Wo das Auge oeffnet: Biome (leer = ueberall) und Koordinatenbereiche
        private final Set<String> allowedBiomes = new LinkedHashSet<>();
        private CoordinateRegionSettings coordinateRegions = new CoordinateRegionSettings();

        // Wellen-Ablauf: Hervorhebung, Pausen (negativ = globale Wellenpause), Vanilla-Loot
        private MobHighlightSettings waveMobHighlight = MobHighlightSettings.waveDefault();
        private MobHighlightSettings bossHighlight = MobHighlightSettings.bossDefault();
        /**
         * -1 means use the global wave pause; deserializeProfile reads a missing key from the tier
         * default.
         */
        private int wavePauseTicks = -1;
        private int bossPauseTicks = -1;
        /**
         * Reads the global mobDropsEnabled when an older file lacks this key.
         */
        private boolean waveMobVanillaLootEnabled = false;

        // Belohnungen: FIXED wuerfelt jeden Eintrag, RANDOM_POOL zieht min..max Eintraege nach Gewicht
        private RewardMode rewardMode = RewardMode.FIXED;
        /**
         * Bounds on how many draws RANDOM_POOL makes; validateAndNormalize swaps reversed values
         * and selectRandomRewards orders them as well.
         */
        private int minRewardRolls = 1;
        private int maxRewardRolls = 1;
        private boolean duplicateRewardsAllowed = false;

        // Zusatz-Ausruestung nach Rolle; validateAndNormalize verteilt sie auf die Eintraege
        private boolean extraEquipmentEnabled = false;
        /**
         * Role rules waiting to be copied into entries; empty after validateAndNormalize while
         * extra equipment is on.
         */
        private final List<EquipmentRule> equipmentRules = new ArrayList<>();

        /**
         * No clamping or copying; e.g. chestDropChance 1.5 is stored as given until
         * setChestDropChance runs.
         */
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
            // The caller's list becomes the profile's wave list, so the caller must not share it
            // with another profile.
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
        /**
         * Clamped to 0..100 percent, e.g. 150 becomes 100.
         */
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
         * Clamped to 0..1, e.g. 15 (meant as percent) is stored as 1, a certain drop.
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
            // The first entry with the exact id wins; a later entry for the same id is never
            // reached.
            for (MobDropEntry e : mobDrops) if (e.getMobType().equals(mobId)) return e.getDropChancePercent();
            return 0;
        }

        public String getId() { return id; }
        public void setId(String id) { this.id = id; }
        public String getDisplayName() { return displayName; }
        public void setDisplayName(String n) { this.displayName = n; }
        public int getColorRGB() { return colorRGB; }
        /**
         * The alpha byte is masked off: 0xFF123456 is stored as 0x123456.
         */
        public void setColorRGB(int c) { this.colorRGB = c & 0xFFFFFF; }
        public String getPortalStyle() { return portalStyle; }
        /**
         * Null or an empty string falls back to "ritual", so the field is never empty.
         */
        public void setPortalStyle(String s) { this.portalStyle = (s == null || s.isEmpty()) ? "ritual" : s; }
        /**
         * Only the queried id is normalized, e.g. "the_end" is looked up as "minecraft:the_end";
         * stored ids are compared as kept.
         */
        public boolean isFindableIn(String dim) { return findableDimensions.contains(normalizeDim(dim)); }
        public boolean isActivatableIn(String dim) { return activatableDimensions.contains(normalizeDim(dim)); }

        /**
         * Ticks at 20 per second: a wave with its own 130 s gives 2600; an index out of range or a
         * wave timer of 0 uses the profile default, e.g. 160 s gives 3200.
         */
        public int getWaveTimeLimitTicks(int waveIndex) {
            if (waveIndex >= 0 && waveIndex < waves.size()) {
                int custom = waves.get(waveIndex).getTimeLimitSeconds();
                // Only a positive wave timer overrides; 0 and negatives fall through to the
                // default.
                if (custom > 0) return custom * 20;
            }
            return defaultWaveTimeLimitSeconds * 20;
        }
        /**
         * The same choice as getWaveTimeLimitTicks, in seconds.
         */
        public int getWaveTimeLimitSeconds(int waveIndex) {
            if (waveIndex >= 0 && waveIndex < waves.size()) {
                int custom = waves.get(waveIndex).getTimeLimitSeconds();
                if (custom > 0) return custom;
            }
            return defaultWaveTimeLimitSeconds;
        }

        /**
         * New waves start empty with their own 60 s timer, not with 0 (the default timer).
         */
        public void addWave() { waves.add(new WaveData(new ArrayList<>(), 60)); }
        /**
         * False for an index out of range; later waves move down by one.
         */
        public boolean removeWave(int index) {
            if (index < 0 || index >= waves.size()) return false;
            waves.remove(index);
            return true;
        }

        /**
         * False for an index out of range; otherwise the wave is changed and true is returned.
         */
        public boolean addMobToWave(int waveIndex, String mobType, int count) {
            if (waveIndex < 0 || waveIndex >= waves.size()) return false;
            List<WaveEntry> mobs = waves.get(waveIndex).getMobs();
            for (WaveEntry e : mobs) {
                // An existing entry of the same id gets the new count instead of a second entry;
                // ids are compared as given, without canonical form.
                if (e.getMobType().equals(mobType)) { e.setCount(count); return true; }
            }
            // New entries start with default settings.
            mobs.add(new WaveEntry(mobType, count));
            return true;
        }

        public boolean removeMobFromWave(int waveIndex, String mobType) {
            if (waveIndex < 0 || waveIndex >= waves.size()) return false;
            // Removes every entry of the id and returns whether any was there.
            return waves.get(waveIndex).getMobs().removeIf(e -> e.getMobType().equals(mobType));
        }

        public boolean setWaveTimer(int waveIndex, int seconds) {
            if (waveIndex < 0 || waveIndex >= waves.size()) return false;
            waves.get(waveIndex).setTimeLimitSeconds(seconds);
            return true;
        }

        /**
         * Updates an entry of the same item id in place, or appends a new one with equal bounds
         * and weight 1.
         */
        public void addReward(String itemType, int count, double chance) {
            for (RewardEntry r : rewards) {
                // Both bounds and the chance are replaced; weight and NBT text stay.
                if (r.getItemType().equals(itemType)) {
                    r.setCount(count);
                    r.setDropChancePercent(chance);
                    return;
                }
            }
            // Uses the three-argument constructor, so min and max both equal count.
            rewards.add(new RewardEntry(itemType, count, chance));
        }
        public boolean removeReward(String itemType) { return rewards.removeIf(r -> r.getItemType().equals(itemType)); }
        public void clearRewards() { rewards.clear(); }

        /**
         * Same update-or-append rule as addReward, keyed by effect id.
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

        /**
         * Dimension ids are normalized before add and remove, so "overworld" and
         * "minecraft:overworld" hit the same entry.
         */
        public void addFindableDimension(String dim) { findableDimensions.add(normalizeDim(dim)); }
        public boolean removeFindableDimension(String dim) { return findableDimensions.remove(normalizeDim(dim)); }
        public void addActivatableDimension(String dim) { activatableDimensions.add(normalizeDim(dim)); }
        public boolean removeActivatableDimension(String dim) { return activatableDimensions.remove(normalizeDim(dim)); }

        /**
         * Loot table ids get the same "minecraft:" namespace when they have none.
         */
        public void addChestLootTable(String table) { chestLootTables.add(normalizeLootTable(table)); }
        public boolean removeChestLootTable(String table) { return chestLootTables.remove(normalizeLootTable(table)); }

        public String getEyeDesign() { return eyeDesign; }
        /**
         * Null or empty falls back to EyeDesign.DEFAULT_ID.
         */
        public void setEyeDesign(String d) { this.eyeDesign = (d == null || d.isEmpty()) ? EyeDesign.DEFAULT_ID : d; }
        public TimeCondition getEyeTimeCondition() { return eyeTimeCondition; }
        /**
         * Null becomes ANY, so callers never see a null condition.
         */
        public void setEyeTimeCondition(TimeCondition t) { this.eyeTimeCondition = t == null ? TimeCondition.ANY : t; }
        public Set<String> getAllowedBiomes() { return allowedBiomes; }
        /** An empty biome list allows every biome. */
        public boolean isAllowedInBiome(String biomeId) { return allowedBiomes.isEmpty() || allowedBiomes.contains(biomeId); }
        public CoordinateRegionSettings getCoordinateRegions() { return coordinateRegions; }
        public MobHighlightSettings getWaveMobHighlight() { return waveMobHighlight; }
        public MobHighlightSettings getBossHighlight() { return bossHighlight; }
        public int getWavePauseTicks() { return wavePauseTicks; }
        public int getBossPauseTicks() { return bossPauseTicks; }
        public boolean isWaveMobVanillaLootEnabled() { return waveMobVanillaLootEnabled; }
        public void setWaveMobVanillaLootEnabled(boolean b) { this.waveMobVanillaLootEnabled = b; }
        /** The three tiers of the older built-in set (easy, medium, hard). */
        public boolean isLegacyDefault() { return GatewayDifficulty.fromIdString(id) != null; }

        public RewardMode getRewardMode() { return rewardMode; }
        /**
         * Null becomes FIXED.
         */
        public void setRewardMode(RewardMode m) { this.rewardMode = m == null ? RewardMode.FIXED : m; }
        public int getMinRewardRolls() { return minRewardRolls; }
        /**
         * Roll bounds may be 0; a roll count of 0 draws nothing.
         */
        public void setMinRewardRolls(int r) { this.minRewardRolls = Math.max(0, r); }
        public int getMaxRewardRolls() { return maxRewardRolls; }
        public void setMaxRewardRolls(int r) { this.maxRewardRolls = Math.max(0, r); }
        public boolean isDuplicateRewardsAllowed() { return duplicateRewardsAllowed; }
        public void setDuplicateRewardsAllowed(boolean b) { this.duplicateRewardsAllowed = b; }

        /** The entry's weight as a percentage of all weights: weights 1 and 3 give 25 and 75. */
        public double getRewardSharePercent(RewardEntry entry) {
            // Summed as a long so many large weights cannot overflow the total.
            long total = 0;
            // Weights below 1 count as 1, the same as in selectRandomRewards.
            for (RewardEntry r : rewards) total += Math.max(1, r.getWeight());
            // With weights 2, 2 and 4 an entry of weight 2 gets 25 %. An empty list gives 0; an
            // entry outside the list is still measured against the list's total.
            return total == 0 ? 0.0 : Math.max(1, entry.getWeight()) * 100.0 / total;
        }

        /**
         * A drawn reward and the count rolled for it.
         */
        public record RewardSelection(RewardEntry entry, int count) {}

        /**
         * Draws min..max rolls entries by weight; each gets a count from its min..max. Without
         * duplicates a drawn entry leaves the pool, so at most one roll per entry. nextInt gives a
         * number from 0 (inclusive) to its argument (exclusive).
         */
        public List<RewardSelection> selectRandomRewards(IntUnaryOperator nextInt) {
            // The bounds are ordered here as well, so reversed min and max still give a valid
            // range.
            int low = Math.min(minRewardRolls, maxRewardRolls), high = Math.max(minRewardRolls, maxRewardRolls);
            // With bounds 1 and 3, nextInt(3) gives 0..2 and rolls is 1..3; equal bounds skip the
            // random call.
            int rolls = low + (high > low ? nextInt.applyAsInt(high - low + 1) : 0);
            // A working copy, so removing drawn entries never touches the profile's list.
            List<RewardEntry> pool = new ArrayList<>(rewards);
            List<RewardSelection> out = new ArrayList<>();
            // Stops early when the pool runs dry: 3 rolls over 2 entries without duplicates give 2
            // selections.
            for (int roll = 0; roll < rolls && !pool.isEmpty(); roll++) {
                int total = 0;
                // The total is recomputed each roll because the pool may have shrunk.
                for (RewardEntry r : pool) total += Math.max(1, r.getWeight());
                // pick falls in 0..total-1.
                int pick = nextInt.applyAsInt(total);
                // Starts on the last entry so a pick the loop never resolves still yields an
                // entry.
                RewardEntry chosen = pool.get(pool.size() - 1);
                // Subtracts weights in list order: weights 2 and 3 with pick 3 go to 1 after the
                // first and to -2 after the second, so the second is chosen.
                for (RewardEntry r : pool) {
                    pick -= Math.max(1, r.getWeight());
                    // The first entry that takes pick below 0 wins.
                    if (pick < 0) { chosen = r; break; }
                }
                // Count bounds are ordered too, since an entry may still hold them reversed.
                int min = Math.min(chosen.getMinCount(), chosen.getMaxCount()), max = Math.max(chosen.getMinCount(), chosen.getMaxCount());
                // Bounds 2 and 5 give 2 + nextInt(4), so 2..5; equal bounds skip the random call.
                out.add(new RewardSelection(chosen, min + (max > min ? nextInt.applyAsInt(max - min + 1) : 0)));
                // Without duplicates a drawn entry leaves the pool, so it has no weight in later
                // rolls.
                if (!duplicateRewardsAllowed) pool.remove(chosen);
            }
            return out;
        }

        /**
         * While false, role rules stay in equipmentRules and are not moved into any entry.
         */
        public boolean isExtraEquipmentEnabled() { return extraEquipmentEnabled; }
        public void setExtraEquipmentEnabled(boolean b) { this.extraEquipmentEnabled = b; }
        public List<EquipmentRule> getEquipmentRules() { return equipmentRules; }

        /**
         * Pairs a mob id with the entry's own settings object, so changes made through it change
         * the profile.
         */
        private record MobEntry(String mobType, MobSettings settings) {}

        /** Every mob of the role with its settings (role null: all); WAVE includes the random pool. */
        private List<MobEntry> mobEntries(EquipmentRole role) {
            // Order: fixed waves, random pool, guards, boss.
            List<MobEntry> out = new ArrayList<>();
            // Null collects every role, as the validation and component checks need.
            if (role == null || role == EquipmentRole.WAVE) {
                for (WaveData w : waves) for (WaveEntry e : w.getMobs()) out.add(new MobEntry(e.getMobType(), e.getSettings()));
                for (RandomMobEntry e : random.getPool()) out.add(new MobEntry(e.getMobType(), e.getSettings()));
            }
            // Guard entries carry each guard's own settings.
            if (role == null || role == EquipmentRole.GUARD) for (BossGuard g : boss.getGuards()) out.add(new MobEntry(g.getMobType(), g.getSettings()));
            // The boss counts once even when it is disabled.
            if (role == null || role == EquipmentRole.BOSS) out.add(new MobEntry(boss.getMobType(), boss.getSettings()));
            return out;
        }

        /**
         * One id per type: several entries of the same mob appear once, in first-seen order.
         */
        public List<String> getEquipmentMobTypes(EquipmentRole role) {
            // The linked set drops repeats while keeping order.
            Set<String> types = new LinkedHashSet<>();
            for (MobEntry e : mobEntries(role)) types.add(e.mobType());
            return new ArrayList<>(types);
        }

        /**
         * Builds the full list on each call; role rules are checked against it.
         */
        public boolean isEquipmentMobType(EquipmentRole role, String mobType) {
            return getEquipmentMobTypes(role).contains(mobType);
        }

        /**
         * Moves the profile's role rules into the settings of every entry of that role and mob
         * type, where the spawn reads them. While extra equipment is off the rules stay here and
         * are not used.
         */
        void distributeEquipmentRules() {
            // Returns early when off, so the rules stay in the profile and the clear below does
            // not run.
            if (!extraEquipmentEnabled) return;
            // Each rule is matched by its role and exact mob id.
            for (EquipmentRule rule : equipmentRules) {
                for (MobEntry e : mobEntries(rule.getRole())) {
                    // Every matching entry gets its own copy, so editing one entry's gear does not
                    // change another's.
                    if (e.mobType().equals(rule.getMobType())) e.settings().getEquipment().add(rule.copy());
                }
            }
            // Cleared so a second call adds nothing twice; rules whose mob matched no entry of
            // their role are discarded as well.
            equipmentRules.clear();
        }

        /** Swaps bounds given the wrong way round and refuses what cannot be used. */
        void validateAndNormalize() {
            // Prefix for error messages, e.g. "profile easy: ".
            String name = "profile " + id + ": ";
            if (displayName == null) displayName = "";
            // Coordinate regions are checked first, so a bad region is reported before any other
            // problem of the profile.
            coordinateRegions.validate();
            // More than 4096 biome ids make the profile unusable.
            if (allowedBiomes.size() > 4096) throw new IllegalArgumentException(name + "at most 4096 biomes");
            // Reward roll bounds given reversed are swapped: 3 and 1 become 1 and 3.
            if (minRewardRolls > maxRewardRolls) { int t = minRewardRolls; minRewardRolls = maxRewardRolls; maxRewardRolls = t; }
            // Each reward's counts are swapped if reversed and then raised to at least 1, and its
            // weight to at least 1.
            for (RewardEntry r : rewards) {
                if (r.minCount > r.maxCount) { int t = r.minCount; r.minCount = r.maxCount; r.maxCount = t; }
                // After the swap, 0 and 0 become 1 and 1.
                r.minCount = Math.max(1, r.minCount);
                r.maxCount = Math.max(1, r.maxCount);
                r.weight = Math.max(1, r.weight);
                // Rejects NBT text that does not parse, per reward, before any registry is
                // involved.
                GatewayItemNbt.validate(r.getNbt());
            }
            // Random-wave bounds are only swapped here; the floors of 1 come from the setters.
            if (random.minWaves > random.maxWaves) { int t = random.minWaves; random.minWaves = random.maxWaves; random.maxWaves = t; }
            if (random.minMobsPerWave > random.maxMobsPerWave) { int t = random.minMobsPerWave; random.minMobsPerWave = random.maxMobsPerWave; random.maxMobsPerWave = t; }
            // Forces the single-boss rule even when the boss was built elsewhere.
            boss.setCount(1);
            // Runs before the per-entry checks so moved role rules are checked as part of each
            // entry's gear.
            distributeEquipmentRules();
            // Non-empty only while extra equipment is off; those rules have their NBT checked too.
            for (EquipmentRule rule : equipmentRules) GatewayItemNbt.validate(rule.getNbt());
            // Null role visits every entry: waves, pool, guards and boss.
            for (MobEntry e : mobEntries(null)) {
                List<EquipmentRule> gear = e.settings().getEquipment();
                // More than 128 rules on one entry are refused.
                if (gear.size() > 128) throw new IllegalArgumentException(name + "more than 128 equipment rules for " + e.mobType());
                for (EquipmentTargetSlot slot : EquipmentTargetSlot.values()) {
                    // Sums the chances per slot; other slots do not count.
                    double sum = gear.stream().filter(r -> r.getSlot() == slot).mapToDouble(EquipmentRule::getChancePercent).sum();
                    // The limit sits just above 100, so chances meant to sum to exactly 100 pass
                    // even when floating-point addition lands slightly over.
                    if (sum > 100.000001) throw new IllegalArgumentException(name + "equipment chances of " + e.mobType()
                            + " in slot " + slot.name().toLowerCase(Locale.ROOT) + " add up to more than 100 %");
                }
                // Each gear rule's NBT must parse as well.
                for (EquipmentRule rule : gear) GatewayItemNbt.validate(rule.getNbt());
            }
        }
    }

    /**
     * The timer becomes the wave's own time limit, so a value above 0 overrides the profile
     * default.
     */
    private static WaveData wave(int timerSec, WaveEntry... entries) {
        // List.of is immutable, so the entries are copied into an ArrayList that edits can change.
        return new WaveData(new ArrayList<>(List.of(entries)), timerSec);
    }

    // ─── Default-Profile ────────────────────────────────────────────────────

    private DifficultyConfig createDefaultEasy() {
        // Easy tier, also the base of new and unknown profiles: the constructor below gives a 130
        // s default timer, no health or damage boost, 100 XP, chest chance 0.15, mob chance 0.05,
        // tables only (not all chests), chest and mob drops on.
        List<WaveData> waves = new ArrayList<>();
        // Three waves; the third has its own 160 s timer.
        waves.add(wave(130, new WaveEntry("minecraft:zombie", 3), new WaveEntry("minecraft:skeleton", 2)));
        waves.add(wave(130, new WaveEntry("minecraft:spider", 2), new WaveEntry("minecraft:husk", 2), new WaveEntry("minecraft:creeper", 2)));
        waves.add(wave(160, new WaveEntry("minecraft:witch", 2), new WaveEntry("minecraft:pillager", 2), new WaveEntry("minecraft:drowned", 2)));

        // Short-form rewards: equal min and max count, weight 1, chance in percent, e.g. 2
        // diamonds at 60 %.
        List<RewardEntry> rewards = new ArrayList<>(List.of(
            new RewardEntry("minecraft:iron_ingot",           6,  100),
            new RewardEntry("minecraft:gold_ingot",           4,  100),
            new RewardEntry("minecraft:bread",                6,  100),
            new RewardEntry("minecraft:emerald",              3,   80),
            new RewardEntry("minecraft:diamond",              2,   60),
            new RewardEntry("minecraft:experience_bottle",    6,  100)
        ));
        // Weakness at amplifier 0 for 30 seconds on failure.
        List<FailureDebuffEntry> debuffs = new ArrayList<>(List.of(
            new FailureDebuffEntry("minecraft:weakness", 0, 30)
        ));

        // Mutable copies so dimensions can be added and removed later.
        Set<String> find = new HashSet<>(Set.of("minecraft:overworld"));
        Set<String> activate = new HashSet<>(Set.of("minecraft:overworld"));

        // Chest loot tables the eye is injected into when injectIntoAllChests is off.
        Set<String> tables = new HashSet<>(Set.of(
            "minecraft:chests/simple_dungeon",
            "minecraft:chests/abandoned_mineshaft",
            "minecraft:chests/stronghold_corridor",
            "minecraft:chests/stronghold_crossing",
            "minecraft:chests/stronghold_library"
        ));

        // Standard-Drop-Chance 15 %, Mob-Drops angeschaltet.
        DifficultyConfig dc = new DifficultyConfig(130, 0, 0, 100, waves, rewards, debuffs, find, activate, 0.15, 0.05, tables, false, true, true);
        // The tier's id is the key under which addProfile and the legacy lookups find it; the name
        // is a translation key.
        dc.setId("easy"); dc.setDisplayName("item.gateway_of_doom.devil_eye_blue"); dc.setColorRGB(0x4AA0FF);
        // A custom-strength boss with +200 % health, +10 % damage and size 1.5.
        BossConfig easyBoss = new BossConfig(true, "minecraft:pig", 1, BossConfig.StrengthMode.CUSTOM, 200.0, 10.0, 1.5, 0);
        dc.setBoss(easyBoss);
        // Four mob drop entries at 5 % each.
        dc.getMobDrops().add(new MobDropEntry("minecraft:zombie", 5));
        dc.getMobDrops().add(new MobDropEntry("minecraft:skeleton", 5));
        dc.getMobDrops().add(new MobDropEntry("minecraft:creeper", 5));
        dc.getMobDrops().add(new MobDropEntry("minecraft:spider", 5));
        return dc;
    }

    /**
     * Medium tier: 160 s default timer, +20 % health, +10 % damage, 350 XP, with the same drop
     * settings as easy; only the nether is set for finding and using.
     */
    private DifficultyConfig createDefaultMedium() {
        List<WaveData> waves = new ArrayList<>();
        // Four waves; the last two have their own 190 s timer.
        waves.add(wave(160, new WaveEntry("minecraft:piglin", 3), new WaveEntry("minecraft:magma_cube", 3)));
        waves.add(wave(160, new WaveEntry("minecraft:blaze", 3), new WaveEntry("minecraft:wither_skeleton", 2)));
        waves.add(wave(190, new WaveEntry("minecraft:hoglin", 2), new WaveEntry("minecraft:piglin_brute", 2), new WaveEntry("minecraft:wither_skeleton", 2)));
        waves.add(wave(190, new WaveEntry("minecraft:ghast", 2), new WaveEntry("minecraft:blaze", 2), new WaveEntry("minecraft:wither_skeleton", 3)));

        // Seven rewards; the netherite scrap at 40 % is the rarest.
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

        // Nether-only for both finding and opening.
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
        // Stored under "medium", the id GatewayDifficulty and the legacy successor map use.
        dc.setId("medium"); dc.setDisplayName("item.gateway_of_doom.devil_eye_red"); dc.setColorRGB(0xFF4A4A);
        // Boss with +120 % health, +25 % damage and size 1.4.
        dc.setBoss(new BossConfig(true, "minecraft:wither_skeleton", 1, BossConfig.StrengthMode.CUSTOM, 120.0, 25.0, 1.4, 0));
        dc.getMobDrops().add(new MobDropEntry("minecraft:piglin", 5));
        dc.getMobDrops().add(new MobDropEntry("minecraft:blaze", 5));
        dc.getMobDrops().add(new MobDropEntry("minecraft:wither_skeleton", 5));
        dc.getMobDrops().add(new MobDropEntry("minecraft:magma_cube", 5));
        return dc;
    }

    /**
     * Hard tier: 190 s default timer, +70 % health, +35 % damage, 1500 XP, end-only, one chest
     * table.
     */
    private DifficultyConfig createDefaultHard() {
        List<WaveData> waves = new ArrayList<>();
        // Five waves; the last has its own 250 s timer.
        waves.add(wave(190, new WaveEntry("minecraft:enderman", 3), new WaveEntry("minecraft:phantom", 3)));
        waves.add(wave(190, new WaveEntry("minecraft:shulker", 2), new WaveEntry("minecraft:enderman", 3)));
        waves.add(wave(210, new WaveEntry("minecraft:wither_skeleton", 3), new WaveEntry("minecraft:enderman", 3), new WaveEntry("minecraft:shulker", 2)));
        waves.add(wave(210, new WaveEntry("minecraft:evoker", 2), new WaveEntry("minecraft:ravager", 1), new WaveEntry("minecraft:enderman", 3)));
        waves.add(wave(250, new WaveEntry("minecraft:shulker", 3), new WaveEntry("minecraft:enderman", 3), new WaveEntry("minecraft:wither_skeleton", 3), new WaveEntry("minecraft:ravager", 1)));

        // Nine rewards; the entry at 5 % is the rarest.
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

        // End-only for both finding and opening.
        Set<String> find = new HashSet<>(Set.of("minecraft:the_end"));
        Set<String> activate = new HashSet<>(Set.of("minecraft:the_end"));

        Set<String> tables = new HashSet<>(Set.of(
            "minecraft:chests/end_city_treasure"
        ));

        // Standard-Drop-Chance 15 %, Mob-Drops AN.
        DifficultyConfig dc = new DifficultyConfig(190, 70, 35, 1500, waves, rewards, debuffs, find, activate, 0.15, 0.05, tables, false, true, true);
        // Stored under "hard".
        dc.setId("hard"); dc.setDisplayName("item.gateway_of_doom.devil_eye_violet"); dc.setColorRGB(0xB45AFF);
        // Boss with no health boost, +10 % damage and size 1.1.
        dc.setBoss(new BossConfig(true, "minecraft:wither", 1, BossConfig.StrengthMode.CUSTOM, 0.0, 10.0, 1.1, 0));
        dc.getMobDrops().add(new MobDropEntry("minecraft:enderman", 5));
        dc.getMobDrops().add(new MobDropEntry("minecraft:shulker", 5));
        dc.getMobDrops().add(new MobDropEntry("minecraft:phantom", 5));
        return dc;
    }


    // ─── Mitgelieferte Standard-Gateways ────────────────────────────────────

    /** Raised whenever the bundled set changes, so gamemasters of older configs are told. */
    public static final int BUNDLED_DEFAULTS_VERSION = 1;
    /**
     * Ids of the golden gates start with this followed by "_" and a dimension path, e.g.
     * golden_rune_gate_the_nether; the bare id is what keys carry.
     */
    public static final String GOLDEN_RUNE_GATE = "golden_rune_gate";
    /** Bundled profiles that belong to one content mode; the golden rune gates belong to both. */
    private static final Map<String, PortalContentMode> BUNDLED_CONTENT = Map.of(
            "crypt_gate", PortalContentMode.VANILLA, "inferno_gate", PortalContentMode.VANILLA,
            "abyss_gate", PortalContentMode.VANILLA, "necromancer_gate", PortalContentMode.CUSTOM,
            "runestone_gate", PortalContentMode.CUSTOM, "maelstrom_portal", PortalContentMode.CUSTOM);
    /** The bundled gateway that took over each legacy tier, as ModItems.eyeName pairs their names. */
    private static final Map<String, String> LEGACY_SUCCESSORS = Map.of(
            "easy", "crypt_gate", "medium", "inferno_gate", "hard", "abyss_gate");

    /**
     * Prefixes the mod's namespace, e.g. "voidwalker" becomes "gateway_of_doom:voidwalker".
     */
    private static WaveEntry mod(String path, int count) {
        return new WaveEntry("gateway_of_doom:" + path, count);
    }

    /** A copy of a tier under a bundled id, name, colour, portal style and eye design. */
    private static DifficultyConfig bundled(DifficultyConfig tier, String id, int color, String style, String eye) {
        // Changes the tier passed in and returns it; each caller passes a freshly built tier, so
        // nothing is shared.
        tier.setId(id);
        // Golden variants share one name key; every other bundled profile gets its own key after
        // its id.
        tier.setDisplayName("doom.gateway.name." + (id.startsWith(GOLDEN_RUNE_GATE) ? GOLDEN_RUNE_GATE : id));
        tier.setColorRGB(color);
        tier.setPortalStyle(style);
        tier.setEyeDesign(eye);
        // Waves, rewards, debuffs, dimensions and drop settings stay as the tier set them.
        return tier;
    }

    /** Custom content: the tier's timers, rewards and debuffs with the mod's own mobs of its dimension. */
    private static DifficultyConfig custom(DifficultyConfig profile, BossConfig boss, String[] drops, WaveData... waves) {
        // The waves are cleared and refilled rather than replaced, since the list field is final.
        profile.getWaves().clear();
        profile.getWaves().addAll(List.of(waves));
        // The given boss replaces the tier's boss; its guards list starts empty.
        profile.setBoss(boss);
        profile.getMobDrops().clear();
        // Each named mob gets a 5 % drop entry; the tier's vanilla drop entries are removed first.
        for (String drop : drops) profile.getMobDrops().add(new MobDropEntry("gateway_of_doom:" + drop, 5));
        return profile;
    }

    /**
     * Vanilla content: crypt, inferno and abyss gates carry the easy, medium and hard tiers in the
     * overworld, nether and end. Custom content: necromancer, runestone and maelstrom gates fight
     * with the mod's own mobs of the same dimensions. The golden rune gates (one per dimension,
     * opened by the golden rune key) run their dimension's vanilla tier, drop only from chests and
     * belong to both modes.
     */
    public List<DifficultyConfig> getBundledDefaultProfiles() {
        // Builds nine profiles on each call: three vanilla, three custom and three golden. Nothing
        // is shared with the live profiles, so callers may keep or change them freely.
        List<DifficultyConfig> out = new ArrayList<>();
        // The vanilla gates reuse the legacy tiers under new ids, names, styles and eyes.
        out.add(bundled(createDefaultEasy(), "crypt_gate", 0x4AA0FF, "ritual", "portal_orb"));
        out.add(bundled(createDefaultMedium(), "inferno_gate", 0xFF4A4A, "burst", "portal_orb"));
        out.add(bundled(createDefaultHard(), "abyss_gate", 0xB45AFF, "vortex", "abyssal_eye"));
        // The custom gates reuse the tiers' timers, rewards and dimensions with waves of the mod's
        // mobs; these bosses are CUSTOM, with fixed boosts.
        out.add(custom(bundled(createDefaultEasy(), "necromancer_gate", 0x6BD2CD, "necromancer", "necromancer_eye"),
                new BossConfig(true, "gateway_of_doom:azure_ronin", 1, BossConfig.StrengthMode.CUSTOM, 0.0, 0.0, 1.0, 0),
                new String[]{"venomblade", "boneweaver", "boneburst", "mossfang", "briarclaw", "brookscale"},
                wave(130, mod("venomblade", 2), mod("boneweaver", 2), mod("mossfang", 2)),
                wave(130, mod("briarclaw", 2), mod("boneburst", 2), mod("brookscale", 2)),
                wave(160, mod("mossguard", 1), mod("venomblade", 2), mod("boneweaver", 2), mod("mossfang", 2))));
        out.add(custom(bundled(createDefaultMedium(), "runestone_gate", 0xFF8A3D, "ashenrift", "ashenrift_eye"),
                new BossConfig(true, "gateway_of_doom:cinderguard", 1, BossConfig.StrengthMode.CUSTOM, 120.0, 25.0, 1.4, 0),
                new String[]{"ashwalker", "cinderweaver", "cinderblade", "cinderburst", "cinderwraith"},
                wave(160, mod("ashwalker", 3), mod("cinderweaver", 2)),
                wave(160, mod("cinderblade", 2), mod("cinderburst", 2), mod("cinderwing", 2)),
                wave(190, mod("cinderwraith", 2), mod("ashwalker", 2), mod("cinderweaver", 2)),
                wave(190, mod("cinderguard", 1), mod("cinderwraith", 2), mod("cinderblade", 2))));
        out.add(custom(bundled(createDefaultHard(), "maelstrom_portal", 0x5A7BFF, "sturmsog", "sturmsog_eye"),
                new BossConfig(true, "gateway_of_doom:voidguard", 1, BossConfig.StrengthMode.CUSTOM, 200.0, 25.0, 1.5, 0),
                new String[]{"voidwalker", "voidweaver", "voidblade", "voidburst", "riftwing"},
                wave(190, mod("voidwalker", 3), mod("riftwing", 3)),
                wave(190, mod("voidweaver", 2), mod("voidwalker", 3)),
                wave(210, mod("voidblade", 3), mod("voidburst", 2), mod("voidweaver", 2)),
                wave(210, mod("voidguard", 1), mod("voidblade", 2), mod("riftwing", 3)),
                wave(250, mod("voidguard", 2), mod("voidburst", 3), mod("voidblade", 3), mod("voidwalker", 3))));
        // Dimension paths appended to the golden id, paired by index with the tiers below.
        String[] dims = {"overworld", "the_nether", "the_end"};
        // Fresh tiers, separate from the ones used above.
        DifficultyConfig[] tiers = {createDefaultEasy(), createDefaultMedium(), createDefaultHard()};
        for (int i = 0; i < dims.length; i++) {
            // E.g. index 1 gives golden_rune_gate_the_nether built on the medium tier.
            DifficultyConfig golden = bundled(tiers[i], GOLDEN_RUNE_GATE + "_" + dims[i], 0xFFC83D, "golden_gate", "golden_rune_eye");
            // Golden gates drop only from chests, at 5 %, with mob drops off and no drop entries.
            golden.setChestDropChance(0.05);
            golden.setMobDropsEnabled(false);
            golden.getMobDrops().clear();
            out.add(golden);
        }
        return out;
    }

    /** The profiles become exactly the bundled set. */
    private void useBundledDefaults() {
        // A new ordered map in bundled order; the old map and profiles outside the bundled set are
        // dropped.
        Map<String, DifficultyConfig> next = new LinkedHashMap<>();
        for (DifficultyConfig p : getBundledDefaultProfiles()) next.put(p.getId(), p);
        // Swaps the volatile reference in one step.
        profiles = next;
        defaultsVersion = BUNDLED_DEFAULTS_VERSION;
    }

    /**
     * KEEP leaves the profiles, ADD adds the bundled ones that are missing, SWITCH replaces the
     * legacy tiers by the bundled set (automatic rules follow to the successor), RESTORE makes the
     * profiles exactly the bundled set (rules of dropped profiles go with them). Each marks the
     * bundled set as seen. VANILLA and CUSTOM choose the content mode and complete the setup.
     */
    public void applyDefaultsAction(DefaultsAction action) {
        // Every case except VANILLA and CUSTOM falls through to set defaultsVersion.
        switch (action) {
            // Content choices return early, so they leave defaultsVersion as it was.
            case VANILLA, CUSTOM -> {
                // The action's name matches a PortalContentMode constant, so valueOf maps it
                // directly.
                portalContentMode = PortalContentMode.valueOf(action.name());
                portalContentSetupComplete = true;
                return;
            }
            // Only records the bundled set as seen.
            case KEEP -> { }
            case ADD -> addMissingBundled();
            // Each legacy tier that was present is removed and its rules point to the successor,
            // e.g. a rule on "easy" then uses "crypt_gate".
            case SWITCH -> {
                // The legacy keys differ from each other, so the unordered map's iteration order
                // does not change the result.
                for (Map.Entry<String, String> legacy : LEGACY_SUCCESSORS.entrySet()) {
                    // Rules are pointed elsewhere only when the tier actually existed.
                    if (removeProfile(legacy.getKey())) {
                        for (AutomaticGatewayRule rule : automaticGateways.getRules())
                            if (legacy.getKey().equals(rule.getProfileId())) rule.setProfileId(legacy.getValue());
                    }
                }
                // Bundled ids already present keep their edited profiles.
                addMissingBundled();
            }
            // Every profile outside the bundled set is dropped, including custom profiles and the
            // legacy tiers.
            case RESTORE -> {
                useBundledDefaults();
                // A rule for "easy" or a custom profile is removed, since that profile no longer
                // exists.
                automaticGateways.getRules().removeIf(rule -> !profiles.containsKey(rule.getProfileId()));
            }
        }
        // Stops shouldNotifyDefaults from firing until BUNDLED_DEFAULTS_VERSION grows.
        defaultsVersion = BUNDLED_DEFAULTS_VERSION;
    }

    /**
     * Missing bundled profiles go to the end of the insertion order; existing ids are not touched.
     */
    private void addMissingBundled() {
        // Builds the bundled set once and adds only ids not yet present.
        for (DifficultyConfig p : getBundledDefaultProfiles()) if (!hasProfile(p.getId())) addProfile(p);
    }

    /** Writes the live config next to the file before a defaults action replaces it. */
    public void backupBeforeDefaultsChange() throws IOException {
        // The backup lies beside the config file, in the same folder.
        Path path = getConfigPath();
        Files.createDirectories(path.getParent());
        // The name carries the current time in milliseconds, so repeated backups do not overwrite
        // each other; the content is exportToJson, with editRevision when one is set.
        Files.writeString(path.resolveSibling("gateway_of_doom.backup-" + System.currentTimeMillis() + ".json"), exportToJson());
    }

    /**
     * Read by whatever decides which bundled content is active; set only through
     * applyDefaultsAction.
     */
    public PortalContentMode getPortalContentMode() { return portalContentMode; }
    public boolean isPortalContentSetupComplete() { return portalContentSetupComplete; }

    /** True once per player and server run while the content choice is open. */
    public boolean shouldPromptPortalContentSetup(UUID playerId) {
        // Short-circuit: players are recorded only while the setup is open; add returns false for
        // a player already asked in this run.
        return !portalContentSetupComplete && contentPrompted.add(playerId);
    }

    /** True once per player and server run while the config has not seen the current bundled set. */
    public boolean shouldNotifyDefaults(UUID playerId) {
        // Same pattern: only while defaultsVersion trails the bundled version, once per player per
        // run.
        return defaultsVersion < BUNDLED_DEFAULTS_VERSION && defaultsNotified.add(playerId);
    }

    /** A bundled profile of the other content mode is inactive; every other profile is active. */
    public boolean isProfileActive(DifficultyConfig profile) {
        // A missing profile is never active.
        if (profile == null) return false;
        // Non-bundled profiles and the golden gates have no entry, so they stay active in both
        // modes.
        PortalContentMode content = BUNDLED_CONTENT.get(profile.getId());
        return content == null || content == portalContentMode;
    }

    /** Golden standard profiles: one golden rune gate per dimension, all opened by one key. */
    public static boolean isGoldenStandard(DifficultyConfig profile) {
        // Matches the bare id and every id with the golden prefix and an underscore.
        return profile.getId().equals(GOLDEN_RUNE_GATE) || profile.getId().startsWith(GOLDEN_RUNE_GATE + "_");
    }

    /** The profile id a key carries: the shared golden rune gate id for golden standard profiles. */
    public static String keyProfileId(DifficultyConfig profile) {
        // All golden profiles share one key id; every other profile's key is its own id.
        return isGoldenStandard(profile) ? GOLDEN_RUNE_GATE : profile.getId();
    }

    /**
     * The profile a key opens in a dimension: its own profile when active and allowed there,
     * otherwise an active profile of the same key allowed there (the golden rune gate of that
     * dimension), otherwise the successor of a removed legacy tier. Failing those, the key's own
     * profile or null, which the caller reports as blocked.
     */
    public DifficultyConfig resolveKeyProfile(String keyId, String dimensionId) {
        // A null key finds nothing.
        if (keyId == null) return null;
        DifficultyConfig own = profiles.get(keyId);
        // A key of a removed legacy tier reaches its successor, e.g. "medium" finds
        // "inferno_gate".
        if (own == null && LEGACY_SUCCESSORS.containsKey(keyId)) own = profiles.get(LEGACY_SUCCESSORS.get(keyId));
        // The key's own profile wins when active and allowed in the dimension.
        if (own != null && isProfileActive(own) && own.isActivatableIn(dimensionId)) return own;
        // Otherwise another active profile carrying the same key id and allowed there; for the
        // golden key in the_end that is golden_rune_gate_the_end.
        for (DifficultyConfig p : profiles.values()) {
            if (p != own && isProfileActive(p) && keyProfileId(p).equals(keyId) && p.isActivatableIn(dimensionId)) return p;
        }
        // May be an inactive profile or one not allowed here, or null; the caller treats that as
        // blocked.
        return own;
    }
    // ─── Allgemeine Einstellungen ───────────────────────────────────────────

    public int getOpeningTicks() { return openingTicks; }
    /**
     * Stored raw; validateAndNormalize later raises it to 1.
     */
    public void setOpeningTicks(int t) { this.openingTicks = t; }
    public int getWavePauseTicks() { return wavePauseTicks; }
    public void setWavePauseTicks(int t) { this.wavePauseTicks = t; }
    public int getLeashRangeBlocks() { return leashRangeBlocks; }
    /**
     * Values below 4 become 4.
     */
    public void setLeashRangeBlocks(int b) { this.leashRangeBlocks = Math.max(4, b); }
    public boolean isNightOnly() { return nightOnly; }
    public void setNightOnly(boolean b) { this.nightOnly = b; }
    public boolean isMobDropsEnabled() { return mobDropsEnabled; }
    public void setMobDropsEnabled(boolean b) { this.mobDropsEnabled = b; }
    public int getMaxActivePortalsPerPlayer() { return maxActivePortalsPerPlayer; }
    /**
     * Values below 1 become 1.
     */
    public void setMaxActivePortalsPerPlayer(int n) { this.maxActivePortalsPerPlayer = Math.max(1, n); }
    public boolean isNearbyGatewayLimitEnabled() { return nearbyGatewayLimitEnabled; }
    public void setNearbyGatewayLimitEnabled(boolean b) { this.nearbyGatewayLimitEnabled = b; }
    public int getNearbyGatewayLimit() { return nearbyGatewayLimit; }
    public void setNearbyGatewayLimit(int n) { this.nearbyGatewayLimit = Math.max(1, n); }
    public int getNearbyGatewayRadiusBlocks() { return nearbyGatewayRadiusBlocks; }
    /**
     * Clamped to 1..1024 blocks.
     */
    public void setNearbyGatewayRadiusBlocks(int b) { this.nearbyGatewayRadiusBlocks = Math.max(1, Math.min(1024, b)); }
    public SoundPackage getSoundPackage() { return soundPackage; }
    /**
     * Null falls back to IMMERSIVE.
     */
    public void setSoundPackage(SoundPackage s) { this.soundPackage = s == null ? SoundPackage.IMMERSIVE : s; }
    public boolean isCreativePlayersCountAsPresent() { return creativePlayersCountAsPresent; }
    public void setCreativePlayersCountAsPresent(boolean b) { this.creativePlayersCountAsPresent = b; }
    public boolean isCreativeAutomaticGatewaysEnabled() { return creativeAutomaticGatewaysEnabled; }
    public void setCreativeAutomaticGatewaysEnabled(boolean b) { this.creativeAutomaticGatewaysEnabled = b; }
    /** Gates /doom test and /gateway test; only set in the file, not in the menu. */
    public boolean isDiagnosticTestCommandsEnabled() { return diagnosticTestCommandsEnabled; }
    public AutomaticGatewayConfig getAutomaticGateways() { return automaticGateways; }

    /**
     * Any id with a colon is kept as is; "the_end" becomes "minecraft:the_end".
     */
    private static String normalizeDim(String dim) {
        return dim.contains(":") ? dim : "minecraft:" + dim;
    }
    /**
     * Same rule for loot tables: "chests/simple_dungeon" gains the "minecraft:" namespace.
     */
    private static String normalizeLootTable(String table) {
        return table.contains(":") ? table : "minecraft:" + table;
    }

    // ─── Profil-CRUD ────────────────────────────────────────────────────────

    public Map<String, DifficultyConfig> getProfiles() { return profiles; }
    /**
     * Null for an unknown id.
     */
    public DifficultyConfig getProfile(String id) { return profiles.get(id); }
    /**
     * Keyed by the profile's own id; an existing profile with that id is replaced and keeps its
     * position in the map.
     */
    public void addProfile(DifficultyConfig p) { profiles.put(p.getId(), p); }
    /**
     * True only when a profile was stored under the id.
     */
    public boolean removeProfile(String id) { return profiles.remove(id) != null; }
    public boolean hasProfile(String id) { return profiles.containsKey(id); }

    /** Neues Profil auf Basis der Easy-Defaults. */
    public DifficultyConfig newProfile(String id, String displayName, int colorRGB) {
        // A fresh easy tier, so waves, rewards and boss start from the easy values.
        DifficultyConfig p = createDefaultEasy();
        p.setId(id);
        p.setDisplayName(displayName);
        p.setColorRGB(colorRGB);
        return p;
    }

    /** Generiere eine eindeutige Profil-ID aus einem Basis-String (Suffixe ab _2). */
    public String uniqueProfileId(String base) {
        // The base itself is used when free.
        String id = base;
        // Starts at 1 and is pre-incremented, so the first suffix is _2: with "gate" and "gate_2"
        // taken the loop tries _2, then _3 and returns "gate_3".
        int n = 1;
        while (profiles.containsKey(id)) id = base + "_" + (++n);
        return id;
    }

    // ─── Profil-Lookups ─────────────────────────────────────────────────────

    public DifficultyConfig getDifficultyConfig(GatewayDifficulty diff) {
        // Returns null when no profile is stored under diff.getSerializedName().
        return profiles.get(diff.getSerializedName());
    }

    /**
     * The first match in insertion order wins when several profiles allow the dimension.
     */
    public DifficultyConfig getFindableProfileFor(String dim) {
        // Inactive profiles are not skipped here.
        for (DifficultyConfig p : profiles.values()) if (p.isFindableIn(dim)) return p;
        return null;
    }

    /** Gibt den enum-Wert zurueck, dessen Profil in der Dimension findbar ist. */
    public GatewayDifficulty getFindableDifficultyFor(String dim) {
        // Tiers without a stored profile are skipped.
        for (GatewayDifficulty diff : GatewayDifficulty.values()) {
            DifficultyConfig p = profiles.get(diff.getSerializedName());
            if (p != null && p.isFindableIn(dim)) return diff;
        }
        return null;
    }

    // ─── Persistenz ─────────────────────────────────────────────────────────

    private static Path getConfigPath() {
        // A relative path, resolved against the process's working directory.
        return Path.of("config", "gateway_of_doom.json");
    }

    /**
     * The text save writes to the file and to backups.
     */
    public String exportToJson() {
        JsonObject root = toJsonObject();
        // Present only on copies made for editors, so a file written from such a copy still
        // carries the revision it started from.
        if (editRevision != null) root.addProperty("editRevision", editRevision);
        return GSON.toJson(root);
    }

    /**
     * Built without editRevision, so the revision hash never depends on it.
     */
    private JsonObject toJsonObject() {
        // Global keys are written before profiles; importFromJson reads them first as well.
        JsonObject root = new JsonObject();
        root.addProperty("openingTicks", openingTicks);
        root.addProperty("wavePauseTicks", wavePauseTicks);
        root.addProperty("leashRangeBlocks", leashRangeBlocks);
        root.addProperty("nightOnly", nightOnly);
        root.addProperty("mobDropsEnabled", mobDropsEnabled);
        root.addProperty("maxActivePortalsPerPlayer", maxActivePortalsPerPlayer);
        root.addProperty("nearbyGatewayLimitEnabled", nearbyGatewayLimitEnabled);
        root.addProperty("nearbyGatewayLimit", nearbyGatewayLimit);
        root.addProperty("nearbyGatewayRadiusBlocks", nearbyGatewayRadiusBlocks);
        root.addProperty("soundPackage", soundPackage.id());
        root.addProperty("creativePlayersCountAsPresent", creativePlayersCountAsPresent);
        root.addProperty("creativeAutomaticGatewaysEnabled", creativeAutomaticGatewaysEnabled);
        root.addProperty("diagnosticTestCommandsEnabled", diagnosticTestCommandsEnabled);
        root.addProperty("portalContentMode", portalContentMode.name());
        root.addProperty("portalContentSetupComplete", portalContentSetupComplete);
        // Lets shouldNotifyDefaults compare against the bundled version after a restart.
        root.addProperty("defaultsVersion", defaultsVersion);
        // Rules are nested under their own object, with enabled and rules keys.
        root.add("automaticGateways", automaticGateways.toJson());

        JsonObject profilesObj = new JsonObject();
        // Profiles go out in map order, keyed by id; the profile body carries no id of its own.
        for (Map.Entry<String, DifficultyConfig> e : profiles.entrySet()) {
            profilesObj.add(e.getKey(), serializeDiffConfig(e.getValue()));
        }
        root.add("profiles", profilesObj);
        return root;
    }

    /**
     * What the server sends to clients: the config plus the revision it has now. An edit sent
     * back with an older revision was started before the last change (see isStaleEdit).
     */
    public String exportForEditing() {
        // Sent to clients with the current revision; the client's edit sends it back unchanged.
        JsonObject root = toJsonObject();
        // Computed now, so it matches revision() until the config changes.
        root.addProperty("editRevision", revision());
        return GSON.toJson(root);
    }

    /**
     * Recomputed on each call from the current values, never stored.
     */
    private String revision() {
        // Hex of String.hashCode of the pretty JSON without editRevision; the same config gives
        // the same text and the same value.
        return Integer.toHexString(GSON.toJson(toJsonObject()).hashCode());
    }

    /** True for an edited config that was started from an older revision than the live one. */
    public boolean isStaleEdit(String json) {
        // Any parse failure counts as not stale; candidateForSave then rejects malformed text on
        // its own.
        try {
            // Text that is valid JSON but not an object throws here and also falls to false.
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            // An edit without editRevision is never stale, so plain files and menu requests pass.
            return root.has("editRevision") && !root.get("editRevision").getAsString().equals(revision());
        } catch (RuntimeException e) {
            // Errors are swallowed here because staleness is only a hint.
            return false;
        }
    }

    /**
     * Overlays the JSON onto this object: keys present replace values and keys absent keep what is
     * there. Global keys are read before profiles because deserializeProfile uses the file's
     * nightOnly and mobDropsEnabled as fallbacks.
     */
    public void importFromJson(String json) {
        // Text that is not a JSON object throws, before any field changes.
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        // These five keys are read raw; the later keys go through helpers with the current value
        // as fallback.
        if (root.has("openingTicks")) openingTicks = root.get("openingTicks").getAsInt();
        if (root.has("wavePauseTicks")) wavePauseTicks = root.get("wavePauseTicks").getAsInt();
        if (root.has("leashRangeBlocks")) leashRangeBlocks = root.get("leashRangeBlocks").getAsInt();
        if (root.has("nightOnly")) nightOnly = root.get("nightOnly").getAsBoolean();
        if (root.has("mobDropsEnabled")) mobDropsEnabled = root.get("mobDropsEnabled").getAsBoolean();
        // Stored without clamping; validateAndNormalize applies the floors later.
        maxActivePortalsPerPlayer = integer(root, "maxActivePortalsPerPlayer", maxActivePortalsPerPlayer);
        nearbyGatewayLimitEnabled = bool(root, "nearbyGatewayLimitEnabled", nearbyGatewayLimitEnabled);
        nearbyGatewayLimit = integer(root, "nearbyGatewayLimit", nearbyGatewayLimit);
        nearbyGatewayRadiusBlocks = integer(root, "nearbyGatewayRadiusBlocks", nearbyGatewayRadiusBlocks);
        soundPackage = enumOf(root, "soundPackage", soundPackage);
        creativePlayersCountAsPresent = bool(root, "creativePlayersCountAsPresent", creativePlayersCountAsPresent);
        creativeAutomaticGatewaysEnabled = bool(root, "creativeAutomaticGatewaysEnabled", creativeAutomaticGatewaysEnabled);
        diagnosticTestCommandsEnabled = bool(root, "diagnosticTestCommandsEnabled", diagnosticTestCommandsEnabled);
        portalContentMode = enumOf(root, "portalContentMode", portalContentMode);
        portalContentSetupComplete = bool(root, "portalContentSetupComplete", portalContentSetupComplete);
        defaultsVersion = integer(root, "defaultsVersion", defaultsVersion);
        // Null when the key is absent, so an edit copy's revision does not stick to a plain file.
        editRevision = str(root, "editRevision", null);
        // Without the key, the current rules and switch stay.
        if (root.has("automaticGateways")) automaticGateways = AutomaticGatewayConfig.fromJson(root.getAsJsonObject("automaticGateways"));

        // The current layout; the difficulties branch below handles the older one.
        if (root.has("profiles")) {
            Map<String, DifficultyConfig> next = new LinkedHashMap<>();
            JsonObject p = root.getAsJsonObject("profiles");
            // Gson keeps the object's key order, so profiles keep file order.
            for (String id : p.keySet()) {
                next.put(id, deserializeProfile(id, p.getAsJsonObject(id)));
            }
            // The new map replaces the old one whole: profiles absent from the file are dropped.
            profiles = next;
        } else if (root.has("difficulties")) {
            // Migration: profiles fehlt aber difficulties ist da -> in profiles umwandeln
            Map<String, DifficultyConfig> next = new LinkedHashMap<>();
            // Older layout: only entries named after the legacy tiers are read; other keys are
            // ignored.
            JsonObject d = root.getAsJsonObject("difficulties");
            // Enum order decides the order of the migrated profiles.
            for (GatewayDifficulty diff : GatewayDifficulty.values()) {
                if (d.has(diff.getSerializedName())) {
                    next.put(diff.getSerializedName(), deserializeProfile(diff.getSerializedName(), d.getAsJsonObject(diff.getSerializedName())));
                }
            }
            profiles = next;
        }
    }

    /**
     * A fresh object starts from the three legacy tiers and the field defaults, then the JSON
     * overlays it; nothing is validated.
     */
    public static GatewayConfig parse(String json) {
        // Separate from the live instance, so a failing parse never touches the running config.
        GatewayConfig cfg = new GatewayConfig();
        // Malformed JSON or a required key of the wrong kind throws a RuntimeException to the
        // caller.
        cfg.importFromJson(json);
        return cfg;
    }

    /**
     * Writes a temporary file and moves it over the config, so a failed write leaves the old file.
     * I/O failures are logged and reported as false.
     */
    public boolean save() {
        try {
            // The path is relative to the working directory, as getConfigPath gives it.
            Path path = getConfigPath();
            Files.createDirectories(path.getParent());
            // The temporary file sits in the same folder, named gateway_of_doom.json.tmp.
            Path temp = path.resolveSibling(path.getFileName() + ".tmp");
            Files.writeString(temp, exportToJson());
            // REPLACE_EXISTING lets the move overwrite the old config.
            Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            Gateway_of_doom.LOGGER.error("Config konnte nicht gespeichert werden!", e);
            return false;
        }
    }

    /**
     * Reads straight into this object, unlike loadWithRegistry; values assigned before a failing
     * key stay.
     */
    public void load() {
        Path path = getConfigPath();
        // A missing file is created from the current values, and nothing is read.
        if (!Files.exists(path)) { save(); return; }
        // Any exception is logged and the method returns normally.
        try { importFromJson(Files.readString(path)); }
        catch (Exception e) { Gateway_of_doom.LOGGER.error("Config konnte nicht geladen werden!", e); }
    }

    /**
     * Reads the file into a copy and swaps it in only when it parsed, so a broken file leaves the
     * running config. Item components that the server's registries reject are reported.
     */
    public boolean loadWithRegistry(Object registryAccess) {
        Path path = getConfigPath();
        // A missing file goes through load, which writes the current config as the new file, and
        // counts as success.
        if (!Files.exists(path)) { load(); return true; }
        GatewayConfig loaded;
        // Parsed into a separate object, so read or parse errors leave the running config as it
        // was.
        try { loaded = parse(Files.readString(path)); }
        catch (Exception e) {
            Gateway_of_doom.LOGGER.error("Config konnte nicht geladen werden!", e);
            return false;
        }
        // Bad item components are only warned about; the loaded config is still taken over.
        try { loaded.validateItemComponents(registryAccess); }
        catch (IllegalArgumentException e) { Gateway_of_doom.LOGGER.warn("Config enthält ungültige Item-Komponenten: {}", e.getMessage()); }
        // Copies the loaded values into this object, so the live instance stays the same object.
        replaceWith(loaded);
        return true;
    }

    /** Refuses (false) when an item component does not parse against the registries or the write fails. */
    public boolean saveWithRegistry(Object registryAccess) {
        // Checked against the live registries before anything is written.
        try { validateItemComponents(registryAccess); }
        catch (IllegalArgumentException e) {
            Gateway_of_doom.LOGGER.error("Config wurde nicht gespeichert: {}", e.getMessage());
            return false;
        }
        // Refusal and I/O failure both give false; success only after the move completes.
        return save();
    }

    /**
     * At SERVER_STARTING the server re-reads the file with its registries and starts a fresh run
     * of notices and prompts. True when the loot tables, built before, must be reloaded.
     */
    public static boolean initializeServerConfig(Object registryAccess) {
        // The lazily created live instance is the one reloaded.
        GatewayConfig live = getInstance();
        // Snapshot of the old values, taken before loadWithRegistry overwrites them; the loot
        // comparison needs it.
        GatewayConfig before = parse(live.exportToJson());
        // Each server run starts with fresh notices and prompts for every player.
        live.defaultsNotified.clear();
        live.contentPrompted.clear();
        // Its result is ignored; on failure the live values stay and the signature comparison
        // gives false.
        live.loadWithRegistry(registryAccess);
        // True only when a loot-relevant value of an active profile changed.
        return before.requiresLootTableReload(live);
    }

    /** Takes over every setting and profile of the candidate; this run's notices stay. */
    public void replaceWith(GatewayConfig c) {
        // Every global setting is copied by value.
        openingTicks = c.openingTicks;
        wavePauseTicks = c.wavePauseTicks;
        leashRangeBlocks = c.leashRangeBlocks;
        nightOnly = c.nightOnly;
        mobDropsEnabled = c.mobDropsEnabled;
        maxActivePortalsPerPlayer = c.maxActivePortalsPerPlayer;
        nearbyGatewayLimitEnabled = c.nearbyGatewayLimitEnabled;
        nearbyGatewayLimit = c.nearbyGatewayLimit;
        nearbyGatewayRadiusBlocks = c.nearbyGatewayRadiusBlocks;
        soundPackage = c.soundPackage;
        creativePlayersCountAsPresent = c.creativePlayersCountAsPresent;
        creativeAutomaticGatewaysEnabled = c.creativeAutomaticGatewaysEnabled;
        diagnosticTestCommandsEnabled = c.diagnosticTestCommandsEnabled;
        // The candidate's rule object and profile map are taken over as they are, not copied.
        automaticGateways = c.automaticGateways;
        portalContentMode = c.portalContentMode;
        portalContentSetupComplete = c.portalContentSetupComplete;
        defaultsVersion = c.defaultsVersion;
        // Cleared so the live config never carries an edit revision.
        editRevision = null;
        // Swaps the volatile map reference in one step.
        profiles = c.profiles;
    }

    /** Chest loot is built from the active profiles' eye and chest settings when tables load. */
    public boolean requiresLootTableReload(GatewayConfig candidate) {
        // Each side builds its signature from its own content mode, so switching modes changes
        // which profiles count.
        return !lootSignature().equals(candidate.lootSignature());
    }

    /**
     * A text listing, per active profile, the values the chest loot depends on; waves, rewards and
     * boss do not appear.
     */
    private String lootSignature() {
        StringBuilder s = new StringBuilder();
        // Profile order matters: reordering the same profiles changes the signature.
        for (DifficultyConfig p : profiles.values()) {
            // Inactive bundled profiles are left out, so their loot values never force a reload.
            if (!isProfileActive(p)) continue;
            // Loot tables go through a TreeSet so the hash set's iteration order cannot change the
            // text.
            s.append(p.getId()).append('|').append(p.isChestDropsEnabled()).append('|').append(p.getChestDropChance())
                    .append('|').append(p.isInjectIntoAllChests()).append('|').append(new TreeSet<>(p.getChestLootTables()))
                    .append('|').append(p.getDisplayName()).append('|').append(p.getColorRGB()).append('|')
                    .append(p.getPortalStyle()).append('|').append(p.getEyeDesign()).append(';');
        }
        return s.toString();
    }

    // ─── Anfragen aus dem Menü ──────────────────────────────────────────────

    private static final String REQUEST = "gatewayOfDoomRequest";

    /** True for the texts defaultsRequest and portalContentRequest build, false for an edited config. */
    public static boolean isRequest(String json) {
        // Malformed text throws from parseString.
        JsonElement root = JsonParser.parseString(json);
        // Only the marker key matters; an edited config never carries it.
        return root.isJsonObject() && root.getAsJsonObject().has(REQUEST);
    }

    /**
     * E.g. ADD gives {"gatewayOfDoomRequest":"defaults","action":"ADD"}.
     */
    public static String defaultsRequest(DefaultsAction action) {
        // Compact text through toString, not the pretty printer.
        JsonObject request = new JsonObject();
        request.addProperty(REQUEST, "defaults");
        request.addProperty("action", action.name());
        return request.toString();
    }

    /**
     * E.g. CUSTOM gives {"gatewayOfDoomRequest":"portal_content","mode":"CUSTOM"}.
     */
    public static String portalContentRequest(PortalContentMode mode) {
        JsonObject request = new JsonObject();
        request.addProperty(REQUEST, "portal_content");
        request.addProperty("mode", mode.name());
        return request.toString();
    }

    /**
     * The config a save text would store: a defaults or portal-content request applied to a copy
     * of current, or the edited config it holds. Both are validated; anything unusable throws
     * IllegalArgumentException.
     */
    public static GatewayConfig candidateForSave(String request, GatewayConfig current) {
        // Parse and validation errors are sorted out by the two catch blocks below.
        try {
            JsonObject root = JsonParser.parseString(request).getAsJsonObject();
            GatewayConfig candidate;
            // Requests act on a copy of current; an edited config is parsed by itself.
            if (root.has(REQUEST)) {
                // Unknown actions or modes throw IllegalArgumentException from valueOf and pass
                // through unchanged.
                DefaultsAction action = switch (root.get(REQUEST).getAsString()) {
                    case "defaults" -> DefaultsAction.valueOf(root.get("action").getAsString());
                    // The mode is checked first, then mapped to the DefaultsAction of the same
                    // name.
                    case "portal_content" -> DefaultsAction.valueOf(PortalContentMode.valueOf(root.get("mode").getAsString()).name());
                    // Any other request kind is refused.
                    default -> throw new IllegalArgumentException("Unknown request " + root.get(REQUEST).getAsString());
                };
                // The copy goes through export and parse, so applying the action never touches
                // current.
                candidate = parse(current.exportToJson());
                candidate.applyDefaultsAction(action);
            } else {
                // An edited config is parsed alone; keys missing from it take the field defaults,
                // not current's values.
                candidate = parse(request);
            }
            // Cleared so the stored file does not carry the editor's revision.
            candidate.editRevision = null;
            // May throw IllegalArgumentException, which passes through unchanged.
            candidate.validateAndNormalize();
            return candidate;
        } catch (IllegalArgumentException e) {
            // Already carries a usable message, so it is thrown again as is.
            throw e;
        } catch (RuntimeException e) {
            // Other runtime failures, such as a missing required key or a value of the wrong kind,
            // become IllegalArgumentException so callers catch one type.
            throw new IllegalArgumentException("Invalid config: " + e.getMessage(), e);
        }
    }

    // ─── Pruefung ───────────────────────────────────────────────────────────

    /**
     * Clamps the global values, swaps bounds given the wrong way round, moves role equipment into
     * the entries and refuses with IllegalArgumentException what cannot be used: more than 64
     * profiles, a profile id that is not lower case, invalid coordinate regions, equipment chances
     * above 100 % in a slot, bad NBT text, automatic rules without id, profile or dimension.
     */
    public void validateAndNormalize() {
        // Checked before any other change, so an oversized config is refused untouched.
        if (profiles.size() > 64) throw new IllegalArgumentException("At most 64 gateway profiles are allowed");
        // Global floors: opening at least 1 tick, pause at 0 or more, leash at least 4 blocks.
        openingTicks = Math.max(1, openingTicks);
        wavePauseTicks = Math.max(0, wavePauseTicks);
        leashRangeBlocks = Math.max(4, leashRangeBlocks);
        // The setters run again on the stored values to apply their floors and clamps.
        setMaxActivePortalsPerPlayer(maxActivePortalsPerPlayer);
        setNearbyGatewayLimit(nearbyGatewayLimit);
        setNearbyGatewayRadiusBlocks(nearbyGatewayRadiusBlocks);
        // Profiles are checked in map order; the first failure stops the whole check.
        for (Map.Entry<String, DifficultyConfig> e : profiles.entrySet()) {
            // Lower-case letters, digits, "_", "." and "-" only: "Easy" or "my gate" is refused.
            if (!e.getKey().matches("[a-z0-9_.-]+")) throw new IllegalArgumentException("Invalid profile id: " + e.getKey());
            // The map key wins over any id the profile carried, so both stay in step.
            e.getValue().setId(e.getKey());
            e.getValue().validateAndNormalize();
        }
        // Collects ids seen so far; add returns false for a repeat.
        Set<String> ruleIds = new HashSet<>();
        for (AutomaticGatewayRule rule : automaticGateways.getRules()) {
            // A null, blank or repeated id is refused.
            if (rule.getId() == null || rule.getId().isBlank() || !ruleIds.add(rule.getId()))
                throw new IllegalArgumentException("Automatic rule ids must be unique and not empty: " + rule.getId());
            // Every rule must name a profile in the map after profile checks.
            if (!profiles.containsKey(rule.getProfileId()))
                throw new IllegalArgumentException("Automatic rule " + rule.getId() + " uses the missing profile " + rule.getProfileId());
            if (rule.getDimensions().isEmpty())
                throw new IllegalArgumentException("Automatic rule " + rule.getId() + " needs a dimension");
            // Reversed bounds are swapped only after the rule passes every check.
            rule.normalize();
        }
    }

    /** Every piece of gear must fit its mob and slot by the equipment tags and item kinds. */
    public void validateEquipmentEligibility() {
        // Checks gear already in entries and role rules still waiting.
        for (DifficultyConfig p : profiles.values()) {
            // Every role's entries, including the boss even when it is disabled.
            for (DifficultyConfig.MobEntry e : p.mobEntries(null)) {
                for (EquipmentRule rule : e.settings().getEquipment()) {
                    // An unknown mob id reaches isCompatible as a null type.
                    if (!EquipmentEligibility.isCompatible(entityType(e.mobType()), rule.getItem(), rule.getSlot()))
                        throw new IllegalArgumentException("Profile " + p.getId() + ": " + rule.getItemType() + " does not fit "
                                + e.mobType() + " in slot " + rule.getSlot().name().toLowerCase(Locale.ROOT));
                }
            }
            // Waiting role rules must name a mob of their role and fit it.
            for (EquipmentRule rule : p.getEquipmentRules()) {
                // Role rules are checked with the same test removeInvalidEquipmentRules uses.
                if (!validRoleRule(p, rule))
                    throw new IllegalArgumentException("Profile " + p.getId() + ": " + rule.getItemType() + " does not fit "
                            + rule.getMobType() + " as " + rule.getRole().name().toLowerCase(Locale.ROOT));
            }
        }
    }

    /**
     * The mob must appear among the profile's entries of the rule's role, and the item must fit it
     * in the slot.
     */
    private static boolean validRoleRule(DifficultyConfig p, EquipmentRule rule) {
        // isEquipmentMobType compares ids exactly, without canonical form.
        return p.isEquipmentMobType(rule.getRole(), rule.getMobType())
                && EquipmentEligibility.isCompatible(rule.getEntityType(), rule.getItem(), rule.getSlot());
    }

    /** Drops the gear that no longer fits (after a registry or tag change); returns how many. */
    public int removeInvalidEquipmentRules() {
        // Counts rules dropped from entries and from waiting role rules together.
        int removed = 0;
        for (DifficultyConfig p : profiles.values()) {
            for (DifficultyConfig.MobEntry e : p.mobEntries(null)) {
                // Size before and after the removal gives the count for this entry.
                int before = e.settings().getEquipment().size();
                // Resolved once per entry, not once per rule.
                EntityType<?> type = entityType(e.mobType());
                // Drops every rule whose item does not fit the mob in its slot.
                e.settings().getEquipment().removeIf(rule -> !EquipmentEligibility.isCompatible(type, rule.getItem(), rule.getSlot()));
                removed += before - e.settings().getEquipment().size();
            }
            // Waiting role rules are filtered with the role test as well.
            int before = p.getEquipmentRules().size();
            p.getEquipmentRules().removeIf(rule -> !validRoleRule(p, rule));
            removed += before - p.getEquipmentRules().size();
        }
        return removed;
    }

    /** The NBT text of every reward and piece of gear must apply to its item with these registries. */
    public void validateItemComponents(Object registryAccess) {
        // Stops at the first profile with a bad component.
        for (DifficultyConfig p : profiles.values()) {
            // Rewards, waiting role rules and entry gear are all checked against the given
            // registries.
            try {
                for (RewardEntry r : p.getRewards()) GatewayItemNbt.validateForItem(r.getItem(), r.getNbt(), registryAccess);
                for (EquipmentRule r : p.getEquipmentRules()) GatewayItemNbt.validateForItem(r.getItem(), r.getNbt(), registryAccess);
                for (DifficultyConfig.MobEntry e : p.mobEntries(null))
                    for (EquipmentRule r : e.settings().getEquipment()) GatewayItemNbt.validateForItem(r.getItem(), r.getNbt(), registryAccess);
            } catch (IllegalArgumentException e) {
                // The message gains the profile id, e.g. "Profile easy: …", with the original
                // exception as cause.
                throw new IllegalArgumentException("Profile " + p.getId() + ": " + e.getMessage(), e);
            }
        }
    }

    // ─── Profil-Snapshots ───────────────────────────────────────────────────

    /**
     * A portal or thrown eye keeps the profile as it was when it started: {"id": …, "profile":
     * {the profile's keys}}. An unknown id throws IllegalArgumentException.
     */
    public String exportProfileSnapshot(String profileId) {
        // The id must name a stored profile.
        DifficultyConfig p = profiles.get(profileId);
        // Refused before anything is built.
        if (p == null) throw new IllegalArgumentException("Unknown gateway profile: " + profileId);
        JsonObject root = new JsonObject();
        root.addProperty("id", profileId);
        // The same profile layout as the file, without the global settings.
        root.add("profile", serializeDiffConfig(p));
        // Compact text through toString.
        return root.toString();
    }

    /** Reads a snapshot back; role equipment in it is moved into the entries as on save. */
    public DifficultyConfig parseProfileSnapshot(String json) {
        // Malformed text or missing keys throw here.
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        // Missing profile keys fall back to the tier or bundled profile of this id, and the
        // older-layout keys to this config's global night and drop switches.
        DifficultyConfig p = deserializeProfile(root.get("id").getAsString(), root.getAsJsonObject("profile"));
        // Moves waiting role rules into the entries so the running gateway finds them there.
        p.distributeEquipmentRules();
        return p;
    }

    // ─── Profil-Serialisierung ──────────────────────────────────────────────

    private JsonObject serializeDiffConfig(DifficultyConfig dc) {
        // Writes every profile value except the id, which is the map key or the snapshot's id.
        JsonObject obj = new JsonObject();
        // Scalar values come first; deserializeProfile reads each one with its own fallback.
        obj.addProperty("displayName", dc.getDisplayName());
        obj.addProperty("colorRGB", dc.getColorRGB());
        obj.addProperty("portalStyle", dc.getPortalStyle());
        obj.addProperty("defaultWaveTimeLimitSeconds", dc.getDefaultWaveTimeLimitSeconds());
        obj.addProperty("healthBoostPercent", dc.getHealthBoostPercent());
        obj.addProperty("damageBoostPercent", dc.getDamageBoostPercent());
        obj.addProperty("speedBoostPercent", dc.getSpeedBoostPercent());
        obj.addProperty("completionXp", dc.getCompletionXp());
        // The chest and mob chances are written as 0..1 fractions, not percent.
        obj.addProperty("chestDropChance", dc.getChestDropChance());
        obj.addProperty("mobDropChance", dc.getMobDropChance());
        obj.addProperty("injectIntoAllChests", dc.isInjectIntoAllChests());
        obj.addProperty("chestDropsEnabled", dc.isChestDropsEnabled());
        obj.addProperty("mobDropsEnabled", dc.isMobDropsEnabled());

        // Dimension and loot-table sets are hash sets, so their array order is not fixed.
        JsonArray findArr = new JsonArray();
        for (String s : dc.getFindableDimensions()) findArr.add(s);
        obj.add("findableDimensions", findArr);

        JsonArray actArr = new JsonArray();
        for (String s : dc.getActivatableDimensions()) actArr.add(s);
        obj.add("activatableDimensions", actArr);

        JsonArray tablesArr = new JsonArray();
        for (String s : dc.getChestLootTables()) tablesArr.add(s);
        obj.add("chestLootTables", tablesArr);

        // Waves keep list order; each wave carries its own timer and its mobs.
        JsonArray wavesArr = new JsonArray();
        for (WaveData wd : dc.getWaves()) {
            JsonObject waveObj = new JsonObject();
            // 0 means the wave uses the profile default timer.
            waveObj.addProperty("timeLimitSeconds", wd.getTimeLimitSeconds());
            JsonArray mobsArr = new JsonArray();
            for (WaveEntry we : wd.getMobs()) {
                JsonObject m = new JsonObject();
                m.addProperty("type", we.getMobType());
                m.addProperty("count", we.getCount());
                // Settings keep their null boosts, so entries still inherit after a round trip.
                m.add("settings", we.getSettings().toJson());
                mobsArr.add(m);
            }
            waveObj.add("mobs", mobsArr);
            wavesArr.add(waveObj);
        }
        obj.add("waves", wavesArr);

        // Rewards carry both bounds and weight; the older "count" key is not written.
        JsonArray rewardsArr = new JsonArray();
        for (RewardEntry re : dc.getRewards()) {
            JsonObject r = new JsonObject();
            r.addProperty("item", re.getItemType());
            r.addProperty("minCount", re.getMinCount());
            r.addProperty("maxCount", re.getMaxCount());
            r.addProperty("dropChancePercent", re.getDropChancePercent());
            r.addProperty("weight", re.getWeight());
            // Blank NBT text is left out.
            if (!re.getNbt().isBlank()) r.addProperty("nbt", re.getNbt());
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
        // Boosts, size and name live only in the settings; the older flat keys are not written.
        JsonObject bossObj = new JsonObject();
        bossObj.addProperty("enabled", boss.isEnabled());
        bossObj.addProperty("mobType", boss.getMobType());
        // Always 1, since setCount stores nothing else.
        bossObj.addProperty("count", boss.getCount());
        bossObj.addProperty("strengthMode", boss.getStrengthMode().name());
        bossObj.addProperty("bossTimeLimitSeconds", boss.getBossTimeLimitSeconds());
        // Boosts, size, name and gear of the boss live in its settings.
        bossObj.add("settings", boss.getSettings().toJson());
        // Guards carry type, count and full settings.
        JsonArray guardsArr = new JsonArray();
        for (BossGuard g : boss.getGuards()) {
            JsonObject go = new JsonObject();
            go.addProperty("type", g.getMobType());
            go.addProperty("count", g.getCount());
            go.add("settings", g.getSettings().toJson());
            guardsArr.add(go);
        }
        bossObj.add("guards", guardsArr);
        obj.add("boss", bossObj);

        // Mob-Drops
        JsonArray mobDropsArr = new JsonArray();
        // Chances here are percent values from 0 to 100.
        for (MobDropEntry e : dc.getMobDrops()) {
            JsonObject m = new JsonObject();
            m.addProperty("type", e.getMobType());
            m.addProperty("dropChancePercent", e.getDropChancePercent());
            mobDropsArr.add(m);
        }
        obj.add("mobDrops", mobDropsArr);

        // Wellen-Modus + Zufallswellen-Konfiguration
        obj.addProperty("waveMode", dc.getWaveMode().name());
        // Written for every profile, even in FIXED mode, so switching modes keeps the random
        // setup.
        RandomWaveConfig rnd = dc.getRandom();
        JsonObject rndObj = new JsonObject();
        rndObj.addProperty("minWaves", rnd.getMinWaves());
        rndObj.addProperty("maxWaves", rnd.getMaxWaves());
        rndObj.addProperty("minMobsPerWave", rnd.getMinMobsPerWave());
        rndObj.addProperty("maxMobsPerWave", rnd.getMaxMobsPerWave());
        rndObj.addProperty("countGrowthPerWave", rnd.getCountGrowthPerWave());
        rndObj.addProperty("waveTimeLimitSeconds", rnd.getWaveTimeLimitSeconds());
        // Own timers of the first generated waves, in order.
        JsonArray timers = new JsonArray();
        for (int t : rnd.getWaveTimeLimitsSeconds()) timers.add(t);
        rndObj.add("waveTimeLimitsSeconds", timers);
        JsonArray poolArr = new JsonArray();
        for (RandomMobEntry m : rnd.getPool()) {
            JsonObject mo = new JsonObject();
            mo.addProperty("type", m.getMobType());
            mo.addProperty("weight", m.getWeight());
            mo.addProperty("minCount", m.getMinCount());
            mo.addProperty("maxCount", m.getMaxCount());
            mo.addProperty("firstWave", m.getFirstWave());
            mo.addProperty("maxPerWave", m.getMaxPerWave());
            mo.add("settings", m.getSettings().toJson());
            poolArr.add(mo);
        }
        rndObj.add("pool", poolArr);
        obj.add("random", rndObj);

        // The eye and wave-flow values below are the keys the older layout lacks.
        obj.addProperty("eyeDesign", dc.getEyeDesign());
        obj.addProperty("eyeTimeCondition", dc.getEyeTimeCondition().name());
        // The biome set keeps insertion order in the array.
        obj.add("allowedBiomes", strings(dc.getAllowedBiomes()));
        obj.add("coordinateRegions", dc.getCoordinateRegions().toJson());
        obj.add("waveMobHighlight", dc.getWaveMobHighlight().toJson());
        obj.add("bossHighlight", dc.getBossHighlight().toJson());
        obj.addProperty("wavePauseTicks", dc.getWavePauseTicks());
        obj.addProperty("bossPauseTicks", dc.getBossPauseTicks());
        obj.addProperty("waveMobVanillaLootEnabled", dc.isWaveMobVanillaLootEnabled());
        obj.addProperty("rewardMode", dc.getRewardMode().name());
        obj.addProperty("minRewardRolls", dc.getMinRewardRolls());
        obj.addProperty("maxRewardRolls", dc.getMaxRewardRolls());
        obj.addProperty("duplicateRewardsAllowed", dc.isDuplicateRewardsAllowed());
        obj.addProperty("extraEquipmentEnabled", dc.isExtraEquipmentEnabled());
        JsonArray rulesArr = new JsonArray();
        for (EquipmentRule rule : dc.getEquipmentRules()) rulesArr.add(rule.toJson());
        obj.add("equipmentRules", rulesArr);

        return obj;
    }

    /** Standard-Profil fuer vordefinierte IDs (easy/medium/hard) - nutzt die existierenden createDefault-Methoden. */
    private DifficultyConfig defaultProfileFor(String id) {
        // Bundled ids fall back to their bundled profile. Unknown ids get the easy defaults with
        // the id as display name, so a custom profile that lacks most fields still loads.
        if (BUNDLED_CONTENT.containsKey(id) || id.startsWith(GOLDEN_RUNE_GATE + "_")) {
            // Builds the whole bundled set to find one profile; the result is a fresh object.
            for (DifficultyConfig p : getBundledDefaultProfiles()) if (p.getId().equals(id)) return p;
        }
        // Legacy tiers get their own built-in defaults.
        return switch (id) {
            case "medium" -> createDefaultMedium();
            case "hard" -> createDefaultHard();
            case "easy" -> createDefaultEasy();
            // Any other id gets the easy tier under its own id, with the id as display name.
            default -> {
                // Fuer benutzerdefinierte IDs: Easy-Defaults mit eigener ID und Namen
                DifficultyConfig p = createDefaultEasy();
                p.setId(id);
                p.setDisplayName(id);
                yield p;
            }
        };
    }

    /**
     * Builds a profile from its JSON body, taking each missing key from the fallback profile of
     * the same id. Required keys inside lists (mob type and count, reward item and chance, effect
     * id, guard type and count, pool type, mob-drop type and chance) throw when missing.
     */
    private DifficultyConfig deserializeProfile(String id, JsonObject obj) {
        // For easy, medium, hard and the bundled ids, every missing field falls back to that
        // profile's built-in value. Any other id falls back to the easy values.
        DifficultyConfig defaults = defaultProfileFor(id);
        // Present values are taken as read, with no clamping; later setters and validation apply
        // limits.
        int timer = obj.has("defaultWaveTimeLimitSeconds") ? obj.get("defaultWaveTimeLimitSeconds").getAsInt() : defaults.getDefaultWaveTimeLimitSeconds();
        double health = obj.has("healthBoostPercent") ? obj.get("healthBoostPercent").getAsDouble() : defaults.getHealthBoostPercent();
        double damage = obj.has("damageBoostPercent") ? obj.get("damageBoostPercent").getAsDouble() : defaults.getDamageBoostPercent();
        int xp = obj.has("completionXp") ? obj.get("completionXp").getAsInt() : defaults.getCompletionXp();
        double chestChance = obj.has("chestDropChance") ? obj.get("chestDropChance").getAsDouble() : defaults.getChestDropChance();
        double mobChance = obj.has("mobDropChance") ? obj.get("mobDropChance").getAsDouble() : defaults.getMobDropChance();
        boolean allChests = obj.has("injectIntoAllChests") ? obj.get("injectIntoAllChests").getAsBoolean() : defaults.isInjectIntoAllChests();
        boolean chestEnabled = obj.has("chestDropsEnabled") ? obj.get("chestDropsEnabled").getAsBoolean() : defaults.isChestDropsEnabled();
        // A fresh fallback profile per call, so its objects can be taken over without sharing.
        boolean mobEnabled = obj.has("mobDropsEnabled") ? obj.get("mobDropsEnabled").getAsBoolean() : defaults.isMobDropsEnabled();

        // Dimension ids are kept as read, without adding a namespace.
        Set<String> find = new HashSet<>();
        // A present array replaces the fallback's dimensions entirely, even when empty.
        if (obj.has("findableDimensions")) for (JsonElement el : obj.getAsJsonArray("findableDimensions")) find.add(el.getAsString());
        else find.addAll(defaults.getFindableDimensions());

        Set<String> act = new HashSet<>();
        if (obj.has("activatableDimensions")) for (JsonElement el : obj.getAsJsonArray("activatableDimensions")) act.add(el.getAsString());
        else act.addAll(defaults.getActivatableDimensions());

        Set<String> tables = new HashSet<>();
        if (obj.has("chestLootTables")) for (JsonElement el : obj.getAsJsonArray("chestLootTables")) tables.add(el.getAsString());
        else tables.addAll(defaults.getChestLootTables());

        // Waves are read in order; a missing waves key takes the fallback profile's waves.
        List<WaveData> waves = new ArrayList<>();
        if (obj.has("waves")) {
            for (JsonElement waveEl : obj.getAsJsonArray("waves")) {
                JsonObject waveObj = waveEl.getAsJsonObject();
                // A missing timer is 0, meaning the profile default.
                int waveTimer = waveObj.has("timeLimitSeconds") ? waveObj.get("timeLimitSeconds").getAsInt() : 0;
                List<WaveEntry> mobs = new ArrayList<>();
                if (waveObj.has("mobs")) {
                    for (JsonElement mobEl : waveObj.getAsJsonArray("mobs")) {
                        JsonObject m = mobEl.getAsJsonObject();
                        // Mob ids are stored in canonical form; type and count are required.
                        WaveEntry entry = new WaveEntry(MobIds.canonical(m.get("type").getAsString()), m.get("count").getAsInt());
                        // Missing settings give the defaults, since fromJson accepts null.
                        entry.setSettings(MobSettings.fromJson(m.get("settings")));
                        mobs.add(entry);
                    }
                }
                waves.add(new WaveData(mobs, waveTimer));
            }
        } else {
            // The fallback is freshly built, so its wave objects are owned by this profile alone.
            waves.addAll(defaults.getWaves());
        }

        // A present rewards array replaces the fallback's rewards, even when empty.
        List<RewardEntry> rewards = new ArrayList<>();
        if (obj.has("rewards")) {
            for (JsonElement rewardEl : obj.getAsJsonArray("rewards")) {
                JsonObject r = rewardEl.getAsJsonObject();
                // item and dropChancePercent are required, with "count" (older layout) or
                // "minCount"/"maxCount". dropChancePercent is on a 0..100 scale and is stored
                // unclamped.
                int count = integer(r, "count", 1);
                // {"count":3} gives 3..3; {"minCount":2,"maxCount":5} gives 2..5 and ignores
                // count; weight defaults to 1.
                RewardEntry reward = new RewardEntry(r.get("item").getAsString(), integer(r, "minCount", count),
                        integer(r, "maxCount", count), r.get("dropChancePercent").getAsDouble(), integer(r, "weight", 1));
                // Missing NBT reads as "".
                reward.setNbt(str(r, "nbt", ""));
                rewards.add(reward);
            }
        } else {
            // Without the key, the fallback's reward objects are taken over.
            rewards.addAll(defaults.getRewards());
        }

        List<FailureDebuffEntry> debuffs = new ArrayList<>();
        if (obj.has("failureDebuffs")) {
            for (JsonElement debuffEl : obj.getAsJsonArray("failureDebuffs")) {
                JsonObject d = debuffEl.getAsJsonObject();
                // Amplifier 0 and 30 seconds when their keys are missing.
                debuffs.add(new FailureDebuffEntry(d.get("effect").getAsString(),
                    d.has("amplifier") ? d.get("amplifier").getAsInt() : 0,
                    d.has("durationSeconds") ? d.get("durationSeconds").getAsInt() : 30));
            }
        } else {
            debuffs.addAll(defaults.getFailureDebuffs());
        }

        // The profile is built from the values gathered above; later steps set the rest.
        DifficultyConfig result = new DifficultyConfig(timer, health, damage, xp, waves, rewards, debuffs, find, act, chestChance, mobChance, tables, allChests, chestEnabled, mobEnabled);
        // Through the setter, so speed is clamped to 0..100.
        result.setSpeedBoostPercent(obj.has("speedBoostPercent") ? obj.get("speedBoostPercent").getAsDouble() : defaults.getSpeedBoostPercent());

        // Boss
        if (obj.has("boss")) {
            // Missing boss keys come from the fallback's boss, so a medium profile keeps its own
            // boss type and strength.
            JsonObject b = obj.getAsJsonObject("boss");
            // Fehlende Werte kommen vom jeweiligen Tier-Default, nicht von easy
            BossConfig def = defaults.getBoss();
            // An unknown strengthMode name keeps the fallback's mode.
            BossConfig.StrengthMode mode = def.getStrengthMode();
            // A present but invalid name is ignored by the empty catch.
            if (b.has("strengthMode")) {
                try { mode = BossConfig.StrengthMode.valueOf(b.get("strengthMode").getAsString()); }
                catch (IllegalArgumentException ignored) {}
            }
            // The time limit is stored exactly as read; only its setter clamps it to 0 or more.
            // The count is always 1 and the size at least 0.1.
            result.setBoss(new BossConfig(
                b.has("enabled") ? b.get("enabled").getAsBoolean() : def.isEnabled(),
                b.has("mobType") ? MobIds.canonical(b.get("mobType").getAsString()) : def.getMobType(),
                b.has("count") ? b.get("count").getAsInt() : def.getCount(),
                mode,
                b.has("healthBoostPercent") ? b.get("healthBoostPercent").getAsDouble() : def.getHealthBoostPercent(),
                b.has("damageBoostPercent") ? b.get("damageBoostPercent").getAsDouble() : def.getDamageBoostPercent(),
                b.has("sizeScale") ? b.get("sizeScale").getAsDouble() : def.getSizeScale(),
                b.has("bossTimeLimitSeconds") ? b.get("bossTimeLimitSeconds").getAsInt() : def.getBossTimeLimitSeconds()
            ));
            // Speed is not a constructor parameter, so it is set afterwards. The setter clamps it
            // to 0..100, so 150 is stored as 100. The current layout keeps all of this in
            // "settings"; the keys above are the older layout.
            if (mode == BossConfig.StrengthMode.CUSTOM)
                result.getBoss().setSpeedBoostPercent(b.has("speedBoostPercent") ? b.get("speedBoostPercent").getAsDouble() : def.getSpeedBoostPercent());
            // When settings are present they replace the boosts, size, name and gear set from the
            // older keys; a boost missing from settings becomes null, meaning inherit.
            if (b.has("settings")) copySettings(MobSettings.fromJson(b.get("settings")), result.getBoss().getSettings());
            // Guards are appended to the new boss's empty list.
            if (b.has("guards")) {
                for (JsonElement el : b.getAsJsonArray("guards")) {
                    JsonObject g = el.getAsJsonObject();
                    // Older-layout keys fill the guard first: size 1.0 and no boosts when missing;
                    // the count is stored as read.
                    BossGuard guard = new BossGuard(
                        MobIds.canonical(g.get("type").getAsString()),
                        g.get("count").getAsInt(),
                        g.has("sizeScale") ? g.get("sizeScale").getAsDouble() : 1.0,
                        g.has("healthBoostPercent") ? g.get("healthBoostPercent").getAsDouble() : 0,
                        g.has("damageBoostPercent") ? g.get("damageBoostPercent").getAsDouble() : 0
                    );
                    // Current-layout settings then replace those values.
                    if (g.has("settings")) copySettings(MobSettings.fromJson(g.get("settings")), guard.getSettings());
                    result.getBoss().getGuards().add(guard);
                }
            }
        } else {
            // Without a boss key the fallback's boss object is used, guards included.
            result.setBoss(defaults.getBoss());
        }

        // Mob-Drops
        if (obj.has("mobDrops")) {
            for (JsonElement el : obj.getAsJsonArray("mobDrops")) {
                JsonObject m = el.getAsJsonObject();
                // Ids in canonical form; chances stay unclamped because the constructor does not
                // clamp.
                result.getMobDrops().add(new MobDropEntry(MobIds.canonical(m.get("type").getAsString()), m.get("dropChancePercent").getAsDouble()));
            }
        } else {
            // Without the key the fallback's entries are taken over.
            result.getMobDrops().addAll(defaults.getMobDrops());
        }

        // Wellen-Modus + Zufallswellen
        if (obj.has("waveMode")) {
            // An unknown mode becomes FIXED; a missing key also leaves FIXED, the field's initial
            // value.
            try { result.setWaveMode(WaveMode.valueOf(obj.get("waveMode").getAsString())); }
            catch (IllegalArgumentException ignored) { result.setWaveMode(WaveMode.FIXED); }
        }
        // Without the key the profile keeps the field's default random config, not the fallback's.
        if (obj.has("random")) {
            JsonObject r = obj.getAsJsonObject("random");
            // Fills missing numbers; the fallback profile's random config is not consulted.
            RandomWaveConfig rdef = RandomWaveConfig.createDefault();
            List<RandomMobEntry> pool = new ArrayList<>();
            if (r.has("pool")) {
                for (JsonElement el : r.getAsJsonArray("pool")) {
                    JsonObject m = el.getAsJsonObject();
                    // Weight and counts default to 1 and are stored unclamped by the constructor.
                    RandomMobEntry entry = new RandomMobEntry(MobIds.canonical(m.get("type").getAsString()),
                        m.has("weight") ? m.get("weight").getAsInt() : 1,
                        m.has("minCount") ? m.get("minCount").getAsInt() : 1,
                        m.has("maxCount") ? m.get("maxCount").getAsInt() : 1);
                    // These two go through setters: firstWave at least 1, maxPerWave at least 0.
                    entry.setFirstWave(integer(m, "firstWave", 1));
                    entry.setMaxPerWave(integer(m, "maxPerWave", 0));
                    entry.settings = MobSettings.fromJson(m.get("settings"));
                    pool.add(entry);
                }
            }
            // Bounds are stored as read; validateAndNormalize later swaps reversed pairs.
            result.setRandom(new RandomWaveConfig(
                r.has("minWaves") ? r.get("minWaves").getAsInt() : rdef.getMinWaves(),
                r.has("maxWaves") ? r.get("maxWaves").getAsInt() : rdef.getMaxWaves(),
                r.has("minMobsPerWave") ? r.get("minMobsPerWave").getAsInt() : rdef.getMinMobsPerWave(),
                r.has("maxMobsPerWave") ? r.get("maxMobsPerWave").getAsInt() : rdef.getMaxMobsPerWave(),
                r.has("countGrowthPerWave") ? r.get("countGrowthPerWave").getAsDouble() : rdef.getCountGrowthPerWave(),
                r.has("waveTimeLimitSeconds") ? r.get("waveTimeLimitSeconds").getAsInt() : rdef.getWaveTimeLimitSeconds(),
                pool
            ));
            // Missing timers give an empty list, so every wave uses the common timer.
            List<Integer> timers = new ArrayList<>();
            if (r.has("waveTimeLimitsSeconds")) for (JsonElement el : r.getAsJsonArray("waveTimeLimitsSeconds")) timers.add(el.getAsInt());
            // The setter copies the values and turns negatives into 0.
            result.getRandom().setWaveTimeLimitsSeconds(timers);
        }

        // Auge, Zugang und Wellenablauf. An absent key takes the tier default; profiles of the
        // older layout take the global night rule and the global mob-drop switch.
        result.setEyeDesign(str(obj, "eyeDesign", defaults.getEyeDesign()));
        // A missing key gives NIGHT when the file's global nightOnly was true, otherwise the
        // fallback's condition.
        result.setEyeTimeCondition(enumOf(obj, "eyeTimeCondition", nightOnly ? TimeCondition.NIGHT : defaults.getEyeTimeCondition()));
        // Biomes are added to the empty set; a missing key leaves it empty, allowing every biome.
        if (obj.has("allowedBiomes")) for (JsonElement el : obj.getAsJsonArray("allowedBiomes")) result.getAllowedBiomes().add(el.getAsString());
        // A missing key takes the fallback's region object, which belongs to this profile alone.
        result.coordinateRegions = obj.has("coordinateRegions") ? CoordinateRegionSettings.fromJson(obj.get("coordinateRegions")) : defaults.getCoordinateRegions();
        // A missing or null highlight takes the fallback's settings as the base.
        result.waveMobHighlight = MobHighlightSettings.fromJson(obj.get("waveMobHighlight"), defaults.getWaveMobHighlight());
        result.bossHighlight = MobHighlightSettings.fromJson(obj.get("bossHighlight"), defaults.getBossHighlight());
        // Pause ticks fall back to the tier value, -1 for the built-in tiers, which uses the
        // global pause.
        result.wavePauseTicks = integer(obj, "wavePauseTicks", defaults.getWavePauseTicks());
        result.bossPauseTicks = integer(obj, "bossPauseTicks", defaults.getBossPauseTicks());
        // The fallback here is the file's global mob-drop switch, not the tier.
        result.setWaveMobVanillaLootEnabled(bool(obj, "waveMobVanillaLootEnabled", mobDropsEnabled));
        // The reward fields below fall back to the tier's values.
        result.setRewardMode(enumOf(obj, "rewardMode", defaults.getRewardMode()));
        result.setMinRewardRolls(integer(obj, "minRewardRolls", defaults.getMinRewardRolls()));
        result.setMaxRewardRolls(integer(obj, "maxRewardRolls", defaults.getMaxRewardRolls()));
        result.setDuplicateRewardsAllowed(bool(obj, "duplicateRewardsAllowed", defaults.isDuplicateRewardsAllowed()));
        result.setExtraEquipmentEnabled(bool(obj, "extraEquipmentEnabled", defaults.isExtraEquipmentEnabled()));
        // Role rules are read in order; validation later moves them into the entries.
        if (obj.has("equipmentRules")) for (JsonElement el : obj.getAsJsonArray("equipmentRules")) result.getEquipmentRules().add(EquipmentRule.fromJson(el.getAsJsonObject()));

        // Profil-Identitaet
        result.setId(id);
        // Eingebaute Tiers: leere oder Klartext-Namen ("Teufelsauge..."/"Devil Eye...") werden durch den
        // Translation-Key (z.B. "item.gateway_of_doom.devil_eye_blue") ersetzt.
        String dn = obj.has("displayName") ? obj.get("displayName").getAsString() : defaults.getDisplayName();
        if (GatewayDifficulty.fromIdString(id) != null
                && (dn.isEmpty() || dn.startsWith("Teufelsauge") || dn.startsWith("Devil Eye"))) {
            dn = defaults.getDisplayName();
        }
        // Through the setter, which accepts any text, including an empty name for non-tier ids.
        result.setDisplayName(dn);
        // The setter keeps only the low 24 bits.
        result.setColorRGB(obj.has("colorRGB") ? obj.get("colorRGB").getAsInt() : defaults.getColorRGB());
        result.setPortalStyle(obj.has("portalStyle") ? obj.get("portalStyle").getAsString() : defaults.getPortalStyle());

        return result;
    }

    /**
     * Sets every global value back to its initial value; the notice sets stay. Profiles become the
     * three legacy tiers, not the bundled set, and defaultsVersion 0 makes shouldNotifyDefaults
     * fire again.
     */
    public void resetToDefaults() {
        openingTicks = 80;
        wavePauseTicks = 60;
        leashRangeBlocks = 50;
        nightOnly = false;
        mobDropsEnabled = false;
        maxActivePortalsPerPlayer = 1;
        nearbyGatewayLimitEnabled = true;
        nearbyGatewayLimit = 1;
        nearbyGatewayRadiusBlocks = 64;
        soundPackage = SoundPackage.IMMERSIVE;
        creativePlayersCountAsPresent = false;
        creativeAutomaticGatewaysEnabled = false;
        diagnosticTestCommandsEnabled = false;
        // A fresh rule object: disabled, with no rules.
        automaticGateways = new AutomaticGatewayConfig();
        portalContentMode = PortalContentMode.VANILLA;
        portalContentSetupComplete = false;
        // 0 means the bundled set was never reconciled.
        defaultsVersion = 0;
        editRevision = null;
        // Built as a new map and swapped in one step.
        Map<String, DifficultyConfig> next = new LinkedHashMap<>();
        DifficultyConfig e = createDefaultEasy(); next.put(e.getId(), e);
        DifficultyConfig m = createDefaultMedium(); next.put(m.getId(), m);
        DifficultyConfig h = createDefaultHard(); next.put(h.getId(), h);
        // Profiles missing from the new map are dropped with their ids.
        profiles = next;
    }

    /** Takes over boosts, size, name and gear from settings read in the current layout. */
    private static void copySettings(MobSettings from, MobSettings to) {
        // Null boosts are copied as null, so inheriting values survive.
        to.setHealthBoostPercent(from.getHealthBoostPercent());
        to.setDamageBoostPercent(from.getDamageBoostPercent());
        to.setSpeedBoostPercent(from.getSpeedBoostPercent());
        to.setSizeScale(from.getSizeScale());
        to.setCustomName(from.getCustomName());
        // The target's gear is replaced, not merged.
        to.getEquipment().clear();
        // The rule objects themselves move over; the source is freshly parsed and kept nowhere
        // else.
        to.getEquipment().addAll(from.getEquipment());
    }

    // ─── JSON-Helfer: fehlende Schluessel geben den Ersatzwert ─────────────

    private static int integer(JsonObject o, String key, int fallback) { return o.has(key) ? o.get(key).getAsInt() : fallback; }
    /**
     * Every helper uses the fallback only when the key is absent; a present key of the wrong kind,
     * or JSON null, throws from Gson, which candidateForSave turns into IllegalArgumentException.
     */
    private static double dbl(JsonObject o, String key, double fallback) { return o.has(key) ? o.get(key).getAsDouble() : fallback; }
    private static boolean bool(JsonObject o, String key, boolean fallback) { return o.has(key) ? o.get(key).getAsBoolean() : fallback; }
    private static String str(JsonObject o, String key, String fallback) { return o.has(key) ? o.get(key).getAsString() : fallback; }

    /** Names are read in any case; an unknown name keeps the fallback. */
    private static <E extends Enum<E>> E enumOf(JsonObject o, String key, E fallback) {
        // An absent key keeps the fallback.
        if (!o.has(key)) return fallback;
        // getDeclaringClass yields the enum type even for constants with their own body; the text
        // is trimmed and upper-cased, so " night " reads as NIGHT.
        try { return Enum.valueOf(fallback.getDeclaringClass(), o.get(key).getAsString().trim().toUpperCase(Locale.ROOT)); }
        catch (IllegalArgumentException e) { return fallback; }
    }

    /**
     * Copies the strings in the collection's iteration order.
     */
    private static JsonArray strings(Collection<String> values) {
        JsonArray array = new JsonArray();
        for (String value : values) array.add(value);
        return array;
    }
}
