/*
 * Shows a centred title and message with a back button, and returns to the screen it was opened
 * from both through the button and when the screen is closed.
 */
package de.selrivik.gateway_of_doom.client.screen;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Schlichte Meldungsseite mit Titel, Nachricht und Zurueck-Button.
 */
final class DoomMessageScreen extends BaseMenuScreen {
    /**
     * Screen restored by both the back button and onClose.
     */
    private final Screen parent;
    private final Component message;

    DoomMessageScreen(Screen parent, Component title, Component message) {
        super(title);
        this.parent = parent;
        this.message = message;
    }

    @Override protected boolean scaleToFit() { return true; }

    @Override
    protected void layout() {
        // The button is 200 wide and starts 100 left of centre, so it is centred horizontally;
        // with width 400 it spans x 100 to 300, 30 below the message.
        addDrawableChild(Button.builder(Component.translatable("doom.menu.back"),
                        button -> minecraft.gui.setScreen(parent))
                .bounds(width / 2 - 100, height / 2 + 30, 200, 20)
                .build());
    }

    @Override
    protected void renderForeground(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        // The title sits 32 above the message, which is drawn at the vertical centre.
        ctx.centeredText(font, title, width / 2, height / 2 - 32, DoomUi.HEADING);
        ctx.centeredText(font, message, width / 2, height / 2, DoomUi.TEXT);
    }

    @Override
    public void onClose() {
        // Closing goes back to the parent, the same as pressing the back button.
        minecraft.gui.setScreen(parent);
    }
}
