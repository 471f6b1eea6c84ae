/*
 * Edits the list of failure debuffs of one difficulty profile. Each entry becomes a row in a
 * scrollable list: an effect button, amplifier and duration fields, and a remove button. Field
 * edits write straight into the entry objects. Add and remove change the list itself and then
 * request a rebuild, so the rows are recreated with matching indices before the next frame is
 * drawn. The effect button opens a picker from Pickers and passes the entry's setter to it.
 */
package de.selrivik.gateway_of_doom.client.screen;

import de.selrivik.gateway_of_doom.config.GatewayConfig;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * List of effects applied to the player when they fail.
 * An empty list means no penalty.
 */
public class DebuffEditorScreen extends BaseMenuScreen {

    private final GatewayConfig editing;
    private final Screen parent;
    private final String diff;
    private final GatewayConfig.DifficultyConfig dc;

    private WidgetListWidget list;

    public DebuffEditorScreen(GatewayConfig editing, Screen parent, String diff) {
        super(Component.translatable("doom.menu.section.debuffs"));
        this.editing = editing;
        this.parent = parent;
        this.diff = diff;
        this.dc = editing.getProfile(diff);
    }

    @Override
    protected void layout() {
        // Scrollable list of (effect, amplifier, duration) rows between the
        // header and the footer with Add / Back.
        int listTop = contentTop() + 18;          // leave room for the header
        int footerY = footerButtonY();
        // The list fills the space from listTop to 12 px above the footer buttons, but is never
        // shorter than 24.
        list = new WidgetListWidget(minecraft, width,
                Math.max(24, footerY - listTop - 12), listTop, 24, 340);
        // Rows are built in list order, so each row's index matches its entry's position.
        for (int i = 0; i < dc.getFailureDebuffs().size(); i++) list.addRow(buildRow(i));
        addDrawableChild(list);

        int cx = width / 2;
        // Appends a default entry with "minecraft:weakness", 0 and 30, then rebuilds so the new
        // row appears.
        addDrawableChild(Button.builder(Component.translatable("doom.menu.debuff.add"),
                        b -> { dc.getFailureDebuffs().add(new GatewayConfig.FailureDebuffEntry(
                                "minecraft:weakness", 0, 30)); refresh(); })
                .bounds(cx - 155, footerY, 150, 20).build());
        addDrawableChild(Button.builder(Component.translatable("doom.menu.back"),
                        b -> minecraft.gui.setScreen(parent))
                .bounds(cx + 5, footerY, 150, 20).build());
    }

    private WidgetListWidget.Row buildRow(int index) {
        GatewayConfig.FailureDebuffEntry e = dc.getFailureDebuffs().get(index);
        WidgetListWidget.Row row = new WidgetListWidget.Row();

        // The picker receives the effect IDs of every current entry and writes its choice through
        // this entry's setEffectId.
        row.add(Button.builder(ScreenHelpers.effectName(e.getEffectId()),
                b -> minecraft.gui.setScreen(Pickers.effects(this,
                        dc.getFailureDebuffs().stream().map(
                                GatewayConfig.FailureDebuffEntry::getEffectId).toList(),
                        e::setEffectId)))
                .bounds(0, 0, 165, 18).build(), 12, 3);
        EditBox amp = ScreenHelpers.field(font, 0, 0, 40, 18, String.valueOf(e.getAmplifier()));
        // Text that does not parse keeps the current amplifier, and negative values are clamped to
        // 0.
        amp.setResponder(s -> e.setAmplifier(Math.max(0, ScreenHelpers.parseInt(s, e.getAmplifier()))));
        row.add(amp, 185, 3);
        EditBox dur = ScreenHelpers.field(font, 0, 0, 50, 18, String.valueOf(e.getDurationSeconds()));
        // The duration is clamped to at least 1, and unparsable text keeps the current value.
        dur.setResponder(s -> e.setDurationSeconds(Math.max(1, ScreenHelpers.parseInt(s, e.getDurationSeconds()))));
        row.add(dur, 231, 3);
        // Removes by the index captured when the row was built; the rebuild that follows renumbers
        // the remaining rows.
        row.add(Button.builder(Component.literal("✕"),
                b -> { dc.getFailureDebuffs().remove(index); refresh(); })
                .bounds(0, 0, 18, 20).build(), 312, 2);
        return row;
    }

    /**
     * Deferred through rebuildLayout, so the widgets are replaced between frames rather than
     * inside the click handler that triggered it.
     */
    private void refresh() {
        rebuildLayout();
    }

    @Override
    protected void renderForeground(GuiGraphicsExtractor ctx, int mouseX, int mouseY,
                                    float delta) {
        drawMenuTitle(ctx);

        // Column header for the rows, drawn just below contentTop, above the list, which starts 18
        // px lower.
        ctx.centeredText(font, Component.translatable("doom.menu.debuff.header"),
                width / 2, contentTop() + 4, 0xFFE39499);
    }
}
