/*
 * Static help page for the equipment editor: six cards, each with a title and two lines whose
 * translation keys are built from the card number. Background cards and text share one geometry,
 * starting 40 pixels below the panel top, 56 apart and 50 tall, so both loops must change
 * together. Both the Back button and closing return to the parent screen.
 */
package de.selrivik.gateway_of_doom.client.screen;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class EquipmentHelpScreen extends BaseMenuScreen {
    private final Screen parent;

    EquipmentHelpScreen(Screen parent) {
        super(Component.translatable("doom.menu.equipment.help.title"));
        this.parent = parent;
    }

    @Override
    protected int preferredPanelWidth() {
        return 600;
    }

    @Override
    protected int preferredPanelHeight() { return 416; }

    @Override
    protected void layout() {
        addDrawableChild(Button.builder(Component.translatable("doom.menu.back"), b -> minecraft.gui.setScreen(parent))
                .bounds(contentLeft(), footerButtonY(), contentRight() - contentLeft(), 20).build());
    }

    @Override
    public void onClose() {
        // Closing returns to the parent screen, the same target as the Back button.
        minecraft.gui.setScreen(parent);
    }

    @Override
    protected void renderContentBackground(GuiGraphicsExtractor ctx, int mx, int my, float delta) {
        int y = panelTop() + 40;
        for (int index = 0; index < 6; index++) {
            int top = y + index * 56;
            DoomUi.card(ctx, contentLeft(), top, contentRight(), top + 50, false);
        }
    }

    @Override
    protected void renderForeground(GuiGraphicsExtractor ctx, int mx, int my, float delta) {
        drawMenuTitle(ctx);
        int y = panelTop() + 40;
        for (int index = 1; index <= 6; index++) {
            // Index runs from 1 to match the key numbers, so cardY = y + (index - 1) * 56 and card
            // 3 starts 112 pixels below card 1, lining up with the background loop.
            int cardY = y + (index - 1) * 56;
            ctx.text(font, Component.translatable("doom.menu.equipment.help.card" + index + ".title"),
                    contentLeft() + 12, cardY + 7, 0xFFFF727B, false);
            ctx.text(font, Component.translatable("doom.menu.equipment.help.card" + index + ".line1"),
                    contentLeft() + 12, cardY + 21, 0xFFE2E5EA, false);
            ctx.text(font, Component.translatable("doom.menu.equipment.help.card" + index + ".line2"),
                    contentLeft() + 12, cardY + 35, 0xFFA0A8B4, false);
        }
    }
}
