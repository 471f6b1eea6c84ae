/*
 * Provides the client-side editor for a gateway configuration, with General, Profiles, Automation
 * and Help tabs, all working on one shared GatewayConfig held in `editing`. Each layout pass adds
 * the tab row, the body of the current tab and the Save/Cancel footer; changing tabs, help
 * sections or expanded cards changes fields and rebuilds the layout. Child editors get a fresh
 * screen of this class, built on the same `editing` object, as their parent, so unsaved edits
 * carry across screens. Save validates, stores this screen in the static `pendingSave`, sends the
 * exported JSON in chunks and closes. The server's later reply reaches handleSaveFeedback, which
 * consumes `pendingSave` and decides whether to reopen the draft.
 */
package de.selrivik.gateway_of_doom.client.screen;

import de.selrivik.gateway_of_doom.config.GatewayConfig;
import de.selrivik.gateway_of_doom.network.ConfigSaveFeedback;
import de.selrivik.gateway_of_doom.network.ConfigSaveTransfer;
import de.selrivik.gateway_of_doom.network.SaveConfigC2SPayload;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;

public class GatewayConfigScreen extends BaseMenuScreen {
    /**
     * The screen whose save is waiting for a server reply. It is static so it outlives the closed
     * screen. The Save button sets it, and clearPendingSave, handleSaveFeedback and the Save
     * button's validation failure path clear it.
     */
    private static GatewayConfigScreen pendingSave;

    /**
     * Drops the waiting draft so that a later feedback message opens no screen for it.
     */
    public static void clearPendingSave() {
        pendingSave = null;
    }

    /**
     * Returns false only when the message does not decode to a status, so the caller can treat it
     * as not meant for this screen. Every decoded reply returns true. SAVED opens nothing.
     * CONFLICT opens a confirm screen that goes back to the draft or reloads. COOLDOWN and any
     * other status show a message screen over the draft.
     */
    public static boolean handleSaveFeedback(String json) {
        ConfigSaveFeedback.Status outcome = ConfigSaveFeedback.decode(json);
        if (outcome == null) return false;
        GatewayConfigScreen draft = pendingSave;
        // The draft is cleared before any branch, so each save is answered at most once. A second
        // reply finds null and returns true without opening a screen.
        pendingSave = null;
        if (draft == null || outcome == ConfigSaveFeedback.Status.SAVED) return true;
        Minecraft client = Minecraft.getInstance();
        if (outcome == ConfigSaveFeedback.Status.CONFLICT) {
            client.gui.setScreen(new DoomConfirmScreen(
                    Component.translatable("doom.menu.save_conflict.title"),
                    Component.translatable("doom.menu.save_conflict.reload"), draft,
                    () -> client.gui.setScreen(new GatewayConfigScreen(GatewayConfig.parse(GatewayConfig.getClientInstance().exportToJson()))),
                    Component.translatable("doom.menu.save_conflict.confirm"),
                    Component.translatable("doom.menu.save_conflict.warning")));
            return true;
        }
        client.gui.setScreen(new DoomMessageScreen(draft,
                Component.translatable("doom.menu.validation.title"),
                Component.translatable(outcome == ConfigSaveFeedback.Status.COOLDOWN
                        ? "doom.menu.save_cooldown"
                        : "doom.menu.save_error")));
        return true;
    }

    /**
     * Declaration order matters: addTabs places the buttons by index, and renderForeground draws
     * the active underline from `ordinal()`.
     */
    enum Tab {
        GENERAL,
        PROFILES,
        AUTOMATION,
        HELP
    }

    /**
     * Every responder and cycle button writes straight into this object, and sub-screens receive
     * the same object. Nothing leaves the client until Save exports it.
     */
    private final GatewayConfig editing;
    private Tab tab;
    /**
     * Set by layoutGeneral and read by renderForeground to right-align the General labels at
     * `fieldX - 10`. It is only read in the GENERAL case, after that tab has laid out.
     */
    private int fieldX;
    /**
     * Index into both HELP_SECTIONS and HELP_TOPICS. It starts at 0, the first section.
     */
    private int helpSection;
    /**
     * Topic ids whose help cards are open. They persist across rebuildLayout because they live on
     * this instance.
     */
    private final Set<String> expandedHelp = new HashSet<>();
    /**
     * Scroll offset saved before each rebuild or link confirmation and reapplied to the new
     * helpList, which each layout recreates.
     */
    private double helpScroll;
    private WidgetListWidget helpList;
    private static final String DISCORD_SUPPORT_URL = "https://discord.gg/exampleinvite";
    private static final String CURSEFORGE_PROJECTS_URL =
            "https://www.curseforge.com/members/example-author/projects";
    /**
     * Each id builds the key `doom.menu.help.section.<id>` for the sidebar button and list
     * heading.
     */
    private static final String[] HELP_SECTIONS = {
            "basics",
            "regions",
            "automation",
            "combat",
            "protection",
            "integration"
    };
    /**
     * Row i holds the topic ids for HELP_SECTIONS[i], so both arrays must keep the same length and
     * order. Each topic forms keys under `doom.menu.help.card.<topic>`.
     */
    private static final String[][] HELP_TOPICS = {
            {"start", "standards", "defaults", "saving", "persistence"},
            {"regions", "guidance"},
            {"scope", "timer", "exploration", "automation.time", "automation.regions", "limits"},
            {"equipment", "equipment.chances", "equipment.eligible", "equipment.roles", "boss.name", "rewards", "spawn", "highlight"},
            {"wards"},
            {"command.normal", "command.quest", "api.player", "api.quest", "api.events", "api.regions"}
    };

