// Stand-in for Minecraft's BossEvent: a boss bar's name, progress, color and style.
package net.minecraft.world;

import java.util.UUID;
import net.minecraft.network.chat.Component;

public abstract class BossEvent {
    protected Component name;
    protected float progress = 1;
    protected BossBarColor color;
    protected BossBarOverlay overlay;
    protected boolean darkenScreen;

    /**
     * The id is dropped here, while Minecraft's BossEvent keeps it and returns it from getId.
     */
    protected BossEvent(UUID id, Component name, BossBarColor color, BossBarOverlay overlay) {
        this.name = name;
        this.color = color;
        this.overlay = overlay;
    }

    public Component getName() { return name; }
    public void setName(Component name) { this.name = name; }
    public float getProgress() { return progress; }
    public void setProgress(float progress) { this.progress = progress; }
    public void setColor(BossBarColor color) { this.color = color; }
    public BossEvent setDarkenScreen(boolean darken) {
        darkenScreen = darken;
        return this;
    }

    public enum BossBarColor { PINK, BLUE, RED, GREEN, YELLOW, PURPLE, WHITE }

    public enum BossBarOverlay { PROGRESS, NOTCHED_10 }
}
