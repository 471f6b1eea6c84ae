/*
 * Edits the highlight settings of one difficulty profile: one block for wave mobs and one for the
 * boss, each with a mode cycle button over a seconds field and a distance field. Both fields of a
 * block sit at the same position, and only the one matching the current mode is visible and
 * active. The mode button's callback switches that visibility when the mode changes. Field
 * responders and the mode button write straight into the profile's MobHighlightSettings objects,
 * and this screen makes no save call. renderForeground draws a label for each block's mode and
 * picks a help text from what is hovered or focused.
 */
package de.selrivik.gateway_of_doom.client.screen;

import de.selrivik.gateway_of_doom.config.GatewayConfig;
import de.selrivik.gateway_of_doom.config.MobHighlightSettings;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class MobHighlightScreen extends BaseMenuScreen {
    private final Screen parent;
    /**
     * Every responder and mode callback below writes into this profile object, obtained once in
     * the constructor.
     */
    private final GatewayConfig.DifficultyConfig profile;
    private EditBox waveSeconds, bossSeconds;
    private EditBox waveDistance, bossDistance;
    private CycleButton<MobHighlightSettings.Mode> waveMode;
    private CycleButton<MobHighlightSettings.Mode> bossMode;

    public MobHighlightScreen(GatewayConfig editing, Screen parent, String profileId) {
        super(Component.translatable("doom.menu.section.mob_highlight"));
        this.parent = parent;
        this.profile = editing.getProfile(profileId);
    }

    @Override protected int preferredPanelWidth() { return 740; }

    @Override protected void layout() {
        // The fields are built before the mode buttons because modeButton needs them to toggle
        // their visibility. Seconds and distance fields share x (contentLeft() + 12) and y (81 or
        // 225), so they overlap and visibility decides which one is shown.
        waveSeconds = secondsField(profile.getWaveMobHighlight(), contentTop() + 81);
        bossSeconds = secondsField(profile.getBossHighlight(), contentTop() + 225);
        waveDistance = distanceField(profile.getWaveMobHighlight(), contentTop() + 81);
        bossDistance = distanceField(profile.getBossHighlight(), contentTop() + 225);
        // The boss block repeats the wave layout shifted down by 144: button 36→180, label 69→213,
        // fields 81→225.
        waveMode = modeButton(profile.getWaveMobHighlight(), waveSeconds, waveDistance, contentTop() + 36);
        bossMode = modeButton(profile.getBossHighlight(), bossSeconds, bossDistance, contentTop() + 180);
        addDrawableChild(Button.builder(Component.translatable("doom.menu.back"), b -> minecraft.gui.setScreen(parent))
                .bounds(contentLeft(), footerButtonY(), contentRight() - contentLeft(), 20).build());
    }

    private EditBox secondsField(MobHighlightSettings settings, int y) {
        EditBox field = ScreenHelpers.field(font, contentLeft() + 12, y, fieldWidth(), 18, String.valueOf(settings.getRemainingSeconds()));
        field.setMaxLength(4);
        // Runs on every text change and passes the stored seconds as the fallback value to
        // parseInt.
        field.setResponder(s -> settings.setRemainingSeconds(ScreenHelpers.parseInt(s, settings.getRemainingSeconds())));
        // The chained assignment gives active the same boolean as visible, so a hidden field also
        // takes no input.
        field.visible = field.active = settings.getMode() == MobHighlightSettings.Mode.REMAINING_TIME;
        return addDrawableChild(field);
    }

    private int fieldWidth() { return contentRight() - contentLeft() - 24; }
    private int distanceX() { return contentLeft() + 12; }

    private EditBox distanceField(MobHighlightSettings settings, int y) {
        EditBox field = ScreenHelpers.field(font, distanceX(), y, fieldWidth(), 18, String.valueOf(settings.getPortalDistanceBlocks()));
        // Three characters cap the typed distance at 999 blocks; the seconds field allows four
        // characters, up to 9999.
        field.setMaxLength(3);
        field.setResponder(s -> settings.setPortalDistanceBlocks(ScreenHelpers.parseInt(s, settings.getPortalDistanceBlocks())));
        field.visible = field.active = settings.getMode() == MobHighlightSettings.Mode.PORTAL_DISTANCE;
        return addDrawableChild(field);
    }

    private CycleButton<MobHighlightSettings.Mode> modeButton(MobHighlightSettings settings, EditBox field,
                                                              EditBox distance, int y) {
        // The label key comes from the lowercased enum name, so REMAINING_TIME shows
        // "doom.menu.highlight.mode.remaining_time". The button starts at the stored mode and
        // cycles through every Mode constant.
        return addDrawableChild(CycleButton.builder(mode -> Component.translatable(
                        "doom.menu.highlight.mode." + mode.name().toLowerCase(Locale.ROOT)), settings.getMode())
                .withValues(MobHighlightSettings.Mode.values())
                .create(contentLeft() + 12, y, contentRight() - contentLeft() - 24, 20,
                        Component.translatable("doom.menu.highlight.display"),
                        (button, mode) -> {
                            settings.setMode(mode);
                            field.visible = field.active = mode == MobHighlightSettings.Mode.REMAINING_TIME;
                            distance.visible = distance.active = mode == MobHighlightSettings.Mode.PORTAL_DISTANCE;
                            // A field that was just hidden loses focus, so typing cannot keep
                            // editing a box the player can no longer see.
                            if (!field.visible) field.setFocused(false);
                            if (!distance.visible) distance.setFocused(false);
                        }));
    }

    @Override protected void renderForeground(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        drawMenuTitle(ctx);
        drawSectionHeading(ctx, Component.translatable("doom.menu.highlight.waves"), contentTop() + 14);
        drawSectionHeading(ctx, Component.translatable("doom.menu.highlight.boss"), contentTop() + 158);
        drawSettingLabel(ctx, profile.getWaveMobHighlight(), contentTop() + 69);
        drawSettingLabel(ctx, profile.getBossHighlight(), contentTop() + 213);
        String help = "doom.menu.highlight.help.default";
        // The checks run in order and each overwrites help, so distance help wins over boss, and
        // boss over waves. The null checks cover a render before layout has assigned the buttons.
        if (waveMode != null && (waveMode.isMouseOver(mouseX, mouseY) || waveSeconds.isMouseOver(mouseX, mouseY) || waveSeconds.isFocused())) {
            help = "doom.menu.highlight.help.waves";
        }
        if (bossMode != null && (bossMode.isMouseOver(mouseX, mouseY) || bossSeconds.isMouseOver(mouseX, mouseY) || bossSeconds.isFocused())) {
            help = "doom.menu.highlight.help.boss";
        }
        if ((waveDistance != null && waveDistance.visible && (waveDistance.isMouseOver(mouseX, mouseY) || waveDistance.isFocused()))
                || (bossDistance != null && bossDistance.visible && (bossDistance.isMouseOver(mouseX, mouseY) || bossDistance.isFocused()))) {
            help = "doom.menu.highlight.help.distance";
        }
        drawContextHelpBar(ctx, help);
    }

    private void drawSettingLabel(GuiGraphicsExtractor ctx, MobHighlightSettings settings, int y) {
        // A mode other than these two draws no label, matching the case where both fields are
        // hidden.
        if (settings.getMode() == MobHighlightSettings.Mode.REMAINING_TIME) {
            labelAt(ctx, "doom.menu.highlight.seconds", contentLeft() + 12, y);
        } else if (settings.getMode() == MobHighlightSettings.Mode.PORTAL_DISTANCE) {
            labelAt(ctx, "doom.menu.highlight.distance", contentLeft() + 12, y);
        }
    }

    private void labelAt(GuiGraphicsExtractor ctx, String key, int x, int y) {
        ctx.text(font, Component.translatable(key), x, y, 0xFFE39499, false);
    }
}