    /**
     * Opens on the General tab.
     */
    public GatewayConfigScreen(GatewayConfig editing) {
        this(editing, Tab.GENERAL);
    }

    /**
     * Used when returning from a sub-screen, so the user lands back on the tab they came from.
     */
    GatewayConfigScreen(GatewayConfig editing, Tab tab) {
        super(Component.translatable("doom.menu.title"));
        this.editing = editing;
        this.tab = tab;
    }

    @Override protected int preferredPanelWidth() { return 740; }

    /**
     * Tabs come first, then the tab body, then the footer. The body's fixed y positions assume the
     * tab row above and the footer below.
     */
    @Override
    protected void layout() {
        addTabs();
        switch (tab) {
            case GENERAL -> layoutGeneral();
            case PROFILES -> layoutProfiles();
            case AUTOMATION -> layoutAutomation();
            case HELP -> layoutHelp();
        }
        addFooter();
    }

    /**
     * Splits the content width evenly across the tabs, with a 78 px floor. For example, 716 px of
     * content gives (716 - 3 * 4) / 4 = 176 px per tab. The current tab's button is disabled so it
     * cannot be re-selected.
     */
    private void addTabs() {
        int gap = 4;
        int buttonWidth = Math.max(78, (contentRight() - contentLeft()
                - gap * (Tab.values().length - 1)) / Tab.values().length);
        int startX = contentLeft();
        for (int i = 0; i < Tab.values().length; i++) {
            Tab target = Tab.values()[i];
            Component label = Component.translatable("doom.menu.tab."
                    + target.name().toLowerCase(Locale.ROOT));
            Button button = Button.builder(label, b -> switchTab(target))
                    .bounds(startX + i * (buttonWidth + gap), 48, buttonWidth, 22).build();
            button.active = target != tab;
            addDrawableChild(button);
        }
    }

    /**
     * The y steps here, 118, 152, 186, 224, 262, 294, 328, 366 and 398, must stay in step with the
     * label rows in renderForeground (field y + 5) and the hover bands in drawContextHelp.
     * Changing one increment misaligns both.
     */
    private void layoutGeneral() {
        int cx = width / 2;
        int fieldW = 110;
        fieldX = cx + 30;
        int y = 118;

        EditBox opening = ScreenHelpers.field(font, fieldX, y, fieldW, 18, String.valueOf(editing.getOpeningTicks()));
        // The responder fires on each edit and passes the current value to ScreenHelpers.parseInt
        // as its fallback. The same pattern repeats for every numeric field below.
        opening.setResponder(s -> editing.setOpeningTicks(ScreenHelpers.parseInt(s, editing.getOpeningTicks())));
        addDrawableChild(opening);
        y += 34;

        EditBox pause = ScreenHelpers.field(font, fieldX, y, fieldW, 18, String.valueOf(editing.getWavePauseTicks()));
        pause.setResponder(s -> editing.setWavePauseTicks(ScreenHelpers.parseInt(s, editing.getWavePauseTicks())));
        addDrawableChild(pause);
        y += 34;

        EditBox leash = ScreenHelpers.field(font, fieldX, y, fieldW, 18, String.valueOf(editing.getLeashRangeBlocks()));
        leash.setResponder(s -> editing.setLeashRangeBlocks(ScreenHelpers.parseInt(s, editing.getLeashRangeBlocks())));
        addDrawableChild(leash);
        y += 38;

        EditBox playerPortalLimit = ScreenHelpers.field(font, fieldX, y, fieldW, 18,
                String.valueOf(editing.getMaxActivePortalsPerPlayer()));
        playerPortalLimit.setResponder(s -> editing.setMaxActivePortalsPerPlayer(
                ScreenHelpers.parseInt(s, editing.getMaxActivePortalsPerPlayer())));
        addDrawableChild(playerPortalLimit);
        y += 38;
        CycleButton<Boolean> nearbyLimitEnabled = CycleButton.onOffBuilder(editing.isNearbyGatewayLimitEnabled())
                .create(cx - 180, y, 360, 20,
                        Component.translatable("doom.menu.global.nearby_gateway_limit_enabled"),
                        (b, value) -> editing.setNearbyGatewayLimitEnabled(value));
        addDrawableChild(nearbyLimitEnabled);
        y += 32;

        EditBox nearbyLimit = ScreenHelpers.field(font, fieldX, y, fieldW, 18,
                String.valueOf(editing.getNearbyGatewayLimit()));
        nearbyLimit.setResponder(s -> editing.setNearbyGatewayLimit(
                ScreenHelpers.parseInt(s, editing.getNearbyGatewayLimit())));
        addDrawableChild(nearbyLimit);
        y += 34;

        EditBox nearbyRadius = ScreenHelpers.field(font, fieldX, y, fieldW, 18,
                String.valueOf(editing.getNearbyGatewayRadiusBlocks()));
        nearbyRadius.setResponder(s -> editing.setNearbyGatewayRadiusBlocks(
                ScreenHelpers.parseInt(s, editing.getNearbyGatewayRadiusBlocks())));
        addDrawableChild(nearbyRadius);
        y += 38;

        // The sound selector takes the content width minus 24 px, capped at 440, and is centred on
        // `cx`.
        int available = contentRight() - contentLeft() - 24;
        int soundW = Math.min(440, available);
        addDrawableChild(CycleButton.builder((GatewayConfig.SoundPackage value) ->
                        Component.translatable("doom.menu.global.sound_package." + value.id()),
                editing.getSoundPackage())
                .withValues(GatewayConfig.SoundPackage.values())
                .create(cx - soundW / 2, y, soundW, 20,
                        Component.translatable("doom.menu.global.sound_package"),
                        (b, value) -> editing.setSoundPackage(value)));
        y += 32;
        CycleButton<Boolean> creativePresence = CycleButton.onOffBuilder(editing.isCreativePlayersCountAsPresent())
                .create(cx - 180, y, 360, 20,
                        Component.translatable("doom.menu.global.creative_presence"),
                        (b, value) -> editing.setCreativePlayersCountAsPresent(value));
        addDrawableChild(creativePresence);
    }

