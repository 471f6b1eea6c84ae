/*
 * Drives the gateway config screen through the Ui helper the way a player would, by clicking
 * widgets found by their message keys and typing into visible edit boxes, then checks that each
 * edit lands on the profile object being edited. Setup boots the test host, parses a fresh
 * editable copy of the live config, opens the config screen on that copy and creates a new
 * profile. It finds that profile by comparing the profile ids before and after the click. Each
 * test walks one group of sub-screens and then returns, and the screen is closed after every test.
 */
package de.selrivik.gateway_of_doom.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selrivik.gateway_of_doom.TestHost;
import de.selrivik.gateway_of_doom.config.GatewayConfig;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.MobCategory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ProfileEditorTest {
    /**
     * The parsed copy handed to the screen; the assertions read this object, so edits are checked
     * where the screen writes them.
     */
    private GatewayConfig editing;
    /**
     * The profile created in setup; every test edits and checks this one object.
     */
    private GatewayConfig.DifficultyConfig dc;

    @BeforeEach
    void openANewProfile() {
        TestHost.host();
        editing = Ui.editing();
        Ui.open(new GatewayConfigScreen(editing));
        Ui.click("doom.menu.tab.profiles");
        // The ids are copied into a separate set before the click, so the later lookup sees only
        // the ids that existed before.
        Set<String> ids = new HashSet<>(editing.getProfiles().keySet());
        Ui.click("doom.menu.eye.new");
        // The new profile is the one whose id was not in the snapshot; orElseThrow fails setup if
        // the click added no profile.
        dc = editing.getProfiles().values().stream().filter(p -> !ids.contains(p.getId())).findFirst().orElseThrow();
    }

    @AfterEach
    void close() {
        // Opening null closes the screen, so the next test starts from no open screen.
        Ui.open(null);
    }

    @Test
    void hubWavesMobSettingsEquipmentAndItemNbt() {
        GatewayConfig.WaveMode mode = dc.getWaveMode();
        // Ui.box counts only visible edit boxes in widget order; the assertions below show that
        // box 1 feeds the health boost percent and box 4 the completion XP.
        Ui.type(Ui.box(1), "25");
        Ui.type(Ui.box(4), "321");
        // The randomise button only has to change the wave mode, so the test compares against the
        // mode read before the click instead of a fixed value.
        Ui.click("doom.menu.random.wave_mode");
        assertEquals(25.0, dc.getHealthBoostPercent());
        assertEquals(321, dc.getCompletionXp());
        assertNotEquals(mode, dc.getWaveMode());

        Ui.click("doom.menu.section.waves");
        int waves = dc.getWaves().size();
        Ui.click("doom.menu.wave.add");
        assertEquals(waves + 1, dc.getWaves().size());
        // Index -1 takes the last matching edit button, which belongs to the wave just appended.
        Ui.click("doom.menu.edit", -1);
        GatewayConfig.WaveData wave = dc.getWaves().getLast();
        Ui.type(Ui.box(0), "90");
        assertEquals(90, wave.getTimeLimitSeconds());
        Ui.click("doom.menu.wave.add_mob");
        GatewayConfig.WaveEntry entry = wave.getMobs().getLast();
        // The new entry's mob button shows the zombie name; -1 picks the last such button, the one
        // of the entry just added, and opens the mob picker.
        Ui.click("entity.minecraft.zombie", -1);
        long mobs = BuiltInRegistries.ENTITY_TYPE.stream().filter(t -> t.getCategory() != MobCategory.MISC).count();
        // The picker must offer one row per entity type outside MISC; its rows are the widgets
        // whose message holds a double space.
        assertEquals(mobs, Ui.widgets().stream().filter(w -> w.getMessage().getString().contains("  ")).count());
        // Ui.pick types the search into the picker's first box and clicks the row holding the id;
        // the picker then returns to the wave detail screen.
        Ui.pick("skeleton", "minecraft:skeleton");
        assertInstanceOf(WaveDetailScreen.class, Ui.screen());
        assertEquals("minecraft:skeleton", entry.getMobType());

        Ui.click("doom.menu.mob_settings.open", -1);
        GatewayConfig.MobSettings settings = entry.getSettings();
        Ui.type(Ui.box(0), "50");
        Ui.type(Ui.box(4), "Bob");
        assertEquals(50.0, settings.getHealthBoostPercent());
        assertEquals("Bob", settings.getCustomName());
        // The first widget carrying the inherit key leads to the equipment editor, as the next
        // assertion checks.
        Ui.click("doom.menu.mob_settings.inherit", 0);
        assertInstanceOf(MobEquipmentScreen.class, Ui.screen());
        Ui.click("doom.menu.mob_equipment.add");
        Ui.pick("iron_helmet", "minecraft:iron_helmet");
        GatewayConfig.EquipmentRule rule = settings.getEquipment().getFirst();
        // A rule added through the picker is expected to carry the HEAD slot and a 100 percent
        // chance.
        assertEquals(List.of("minecraft:iron_helmet", GatewayConfig.EquipmentTargetSlot.HEAD, 100.0),
                List.of(rule.getItemType(), rule.getSlot(), rule.getChancePercent()));

        Ui.click("NBT");
        assertInstanceOf(ItemNbtScreen.class, Ui.screen());
        // Malformed NBT must leave the NBT screen open and show an error line; the valid text
        // typed next saves and returns to the equipment screen.
        Ui.type(Ui.box(0), "{bad");
        Ui.click("doom.menu.item_nbt.save");
        assertTrue(Ui.shown().contains("Invalid item NBT"), Ui.shown());
        Ui.type(Ui.box(0), "{Tag:1b}");
        Ui.click("doom.menu.item_nbt.save");
        assertInstanceOf(MobEquipmentScreen.class, Ui.screen());
        // The rule read before the NBT screen opened is updated in place, so the same reference
        // sees the saved text.
        assertEquals("{Tag:1b}", rule.getNbt());
    }

    @Test
    void portalLookRandomWavesRewardsAndTheirHelp() {
        Ui.click("doom.menu.section.portal");
        String style = dc.getPortalStyle();
        String design = dc.getEyeDesign();
        // The colour is typed as a hex string and must be stored as the integer RGB value
        // 0x112233.
        Ui.type(Ui.box(0), "#112233");
        // The style and design buttons are only checked for a change from the value read before
        // the click, not for a particular value.
        Ui.click("doom.menu.portal.style");
        Ui.click("doom.menu.eye.design");
        assertEquals(0x112233, dc.getColorRGB());
        assertNotEquals(style, dc.getPortalStyle());
        assertNotEquals(design, dc.getEyeDesign());
        // Back returns to the profile hub, from which the next section is opened.
        Ui.click("doom.menu.back");

        Ui.click("doom.menu.section.random");
        GatewayConfig.RandomWaveConfig random = dc.getRandom();
        Ui.type(Ui.box(0), "2");
        Ui.type(Ui.box(1), "5");
        // Box 6 takes a comma-separated list; "30, 45" must come out as the two integers 30 and
        // 45, so the space after the comma is accepted.
        Ui.type(Ui.box(6), "30, 45");
        assertEquals(List.of(2, 5, List.of(30, 45)), List.of(random.getMinWaves(), random.getMaxWaves(), random.getWaveTimeLimitsSeconds()));
        int pool = random.getPool().size();
        Ui.click("doom.menu.random.add_pool");
        assertEquals(pool + 1, random.getPool().size());
        // The new pool entry's mob button shows the zombie name; the last one belongs to the entry
        // just added.
        Ui.click("entity.minecraft.zombie", -1);
        Ui.pick("husk", "minecraft:husk");
        assertEquals("minecraft:husk", random.getPool().getLast().getMobType());
        Ui.click("doom.menu.back");

        Ui.click("doom.menu.section.rewards");
        Ui.click("doom.menu.reward.help_button");
        // The reward help screen is recognised by one of its card line keys appearing among the
        // drawn texts.
        assertTrue(Ui.shown().contains("doom.menu.reward.help.card5.line2"));
        Ui.click("doom.menu.back");
        GatewayConfig.RewardMode rewardMode = dc.getRewardMode();
        int rewards = dc.getRewards().size();
        Ui.click("doom.menu.reward.add");
        assertEquals(rewards + 1, dc.getRewards().size());
        Ui.click("item.minecraft.diamond", -1);
        Ui.pick("emerald", "minecraft:emerald");
        assertEquals("minecraft:emerald", dc.getRewards().getLast().getItemType());
        // The reward mode button is only checked for a change from the mode read before.
        Ui.click("doom.menu.reward.mode");
        assertNotEquals(rewardMode, dc.getRewardMode());
    }

    @Test
    void dropsDebuffsBossAndGuards() {
        Ui.click("doom.menu.section.drops");
        boolean chests = dc.isChestDropsEnabled();
        // 12.5 is typed as a percent and stored as the fraction 0.125, which is compared with a
        // small tolerance.
        Ui.type(Ui.box(0), "12.5");
        Ui.click("doom.menu.drop.chest_enabled");
        Ui.click("doom.menu.drop.pick_table");
        Ui.pick("dungeon", "minecraft:chests/simple_dungeon");
        // One table comes from the picker and a second is typed into box 1 and added with the add
        // button; both must end up in the list.
        Ui.type(Ui.box(1), "minecraft:chests/igloo_chest");
        Ui.click("doom.menu.drop.add_table");
        assertEquals(0.125, dc.getChestDropChance(), 1e-9);
        assertEquals(!chests, dc.isChestDropsEnabled());
        assertTrue(dc.getChestLootTables().containsAll(List.of("minecraft:chests/simple_dungeon", "minecraft:chests/igloo_chest")));
        Ui.click("doom.menu.drop.edit_mobs");
        int drops = dc.getMobDrops().size();
        Ui.click("doom.menu.mobdrop.add");
        Ui.click("entity.minecraft.zombie", -1);
        Ui.pick("creeper", "minecraft:creeper");
        assertEquals(drops + 1, dc.getMobDrops().size());
        assertEquals("minecraft:creeper", dc.getMobDrops().getLast().getMobType());
        // Two backs: one from the mob drop editor to the drops section, one from there to the hub.
        Ui.click("doom.menu.back");
        Ui.click("doom.menu.back");

        Ui.click("doom.menu.section.debuffs");
        Ui.click("doom.menu.debuff.add");
        Ui.click("effect.minecraft.weakness", -1);
        Ui.pick("slowness", "minecraft:slowness");
        assertEquals("minecraft:slowness", dc.getFailureDebuffs().getLast().getEffectId());
        Ui.click("doom.menu.back");

        Ui.click("doom.menu.section.boss");
        GatewayConfig.BossConfig boss = dc.getBoss();
        boolean enabled = boss.isEnabled();
        Ui.click("doom.menu.boss.enabled");
        assertEquals(!enabled, boss.isEnabled());
        // The boss mob button is found by the shown name of the current boss type, built by the
        // same helper the screens use, so it works whatever the default boss is.
        Ui.click(ScreenHelpers.mobName(boss.getMobType()).getString());
        Ui.pick("wither_skeleton", "minecraft:wither_skeleton");
        assertEquals("minecraft:wither_skeleton", boss.getMobType());
        Ui.click("doom.menu.mob_settings.open");
        // In the boss mob settings box 4 feeds the boss time limit.
        Ui.type(Ui.box(4), "120");
        assertEquals(120, boss.getBossTimeLimitSeconds());
        Ui.click("doom.menu.back");
        Ui.click("doom.menu.boss.guards");
        int guards = boss.getGuards().size();
        Ui.click("doom.menu.guards.add");
        assertEquals(guards + 1, boss.getGuards().size());
        // Box -1 is the last visible edit box, the count field of the guard just added.
        Ui.type(Ui.box(-1), "7");
        Ui.click("entity.minecraft.zombie", -1);
        Ui.pick("husk", "minecraft:husk");
        assertEquals(List.of("minecraft:husk", 7), List.of(boss.getGuards().getLast().getMobType(), boss.getGuards().getLast().getCount()));
    }

    @Test
    void dimensionsBiomesAndCoordinateRegions() {
        Ui.click("doom.menu.section.dimensions");
        Ui.click("doom.menu.dim.pick");
        Ui.pick("the_end", "minecraft:the_end");
        assertTrue(dc.getActivatableDimensions().contains("minecraft:the_end"));
        // The biome button's key depends on whether the allowed list is empty, so the test clicks
        // whichever label the screen shows.
        Ui.click(dc.getAllowedBiomes().isEmpty() ? "doom.menu.biomes.open_all" : "doom.menu.biomes.open_count");
        // Typing the id filters the biome list, and clicking the row with that id adds it.
        Ui.type(Ui.box(0), "minecraft:plains");
        Ui.click("minecraft:plains");
        assertTrue(dc.getAllowedBiomes().contains("minecraft:plains"));
        Ui.click("doom.menu.back");

        Ui.click("doom.menu.coords.open");
        int regions = dc.getCoordinateRegions().getRegions().size();
        Ui.click("doom.menu.coords.add_region");
        assertInstanceOf(CoordinateShapeEditorScreen.class, Ui.screen());
        var canvas = Ui.find("doom.menu.coords.draw.canvas");
        // Clicks the centre of the drawing canvas in content coordinates; clickAt returns whether
        // the screen took the click.
        assertTrue(Ui.clickAt(canvas.getX() + canvas.getWidth() / 2.0, canvas.getY() + canvas.getHeight() / 2.0, 0));
        Ui.click("doom.menu.coords.draw.numbers");
        assertInstanceOf(CoordinateRegionEditorScreen.class, Ui.screen());
        assertEquals(1 + 2 + 2 * 5, Ui.widgets().stream().filter(w -> w instanceof net.minecraft.client.gui.components.EditBox).count());
        // With 100 in box 1 and 50 in box 2 the apply is refused and the invalid message shown;
        // 150 in box 2 passes.
        Ui.type(Ui.box(1), "100");
        Ui.type(Ui.box(2), "50");
        Ui.click("doom.menu.coords.apply");
        assertTrue(Ui.shown().contains("doom.menu.coords.invalid"));
        Ui.type(Ui.box(2), "150");
        Ui.click("doom.menu.coords.apply");
        assertInstanceOf(CoordinateShapeEditorScreen.class, Ui.screen());
        // The second apply, on the shape editor, commits the region and returns to the regions
        // list.
        Ui.click("doom.menu.coords.apply");
        assertInstanceOf(CoordinateRegionsScreen.class, Ui.screen());
        var region = dc.getCoordinateRegions().getRegions().getLast();
        assertEquals(regions + 1, dc.getCoordinateRegions().getRegions().size());
        // The committed region must have five points, with bounds 2 and 3 equal to the typed 100
        // and 150.
        assertEquals(List.of(5, 100, 150), List.of(region.getPoints().size(), region.getBound(2), region.getBound(3)));
    }

    @Test
    void mobHighlightAndAnAutomaticRuleWithItsProfileAndDimensions() {
        Ui.click("doom.menu.section.mob_highlight");
        var highlight = dc.getWaveMobHighlight();
        var mode = highlight.getMode();
        // The first display button cycles the highlight mode, checked only for a change.
        Ui.click("doom.menu.highlight.display", 0);
        assertNotEquals(mode, highlight.getMode());
        Ui.click("doom.menu.back");
        Ui.click("doom.menu.back");

        Ui.click("doom.menu.tab.automation");
        Ui.click("doom.menu.automatic.new");
        // The new rule is the last one in the editing copy's automatic rules.
        GatewayConfig.AutomaticGatewayRule rule = editing.getAutomaticGateways().getRules().getLast();
        Ui.type(Ui.box(0), "my_rule");
        Ui.click("doom.menu.automatic.rule.profile_value");
        // The profile picker is searched and picked by the new profile's own id.
        Ui.pick(dc.getId(), dc.getId());
        Ui.click("doom.menu.automatic.rule.dimensions_value");
        // The dimension picker is filtered by the bare name, then the row with the full id is
        // clicked.
        Ui.type(Ui.box(0), "the_nether");
        Ui.click("minecraft:the_nether");
        assertEquals(List.of("my_rule", dc.getId()), List.of(rule.getId(), rule.getProfileId()));
        assertTrue(rule.getDimensions().contains("minecraft:the_nether"));
    }
}
