/*
 * Lets the player choose between VANILLA and CUSTOM portal content, describing both side by side
 * with a choose button under each. Choosing sends a SaveConfigC2SPayload holding the JSON request
 * from GatewayConfig.portalContentRequest plus a close flag, then closes the UI. The request is
 * refused with a message when the edited config differs from the client instance. firstRun is
 * fixed at construction and picks the setup or switch wording and the later/cancel label.
 * initialScreen routes to this screen until setup is complete.
 */
package de.selrivik.gateway_of_doom.client.screen;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.selrivik.gateway_of_doom.config.GatewayConfig;
import de.selrivik.gateway_of_doom.network.SaveConfigC2SPayload;

import java.util.Locale;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Lets the player choose the portal content mode. */
public final class PortalContentScreen extends BaseMenuScreen {
    private final GatewayConfig editing;
    private final Screen parent;
    private final boolean firstRun;
    /**
     * Set on the first accepted submit and never cleared, so one screen instance sends at most one
     * request even if clicked twice.
     */
    private boolean submitted;

    public PortalContentScreen(GatewayConfig editing, Screen parent) {
        super(Component.translatable("doom.content.title"));
        this.editing = editing;
        this.parent = parent;
        // Read once, so the wording stays the same for this instance even if the setup flag
        // changes while it is open.
        this.firstRun = !editing.isPortalContentSetupComplete();
    }

    /** Opens the content choice until setup is complete, otherwise the config screen. */
    public static Screen initialScreen(GatewayConfig editing) {
        // On first setup there is no parent, so onClose calls setScreen(null) and leaves the menus
        // entirely.
        return editing.isPortalContentSetupComplete() ? new GatewayConfigScreen(editing) : new PortalContentScreen(editing, null);
    }

    @Override protected int preferredPanelWidth() { return 740; }

    @Override protected int preferredPanelHeight() { return 350; }

    @Override protected void layout() {
        int cx = width / 2;
        // The columns start at cx - 330 and cx + 14 and are each 316 wide. drawSection centers its
        // text at x + 158, half of 316, so each description sits over its button.
        int y = panelTop() + 194;
        addDrawableChild(Button.builder(Component.translatable("doom.content.choose.vanilla"),
                b -> submit(GatewayConfig.PortalContentMode.VANILLA)).bounds(cx - 330, y, 316, 24).build());
        addDrawableChild(Button.builder(Component.translatable("doom.content.choose.custom"),
                b -> submit(GatewayConfig.PortalContentMode.CUSTOM)).bounds(cx + 14, y, 316, 24).build());
        addDrawableChild(Button.builder(Component.translatable(firstRun ? "doom.content.later" : "doom.menu.cancel"),
                b -> onClose()).bounds(cx - 130, panelBottom() - 34, 260, 20).build());
    }

    private void submit(GatewayConfig.PortalContentMode mode) {
        if (submitted) return;
        // Comparing the exported JSON strings detects unsaved edits: any difference opens the
        // message screen, with this screen as its parent, and sends nothing.
        if (!editing.exportToJson().equals(GatewayConfig.getClientInstance().exportToJson())) {
            minecraft.gui.setScreen(new DoomMessageScreen(this, title,
                    Component.translatable("doom.content.save_first")));
            return;
        }
        // The flag is set before sending, so a second click during the send is ignored.
        submitted = true;
        ClientPlayNetworking.send(new SaveConfigC2SPayload(selectionRequest(mode)));
        // Closes every screen rather than returning to parent, matching the close flag in the
        // request.
        minecraft.gui.setScreen(null);
    }

    /** Builds the portal-content request, flagged to close after the selection. */
    private String selectionRequest(GatewayConfig.PortalContentMode mode) {
        JsonObject request = JsonParser.parseString(GatewayConfig.portalContentRequest(mode)).getAsJsonObject();
        // Parses the base request so the extra boolean can be added as a real JSON property before
        // it is serialized again.
        request.addProperty("closeAfterPortalContentSelection", true);
        return request.toString();
    }

    @Override protected void renderForeground(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        drawMenuTitle(ctx);
        int cx = width / 2, y = panelTop();
        ctx.centeredText(font, Component.translatable(firstRun ? "doom.content.setup" : "doom.content.switch"),
                cx, y + 52, 0xFFE2E5EA);
        ctx.centeredText(font, Component.translatable("doom.content.current",
                Component.translatable("doom.content.mode." + editing.getPortalContentMode().name().toLowerCase(Locale.ROOT))),
                cx, y + 73, 0xFFA0A8B4);

        int left = cx - 330, right = cx + 14;
        drawSection(ctx, left, y + 108, "doom.content.mode.vanilla", "doom.content.vanilla.line1", "doom.content.vanilla.line2");
        drawSection(ctx, right, y + 108, "doom.content.mode.custom", "doom.content.custom.line1", "doom.content.custom.line2");

        ctx.centeredText(font, Component.translatable("doom.content.effects"), cx, y + 239, 0xFFE2E5EA);
        ctx.centeredText(font, Component.translatable("doom.content.preserve"), cx, y + 259, 0xFFA0A8B4);
        ctx.centeredText(font, Component.translatable("doom.content.existing_loot"), cx, y + 279, 0xFFA0A8B4);
    }

    private void drawSection(GuiGraphicsExtractor ctx, int x, int y, String titleKey, String line1, String line2) {
        ctx.centeredText(font, Component.translatable(titleKey), x + 158, y, 0xFFFF727B);
        ctx.centeredText(font, Component.translatable(line1), x + 158, y + 26, 0xFFE2E5EA);
        ctx.centeredText(font, Component.translatable(line2), x + 158, y + 46, 0xFFA0A8B4);
    }

    /**
     * Shared by the later/cancel button; with a null parent it closes the UI, as in initialScreen.
     */
    @Override public void onClose() { minecraft.gui.setScreen(parent); }
}