    /**
     * Lays out three action buttons on one row at y 111, above a list of the active profiles only.
     */
    private void layoutProfiles() {
        int cx = width / 2;
        addDrawableChild(Button.builder(Component.translatable("doom.menu.eye.new"), b -> {
            // The new profile is added to `editing` before its editor opens. The parent is a fresh
            // Profiles-tab screen, so backing out shows the new row.
            String id = editing.uniqueProfileId("custom");
            GatewayConfig.DifficultyConfig profile = editing.newProfile(id,
                    "doom.menu.eye.new_name", 0xC83F46);
            editing.addProfile(profile);
            GatewayConfigScreen parent = new GatewayConfigScreen(editing, Tab.PROFILES);
            minecraft.gui.setScreen(new DifficultyConfigScreen(
                    editing, parent, id));
        }).bounds(cx - 244, 111, 156, 20).build());

        addDrawableChild(Button.builder(Component.translatable("doom.defaults.restore"),
                b -> restoreDefaults()).bounds(cx + 88, 111, 156, 20).build());
        addDrawableChild(Button.builder(Component.translatable("doom.content.menu"), b ->
                minecraft.gui.setScreen(new PortalContentScreen(editing, this)))
                .bounds(cx - 78, 111, 156, 20).build());

        int rowWidth = Math.max(260, contentRight() - contentLeft());
        // The list starts at y 137 with 30 px rows. Its height is the space left above the footer,
        // never less than 48 px.
        WidgetListWidget list = new WidgetListWidget(minecraft, width,
                Math.max(48, height - 190), 137, 30, rowWidth);
        for (GatewayConfig.DifficultyConfig profile : editing.getProfiles().values()) {
            if (editing.isProfileActive(profile)) list.addRow(profileRow(profile, rowWidth));
        }
        // The empty notice appears when no profile is active, even if inactive profiles exist.
        if (editing.getProfiles().values().stream().noneMatch(editing::isProfileActive)) {
            list.addRow(new WidgetListWidget.Row()
                    .label(Component.translatable("doom.menu.profiles.empty"), 10, 4, 0xFFE2E5EA)
                    .label(Component.translatable("doom.menu.profiles.empty_help"), 10, 16, 0xFFA0A8B4));
        }
        addDrawableChild(list);
    }

    private void restoreDefaults() {
        minecraft.gui.setScreen(new DefaultsRestoreConfirmScreen(this, this::submitDefaultsRestore));
    }

    /**
     * Sends a defaults-restore request over the same payload type used for saves, without touching
     * `editing`. It then shows a confirmation message with no parent screen.
     */
    private void submitDefaultsRestore() {
        ClientPlayNetworking.send(new SaveConfigC2SPayload(
                GatewayConfig.defaultsRequest(GatewayConfig.DefaultsAction.RESTORE)));
        minecraft.gui.setScreen(new DoomMessageScreen(null,
                Component.translatable("doom.defaults.restore"),
                Component.translatable("doom.defaults.submitted")));
    }

    /**
     * Re-selecting the current tab does nothing, so no rebuild happens.
     */
    private void switchTab(Tab target) {
        if (target == tab) {
            return;
        }
        tab = target;
        rebuildLayout();
    }

