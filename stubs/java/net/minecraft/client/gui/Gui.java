// Stand-in for Minecraft's Gui: holds the open screen; setScreen closes the old one and inits the new one.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    private final Minecraft minecraft;
    public int width = 854;
    public int height = 480;
    private Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Screen screen() {
        return screen;
    }

    public void setScreen(Screen next) {
        if (screen != null) screen.removed();
        screen = next;
        if (next != null) next.init(minecraft, width, height);
    }

    public void extractRenderState(int mouseX, int mouseY, float partialTick) {
        if (screen != null) screen.extractRenderState(new GuiGraphicsExtractor(), mouseX, mouseY, partialTick);
    }
}
