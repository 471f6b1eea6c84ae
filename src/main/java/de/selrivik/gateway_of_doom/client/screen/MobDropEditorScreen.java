/*
 * Edits the mob drop list of one difficulty profile inside a GatewayConfig, changing its entries
 * in place. layout builds a scrolling list with one row per entry, plus add and back buttons. Row
 * widgets write straight into their entry. Add and remove change the list itself, then rebuild the
 * whole layout so rows and indexes line up again.
 */
package de.selrivik.gateway_of_doom.client.screen;

import de.selrivik.gateway_of_doom.config.GatewayConfig;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Editor for the per-difficulty mob drops (mob → drop chance). */
public class MobDropEditorScreen extends BaseMenuScreen {

    private final GatewayConfig editing;
    private final Screen parent;
    private final String diff;
    /**
     * Looked up once from editing.getProfile(diff); every edit on this screen goes to this object.
     */
    private final GatewayConfig.DifficultyConfig dc;
    private WidgetListWidget list;

    public MobDropEditorScreen(GatewayConfig editing, Screen parent, String diff) {
        super(Component.translatable("doom.menu.mobdrop.title"));
        this.editing = editing;
        this.parent = parent;
        this.diff = diff;
        this.dc = editing.getProfile(diff);
    }

    @Override
    protected void layout() {
        int listTop = contentTop() + 18;
        int footerY = footerButtonY();
        // Height spans from 18 px below the content top to 12 px above the footer, but never less
        // than 24 px.
        list = new WidgetListWidget(this.minecraft, this.width,
                Math.max(24, footerY - listTop - 12), listTop, 24, 320);
        for (int i = 0; i < dc.getMobDrops().size(); i++) list.addRow(buildRow(i));
        this.addDrawableChild(list);

        int cx = this.width / 2;
        this.addDrawableChild(Button.builder(Component.translatable("doom.menu.mobdrop.add"), b -> {
            // New entries start as a zombie with a 5 percent chance.
            dc.getMobDrops().add(new GatewayConfig.MobDropEntry("minecraft:zombie", 5.0));
            refresh();
        }).bounds(cx - 155, footerY, 150, 20).build());
        this.addDrawableChild(Button.builder(Component.translatable("doom.menu.back"),
                b -> this.minecraft.gui.setScreen(parent)).bounds(cx + 5, footerY, 150, 20).build());
    }

    private WidgetListWidget.Row buildRow(int index) {
        GatewayConfig.MobDropEntry entry = dc.getMobDrops().get(index);
        WidgetListWidget.Row row = new WidgetListWidget.Row();
        // The picker gets the mob types of every entry in this list, and its callback writes the
        // chosen type into this entry.
        row.add(Button.builder(ScreenHelpers.mobName(entry.getMobType()), b ->
                        this.minecraft.gui.setScreen(Pickers.mobs(this,
                                dc.getMobDrops().stream().map(GatewayConfig.MobDropEntry::getMobType).toList(),
                                entry::setMobType)))
                .bounds(0, 0, 200, 18).build(), 12, 3);
        EditBox chanceField = ScreenHelpers.field(this.font, 0, 0, 55, 18, fmt(entry.getDropChancePercent()));
        // The entry's current chance is passed to parseDouble as the fallback value.
        chanceField.setResponder(s -> entry.setDropChancePercent(ScreenHelpers.parseDouble(s, entry.getDropChancePercent())));
        row.add(chanceField, 220, 3);
        // The index is fixed when the row is built, so refresh must rebuild all rows after a
        // removal.
        row.add(Button.builder(Component.literal("\u2715"), b -> { dc.getMobDrops().remove(index); refresh(); })
                .bounds(0, 0, 18, 20).build(), 290, 2);
        return row;
    }

    private static String fmt(double d) {
        // Whole numbers drop the decimal part, so 5.0 shows as "5" and 2.5 as "2.5".
        return d == Math.floor(d) ? String.valueOf((long) d) : String.valueOf(d);
    }

    private void refresh() { this.rebuildLayout(); }

    @Override
    protected void renderForeground(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        drawMenuTitle(ctx);
        ctx.centeredText(this.font, Component.translatable("doom.menu.mobdrop.header"),
                this.width / 2, contentTop() + 4, 0xFFE39499);
    }
}