    /**
     * The name is cut to rowWidth - 132 px (at least 80) so it ends before the Edit button. For
     * example, with rowWidth 716 the text gets 584 px, Edit spans 600–686 and × spans 691–711.
     */
    private WidgetListWidget.Row profileRow(GatewayConfig.DifficultyConfig profile, int rowWidth) {
        WidgetListWidget.Row row = new WidgetListWidget.Row();
        String displayName = Component.translatable(profile.getDisplayName()).getString();
        String shortened = font.plainSubstrByWidth("◆ " + displayName, Math.max(80, rowWidth - 132));
        row.label(Component.literal(shortened).withStyle(style ->
                style.withColor(TextColor.fromRgb(profile.getColorRGB()))), 10, 9, 0xFFE2E5EA);
        row.add(Button.builder(Component.translatable("doom.menu.edit"), b ->
                        minecraft.gui.setScreen(new DifficultyConfigScreen(editing,
                                new GatewayConfigScreen(editing, Tab.PROFILES), profile.getId())))
                .bounds(0, 0, 86, 20).build(), rowWidth - 116, 3);
        row.add(Button.builder(Component.literal("×"), b -> confirmProfileDelete(profile))
                .bounds(0, 0, 20, 20).build(), rowWidth - 25, 3);
        return row;
    }

    /**
     * Cancel returns to a fresh Profiles-tab screen. Confirming also removes every automatic rule
     * whose profile id matches, so no rule is left pointing at the deleted profile, then reopens
     * the Profiles tab.
     */
    private void confirmProfileDelete(GatewayConfig.DifficultyConfig profile) {
        GatewayConfigScreen parent = new GatewayConfigScreen(editing, Tab.PROFILES);
        minecraft.gui.setScreen(new DoomConfirmScreen(
                Component.translatable("doom.menu.confirm.profile.title"),
                Component.translatable("doom.menu.confirm.profile.text",
                        Component.translatable(profile.getDisplayName())),
                parent,
                () -> {
                    editing.removeProfile(profile.getId());
                    editing.getAutomaticGateways().getRules()
                            .removeIf(rule -> rule.getProfileId().equals(profile.getId()));
                    minecraft.gui.setScreen(new GatewayConfigScreen(editing, Tab.PROFILES));
                }));
    }

    /**
     * Lays out two toggles at y 108 and 134, a New Rule button at 160 and a rule list from 188.
     */
    private void layoutAutomation() {
        int cx = width / 2;
        GatewayConfig.AutomaticGatewayConfig automatic = editing.getAutomaticGateways();
        addDrawableChild(CycleButton.onOffBuilder(automatic.isEnabled())
                .create(cx - 180, 108, 360, 20,
                        Component.translatable("doom.menu.automatic.enabled"),
                        (b, value) -> automatic.setEnabled(value)));
        CycleButton<Boolean> creativeAutomation = CycleButton.onOffBuilder(
                        editing.isCreativeAutomaticGatewaysEnabled())
                .create(cx - 180, 134, 360, 20,
                        Component.translatable("doom.menu.automatic.creative"),
                        (b, value) -> editing.setCreativeAutomaticGatewaysEnabled(value));
        addDrawableChild(creativeAutomation);

        Button newRule = Button.builder(Component.translatable("doom.menu.automatic.new"), b -> {
            // The button is already inactive when no profile is active, and this guard also stops
            // the `orElseThrow` below from failing.
            if (editing.getProfiles().values().stream().noneMatch(editing::isProfileActive)) return;
            String id = uniqueRuleId();
            // A new rule takes the first active profile in the iteration order of
            // `getProfiles().values()`.
            String profile = editing.getProfiles().values().stream()
                    .filter(editing::isProfileActive)
                    .findFirst()
                    .orElseThrow()
                    .getId();
            GatewayConfig.AutomaticGatewayRule rule = new GatewayConfig.AutomaticGatewayRule(id, profile);
            // The rule is appended before its editor opens, so it stays in the list even if the
            // editor is left without changes.
            automatic.getRules().add(rule);
            minecraft.gui.setScreen(new AutomaticRuleEditorScreen(editing,
                    new GatewayConfigScreen(editing, Tab.AUTOMATION), rule));
        }).bounds(cx - 150, 160, 300, 20).build();
        newRule.active = !editing.getProfiles().values().stream().noneMatch(editing::isProfileActive);
        addDrawableChild(newRule);

        int rowWidth = Math.max(260, contentRight() - contentLeft());
        WidgetListWidget list = new WidgetListWidget(minecraft, width, Math.max(42, height - 239), 188, 32, rowWidth);
        // Rules whose profile is inactive are hidden here but stay in the rule list.
        for (GatewayConfig.AutomaticGatewayRule rule : automatic.getRules()) {
            if (editing.isProfileActive(editing.getProfile(rule.getProfileId()))) {
                list.addRow(automaticRow(rule, rowWidth));
            }
        }
        if (editing.getProfiles().values().stream().noneMatch(editing::isProfileActive)) {
            list.addRow(new WidgetListWidget.Row()
                    .label(Component.translatable("doom.menu.automatic.no_profiles"), 10, 9, 0xFFA0A8B4));
        }
        addDrawableChild(list);
    }

