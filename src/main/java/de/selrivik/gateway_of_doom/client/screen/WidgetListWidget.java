/*
 * Scrolling list whose rows hold any widgets and text labels at fixed offsets from each row's
 * top-left corner. The list is narrowed to the row width plus 12 pixels for the scrollbar and
 * centred horizontally. addRow stamps the list's row size onto each row before adding it. When a
 * row is drawn, it optionally paints a card, draws its labels, then moves each widget to its row
 * position and renders it, so widgets follow scrolling. The list background and separators are
 * suppressed, and clipping covers exactly the list bounds.
 */
package de.selrivik.gateway_of_doom.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;

public class WidgetListWidget extends ContainerObjectSelectionList<WidgetListWidget.Row> {
    private final int rowWidth;
    private final int rowHeight;

    public WidgetListWidget(Minecraft client, int width, int height, int y, int itemHeight, int rowWidth) {
        // For example, an 800-wide screen with rowWidth 450 gives a list 462 wide at x = (800 -
        // 462) / 2 = 169.
        super(client, Math.min(width, rowWidth + 12), height, y, itemHeight);
        this.rowWidth = rowWidth;
        this.rowHeight = itemHeight;
        this.setX((width - this.getWidth()) / 2);
    }

    public Row addRow(Row row) {
        row.renderWidth = this.rowWidth;
        row.renderHeight = this.rowHeight;
        this.addEntry(row);
        return row;
    }

    public void clearRows() {
        this.clearEntries();
    }

    public int getRowWidth() {
        return rowWidth;
    }

    @Override
    protected void extractListBackground(GuiGraphicsExtractor context) {
        // No list background.
    }

    @Override
    protected void extractListSeparators(GuiGraphicsExtractor context) {
        // No list separators.
    }

    @Override
    protected void enableScissor(GuiGraphicsExtractor context) {
        // Clips to the list rectangle so rows scrolled partly out of view are cut off at its
        // edges.
        context.enableScissor(this.getX(), this.getY(), this.getRight(), this.getBottom());
    }

    @Override
    protected int scrollBarX() {
        // Places the scrollbar 8 pixels inside the right edge, within the 12-pixel margin added to
        // the width.
        return this.getX() + this.getWidth() - 8;
    }

    public static class Row extends ContainerObjectSelectionList.Entry<Row> {
        private final List<AbstractWidget> widgets = new ArrayList<>();
        /**
         * Each offset is paired with the widget at the same index; add keeps both lists in step.
         */
        private final List<int[]> offsets = new ArrayList<>();
        private final List<Label> labels = new ArrayList<>();
        /**
         * Plain rows skip the card background.
         */
        private boolean decorated = true;

        public Row plain() {
            this.decorated = false;
            return this;
        }

        /**
         * These defaults apply only until addRow overwrites them with the list's sizes.
         */
        private int renderWidth = 320;
        private int renderHeight = 24;

        public Row add(AbstractWidget w, int offX, int offY) {
            widgets.add(w);
            offsets.add(new int[]{offX, offY});
            return this;
        }

        public Row label(Component text, int offX, int offY, int color) {
            // A fixed label is wrapped in a constant supplier. dynamicLabel suppliers are
            // evaluated again on every draw.
            return dynamicLabel(() -> text, offX, offY, color);
        }

        public Row dynamicLabel(Supplier<Component> text, int offX, int offY, int color) {
            labels.add(new Label(text, offX, offY, color));
            return this;
        }

        @Override
        public List<? extends GuiEventListener> children() {
            // Returning the widgets here lets them receive input and narration as children of the
            // row.
            return widgets;
        }

        @Override
        public List<? extends NarratableEntry> narratables() {
            return this.widgets;
        }

        @Override
        public void extractContent(GuiGraphicsExtractor ctx, int mouseX, int mouseY, boolean hovered,
                                   float partialTick) {
            int x = this.getX();
            int y = this.getY();

            if (this.decorated) {
                // The card is inset 1 pixel at the sides and 2 at the bottom, and drawn
                // highlighted while hovered.
                DoomUi.card(ctx, x + 1, y + 1, x + renderWidth - 1, y + renderHeight - 2, hovered);
            }

            for (Label label : labels) {
                ctx.text(Minecraft.getInstance().font, label.text.get(), x + label.offX, y + label.offY,
                        label.color, true);
            }

            for (int i = 0; i < widgets.size(); i++) {
                AbstractWidget w = widgets.get(i);
                int[] off = offsets.get(i);
                // Positions are reset on every draw because the row's y changes with scrolling.
                // Whatever bounds a widget was built with, such as 0, 0, are overwritten here.
                w.setX(x + off[0]);
                w.setY(y + off[1]);
                w.extractRenderState(ctx, mouseX, mouseY, partialTick);
            }
        }

        private record Label(Supplier<Component> text, int offX, int offY, int color) {
        }
    }
}
