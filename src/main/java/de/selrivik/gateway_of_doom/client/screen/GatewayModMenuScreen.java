/*
 * Shows a small menu that reports whether the player can edit server settings, offers a button
 * that opens them, two community links and a back button. Whether configuration is possible is
 * decided by canConfigure(), which layout uses to enable the configure button, renderForeground
 * uses to pick the status line, and openServerSettings checks again before acting. Closing the
 * screen always returns to the screen that opened it.
 */
package de.selrivik.gateway_of_doom.client.screen;

import java.net.URI;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class GatewayModMenuScreen extends BaseMenuScreen {
    private final Screen parent;
    public GatewayModMenuScreen(Screen parent) { super(Component.translatable("doom.mod_menu.title")); this.parent = parent; }
    @Override protected int preferredPanelWidth() { return 640; }
    @Override protected int preferredPanelHeight() { return 240; }
    /**
     * True only in a world with a live connection whose received command tree has a root command
     * named "doom", so a player without access to that command sees the button disabled.
     */
    private boolean canConfigure() {
        return minecraft.player != null && minecraft.getConnection() != null
                && minecraft.getConnection().getCommands().getRoot().getChild("doom") != null;
    }
    @Override protected void layout() {
        // The button is built on every layout pass, so its enabled state is re-evaluated whenever
        // the screen is rebuilt.
        Button configure = Button.builder(Component.translatable("doom.mod_menu.open_config"), b -> openServerSettings()).bounds(width/2-180,contentTop()+62,360,24).build();
        configure.active = canConfigure(); addDrawableChild(configure);
        addDrawableChild(Button.builder(Component.translatable("doom.menu.help.curseforge_projects").withStyle(s -> s.withColor(0xFFCF81)), b -> openLink("https://www.curseforge.com/members/example-author/projects")).bounds(width/2-244,contentTop()+100,238,24).build());
        addDrawableChild(Button.builder(Component.translatable("doom.menu.help.discord_support").withStyle(s -> s.withColor(0x8CCDF0)), b -> openLink("https://discord.gg/example")).bounds(width/2+6,contentTop()+100,238,24).build());
        addDrawableChild(Button.builder(Component.translatable("doom.menu.back"), b -> onClose()).bounds(width/2-180,footerButtonY(),360,20).build());
    }
    private void openServerSettings() {
        // Rechecked on click because the connection or command tree can change after layout ran;
        // the screen is closed first so the command's own response is not hidden behind this menu.
        if (!canConfigure()) { return; } minecraft.gui.setScreen(null); minecraft.getConnection().sendCommand("doom menu");
    }
    /**
     * Links are routed through the confirmation screen with this screen as the return target, so
     * the user must approve leaving the game.
     */
    private void openLink(String url) { ConfirmLinkScreen.confirmLinkNow(this, URI.create(url)); }
    @Override protected void renderForeground(GuiGraphicsExtractor ctx,int mouseX,int mouseY,float delta){ drawMenuTitle(ctx);
        // No player means not in a world; otherwise the message shows ready or missing permission,
        // matching the configure button's state.
        String message = minecraft.player == null ? "doom.mod_menu.join_world" : canConfigure() ? "doom.mod_menu.ready" : "doom.mod_menu.permission";
        ctx.centeredText(font, Component.translatable(message), width/2, contentTop()+24, 0xFFE2E5EA);
    }
    @Override public void onClose(){ minecraft.gui.setScreen(parent); }
}
