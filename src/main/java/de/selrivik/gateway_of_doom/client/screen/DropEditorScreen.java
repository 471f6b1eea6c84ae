/*
 * Edits one difficulty profile's loot settings in place: the chest drop chance as a percentage,
 * three on/off toggles, and the list of loot tables injected into chests. Each widget writes
 * straight into the profile object fetched in the constructor, with no separate save step on this
 * screen. Adding or removing a table calls refresh, which rebuilds the whole layout so the list is
 * re-read from the profile. The per-mob button opens a child screen and passes this screen as its
 * parent.
 */
package de.selrivik.gateway_of_doom.client.screen;

import de.selrivik.gateway_of_doom.config.GatewayConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Loot editor: chest injection of loot tables and - via {@link MobDropEditorScreen} - per-mob drops. */
public class DropEditorScreen extends BaseMenuScreen {
    private final GatewayConfig editing;
    private final Screen parent;
    private final String diff;
    /**
     * Profile resolved once from the diff key; every widget reads and writes this object rather
     * than looking it up again.
     */
    private final GatewayConfig.DifficultyConfig dc;
    private WidgetListWidget list;
    private EditBox addTableField;

    public DropEditorScreen(GatewayConfig editing, Screen parent, String diff) {
        super(Component.translatable("doom.menu.section.drops"));
        this.editing = editing;
        this.parent = parent;
        this.diff = diff;
        this.dc = editing.getProfile(diff);
    }

    @Override
    protected void layout() {
        int cx = this.width / 2;
        int top = contentTop() + 8;
        int footerY = footerButtonY();
        // Positions are counted back from the footer, with the picker button 62 pixels above Back
        // and the manual entry row 36 above, so both stay clear of the footer whatever the window
        // height.
        int pickerY = footerY - 62;
        int manualY = footerY - 36;
        int listTop = top + 114;

        // Chest drops
        EditBox chest = ScreenHelpers.field(this.font, cx + 10, top, 60, 18, fmt(dc.getChestDropChance() * 100));
        // The field shows and accepts a percentage while the profile stores a fraction, so 0.25
        // displays as "25" and typing 40 stores 0.4; text that fails to parse falls back to the
        // current percentage.
        chest.setResponder(s -> dc.setChestDropChance(ScreenHelpers.parseDouble(s, dc.getChestDropChance() * 100) / 100.0));
        this.addDrawableChild(chest);

        // Enable toggles
        this.addDrawableChild(CycleButton.onOffBuilder(dc.isChestDropsEnabled())
                .create(cx - 155, top + 24, 150, 20, Component.translatable("doom.menu.drop.chest_enabled"),
                        (btn, val) -> dc.setChestDropsEnabled(val)));
        this.addDrawableChild(CycleButton.onOffBuilder(dc.isMobDropsEnabled())
                .create(cx + 5, top + 24, 150, 20, Component.translatable("doom.menu.drop.mob_enabled"),
                        (btn, val) -> dc.setMobDropsEnabled(val)));
        this.addDrawableChild(CycleButton.onOffBuilder(dc.isInjectIntoAllChests())
                .create(cx - 155, top + 48, 150, 20, Component.translatable("doom.menu.drop.all_chests"),
                        (btn, val) -> dc.setInjectIntoAllChests(val)));

        // Per-mob drop editor
        this.addDrawableChild(Button.builder(
                        Component.translatable("doom.menu.drop.edit_mobs", dc.getMobDrops().size()),
                        b -> minecraft.gui.setScreen(new MobDropEditorScreen(editing, this, diff)))
                .bounds(cx + 5, top + 48, 150, 20).build());

        // Loot-table list: enough vertical space for several rows
        // while keeping both add actions above the footer.
        list = new WidgetListWidget(minecraft, this.width, Math.max(26, pickerY - listTop - 8), listTop, 26, 340);
        // Rows come from a copy of the profile's table list taken each time layout runs, so every
        // rebuild reflects the latest adds and removals.
        List<String> tables = new ArrayList<>(dc.getChestLootTables());
        for (String t : tables) list.addRow(buildRow(t));
        this.addDrawableChild(list);

        // Both add actions sit above Back, keeping the footer area tidy.
        this.addDrawableChild(Button.builder(Component.translatable("doom.menu.drop.pick_table"),
                        b -> minecraft.gui.setScreen(Pickers.lootTables(this, dc.getChestLootTables(), dc::addChestLootTable)))
                .bounds(cx - 155, pickerY, 310, 20).build());
        // The manual field is created empty whenever layout runs, so a rebuild after adding clears
        // the typed name.
        addTableField = ScreenHelpers.field(this.font, cx - 155, manualY, 230, 18, "");
        this.addDrawableChild(addTableField);
        this.addDrawableChild(Button.builder(Component.translatable("doom.menu.drop.add_table"), b -> {
            String t = addTableField.getValue().trim();
            // Blank or whitespace-only input is ignored; otherwise the trimmed name goes to
            // addChestLootTable and the screen is rebuilt so the new row appears.
            if (!t.isEmpty()) { dc.addChestLootTable(t); refresh(); }
        }).bounds(cx + 80, manualY - 1, 75, 20).build());

        this.addDrawableChild(Button.builder(Component.translatable("doom.menu.back"),
                b -> minecraft.gui.setScreen(parent)).bounds(cx - 100, footerY, 200, 20).build());
    }

    /**
     * Builds one list row: the readable table name followed by the raw id in gray, and a remove
     * button at x 315 that deletes this exact id from the profile and rebuilds.
     */
    private WidgetListWidget.Row buildRow(String table) {
        WidgetListWidget.Row row = new WidgetListWidget.Row();
        Component label = Component.literal(ScreenHelpers.lootTableName(table))
                .append(Component.literal("  " + table).withStyle(ChatFormatting.GRAY));
        row.label(label, 12, 8, 0xFFE2E5EA);
        row.add(Button.builder(Component.literal("✕"), b -> {
            dc.removeChestLootTable(table); refresh();
        }).bounds(0, 0, 20, 20).build(), 315, 2);
        return row;
    }

    /**
     * Whole numbers print without a decimal part, e.g. 25.0 becomes "25", while 12.5 stays "12.5".
     */
    private static String fmt(double d) { return d == Math.floor(d) ? String.valueOf((long) d) : String.valueOf(d); }

    /**
     * Edits refresh by rebuilding the full layout instead of patching widgets, which also updates
     * labels computed at layout time such as the mob-drop count.
     */
    private void refresh() {
        rebuildLayout();
    }

    @Override
    protected void renderForeground(GuiGraphicsExtractor ctx, int mx, int my, float delta) {
        int cx = this.width / 2; int top = contentTop() + 8;
        drawMenuTitle(ctx);
        Component t = Component.translatable("doom.menu.drop.chest_chance");
        // The chance label is right-aligned to end at cx + 6, just left of the input field at cx +
        // 10, and sits 5 pixels down to line up with the field's text.
        ctx.text(this.font, t, cx + 6 - this.font.width(t), top + 5, 0xFFE39499, false);
        // The header sits at top + 96, just above the list, which starts at top + 114.
        ctx.centeredText(this.font, Component.translatable("doom.menu.drop.tables_header"), cx, top + 96, 0xFFE39499);
    }
}
