// Stand-in for Minecraft's ContainerObjectSelectionList: a scrolling column of widget rows; lays them out, scrolls, routes input to them.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.AbstractContainerEventHandler;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class ContainerObjectSelectionList<E extends ContainerObjectSelectionList.Entry<E>> extends AbstractWidget
        implements ContainerEventHandler {
    private final int itemHeight;
    private final List<E> entries = new ArrayList<>();
    private double scrollAmount;
    private GuiEventListener focusedEntry;
    private boolean dragging;

    public ContainerObjectSelectionList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(0, y, width, height, Component.empty());
        this.itemHeight = itemHeight;
    }

    protected int addEntry(E entry) {
        entries.add(entry);
        return entries.size() - 1;
    }

    protected void clearEntries() {
        entries.clear();
        focusedEntry = null;
        setScrollAmount(0);
    }

    public int getRowWidth() {
        return 220;
    }

    public double scrollAmount() {
        return scrollAmount;
    }

    public void setScrollAmount(double amount) {
        scrollAmount = Math.clamp(amount, 0, Math.max(0, entries.size() * itemHeight + 4 - getHeight()));
    }

    protected void extractListBackground(GuiGraphicsExtractor graphics) {
    }

    protected void extractListSeparators(GuiGraphicsExtractor graphics) {
    }

    protected void enableScissor(GuiGraphicsExtractor graphics) {
        graphics.enableScissor(getX(), getY(), getRight(), getBottom());
    }

    protected int scrollBarX() {
        return getRight() - 6;
    }

    private void layOutEntries() {
        int left = getX() + getWidth() / 2 - getRowWidth() / 2;
        for (int i = 0; i < entries.size(); i++) {
            Entry<E> entry = entries.get(i);
            entry.x = left;
            entry.y = getY() + 4 - (int) scrollAmount + i * itemHeight;
            entry.width = getRowWidth();
            entry.height = itemHeight - 4;
        }
    }

    /**
     * Draws no scrollbar in this stub, unlike Minecraft's list, which draws one when the rows do
     * not fit.
     */
    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        layOutEntries();
        extractListBackground(graphics);
        enableScissor(graphics);
        for (Entry<E> entry : entries) {
            if (entry.y + entry.height >= getY() && entry.y <= getBottom()) {
                boolean hovered = isMouseOver(mouseX, mouseY) && entry.isMouseOver(mouseX, mouseY);
                entry.extractContent(graphics, mouseX, mouseY, hovered, partialTick);
            }
        }
        extractListSeparators(graphics);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        layOutEntries();
        return isMouseOver(event.x(), event.y()) && ContainerEventHandler.super.mouseClicked(event, doubled);
    }

    /**
     * Only forwards drags to the focused entry in this stub; Minecraft's list also scrolls when
     * its scrollbar is dragged.
     */
    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        return ContainerEventHandler.super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        setScrollAmount(scrollAmount - vertical * itemHeight / 2.0);
        return true;
    }

    @Override
    public void setFocused(boolean focused) {
        super.setFocused(focused);
        if (!focused) setFocused(null);
    }

    @Override
    public List<E> children() {
        return entries;
    }

    @Override
    public GuiEventListener getFocused() {
        return focusedEntry;
    }

    @Override
    public void setFocused(GuiEventListener entry) {
        if (focusedEntry != null && focusedEntry != entry) focusedEntry.setFocused(false);
        if (entry != null) entry.setFocused(true);
        focusedEntry = entry;
    }

    @Override
    public boolean isDragging() {
        return dragging;
    }

    @Override
    public void setDragging(boolean dragging) {
        this.dragging = dragging;
    }

    public abstract static class Entry<E extends Entry<E>> extends AbstractContainerEventHandler {
        private int x;
        private int y;
        private int width;
        private int height;

        public abstract List<? extends NarratableEntry> narratables();

        public abstract void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float partialTick);

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        @Override
        public boolean isMouseOver(double mouseX, double mouseY) {
            return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
        }

    }
}
