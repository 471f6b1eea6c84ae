/*
 * Edits one wave of a difficulty profile in place: a time-limit field, a scrolling list with one
 * row per mob entry, and buttons to add a mob or go back. Every field and picker writes straight
 * into the WaveData taken from the profile, so changes are live in the shared GatewayConfig
 * object. Adding or removing a mob calls rebuildLayout, which runs layout again and rebuilds all
 * rows from the current mob list. Back only switches to the parent screen.
 */
package de.selrivik.gateway_of_doom.client.screen;

import de.selrivik.gateway_of_doom.config.GatewayConfig;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class WaveDetailScreen extends BaseMenuScreen {

    private final GatewayConfig    editing;
    private final Screen           parent;
    private final String           diff;
    private final int              waveIndex;
    /**
     * dc and wave are looked up once in the constructor, so waveIndex must be a valid index into
     * that profile's waves.
     */
    private final GatewayConfig.DifficultyConfig dc;
    private final GatewayConfig.WaveData         wave;

    private WidgetListWidget list;

    public WaveDetailScreen(GatewayConfig editing, Screen parent, String diff, int waveIndex) {
        super(Component.translatable("doom.menu.wave.detail_title", waveIndex + 1));
        this.editing   = editing;
        this.parent    = parent;
        this.diff      = diff;
        this.waveIndex = waveIndex;
        this.dc        = editing.getProfile(diff);
        this.wave      = dc.getWaves().get(waveIndex);
    }

    @Override
    protected void layout() {
        int cx = width / 2;
        int timerY = contentTop() + 10;
        EditBox timer = ScreenHelpers.field(font, cx + 10, timerY,
                60, 18, String.valueOf(wave.getTimeLimitSeconds()));
        // The current limit is passed to parseInt as the fallback value.
        timer.setResponder(s -> wave.setTimeLimitSeconds(ScreenHelpers.parseInt(s, wave.getTimeLimitSeconds())));
        addDrawableChild(timer);

        int listTop = timerY + 38;
        int footerY = footerButtonY();
        // The list is never shorter than 24 pixels, so at least one 24-pixel row fits on a small
        // window. Rows are 450 wide.
        list = new WidgetListWidget(minecraft, width, Math.max(24, footerY - listTop - 12),
                listTop, 24, 450);
        for (int i = 0; i < wave.getMobs().size(); i++) list.addRow(buildRow(i));
        addDrawableChild(list);

        addDrawableChild(Button.builder(Component.translatable("doom.menu.wave.add_mob"), b -> {
            // A new entry defaults to one zombie, and the rebuild adds its row.
            wave.getMobs().add(new GatewayConfig.WaveEntry("minecraft:zombie", 1));
            refresh();
        }).bounds(cx - 155, footerY, 150, 20).build());
        addDrawableChild(Button.builder(Component.translatable("doom.menu.back"), b -> minecraft.gui.setScreen(parent))
                .bounds(cx + 5, footerY, 150, 20).build());
    }

    /**
     * Each row captures its entry and its index at build time; the buttons and fields act on those
     * captured values.
     */
    private WidgetListWidget.Row buildRow(int index) {
        GatewayConfig.WaveEntry entry = wave.getMobs().get(index);
        WidgetListWidget.Row row = new WidgetListWidget.Row();

        // The picker gets every mob type currently in the wave and writes the choice back through
        // setMobType.
        row.add(Button.builder(ScreenHelpers.mobName(entry.getMobType()),
                        b -> minecraft.gui.setScreen(Pickers.mobs(this,
                                wave.getMobs().stream().map(GatewayConfig.WaveEntry::getMobType).toList(),
                                entry::setMobType)))
                .bounds(0, 0, 210, 18).build(),
                12, 3);

        EditBox countField = ScreenHelpers.field(font, 0, 0,
                50, 18, String.valueOf(entry.getCount()));
        // The count is held at a minimum of 1.
        countField.setResponder(s -> entry.setCount(Math.max(1, ScreenHelpers.parseInt(s, entry.getCount()))));
        row.add(countField, 230, 3);

        row.add(Button.builder(Component.literal("✕"), b -> {
            // Removal uses the index captured when the row was built. The rebuild that follows
            // gives the remaining rows fresh indices, so later removals hit the right entry.
            wave.getMobs().remove(index);
            refresh();
        }).bounds(0, 0, 18, 20).build(), 416, 2);

        // The settings screen gets this screen as its parent and edits the entry's settings object
        // directly.
        row.add(Button.builder(Component.translatable("doom.menu.mob_settings.open"), b ->
                        minecraft.gui.setScreen(new MobEntryEditorScreen(this, entry.getMobType(), entry.getSettings())))
                .bounds(0, 0, 118, 20).build(), 290, 2);
        return row;
    }

    private void refresh() {
        rebuildLayout();
    }

    @Override
    protected void renderForeground(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        drawMenuTitle(ctx);
        Component timerLabel = Component.translatable("doom.menu.wave.timer_label");
        int timerY = contentTop() + 10;
        // The label is right-aligned to end 4 pixels left of the timer field, which starts at cx +
        // 10.
        ctx.text(font, timerLabel, width / 2 + 6 - font.width(timerLabel), timerY + 5, 0xFFE39499, false);
        ctx.centeredText(font, Component.translatable("doom.menu.wave.mob_header"), width / 2, timerY + 28, 0xFFE39499);
    }
}
