/*
 * Edits the color of one difficulty profile, stored as a packed 0xRRGGBB int, through three
 * channel sliders and a hex text field. The constructor unpacks the profile color into r, g and b.
 * Each slider move, and each hex entry that parses, writes the color back to the profile at once
 * through apply, so leaving with Back keeps the edit. The syncing flag lets one control update the
 * other without that update being handled as new user input. renderForeground draws the title, the
 * profile name and a swatch built from the current channels.
 */
package de.selrivik.gateway_of_doom.client.screen;

import de.selrivik.gateway_of_doom.config.GatewayConfig;

import java.util.function.IntConsumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Sliders (0-255 per channel) plus hex text field for arbitrary RGB. A
 * swatch previews the result. Editing the hex updates the sliders,
 * editing the sliders updates hex.
 */
public class ColorPickerScreen extends BaseMenuScreen {

    private final GatewayConfig editing;
    private final Screen parent;
    private final String profileId;
    private final GatewayConfig.DifficultyConfig dc;

    /**
     * Channel values in 0–255, shared by the swatch, the hex text and apply.
     */
    private int r, g, b;
    /**
     * Set while one control is being updated from the other, so each handler can return early
     * instead of reacting to its own update.
     */
    private boolean syncing = false;

    private EditBox hexField;
    private ColorSlider sr, sg, sb;

    public ColorPickerScreen(GatewayConfig editing, Screen parent, String profileId) {
        super(Component.translatable("doom.menu.color.title"));
        this.editing = editing;
        this.parent = parent;
        this.profileId = profileId;
        this.dc = editing.getProfile(profileId);
        // Unpacks the profile color into its channels, e.g. 0xFF8000 gives r=255, g=128, b=0.
        int c = dc.getColorRGB();
        r = (c >> 16) & 0xFF;
        g = (c >> 8) & 0xFF;
        b = c & 0xFF;
    }

    @Override
    protected boolean scaleToFit() { return true; }

    @Override
    protected void layout() {
        int cx = width / 2;
        // The three channel sliders share the width, capped at 240 and
        // shrinking on narrow screens.
        int w = Math.min(240, width - MARGIN * 2 - 40);
        // Left edge that centers the sliders, which sit at y 50, 76 and 102, each 20 px tall.
        int x = cx - w / 2;

        // Sliders
        sr = new ColorSlider(x, 50, w, 20, "R", r, v -> { r = v; onChannel(); });
        sg = new ColorSlider(x, 76, w, 20, "G", g, v -> { g = v; onChannel(); });
        sb = new ColorSlider(x, 102, w, 20, "B", b, v -> { b = v; onChannel(); });
        addDrawableChild(sr);
        addDrawableChild(sg);
        addDrawableChild(sb);

        // Hex field
        hexField = ScreenHelpers.field(font, cx - 50, 134, 100, 18, hex());
        // Seven characters is room for "#" plus six hex digits.
        hexField.setMaxLength(7);
        hexField.setResponder(this::onHex);
        addDrawableChild(hexField);

        addDrawableChild(Button.builder(Component.translatable("doom.menu.back"),
                btn -> minecraft.gui.setScreen(parent))
                .bounds(cx - 100, height - 32, 200, 20).build());
    }

    private void onChannel() {
        // Writes the new color first, then refreshes the hex text with syncing set, so onHex
        // ignores that text change.
        if (syncing) return;
        apply();
        syncing = true;
        hexField.setValue(hex());
        syncing = false;
    }

    private void onHex(String s) {
        if (syncing) return;
        // Accepts input with or without a leading "#". Anything other than exactly six characters
        // is ignored, so typing part of a value leaves the sliders and profile unchanged.
        String t = s.trim();
        if (t.startsWith("#")) t = t.substring(1);
        if (t.length() != 6) return;
        try {
            // Six hex digits are at most 0xFFFFFF, so the result always fits a positive int;
            // non-hex characters throw and the input is ignored.
            int c = Integer.parseInt(t, 16);
            r = (c >> 16) & 0xFF; g = (c >> 8) & 0xFF; b = c & 0xFF;
            syncing = true;
            // setChannel does not call applyValue, so the sliders move without calling back into
            // onChannel.
            sr.setChannel(r); sg.setChannel(g); sb.setChannel(b);
            syncing = false;
            apply();
        } catch (NumberFormatException ignored) { }
    }

    /**
     * Packs the channels, e.g. r=255, g=128, b=0 gives 0xFF8000.
     */
    private void apply() { dc.setColorRGB((r << 16) | (g << 8) | b); }

    /**
     * Upper-case two-digit hex per channel, e.g. "#FF8000".
     */
    private String hex() { return String.format("#%02X%02X%02X", r, g, b); }

    @Override
    protected void renderForeground(GuiGraphicsExtractor ctx, int mouseX, int mouseY,
                                    float delta) {
        int cx = width / 2;
        ctx.centeredText(font, title, cx, 18, 0xFFFFFFFF);
        ctx.centeredText(font,
                Component.translatable(dc.getDisplayName()), cx, 32, 0xFFA0A0A0);

        // Color swatch inside a gray border.
        int sw = 90, sh = 40;
        int x0 = cx - sw / 2, y0 = 160;
        ctx.fill(x0 - 2, y0 - 2, x0 + sw + 2, y0 + sh + 2, 0xFFAAAAAA);
        // OR-ing 0xFF000000 makes the swatch fully opaque.
        ctx.fill(x0, y0, x0 + sw, y0 + sh, 0xFF000000 | (r << 16) | (g << 8) | b);
        ctx.centeredText(font, Component.literal(hex()), cx, y0 + sh + 6, 0xFFFFFFFF);
    }

    private static class ColorSlider extends AbstractSliderButton {
        private final String ch;
        private final IntConsumer onChange;

        ColorSlider(int x, int y, int w, int h, String ch, int initial,
                    IntConsumer onChange) {
            // Maps the 0–255 channel onto the slider's 0–1 value.
            super(x, y, w, h, Component.empty(), initial / 255.0);
            this.ch = ch;
            this.onChange = onChange;
            updateMessage();
        }

        void setChannel(int v) {
            // Sets the position directly and refreshes the label without calling applyValue, so
            // onChange is not notified.
            this.value = v / 255.0;
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.literal(ch + ": " + (int) Math.round(value * 255)));
        }

        @Override
        protected void applyValue() {
            // Converts the 0–1 position back to a channel, e.g. 0.5 × 255 = 127.5 rounds to 128.
            onChange.accept((int) Math.round(value * 255));
        }
    }
}
