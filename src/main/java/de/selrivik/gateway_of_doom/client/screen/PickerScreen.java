/*
 * A searchable list picker: a search box sits above a scrolling list with one button per Choice.
 * Clicking a button passes that choice's id to onSelect, then returns to the parent screen. Every
 * change to the search text rebuilds the whole list. The trimmed, lowercased query is matched as a
 * substring of each searchKey. Only the unfiltered list is capped in length.
 */
package de.selrivik.gateway_of_doom.client.screen;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Allgemeiner durchsuchbarer Waehler. */
public class PickerScreen extends BaseMenuScreen {

    /**
     * searchKey is matched with contains against a lowercased query, so uppercase letters in it
     * can never match typed text.
     */
    public record Choice(String id, Component label, String searchKey) {}

    private final Screen parent;
    private final List<Choice> all;
    private final Consumer<String> onSelect;

    private EditBox searchField;
    private WidgetListWidget list;

    public PickerScreen(Screen parent, Component title, List<Choice> choices,
                        Consumer<String> onSelect) {
        super(title);
        this.parent = parent;
        this.all = choices;
        this.onSelect = onSelect;
    }

    @Override protected void layout() {
        int cx = width / 2;
        // The search box and list rows are at most 360 wide and leave 12 on each side inside the
        // content area.
        int w = Math.min(360, contentRight() - contentLeft() - 24);
        int searchTop = contentTop() + 12;

        searchField = ScreenHelpers.field(font, cx - w / 2, searchTop, w, 18, "");
        searchField.setResponder(s -> rebuild());
        addDrawableChild(searchField);
        setInitialFocus(searchField);

        int listTop = searchTop + 28;
        int footerY = footerButtonY();
        // The list is never shorter than 22, one row height, even on a very small window.
        int listHeight = Math.max(22, footerY - listTop - 12);
        list = new WidgetListWidget(minecraft, width, listHeight, listTop, 22, w);
        addDrawableChild(list);
        // The first fill happens here, after list exists, because the responder only fires when
        // the search text changes.
        rebuild();

        addDrawableChild(Button.builder(Component.translatable("doom.menu.back"), b -> minecraft.gui.setScreen(parent))
                .bounds(cx - 100, footerY, 200, 20).build());
    }

    private void rebuild() {
        list.clearRows();
        // Scroll is reset so a new filter result always starts at its first row.
        list.setScrollAmount(0);
        String q = searchField.getValue().trim().toLowerCase(Locale.ROOT);
        int rowW = list.getRowWidth();
        int shown = 0;
        for (Choice c : all) {
            if (!q.isEmpty() && !c.searchKey().contains(q)) continue;
            list.addRow(buildRow(c, rowW));
            // The 500-row cap counts only when the query is empty. With 800 choices, an empty box
            // shows the first 500, while typing "a" lists every match.
            if (q.isEmpty() && ++shown >= 500) break;
        }
    }

    private WidgetListWidget.Row buildRow(Choice c, int rowW) {
        WidgetListWidget.Row row = new WidgetListWidget.Row();
        // copy() keeps append from changing the Choice's own label; the id follows in gray after
        // two spaces.
        Component label = c.label().copy().append(Component.literal("  " + c.id()).withStyle(ChatFormatting.GRAY));
        row.add(Button.builder(label, b -> {
                    onSelect.accept(c.id());
                    minecraft.gui.setScreen(parent);
                }).bounds(0, 0, rowW - 8, 20).build(), 4, 1);
        return row;
    }

    @Override protected void renderForeground(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        drawMenuTitle(ctx);
    }
}
