/*
 * Shows a fixed help page for the reward editor: five framed cards, each with two lines of
 * translated text, and a back button that returns to the parent screen. Closing the screen also
 * returns to the parent. The card frames and their text are drawn in two passes that share one
 * layout formula.
 */
package de.selrivik.gateway_of_doom.client.screen;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Explains the reward editor in the cards whose lines its fields show as hover help. */
final class RewardHelpScreen extends BaseMenuScreen {
    /**
     * Drives both drawing loops; translation keys card1 to card5 must exist for each line.
     */
    private static final int CARDS = 5;
    private final Screen parent;

    RewardHelpScreen(Screen parent) {
        super(Component.translatable("doom.menu.reward.help.title"));
        this.parent = parent;
    }

    @Override
    protected int preferredPanelWidth() {
        return 600;
    }

    @Override
    protected int preferredPanelHeight() { return 300; }

    @Override
    protected void layout() {
        addDrawableChild(Button.builder(Component.translatable("doom.menu.back"), b -> minecraft.gui.setScreen(parent))
                .bounds(contentLeft(), footerButtonY(), contentRight() - contentLeft(), 20).build());
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }

    @Override
    protected void renderContentBackground(GuiGraphicsExtractor ctx, int mx, int my, float delta) {
        // Cards of 36 px on a 42 px stride, one per translation key pair.
        for (int index = 0; index < CARDS; index++) {
            // Example: the fifth card (index 4) spans panelTop + 208 to panelTop + 244.
            int top = panelTop() + 40 + index * 42;
            DoomUi.card(ctx, contentLeft(), top, contentRight(), top + 36, false);
        }
    }

    @Override
    protected void renderForeground(GuiGraphicsExtractor ctx, int mx, int my, float delta) {
        drawMenuTitle(ctx);
        for (int index = 1; index <= CARDS; index++) {
            // Same formula as the frames but counting from 1, hence index - 1; change both
            // together.
            int cardY = panelTop() + 40 + (index - 1) * 42;
            // Lines sit 7 and 21 px below the card top, inside its 36 px height.
            ctx.text(font, Component.translatable("doom.menu.reward.help.card" + index + ".line1"),
                    contentLeft() + 12, cardY + 7, 0xFFE2E5EA, false);
            ctx.text(font, Component.translatable("doom.menu.reward.help.card" + index + ".line2"),
                    contentLeft() + 12, cardY + 21, 0xFFA0A8B4, false);
        }
    }
}
