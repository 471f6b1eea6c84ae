/*
 * Exercises the gateway config model. Each test builds its own GatewayConfig through fresh(),
 * which fetches the shared test host first, then changes settings directly. The tests check JSON
 * export and parsing, reading of the older key layout, profile snapshots, validation of candidates
 * before saving, and the selection helpers for rewards, equipment, time of day, key profiles,
 * random waves, item NBT, mob highlighting and coordinate regions. Only the first test touches the
 * real config file, and it restores that file in a finally block.
 */
package de.selrivik.gateway_of_doom.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import de.selrivik.gateway_of_doom.TestHost;
import de.selrivik.gateway_of_doom.config.GatewayConfig.AutomaticGatewayRule;
import de.selrivik.gateway_of_doom.config.GatewayConfig.DefaultsAction;
import de.selrivik.gateway_of_doom.config.GatewayConfig.DifficultyConfig;
import de.selrivik.gateway_of_doom.config.GatewayConfig.EquipmentRule;
import de.selrivik.gateway_of_doom.config.GatewayConfig.EquipmentTargetSlot;
import de.selrivik.gateway_of_doom.config.GatewayConfig.RewardEntry;
import de.selrivik.gateway_of_doom.config.GatewayConfig.TimeCondition;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Random;
import java.util.function.IntUnaryOperator;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class ConfigModelTest {
    /**
     * Each call returns a new GatewayConfig, so settings changed in one test never reach another;
     * the host is fetched before construction.
     */
    private static GatewayConfig fresh() {
        TestHost.host();
        return new GatewayConfig();
    }

    @Test
    void newSettingsSurviveTheJsonRoundTripTheOlderLayoutIsReadAndAMissingFileIsWritten() throws Exception {
        // Changes a value in many settings groups at once, so that the single round trip below
        // covers all of them.
        GatewayConfig c = fresh();
        c.setMaxActivePortalsPerPlayer(3);
        c.setNearbyGatewayLimitEnabled(false);
        c.setNearbyGatewayRadiusBlocks(200);
        c.setSoundPackage(GatewayConfig.SoundPackage.MUTED);
        c.setCreativeAutomaticGatewaysEnabled(true);
        AutomaticGatewayRule rule = new AutomaticGatewayRule("cfg_rule", "easy");
        rule.setTriggerMode(AutomaticGatewayRule.TriggerMode.EXPLORATION_CHANCE);
        rule.setEventScope(AutomaticGatewayRule.EventScope.SERVER);
        rule.setTriggerChancePercent(40);
        rule.setTimeCondition(TimeCondition.NIGHT);
        c.getAutomaticGateways().setEnabled(true);
        c.getAutomaticGateways().getRules().add(rule);
        DifficultyConfig easy = c.getProfile("easy");
        easy.setEyeDesign("abyssal_eye");
        easy.setEyeTimeCondition(TimeCondition.DAY);
        easy.getAllowedBiomes().add("minecraft:plains");
        easy.getCoordinateRegions().setEnabled(true);
        // The region is a cylinder built around 6000, 64, 0; that same point is checked for
        // containment after parsing.
        easy.getCoordinateRegions().getRegions().add(CoordinateRegionSettings.Region.around(CoordinateRegionSettings.Shape.CYLINDER, 6000, 64, 0));
        easy.getWaveMobHighlight().setMode(MobHighlightSettings.Mode.PORTAL_DISTANCE);
        easy.setRewardMode(GatewayConfig.RewardMode.RANDOM_POOL);
        easy.setMinRewardRolls(2);
        easy.setMaxRewardRolls(3);
        easy.setDuplicateRewardsAllowed(true);
        easy.getRewards().add(new RewardEntry("minecraft:emerald", 2, 5, 100, 7));
        // Mob settings are reached through the first mob of the first wave, so the default easy
        // profile must have at least one wave with one mob, or getFirst throws.
        GatewayConfig.MobSettings settings = easy.getWaves().getFirst().getMobs().getFirst().getSettings();
        settings.setCustomName("Cfg");
        settings.setHealthBoostPercent(50.0);
        settings.getEquipment().add(new EquipmentRule("minecraft:zombie", "minecraft:iron_helmet", EquipmentTargetSlot.HEAD, 30));

        String json = c.exportToJson();
        GatewayConfig back = GatewayConfig.parse(json);
        // Comparing the strings from export, parse and a second export shows that parse neither
        // loses nor changes anything export writes, without listing each field.
        assertEquals(json, back.exportToJson());
        DifficultyConfig easyBack = back.getProfile("easy");
        assertEquals(GatewayConfig.SoundPackage.MUTED, back.getSoundPackage());
        assertEquals(40, back.getAutomaticGateways().getRules().getFirst().getTriggerChancePercent());
        assertEquals(TimeCondition.DAY, easyBack.getEyeTimeCondition());
        assertTrue(easyBack.getCoordinateRegions().contains(6000, 64, 0));
        // A 50 percent health boost is expected to give a multiplier of 1.5 when called with 1.2.
        assertEquals(1.5, easyBack.getWaves().getFirst().getMobs().getFirst().getSettings().healthMultiplier(1.2));
        assertEquals(1, easyBack.getWaves().getFirst().getMobs().getFirst().getSettings().getEquipment().size());

        // In the older layout, the top-level nightOnly and mobDropsEnabled are expected to become
        // the hard profile's NIGHT eye condition and its vanilla loot flag. Entries under
        // difficulties become profiles, and the empty other entry is left out.
        GatewayConfig old = GatewayConfig.parse("{\"nightOnly\":true,\"mobDropsEnabled\":true,\"difficulties\":{\"hard\":{\"completionXp\":9},\"other\":{}}}");
        assertEquals(List.of("hard"), List.copyOf(old.getProfiles().keySet()));
        assertEquals(9, old.getProfile("hard").getCompletionXp());
        assertEquals(TimeCondition.NIGHT, old.getProfile("hard").getEyeTimeCondition());
        assertTrue(old.getProfile("hard").isWaveMobVanillaLootEnabled());

        // The real file is moved aside so that load() finds none and has to write defaults. The
        // finally block moves it back with REPLACE_EXISTING, because load has created a new file
        // at that path.
        Path kept = Path.of("config", "cfg-kept.json");
        Files.move(ConfigFile.PATH, kept);
        try {
            new GatewayConfig().load();
            JsonObject written = JsonParser.parseString(Files.readString(ConfigFile.PATH)).getAsJsonObject();
            // Order matters here: the written profiles must appear as easy, medium, hard.
            assertEquals(List.of("easy", "medium", "hard"), List.copyOf(written.getAsJsonObject("profiles").keySet()));
        } finally {
            Files.move(kept, ConfigFile.PATH, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    @Test
    void snapshotsSaveCandidatesAndValidationRefuseWhatCannotBeUsed() {
        GatewayConfig live = fresh();
        // A snapshot wraps one profile under a profile key. Parsing it back must keep its
        // settings, shown here by completion XP, and naming an unknown profile throws.
        String snapshot = live.exportProfileSnapshot("medium");
        assertTrue(JsonParser.parseString(snapshot).getAsJsonObject().has("profile"));
        assertEquals(live.getProfile("medium").getCompletionXp(), live.parseProfileSnapshot(snapshot).getCompletionXp());
        assertThrows(IllegalArgumentException.class, () -> live.exportProfileSnapshot("cfg_missing"));

        JsonObject root = JsonParser.parseString(live.exportProfileSnapshot("easy")).getAsJsonObject();
        JsonObject profile = root.getAsJsonObject("profile");
        String bossType = live.getProfile("easy").getBoss().getMobType();
        // Puts an equipment rule with role BOSS, for the boss's own mob type, in the profile-level
        // list. Parsing is expected to move it into the boss's settings and leave the profile list
        // empty.
        profile.addProperty("extraEquipmentEnabled", true);
        profile.add("equipmentRules", JsonParser.parseString("[{\"mobType\":\"" + bossType
                + "\",\"itemType\":\"minecraft:iron_helmet\",\"slot\":\"head\",\"role\":\"BOSS\"}]"));
        DifficultyConfig moved = live.parseProfileSnapshot(root.toString());
        assertTrue(moved.getEquipmentRules().isEmpty());
        assertEquals("minecraft:iron_helmet", moved.getBoss().getSettings().getEquipment().getFirst().getItemType());

        // candidateForSave builds a separate config from a request and leaves live unchanged. The
        // ADD defaults action therefore adds crypt_gate next to easy, while live still lacks it.
        GatewayConfig added = GatewayConfig.candidateForSave(GatewayConfig.defaultsRequest(DefaultsAction.ADD), live);
        assertTrue(added.hasProfile("crypt_gate") && added.hasProfile("easy"));
        assertFalse(live.hasProfile("crypt_gate"));
        // A portal content request for CUSTOM is expected to also mark content setup as complete.
        GatewayConfig custom = GatewayConfig.candidateForSave(GatewayConfig.portalContentRequest(GatewayConfig.PortalContentMode.CUSTOM), live);
        assertEquals(GatewayConfig.PortalContentMode.CUSTOM, custom.getPortalContentMode());
        assertTrue(custom.isPortalContentSetupComplete());

        JsonObject edited = JsonParser.parseString(live.exportForEditing()).getAsJsonObject();
        // Out-of-range numbers are clamped, not refused: opening ticks of 0 become 1, and a
        // 5000-block radius becomes 1024.
        edited.addProperty("openingTicks", 0);
        edited.addProperty("nearbyGatewayRadiusBlocks", 5000);
        GatewayConfig candidate = GatewayConfig.candidateForSave(edited.toString(), live);
        assertEquals(1, candidate.getOpeningTicks());
        assertEquals(1024, candidate.getNearbyGatewayRadiusBlocks());
        // Each refused case edits a deep copy, so edited stays valid for the cases after it.
        JsonObject badId = edited.deepCopy();
        // The id Cfg Bad is refused even though the profile body it carries is the one accepted
        // under easy.
        badId.getAsJsonObject("profiles").add("Cfg Bad", badId.getAsJsonObject("profiles").get("easy"));
        assertThrows(IllegalArgumentException.class, () -> GatewayConfig.candidateForSave(badId.toString(), live));
        JsonObject badRule = edited.deepCopy();
        // A single rule that names a missing profile makes the whole candidate fail.
        badRule.add("automaticGateways", JsonParser.parseString("{\"enabled\":true,\"rules\":[{\"id\":\"r\",\"profile\":\"cfg_missing\"}]}"));
        assertThrows(IllegalArgumentException.class, () -> GatewayConfig.candidateForSave(badRule.toString(), live));
        // Malformed JSON also surfaces as IllegalArgumentException, the same type as the other
        // refusals.
        assertThrows(IllegalArgumentException.class, () -> GatewayConfig.candidateForSave("{not json", live));

        DifficultyConfig easy = live.getProfile("easy");
        // These edits change live itself. A zombie holding a bow in the main hand must fail
        // eligibility, while a skeleton with the same item and slot passes in the last test.
        easy.getWaves().getFirst().getMobs().getFirst().setMobType("minecraft:zombie");
        easy.getWaves().getFirst().getMobs().getFirst().getSettings().getEquipment()
                .add(new EquipmentRule("minecraft:zombie", "minecraft:bow", EquipmentTargetSlot.MAINHAND, 100));
        assertThrows(IllegalArgumentException.class, live::validateEquipmentEligibility);
        // Only the bow rule is dropped, so the count is 1, and validation then completes without
        // throwing.
        assertEquals(1, live.removeInvalidEquipmentRules());
        live.validateEquipmentEligibility();
        RewardEntry reward = new RewardEntry("minecraft:diamond", 1, 100);
        // Broken item NBT is caught by validateItemComponents, which takes the server's registry
        // access.
        reward.setNbt("{broken");
        easy.getRewards().add(reward);
        assertThrows(IllegalArgumentException.class, () -> live.validateItemComponents(TestHost.host().server.registryAccess()));
    }

    @Test
    void rewardEquipmentTimeAndKeyRulesPickAsConfigured() {
        // Rewards are cut to two entries, diamond first, with exactly three rolls, so the injected
        // operator alone decides each pick.
        DifficultyConfig easy = fresh().getProfile("easy");
        easy.getRewards().clear();
        easy.getRewards().add(new RewardEntry("minecraft:diamond", 1, 1, 100, 1));
        easy.getRewards().add(new RewardEntry("minecraft:emerald", 2, 4, 100, 3));
        easy.setMinRewardRolls(3);
        easy.setMaxRewardRolls(3);
        // An operator that always answers 0 lands every roll on the first entry at its lowest
        // count.
        IntUnaryOperator first = bound -> 0;
        easy.setDuplicateRewardsAllowed(true);
        List<DifficultyConfig.RewardSelection> picks = easy.selectRandomRewards(first);
        assertEquals(3, picks.size());
        assertTrue(picks.stream().allMatch(p -> p.entry().getItemType().equals("minecraft:diamond")));
        easy.setDuplicateRewardsAllowed(false);
        // Without duplicates, three rolls yield only two picks, one per entry; the second is
        // emerald at its lowest count of 2.
        picks = easy.selectRandomRewards(first);
        assertEquals(2, picks.size());
        assertEquals("minecraft:emerald", picks.get(1).entry().getItemType());
        assertEquals(2, picks.get(1).count());
        // Rolls of 1 and then 2 move the first pick to emerald and raise its count to 4, two above
        // its lowest; any later roll falls back to 0.
        ArrayDeque<Integer> rolls = new ArrayDeque<>(List.of(1, 2));
        picks = easy.selectRandomRewards(bound -> rolls.isEmpty() ? 0 : rolls.poll());
        assertEquals("minecraft:emerald", picks.getFirst().entry().getItemType());
        assertEquals(4, picks.getFirst().count());

        GatewayConfig.MobSettings gear = new GatewayConfig.MobSettings();
        // Both helmets use the HEAD slot. Iron covers rolls below 30 and gold the next 50, so 29.9
        // gives iron, 30 gives gold, and 80 (that is, 30 plus 50) gives nothing. A slot with no
        // rules gives null.
        gear.getEquipment().add(new EquipmentRule("minecraft:zombie", "minecraft:iron_helmet", EquipmentTargetSlot.HEAD, 30));
        gear.getEquipment().add(new EquipmentRule("minecraft:zombie", "minecraft:iron_sword", EquipmentTargetSlot.MAINHAND, 100));
        gear.getEquipment().add(new EquipmentRule("minecraft:zombie", "minecraft:gold_helmet", EquipmentTargetSlot.HEAD, 50));
        assertEquals("minecraft:iron_helmet", gear.selectEquipment(EquipmentTargetSlot.HEAD, 29.9).getItemType());
        assertEquals("minecraft:gold_helmet", gear.selectEquipment(EquipmentTargetSlot.HEAD, 30).getItemType());
        assertNull(gear.selectEquipment(EquipmentTargetSlot.HEAD, 80));
        assertNull(gear.selectEquipment(EquipmentTargetSlot.FEET, 0));

        // Values on both sides of day and night are tested; adding 24000 to a night value keeps it
        // night.
        assertTrue(TimeCondition.DAY.allows(1000, false) && !TimeCondition.DAY.allows(13000, false));
        assertTrue(TimeCondition.NIGHT.allows(24000 + 12542, false) && !TimeCondition.NIGHT.allows(23460, false));
        // With the second argument true, NIGHT accepts the daytime value 1000; ANY accepts any
        // value.
        assertTrue(TimeCondition.NIGHT.allows(1000, true) && TimeCondition.ANY.allows(13000, false));

        GatewayConfig bundled = fresh();
        // After the SWITCH action, a key for easy in the overworld resolves to crypt_gate. A key
        // for golden_rune_gate resolves to its per-dimension variant, and keyProfileId maps a
        // variant back to its base id.
        bundled.applyDefaultsAction(DefaultsAction.SWITCH);
        assertEquals("crypt_gate", bundled.resolveKeyProfile("easy", "minecraft:overworld").getId());
        assertEquals("golden_rune_gate_the_nether", bundled.resolveKeyProfile("golden_rune_gate", "minecraft:the_nether").getId());
        assertEquals("golden_rune_gate", GatewayConfig.keyProfileId(bundled.getProfile("golden_rune_gate_the_end")));
        // An unknown key resolves to null, and necromancer_gate must exist but not be active.
        assertNull(bundled.resolveKeyProfile("cfg_missing", "minecraft:overworld"));
        assertFalse(bundled.isProfileActive(bundled.getProfile("necromancer_gate")));
    }

    @Test
    void helperRulesOfWavesEquipmentNbtHighlightAndRegions() {
        GatewayConfig.RandomWaveConfig random = fresh().getProfile("easy").getRandom();
        // Fixed counts of three waves and four mobs, with growth 0.5, make the wave totals exact:
        // 4, then 4 plus half of 4 is 6, then 8.
        random.setMinWaves(3);
        random.setMaxWaves(3);
        random.setMinMobsPerWave(4);
        random.setMaxMobsPerWave(4);
        random.setCountGrowthPerWave(0.5);
        // Two time limits for three waves: the first two waves take them in order, and the third
        // is not checked.
        random.setWaveTimeLimitsSeconds(List.of(40, 50));
        random.getPool().clear();
        random.getPool().add(new GatewayConfig.RandomMobEntry("minecraft:zombie", 1, 1, 2));
        GatewayConfig.RandomMobEntry skeleton = new GatewayConfig.RandomMobEntry("minecraft:skeleton", 5, 1, 3);
        // The skeleton may join from wave 2 only, at most one per wave. Wave 1 therefore holds
        // only zombies, and any skeleton entry in wave 2 has count 1.
        skeleton.setFirstWave(2);
        skeleton.setMaxPerWave(1);
        random.getPool().add(skeleton);
        // A seeded Random keeps the mob mix the same on every run.
        List<GatewayConfig.WaveData> waves = RandomWaveGenerator.generate(random, new Random(7));
        assertEquals(List.of(4, 6, 8), waves.stream().map(w -> w.getMobs().stream().mapToInt(GatewayConfig.WaveEntry::getCount).sum()).toList());
        assertEquals(List.of("minecraft:zombie"), waves.getFirst().getMobs().stream().map(GatewayConfig.WaveEntry::getMobType).toList());
        assertTrue(waves.get(1).getMobs().stream().filter(e -> e.getMobType().equals("minecraft:skeleton")).allMatch(e -> e.getCount() == 1));
        assertEquals(List.of(40, 50), List.of(waves.get(0).getTimeLimitSeconds(), waves.get(1).getTimeLimitSeconds()));

        // Eligibility weighs mob type, item and slot together: a helmet fails in the feet slot,
        // and it fails on a spider.
        assertTrue(EquipmentEligibility.isCompatible(EntityTypes.SKELETON, Items.BOW, EquipmentTargetSlot.MAINHAND));
        assertFalse(EquipmentEligibility.isCompatible(EntityTypes.ZOMBIE, Items.IRON_HELMET, EquipmentTargetSlot.FEET));
        assertFalse(EquipmentEligibility.isCompatible(EntityTypes.SPIDER, Items.IRON_HELMET, EquipmentTargetSlot.HEAD));

        Object registries = TestHost.host().server.registryAccess();
        // Applying NBT text takes registry access and must add custom data to the stack; validate
        // alone rejects unparsable text.
        assertTrue(GatewayItemNbt.apply(new net.minecraft.world.item.ItemStack(Items.IRON_SWORD), "{cfg:1b}", registries)
                .has(net.minecraft.core.component.DataComponents.CUSTOM_DATA));
        assertThrows(IllegalArgumentException.class, () -> GatewayItemNbt.validate("{cfg:"));

        MobHighlightSettings highlight = new MobHighlightSettings(MobHighlightSettings.Mode.REMAINING_TIME, 10);
        // With REMAINING_TIME and 10 seconds, visibility is expected to switch between
        // first-argument values 199 and 201.
        assertTrue(highlight.isVisible(199, 0) && !highlight.isVisible(201, 0));
        // fromJson also takes waveDefault(); the mode and seconds must still come back as saved.
        MobHighlightSettings back = MobHighlightSettings.fromJson(highlight.toJson(), MobHighlightSettings.waveDefault());
        assertSame(MobHighlightSettings.Mode.REMAINING_TIME, back.getMode());
        assertEquals(10, back.getRemainingSeconds());

        CoordinateRegionSettings regions = new CoordinateRegionSettings();
        regions.setEnabled(true);
        // A sphere around 6100, 70, 0 must survive a JSON copy, contain its centre and not contain
        // the origin.
        regions.getRegions().add(CoordinateRegionSettings.Region.around(CoordinateRegionSettings.Shape.SPHERE, 6100, 70, 0));
        CoordinateRegionSettings copy = CoordinateRegionSettings.fromJson(regions.toJson());
        assertTrue(copy.contains(6100, 70, 0));
        assertFalse(copy.contains(0, 70, 0));
        // Only the copy is changed; validate must reject its negative radius.
        copy.getRegions().getFirst().setRadius(-1);
        assertThrows(IllegalArgumentException.class, copy::validate);
    }
}