    /**
     * A sidebar of section buttons and two link buttons sits on the left, with Collapse All pinned
     * to the bottom. The help list fills the rest. Its width is the content minus the inset,
     * sidebar, gap and a 12 px margin.
     */
    private void layoutHelp() {
        int inset = 12;
        int top = 119;
        int bottom = contentBottom() - inset;
        int sideWidth = 146;
        int gap = 14;
        int sideX = contentLeft() + inset;
        int rowWidth = contentRight() - sideX - sideWidth - gap - inset - 12;
        for (int i = 0; i < HELP_SECTIONS.length; i++) {
            int section = i;
            MutableComponent label = Component.translatable("doom.menu.help.section." + HELP_SECTIONS[i]);
            // The selected section is both recoloured and disabled. Choosing another section
            // resets the scroll to the top.
            if (section == helpSection) {
                label = label.withStyle(style -> style.withColor(0xFFFF727B));
            }
            Button button = Button.builder(label, b -> {
                helpSection = section;
                helpScroll = 0.0D;
                rebuildLayout();
            }).bounds(sideX, top + i * 30, sideWidth, 24).build();
            button.active = section != helpSection;
            addDrawableChild(button);
        }
        // The link buttons start 16 px below the last section button: 119 + 6 * 30 + 16 = 315.
        int linkTop = top + HELP_SECTIONS.length * 30 + 16;
        addDrawableChild(Button.builder(Component.translatable("doom.menu.help.discord_support")
                        .withStyle(style -> style.withColor(0x8CCDF0)),
                b -> openHelpLink(DISCORD_SUPPORT_URL)).bounds(sideX, linkTop, sideWidth, 24).build());
        addDrawableChild(Button.builder(Component.translatable("doom.menu.help.curseforge_projects")
                        .withStyle(style -> style.withColor(0xFFCF81)),
                b -> openHelpLink(CURSEFORGE_PROJECTS_URL)).bounds(sideX, linkTop + 30, sideWidth, 24).build());
        addDrawableChild(Button.builder(Component.translatable("doom.menu.help.collapse_all"), b -> {
            expandedHelp.clear();
            helpScroll = 0.0D;
            rebuildLayout();
        }).bounds(sideX, bottom - 24, sideWidth, 24).build());

        // The list is rebuilt on every layout and positioned right of the sidebar. It opens with a
        // heading row and a topic-count row before the cards.
        helpList = new WidgetListWidget(minecraft, width, Math.max(64, bottom - top), top, 32, rowWidth);
        helpList.setX(sideX + sideWidth + gap);
        helpList.addRow(new WidgetListWidget.Row().plain().label(
                Component.translatable("doom.menu.help.section." + HELP_SECTIONS[helpSection]),
                10, 3, 0xFFFF727B));
        helpList.addRow(new WidgetListWidget.Row().plain().label(
                Component.translatable("doom.menu.help.section_count", HELP_TOPICS[helpSection].length),
                10, 2, 0xFFA0A8B4));
        for (String topic : HELP_TOPICS[helpSection]) {
            addHelpQuestion(rowWidth, topic);
        }
        helpList.setScrollAmount(helpScroll);
        addDrawableChild(helpList);
    }

    /**
     * Saves the scroll first, because the confirmation screen replaces this one and the next
     * layout recreates helpList from `helpScroll`.
     */
    private void openHelpLink(String url) {
        helpScroll = helpList.scrollAmount();
        ConfirmLinkScreen.confirmLinkNow(this, URI.create(url));
    }

    /**
     * Adds a toggle header and, when the card is open, its body rows. The header title is cut to
     * rowWidth - 44 px (at least 80). If it was cut, the full title is repeated as the card's
     * first paragraph.
     */
    private void addHelpQuestion(int rowWidth, String topic) {
        String key = "doom.menu.help.card." + topic;
        boolean expanded = expandedHelp.contains(topic);
        String fullTitle = Component.translatable(key + ".title").getString();
        String title = font.plainSubstrByWidth(fullTitle, Math.max(80, rowWidth - 44));
        helpList.addRow(new WidgetListWidget.Row().plain().add(Button.builder(
                        Component.literal((expanded ? "-  " : "+  ") + title), b -> {
                            helpScroll = helpList.scrollAmount();
                            // `remove` returns false when the topic was closed, which then opens
                            // it, so one click flips the state.
                            if (!expandedHelp.remove(topic)) {
                                expandedHelp.add(topic);
                            }
                            rebuildLayout();
                        }).bounds(0, 0, rowWidth - 20, 24).build(), 8, 2));
        if (!expanded) {
            return;
        }
        if (!title.equals(fullTitle)) {
            helpParagraph(rowWidth, fullTitle, 0xFFFF727B);
        }
        helpParagraph(rowWidth, Component.translatable(key + ".line1").getString(), 0xFFE2E5EA);
        helpParagraph(rowWidth, Component.translatable(key + ".line2").getString(), 0xFFA0A8B4);
        String detailsKey = key + ".details";
        String details = Component.translatable(detailsKey).getString();
        // An untranslated key comes back unchanged, meaning the topic has no details.
        if (!details.equals(detailsKey)) {
            helpParagraph(rowWidth, details, 0xFFE2E5EA);
        }
        // Only topics with a snippet get the example heading, the snippet and a copy button. The
        // copy button relabels itself after writing to the clipboard.
        String example = helpExample(topic);
        if (example != null) {
            helpList.addRow(new WidgetListWidget.Row().plain());
            helpParagraph(rowWidth, Component.translatable("doom.menu.help.example").getString(), 0xFFE39499);
            helpParagraph(rowWidth, example, 0xFFA0A8B4);
            helpList.addRow(new WidgetListWidget.Row().plain().add(Button.builder(
                            Component.translatable("doom.menu.help.copy"), b -> {
                                minecraft.keyboardHandler.setClipboard(example);
                                b.setMessage(Component.translatable("doom.menu.help.copied"));
                            }).bounds(0, 0, 140, 22).build(), 16, 0));
        }
        // The empty row after each card separates it from the next header.
        helpList.addRow(new WidgetListWidget.Row().plain());
    }

