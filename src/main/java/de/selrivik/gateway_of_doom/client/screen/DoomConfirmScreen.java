/*
 * Shows a confirmation dialog with a message, a warning line, a confirm button and a cancel
 * button. Confirming only runs the given `Runnable`, so the caller decides what happens next and
 * which screen follows. Cancelling or closing the dialog returns to `parent`.
 */
package de.selrivik.gateway_of_doom.client.screen;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Themed confirmation dialog for the configuration GUI.
 */
final class DoomConfirmScreen extends BaseMenuScreen {

    private final Component message;
    private final Screen parent;
    private final Runnable confirmation;
    private final Component confirmationLabel;
    private final Component warning;

    /**
     * Fills in the default "yes" label and the standard warning text.
     */
    DoomConfirmScreen(Component title, Component message, Screen parent, Runnable confirmation) {
        this(title, message, parent, confirmation, Component.translatable("doom.menu.confirm.yes"),
                Component.translatable("doom.menu.confirm.warning"));
    }

    DoomConfirmScreen(Component title, Component message, Screen parent, Runnable confirmation,
            Component confirmationLabel, Component warning) {
        super(title);
        this.message = message;
        this.parent = parent;
        this.confirmation = confirmation;
        this.confirmationLabel = confirmationLabel;
        this.warning = warning;
    }

    @Override
    protected boolean scaleToFit() {
        return true;
    }

    @Override
    protected int preferredPanelWidth() {
        return 430;
    }

    @Override
    protected int preferredPanelHeight() {
        return 150;
    }

    @Override
    protected void layout() {
        int cx = width / 2;
        // Both buttons sit 34 px above the panel bottom, each 150 px wide with a 10 px gap centred
        // on cx (cx-155..cx-5 and cx+5..cx+155).
        int y = panelBottom() - 34;
        addDrawableChild(Button.builder(confirmationLabel,
                button -> confirmation.run()).bounds(cx - 155, y, 150, 20).build());
        addDrawableChild(Button.builder(Component.translatable("doom.menu.cancel"),
                button -> minecraft.gui.setScreen(parent)).bounds(cx + 5, y, 150, 20).build());
    }

    @Override
    protected void renderForeground(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        int cx = width / 2;
        drawMenuTitle(ctx);
        // Message and warning sit 57 and 74 px below the panel top, inside the 150 px panel
        // height.
        ctx.centeredText(font, message, cx, panelTop() + 57, DoomUi.TEXT);
        ctx.centeredText(font, warning, cx, panelTop() + 74, DoomUi.MUTED);
    }

    @Override
    public void onClose() {
        // Escape behaves like the cancel button and returns to the parent screen.
        minecraft.gui.setScreen(parent);
    }
}
