/*
 * Shows the waves of one difficulty profile as rows, each with its number, mob count and effective
 * time limit, an edit button that opens the detail screen, and a remove button. Adding or removing
 * a wave changes the profile directly and then rebuilds the layout, so the rows are recreated from
 * the current wave list.
 */
package de.selrivik.gateway_of_doom.client.screen;

import de.selrivik.gateway_of_doom.config.GatewayConfig;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class WaveEditorScreen extends BaseMenuScreen {
    private final GatewayConfig editing;
    private final Screen parent;
    private final String diff;
    /**
     * Looked up once in the constructor, so every row and button works on this one profile object.
     */
    private final GatewayConfig.DifficultyConfig dc;
    private WidgetListWidget list;

    public WaveEditorScreen(final GatewayConfig editing, final Screen parent, final String diff) {
        super(Component.translatable("doom.menu.section.waves"));
        this.editing = editing;
        this.parent = parent;
        this.diff = diff;
        dc = editing.getProfile(diff);
    }

    @Override protected void layout() {
        int listTop = contentTop() + 8;
        int footerY = footerButtonY();
        // Height is the gap between the list top and the footer minus a 12 margin, floored at 26,
        // e.g. listTop 48 and footer 200 give 140.
        list = new WidgetListWidget(minecraft, width, Math.max(26, footerY - listTop - 12), listTop, 26, 320);
        for (int i = 0; i < dc.getWaves().size(); i++) list.addRow(buildRow(i));
        addDrawableChild(list);
        int cx = width / 2;
        addDrawableChild(Button.builder(Component.translatable("doom.menu.wave.add"), b -> { dc.addWave(); refresh(); })
                .bounds(cx - 155, footerY, 150, 20).build());
        addDrawableChild(Button.builder(Component.translatable("doom.menu.back"), b -> minecraft.gui.setScreen(parent))
                .bounds(cx + 5, footerY, 150, 20).build());
    }

    private WidgetListWidget.Row buildRow(int index) {
        GatewayConfig.WaveData wd = dc.getWaves().get(index);
        // A limit of zero or below falls back to the profile default, so 0 with a default of 60
        // shows 60.
        int sec = wd.getTimeLimitSeconds() > 0 ? wd.getTimeLimitSeconds() : dc.getDefaultWaveTimeLimitSeconds();
        Component label = Component.translatable("doom.menu.wave.row", index + 1, wd.getMobs().size(), sec);
        WidgetListWidget.Row row = new WidgetListWidget.Row();
        row.label(label, 7, 8, 0xFFE2E5EA);
        row.add(Button.builder(Component.translatable("doom.menu.edit"),
                b -> minecraft.gui.setScreen(new WaveDetailScreen(editing, this, diff, index)))
                .bounds(0, 0, 90, 20).build(), 175, 2);
        // The lambda captures this row's index, which stays correct only because refresh rebuilds
        // every row after a removal shifts later waves down.
        row.add(Button.builder(Component.literal("✕"), b -> { dc.removeWave(index); refresh(); })
                .bounds(0, 0, 20, 20).build(), 295, 2);
        return row;
    }

    private void refresh() { rebuildLayout(); }

    @Override protected void renderForeground(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        drawMenuTitle(ctx);
    }
}
