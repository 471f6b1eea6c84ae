/*
 * Shows a searchable list of dimension choices for one automatic gateway rule, and each click adds
 * or removes that dimension in the rule's dimension set in place. layout builds the search box,
 * the scrolling list and a back button. rebuild refills the list from the choices prepared in the
 * constructor, and it runs on every query change and every toggle. A rule with a single dimension
 * keeps it, and the help bar explains this while the pointer is over the list.
 */
package de.selrivik.gateway_of_doom.client.screen;

import de.selrivik.gateway_of_doom.config.GatewayConfig;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

final class AutomaticDimensionsScreen extends BaseMenuScreen {
    private final Screen parent;
    private final GatewayConfig.AutomaticGatewayRule rule;
    /**
     * Built once in the constructor; rebuild only filters this list and never recomputes it.
     */
    private final List<PickerScreen.Choice> choices;
    private EditBox searchField;
    private WidgetListWidget list;

    AutomaticDimensionsScreen(Screen parent, GatewayConfig.AutomaticGatewayRule rule) {
        super(Component.translatable("doom.menu.automatic.rule.dimensions"));
        this.parent = parent;
        this.rule = rule;
        this.choices = Pickers.dimensionChoices(rule.getDimensions());
    }

    @Override
    protected void layout() {
        int cx = this.width / 2;
        // Capped at 430 px, otherwise the width minus a 50 px margin; for example, a width of 300
        // gives 250.
        int rowWidth = Math.min(430, this.width - 16 - 34);
        int hintY = contentTop() + 6;
        int searchY = hintY + 16;
        this.searchField = ScreenHelpers.field(this.font, cx - rowWidth / 2, searchY, rowWidth, 18, "");
        // The responder only fires on later edits, so the first rebuild is called explicitly at
        // the end of layout, after list exists.
        this.searchField.setResponder(value -> rebuild());
        this.addDrawableChild(this.searchField);
        this.setInitialFocus(this.searchField);
        int listTop = searchY + 30;
        // The height fills the space down to the help bar with a 6 px gap, but is never less than
        // 80; rows are 26 px tall.
        this.list = new WidgetListWidget(this.minecraft, this.width, Math.max(80, contextHelpTop() - listTop - 6), listTop, 26, rowWidth);
        this.addDrawableChild(this.list);
        rebuild();
        this.addDrawableChild(Button.builder(Component.translatable("doom.menu.back"), button -> this.minecraft.gui.setScreen(this.parent))
                .bounds(cx - 100, footerButtonY(), 200, 20).build());
    }

    private void rebuild() {
        this.list.clearRows();
        // Normalised with Locale.ROOT; an empty query skips filtering and shows every choice.
        String query = this.searchField.getValue().trim().toLowerCase(Locale.ROOT);
        int rowWidth = this.list.getRowWidth();
        for (PickerScreen.Choice choice : this.choices) {
            if (!query.isEmpty() && !choice.searchKey().contains(query)) {
                continue;
            }
            // Read from the rule at build time, so the rebuild after each toggle refreshes the
            // checkmarks.
            boolean selected = this.rule.getDimensions().contains(choice.id());
            MutableComponent prefix = selected
                    ? Component.literal("✔ ").withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD)
                    : Component.empty();
            Component label = prefix.append(choice.label().copy()).append(Component.literal("  " + choice.id()).withStyle(ChatFormatting.GRAY));
            Button toggle = Button.builder(label, button -> {
                // Re-checks the live set rather than the captured selected flag, because the set
                // may have changed since the row was built.
                if (this.rule.getDimensions().contains(choice.id())) {
                    // Removing the last dimension is refused silently, with no rebuild.
                    if (this.rule.getDimensions().size() <= 1) {
                        return;
                    }
                    this.rule.getDimensions().remove(choice.id());
                } else {
                    this.rule.getDimensions().add(choice.id());
                }
                rebuild();
            }).bounds(0, 0, rowWidth - 8, 20).build();
            this.list.addRow(new WidgetListWidget.Row().add(toggle, 4, 2));
        }
    }

    @Override
    protected void renderForeground(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        this.drawMenuTitle(ctx);
        ctx.centeredText(this.font, Component.translatable("doom.menu.automatic.rule.dimensions_hint"), this.width / 2, contentTop() + 6, 0xFFA0A8B4);
        this.drawContextHelpBar(ctx, dimensionsHelpKeyAt(mouseX, mouseY));
    }

    /**
     * A help key is returned only when at most one dimension remains and the pointer is in the
     * list area, which starts at contentTop()+52 (matching listTop); otherwise null.
     */
    private String dimensionsHelpKeyAt(int mouseX, int mouseY) {
        if (this.rule.getDimensions().size() <= 1 && mouseX >= contentLeft() && mouseX <= contentRight()
                && mouseY >= contentTop() + 52 && mouseY <= footerButtonY() - 6) {
            return "doom.menu.automatic.rule.dimensions.one_required";
        }
        return null;
    }

    /**
     * Escape returns to the parent screen instead of closing the menu.
     */
    @Override
    public void onClose() {
        this.minecraft.gui.setScreen(this.parent);
    }
}
