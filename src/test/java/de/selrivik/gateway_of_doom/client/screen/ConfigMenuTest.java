/*
 * Drives the config screens through Ui as a player would: the /doom commands and the first content
 * choice, the general, profiles, automation and help tabs, and restoring bundled defaults.
 * remember exports the live config before each test and restore applies it back and closes the
 * screen, so changes made through the menus, including those applied to the server, do not reach
 * later tests. Edits on a GatewayConfigScreen land in the Ui.editing() copy passed to it, which
 * the checks read directly without saving.
 */
package de.selrivik.gateway_of_doom.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import de.selrivik.gateway_of_doom.TestHost;
import de.selrivik.gateway_of_doom.config.GatewayConfig;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ConfigMenuTest {
    private String before;

    @BeforeEach
    void remember() {
        TestHost.host();
        before = GatewayConfig.getInstance().exportToJson();
    }

    @AfterEach
    void restore() {
        Ui.apply(before);
        Ui.open(null);
    }

    /**
     * Widget labels appear as untranslated keys here, so counting by key counts buttons of that
     * kind.
     */
    private static long count(String key) {
        return Ui.widgets().stream().filter(w -> w.getMessage().getString().equals(key)).count();
    }

    @Test
    void doomCommandsOpenTheContentChoiceUntilItIsMadeThenTheEditor() {
        // Starting from the saved config with setup unfinished and mode VANILLA makes each of the
        // three /doom commands open the content choice.
        JsonObject fresh = JsonParser.parseString(before).getAsJsonObject();
        fresh.addProperty("portalContentSetupComplete", false);
        fresh.addProperty("portalContentMode", "VANILLA");
        Ui.apply(fresh.toString());
        for (String command : List.of("/doom", "/doom menu", "/doom config")) {
            Ui.open(null);
            TestHost.run(command);
            assertInstanceOf(PortalContentScreen.class, Ui.screen(), command);
        }
        assertTrue(Ui.has("doom.content.later"));
        // Choosing custom and ticking once applies the choice: the screen closes and the live
        // config reports setup done with mode CUSTOM.
        Ui.clickAndTick("doom.content.choose.custom");
        assertNull(Ui.screen());
        assertTrue(GatewayConfig.getInstance().isPortalContentSetupComplete());
        assertEquals(GatewayConfig.PortalContentMode.CUSTOM, GatewayConfig.getInstance().getPortalContentMode());

        TestHost.run("/doom menu");
        assertInstanceOf(GatewayConfigScreen.class, Ui.screen());
        // Typing 77 into the first box leaves an unsaved edit, so choosing vanilla from the
        // content menu afterwards only asks to save first and the mode stays CUSTOM.
        Ui.type(Ui.box(0), "77");
        Ui.click("doom.menu.tab.profiles");
        Ui.click("doom.content.menu");
        assertTrue(Ui.has("doom.menu.cancel"));
        Ui.clickAndTick("doom.content.choose.vanilla");
        assertTrue(Ui.shown().contains("doom.content.save_first"));
        assertEquals(GatewayConfig.PortalContentMode.CUSTOM, GatewayConfig.getInstance().getPortalContentMode());
    }

    @Test
    void generalTabWritesTheGlobalsIntoTheEditedConfig() {
        GatewayConfig editing = Ui.editing();
        Ui.open(new GatewayConfigScreen(editing));
        boolean nearby = editing.isNearbyGatewayLimitEnabled();
        boolean creative = editing.isCreativePlayersCountAsPresent();
        GatewayConfig.SoundPackage sound = editing.getSoundPackage();
        // The six boxes take, in order, opening ticks, wave pause ticks, leash range, max active
        // portals per player, nearby gateway limit and nearby radius, as the assertion below pairs
        // them.
        String[] typed = {"41", "42", "43", "3", "4", "96"};
        for (int i = 0; i < typed.length; i++) Ui.type(Ui.box(i), typed[i]);
        // Each click flips a toggle, or for the sound package moves to a different one.
        Ui.click("doom.menu.global.nearby_gateway_limit_enabled");
        Ui.click("doom.menu.global.sound_package");
        Ui.click("doom.menu.global.creative_presence");
        assertEquals(List.of(41, 42, 43, 3, 4, 96), List.of(editing.getOpeningTicks(), editing.getWavePauseTicks(),
                editing.getLeashRangeBlocks(), editing.getMaxActivePortalsPerPlayer(), editing.getNearbyGatewayLimit(),
                editing.getNearbyGatewayRadiusBlocks()));
        assertEquals(!nearby, editing.isNearbyGatewayLimitEnabled());
        assertEquals(!creative, editing.isCreativePlayersCountAsPresent());
        assertNotEquals(sound, editing.getSoundPackage());
    }

    @Test
    void profilesTabCreatesEditsAndDeletesProfiles() {
        GatewayConfig editing = Ui.editing();
        Ui.open(new GatewayConfigScreen(editing));
        Ui.click("doom.menu.tab.profiles");
        // Only active profiles get an edit button, so the row count equals the active count; the
        // new profile shows up at row index active.
        long active = editing.getProfiles().values().stream().filter(editing::isProfileActive).count();
        assertEquals(active, count("doom.menu.edit"));
        Set<String> ids = new HashSet<>(editing.getProfiles().keySet());
        Ui.click("doom.menu.eye.new");
        assertInstanceOf(DifficultyConfigScreen.class, Ui.screen());
        // The new profile's id is the one key missing from the set taken before the click.
        String id = editing.getProfiles().keySet().stream().filter(k -> !ids.contains(k)).findFirst().orElseThrow();
        Ui.click("doom.menu.back");
        assertEquals(active + 1, count("doom.menu.edit"));
        Ui.click("doom.menu.edit", (int) active);
        Ui.type(Ui.box(0), "Mine");
        assertEquals("Mine", editing.getProfile(id).getDisplayName());
        Ui.click("doom.menu.back");
        // × is the row's delete button; the confirmation names the profile by its new display
        // name, Mine.
        Ui.click("×", (int) active);
        assertTrue(Ui.shown().contains("doom.menu.confirm.profile.text Mine"));
        Ui.click("doom.menu.confirm.yes");
        assertFalse(editing.hasProfile(id));
        assertEquals(active, count("doom.menu.edit"));
    }

    @Test
    void automationTabTogglesAndAddsEditsAndDeletesRules() {
        GatewayConfig editing = Ui.editing();
        GatewayConfig.AutomaticGatewayConfig automatic = editing.getAutomaticGateways();
        Ui.open(new GatewayConfigScreen(editing));
        Ui.click("doom.menu.tab.automation");
        boolean enabled = automatic.isEnabled();
        boolean creative = editing.isCreativeAutomaticGatewaysEnabled();
        // Both toggles change the edited config at once, before any save.
        Ui.click("doom.menu.automatic.enabled");
        Ui.click("doom.menu.automatic.creative");
        assertEquals(!enabled, automatic.isEnabled());
        assertEquals(!creative, editing.isCreativeAutomaticGatewaysEnabled());
        int rules = automatic.getRules().size();
        // The rule is added on click, before its editor opens.
        Ui.click("doom.menu.automatic.new");
        assertInstanceOf(AutomaticRuleEditorScreen.class, Ui.screen());
        assertEquals(rules + 1, automatic.getRules().size());
        Ui.click("doom.menu.back");
        long rows = count("doom.menu.edit");
        // The new rule is the last row, index rows minus 1, which is opened and then deleted after
        // confirmation.
        Ui.click("doom.menu.edit", (int) rows - 1);
        assertInstanceOf(AutomaticRuleEditorScreen.class, Ui.screen());
        Ui.click("doom.menu.back");
        Ui.click("×", (int) rows - 1);
        Ui.click("doom.menu.confirm.yes");
        assertEquals(rules, automatic.getRules().size());
    }

    @Test
    void helpTabOpensSectionsAndTopicsAndCopiesTheExample() {
        Ui.open(new GatewayConfigScreen(Ui.editing()));
        Ui.click("doom.menu.tab.help");
        Ui.click("doom.menu.help.section.integration");
        // In the integration section the copy button appears only once a card is opened.
        assertFalse(Ui.has("doom.menu.help.copy"));
        Ui.click("doom.menu.help.card.command.normal.title");
        assertTrue(Ui.shown().contains("doom.menu.help.card.command.normal.line1"));
        Ui.click("doom.menu.help.copy");
        // The copied example is the command without a leading slash, read back from the client
        // clipboard.
        assertEquals("doom gateway open runestone_gate", Minecraft.getInstance().keyboardHandler.getClipboard());
    }

    @Test
    void restoreDefaultsPreviewsTheChangeAndAppliesIt() {
        GatewayConfig changed = Ui.editing();
        // Removing the first bundled profile and adding a custom one, then applying that as the
        // live config, gives the restore one profile to add and one to drop.
        String bundled = changed.getBundledDefaultProfiles().getFirst().getId();
        changed.removeProfile(bundled);
        changed.addProfile(changed.newProfile("mine", "Mine", 0x123456));
        Ui.apply(changed.exportToJson());
        Ui.open(new GatewayConfigScreen(Ui.editing()));
        Ui.click("doom.menu.tab.profiles");
        Ui.click("doom.defaults.restore");
        assertInstanceOf(DefaultsRestoreConfirmScreen.class, Ui.screen());
        assertTrue(Ui.shown().contains("doom.defaults.confirm.add"));
        // After both section titles are clicked, the preview shows the custom profile as display
        // name and id in brackets.
        Ui.click("doom.defaults.confirm.profiles.title");
        Ui.click("doom.defaults.confirm.legacy.title");
        assertTrue(Ui.shown().contains("Mine [mine]"), Ui.shown());
        // Applying submits the change, and one tick later the live config has the bundled profile
        // back and no longer has mine.
        Ui.clickAndTick("doom.defaults.confirm.apply");
        assertTrue(Ui.shown().contains("doom.defaults.submitted"));
        assertTrue(GatewayConfig.getInstance().hasProfile(bundled));
        assertFalse(GatewayConfig.getInstance().hasProfile("mine"));
    }
}