    /**
     * Splits the text on newlines (the -1 limit keeps trailing empty pieces, which add no rows)
     * and wraps each paragraph greedily to rowWidth - 44 px (at least 40). Lines are packed two
     * per row at y 3 and 17.
     */
    private void helpParagraph(int rowWidth, String text, int color) {
        for (String paragraph : text.split("\\n", -1)) {
            String remaining = paragraph.trim();
            List<String> lines = new ArrayList<>();
            while (!remaining.isEmpty()) {
                String line = font.plainSubstrByWidth(remaining, Math.max(40, rowWidth - 44));
                // If not even one character fits, one character is taken anyway so the loop always
                // makes progress.
                if (line.isEmpty()) line = remaining.substring(0, 1);
                // When the cut falls mid-text, it backs up to the last space. For example, if
                // "alpha beta gamma" fits only as "alpha beta ga", the line becomes "alpha beta"
                // and "gamma" carries over.
                if (line.length() < remaining.length()) {
                    int space = line.lastIndexOf(' ');
                    if (space > 0) line = line.substring(0, space);
                }
                lines.add(line);
                remaining = remaining.substring(line.length()).trim();
            }
            for (int i = 0; i < lines.size(); i += 2) {
                WidgetListWidget.Row row = new WidgetListWidget.Row().plain()
                        .label(Component.literal(lines.get(i)), 16, 3, color);
                if (i + 1 < lines.size()) {
                    row.label(Component.literal(lines.get(i + 1)), 16, 17, color);
                }
                helpList.addRow(row);
            }
        }
    }

    /**
     * Returns a copyable command or API snippet for five topics and null for all others, including
     * "api.events". A null result skips the example block.
     */
    private String helpExample(String topic) {
        return switch (topic) {
            case "command.normal" -> "doom gateway open runestone_gate";
            case "command.quest" -> "doom gateway open quest_profile 100 70 -250 exact force";
            case "api.player" -> playerApiExample();
            case "api.quest" -> questApiExample();
            case "api.regions" -> coordinateApiExample();
            default -> null;
        };
    }

    /**
     * Java text blocks strip the common indentation, so the snippet starts at column 0 and its
     * continuation lines keep a four-space indent.
     */
    private static String playerApiExample() {
        return """
                GatewayApi.open(GatewaySpawnRequest.builder(level, pos, "runestone_gate")
                    .owner(player.getUUID())
                    .sourceId("my_mod:player_quest")
                    .build());""";
    }

    private static String questApiExample() {
        return """
                GatewayApi.open(GatewaySpawnRequest.builder(level, pos, "runestone_gate")
                    .source(GatewaySpawnRequest.Source.API)
                    .sourceId("my_mod:quest")
                    .respectPortalLimits(false)
                    .build());""";
    }

    private static String coordinateApiExample() {
        return """
                GatewayApi.open(GatewaySpawnRequest.builder(level, pos, "runestone_gate")
                    .sourceId("my_mod:scripted_encounter")
                    .respectCoordinateBounds(true)
                    .build());""";
    }

