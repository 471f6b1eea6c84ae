// Stand-in for Minecraft's ConfirmLinkScreen: asks before opening a link; either answer returns to the parent (no browser).
package net.minecraft.client.gui.screens;

import java.net.URI;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class ConfirmLinkScreen extends Screen {
    private final Screen parent;

    private ConfirmLinkScreen(Screen parent, URI uri) {
        super(Component.literal(uri.toString()));
        this.parent = parent;
    }

    public static void confirmLinkNow(Screen parent, URI uri) {
        Minecraft.getInstance().gui.setScreen(new ConfirmLinkScreen(parent, uri));
    }

    @Override
    protected void init() {
        // Open only returns to the parent here; Minecraft's screen opens the link in the browser
        // first.
        addRenderableWidget(Button.builder(Component.translatable("chat.link.open"), b -> onClose()).bounds(width / 2 - 155, height / 2, 150, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), b -> onClose()).bounds(width / 2 + 5, height / 2, 150, 20).build());
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }
}