    /**
     * Intervals are shown as whole minutes rounded down, with a floor of 1. For example, 150 s
     * shows as 2, and both 90 s and 30 s show as 1.
     */
    private WidgetListWidget.Row automaticRow(GatewayConfig.AutomaticGatewayRule rule, int rowWidth) {
        int minutesMin = Math.max(1, rule.getMinIntervalSeconds() / 60);
        int minutesMax = Math.max(1, rule.getMaxIntervalSeconds() / 60);
        String trigger = Component.translatable("doom.menu.automatic.rule.trigger."
                + rule.getTriggerMode().name().toLowerCase(Locale.ROOT)).getString();
        String scope = Component.translatable("doom.menu.automatic.rule.scope."
                + rule.getEventScope().name().toLowerCase(Locale.ROOT)).getString();
        String cycle;
        // Timer modes that use a chance show one interval, other timer modes show a min–max range.
        // Non-timer modes show exploration distance the same way.
        if (rule.getTriggerMode().isTimer()) {
            cycle = rule.getTriggerMode().usesChance()
                    ? minutesMin + " min"
                    : minutesMin + "–" + minutesMax + " min";
        } else {
            cycle = rule.getTriggerMode().usesChance()
                    ? Component.translatable("doom.menu.automatic.rule.summary.blocks",
                    rule.getMinExplorationDistanceBlocks()).getString()
                    : Component.translatable("doom.menu.automatic.rule.summary.block_range",
                    rule.getMinExplorationDistanceBlocks(), rule.getMaxExplorationDistanceBlocks()).getString();
        }
        // Text is capped at rowWidth - 140 px so it stays left of the Edit button at rowWidth -
        // 116.
        int textWidth = Math.max(80, rowWidth - 140);
        int scopeColor = rule.getEventScope() == GatewayConfig.AutomaticGatewayRule.EventScope.SERVER
                ? 0xFF8CCDF0 : 0xFFC5B0EF;
        int triggerColor = rule.getTriggerMode().isTimer() ? 0xFFFFCF81 : 0xFF88DBAC;
        // The parts and colours arrays pair index for index, and automationSummary reads
        // `colors[i]` for `parts[i]`.
        Component title = automationSummary(rule.isEnabled(), textWidth,
                new String[]{rule.isEnabled() ? "● " : "○ ", rule.getId(), "  ·  ", rule.getProfileId()},
                new int[]{0xFF88DBAC, 0xFFE2E5EA, 0xFFA0A8B4, 0xFFA0A8B4});
        Component details = automationSummary(rule.isEnabled(), textWidth,
                new String[]{scope, "  ·  ", trigger, "  ·  ", cycle,
                        rule.getTriggerMode().usesChance() ? "  ·  " + rule.getTriggerChancePercent() + "%" : ""},
                new int[]{scopeColor, 0xFFA0A8B4, triggerColor, 0xFFA0A8B4, triggerColor, 0xFFC5B0EF});
        WidgetListWidget.Row row = new WidgetListWidget.Row();
        row.label(title, 10, 4, 0xFFE2E5EA);
        row.label(details, 10, 18, 0xFFE2E5EA);
        row.add(Button.builder(Component.translatable("doom.menu.edit"), b ->
                        minecraft.gui.setScreen(new AutomaticRuleEditorScreen(editing,
                                new GatewayConfigScreen(editing, Tab.AUTOMATION), rule)))
                .bounds(0, 0, 86, 20).build(), rowWidth - 116, 4);
        row.add(Button.builder(Component.literal("×"), b -> confirmRuleDelete(rule))
                .bounds(0, 0, 20, 20).build(), rowWidth - 25, 4);
        return row;
    }

    /**
     * Appends the parts left to right within `maxWidth`. The first part that does not fully fit is
     * truncated and ends the summary. For example, with 100 px and parts of 12, 60 and 40 px, the
     * third is cut to at most 28 px. Disabled rules draw every part in the same grey.
     */
    private Component automationSummary(boolean enabled, int maxWidth, String[] parts, int[] colors) {
        MutableComponent summary = Component.literal("");
        int remaining = maxWidth;
        for (int i = 0; i < parts.length && remaining > 0; i++) {
            String visible = font.plainSubstrByWidth(parts[i], remaining);
            int color = enabled ? colors[i] : 0xFFA0A8B4;
            summary.append(Component.literal(visible).withStyle(style ->
                    style.withColor(color & 0xFF_FFFF)));
            remaining -= font.width(visible);
            if (!visible.equals(parts[i])) {
                break;
            }
        }
        return summary;
    }

    /**
     * Cancel returns to a fresh Automation-tab screen. Confirming removes this rule object from
     * the list and reopens the tab.
     */
    private void confirmRuleDelete(GatewayConfig.AutomaticGatewayRule rule) {
        GatewayConfigScreen parent = new GatewayConfigScreen(editing, Tab.AUTOMATION);
        minecraft.gui.setScreen(new DoomConfirmScreen(
                Component.translatable("doom.menu.confirm.rule.title"),
                Component.translatable("doom.menu.confirm.rule.text", rule.getId()),
                parent,
                () -> {
                    editing.getAutomaticGateways().getRules().remove(rule);
                    minecraft.gui.setScreen(new GatewayConfigScreen(editing, Tab.AUTOMATION));
                }));
    }

    /**
     * Tries "automatic", then "automatic_2", "automatic_3" and so on; "automatic_1" is never
     * produced. Each candidate is checked against every rule id through hasRule.
     */
    private String uniqueRuleId() {
        int suffix = 1;
        String candidate = "automatic";
        while (hasRule(candidate)) {
            suffix++;
            candidate = "automatic_" + suffix;
        }
        return candidate;
    }

    private boolean hasRule(String id) {
        for (GatewayConfig.AutomaticGatewayRule rule : editing.getAutomaticGateways().getRules()) {
            if (rule.getId().equals(id)) return true;
        }
        return false;
    }

    /**
     * Save and Cancel split the content width equally, with an 8 px gap between them.
     */
    private void addFooter() {
        int gap = 8;
        int buttonW = (contentRight() - contentLeft() - gap) / 2;
        addDrawableChild(Button.builder(Component.translatable("doom.menu.save"), b -> {
            try {
                // Any of these checks can throw IllegalArgumentException, which the catch turns
                // into a message screen over this editor without sending anything.
                editing.validateAndNormalize();
                editing.validateEquipmentEligibility();
                // Item component validation needs a connected world's registries, so saving from
                // outside a world is reported as a validation error.
                if (minecraft.level == null) {
                    throw new IllegalArgumentException("No connected world registries.");
                }
                editing.validateItemComponents(minecraft.level.registryAccess());
                // Set just before sending, so handleSaveFeedback can find this draft when the
                // reply arrives.
                pendingSave = this;
                // The exported config is sent in chunks of at most 256 KiB each.
                for (String part : ConfigSaveTransfer.split(editing.exportToJson(), 256 * 1024)) {
                    ClientPlayNetworking.send(new SaveConfigC2SPayload(part));
                }
                // The editor closes right after sending. It only reappears if the reply is a
                // conflict or an error.
                close();
            } catch (IllegalArgumentException e) {
                // Cleared here as well, so a failure after `pendingSave` was set does not leave a
                // stale draft waiting.
                pendingSave = null;
                minecraft.gui.setScreen(new DoomMessageScreen(this,
                        Component.translatable("doom.menu.validation.title"),
                        Component.literal(e.getMessage())));
            }
        }).bounds(contentLeft(), footerButtonY(), buttonW, 20).build());
        // Cancel sends nothing and leaves `pendingSave` untouched.
        addDrawableChild(Button.builder(Component.translatable("doom.menu.cancel"), b -> close())
                .bounds(contentLeft() + buttonW + gap, footerButtonY(), buttonW, 20).build());
    }

    @Override
    protected void renderContentBackground(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        // The panel surface starts at y 82, and the section bar spans 84–106, where each tab's
        // hint text is drawn at y 91.
        DoomUi.surface(ctx, contentLeft(), 82, contentRight(), contentBottom());
        DoomUi.sectionBar(ctx, contentLeft() + 2, 84, contentRight() - 2, 106);
    }

    @Override
    protected void renderForeground(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        drawMenuTitle(ctx);
        ctx.text(font, Component.translatable("doom.menu.subtitle"), panelLeft() + 18, 32, 0xFFA0A8B4, false);
        int tabGap = 4;
        // Same width formula as addTabs, without its 78 px floor. The 4 px underline at y 72–76
        // sits just below the tab buttons, which end at 48 + 22 = 70.
        int tabWidth = (contentRight() - contentLeft()
                - tabGap * (Tab.values().length - 1)) / Tab.values().length;
        int activeTabLeft = contentLeft() + tab.ordinal() * (tabWidth + tabGap);
        ctx.fill(activeTabLeft, 72, activeTabLeft + tabWidth, 76, 0xFFCB3542);
        switch (tab) {
            case GENERAL -> {
                ctx.text(font, Component.translatable("doom.menu.global.subtitle"), contentLeft() + 10, 91, 0xFFE39499, false);
                drawRightLabel(ctx, "doom.menu.global.opening_ticks", fieldX - 10, 123);
                drawRightLabel(ctx, "doom.menu.global.wave_pause_ticks", fieldX - 10, 157);
                drawRightLabel(ctx, "doom.menu.global.leash_range", fieldX - 10, 191);
                drawRightLabel(ctx, "doom.menu.global.player_portal_limit", fieldX - 10, 229);
                drawRightLabel(ctx, "doom.menu.global.nearby_gateway_limit", fieldX - 10, 299);
                drawRightLabel(ctx, "doom.menu.global.nearby_gateway_radius", fieldX - 10, 333);
            }
            case PROFILES -> ctx.text(font, Component.translatable("doom.menu.profiles.hint"), contentLeft() + 10, 91, 0xFFE39499, false);
            case AUTOMATION -> ctx.text(font, Component.translatable("doom.menu.automatic.hint"), contentLeft() + 10, 91, 0xFFE39499, false);
            case HELP -> ctx.text(font, Component.translatable("doom.menu.help.hint"), contentLeft() + 10, 91, 0xFFE39499, false);
        }
        drawContextHelp(ctx, mouseX, mouseY);
    }

    private void drawRightLabel(GuiGraphicsExtractor ctx, String key, int rightX, int y) {
        Component text = Component.translatable(key);
        ctx.text(font, text, rightX - font.width(text), y, 0xFFE2E5EA, false);
    }

    /**
     * The hover bands bracket the matching widgets from layoutGeneral and layoutAutomation, for
     * example 216–250 around the field at 224 and 130–158 around the toggle at 134. The help bar
     * is drawn at y 438 only while the pointer is inside the content columns.
     */
    private void drawContextHelp(GuiGraphicsExtractor ctx, int mouseX, int mouseY) {
        String key = null;
        if (mouseX >= contentLeft() && mouseX <= contentRight()) {
            if (tab == Tab.GENERAL) {
                if (mouseY >= 216 && mouseY <= 250) key = "doom.menu.global.player_portal_limit.help";
                else if (mouseY >= 260 && mouseY <= 286) key = "doom.menu.global.nearby_gateway_limit_enabled.help";
                else if (mouseY >= 288 && mouseY <= 322) key = "doom.menu.global.nearby_gateway_limit.help";
                else if (mouseY >= 323 && mouseY <= 357) key = "doom.menu.global.nearby_gateway_radius.help";
                else if (mouseY >= 392 && mouseY <= 416) key = "doom.menu.global.creative_presence.help";
            } else if (tab == Tab.AUTOMATION) {
                if (mouseY >= 130 && mouseY <= 158) key = "doom.menu.automatic.creative.help";
            }
        }
        if (key != null) {
            drawContextHelpBarAt(ctx, key, 438);
        }
    }

    /**
     * Escape closes the editor without sending a save.
     */
    @Override public boolean shouldCloseOnEsc() { return true; }
}
