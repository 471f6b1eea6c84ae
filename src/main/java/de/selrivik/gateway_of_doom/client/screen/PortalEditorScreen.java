/*
 * Edits one difficulty profile's portal color, portal style and eye design, and writes every
 * change straight into that profile's config object. The constructor unpacks the profile's packed
 * RGB into three 0–255 channels. The three sliders and the hex field each update those channels,
 * and the syncing flag stops either one from re-triggering the other when it is refreshed. Every
 * color change repacks the channels into the profile and rebuilds the eye item stack. Each frame
 * draws an animated, tinted portal flipbook and a 4× eye item from the current state.
 */
package de.selrivik.gateway_of_doom.client.screen;

import de.selrivik.gateway_of_doom.client.GatewayPortalEntityRenderer;
import de.selrivik.gateway_of_doom.client.PortalTint;
import de.selrivik.gateway_of_doom.config.GatewayConfig;
import de.selrivik.gateway_of_doom.item.EyeDesign;
import de.selrivik.gateway_of_doom.item.ModItems;
import de.selrivik.gateway_of_doom.portal.PortalStyle;

import java.util.function.IntConsumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;

/** Themed editor for one doom's portal/eye color. */
public class PortalEditorScreen extends BaseMenuScreen {

    // Ashenrift ritual preview layers: stones underneath, tinted energy on top.
    private static final Identifier RITUAL_STONES = Identifier.fromNamespaceAndPath(
            "gateway_of_doom", "textures/entity/ashenrift_preview_stones.png");
    private static final Identifier RITUAL_ENERGY = Identifier.fromNamespaceAndPath(
            "gateway_of_doom", "textures/entity/ashenrift_preview_energy.png");
    /**
     * The preview textures are vertical strips of nine 128×128 frames, so the sheet is 128 by 1152
     * and frame n starts at v = n × 128.
     */
    private static final int TEX_W = 128, TEX_H = 9 * 128, FRAMES = 9;

    private final GatewayConfig editing;
    private final Screen parent;
    /**
     * Profile being edited; all widgets read their starting values from it and write back into it
     * directly.
     */
    private final GatewayConfig.DifficultyConfig dc;

    /**
     * Working color channels, each 0–255; they feed the hex text, the slider labels and the
     * preview tint.
     */
    private int r, g, b;
    /**
     * Raised while one input is refreshed from another, so that setValue on the hex field does not
     * re-enter onHex and repeat the change.
     */
    private boolean syncing = false;

    private EditBox hexField;
    private ColorSlider sr, sg, sb;

    private int previewX, previewY, previewSize;
    private int eyePreviewX, eyePreviewY, eyePreviewSize;
    private ItemStack eyePreviewStack;

    public PortalEditorScreen(GatewayConfig editing, Screen parent, String profileId) {
        super(Component.translatable("doom.menu.portal.title"));
        this.editing = editing;
        this.parent = parent;
        this.dc = editing.getProfile(profileId);
        // Unpacks 0xRRGGBB into channels, e.g. 0x3366CC gives r=51, g=102, b=204.
        int c = dc.getColorRGB();
        this.r = (c >> 16) & 0xFF;
        this.g = (c >> 8) & 0xFF;
        this.b = c & 0xFF;
        // The eye stack has to exist before the first render, because renderForeground draws it
        // unconditionally.
        refreshEyePreview();
    }

    @Override
    protected boolean scaleToFit() { return true; }

    @Override
    protected void layout() {
        int cx = this.width / 2;
        int colW = 150;
        int colX = cx - 190;

        // Each slider callback stores its channel and then goes through onChannel, which persists
        // the color and rewrites the hex text.
        sr = new ColorSlider(colX, 60, colW, 20, "R", r, v -> { r = v; onChannel(); });
        sg = new ColorSlider(colX, 86, colW, 20, "G", g, v -> { g = v; onChannel(); });
        sb = new ColorSlider(colX, 112, colW, 20, "B", b, v -> { b = v; onChannel(); });
        addDrawableChild(sr); addDrawableChild(sg); addDrawableChild(sb);

        hexField = ScreenHelpers.field(this.font, colX + colW / 2 - 45, 140, 90, 18, hex());
        // Seven characters leave room for a leading # plus six hex digits, the longest form onHex
        // accepts.
        hexField.setMaxLength(7);
        hexField.setResponder(this::onHex);
        addDrawableChild(hexField);

        previewSize = 86;
        previewX = cx + 18;
        previewY = 68;
        eyePreviewSize = 86;
        eyePreviewX = cx + 132;
        eyePreviewY = 68;

        int selW = 360;
        // Choosing a style stores its id in the profile at once; renderForeground reads that id
        // every frame, so the preview switches with no further work.
        addDrawableChild(CycleButton.builder(
                        (java.util.function.Function<PortalStyle, Component>)
                                s -> Component.translatable(s.getTranslationKey()), PortalStyle.fromId(dc.getPortalStyle()))
                .withValues(PortalStyle.values())
                .create(cx - selW / 2, 178, selW, 20, Component.translatable("doom.menu.portal.style"),
                        (btn, val) -> dc.setPortalStyle(val.getId())));

        addDrawableChild(CycleButton.builder(
                        (java.util.function.Function<EyeDesign, Component>)
                                design -> Component.translatable(design.getTranslationKey()),
                        EyeDesign.fromId(dc.getEyeDesign()))
                .withValues(EyeDesign.values())
                .create(cx - selW / 2, 204, selW, 20, Component.translatable("doom.menu.eye.design"),
                        (btn, val) -> {
                            dc.setEyeDesign(val.getId());
                            // The eye item is built from the profile, so it must be rebuilt after
                            // the design changes.
                            refreshEyePreview();
                        }));

        // Going back needs no save step here because every control has already written into the
        // shared config object.
        addDrawableChild(Button.builder(Component.translatable("doom.menu.back"),
                btn -> this.minecraft.gui.setScreen(parent))
                .bounds(cx - 100, footerButtonY(), 200, 20).build());
    }

    /**
     * Slider path: persist the color first, then push the new hex into the text field with syncing
     * raised. This matters because setValue fires the responder onHex, and the guard makes that
     * call return at once.
     */
    private void onChannel() {
        if (syncing) return;
        apply();
        syncing = true;
        hexField.setValue(hex());
        syncing = false;
    }

    /**
     * Hex path: accepts RRGGBB with or without a leading # and surrounding spaces. Any other
     * length, or characters Integer.parseInt rejects, leaves the color unchanged. For example "
     * #FF8000 " gives r=255, g=128, b=0.
     */
    private void onHex(String s) {
        if (syncing) return;
        String t = s.trim();
        if (t.startsWith("#")) t = t.substring(1);
        if (t.length() != 6) return;
        try {
            int c = Integer.parseInt(t, 16);
            r = (c >> 16) & 0xFF; g = (c >> 8) & 0xFF; b = c & 0xFF;
            syncing = true;
            // setChannel only moves the handle and label and does not call applyValue, so apply
            // runs just once below, after the sliders are back in step.
            sr.setChannel(r); sg.setChannel(g); sb.setChannel(b);
            syncing = false;
            apply();
        } catch (NumberFormatException ignored) {}
    }

    private void apply() {
        // Packs the channels back into 0xRRGGBB; each is 0–255, so the shifted bytes never
        // overlap.
        dc.setColorRGB((r << 16) | (g << 8) | b);
        refreshEyePreview();
    }

    private void refreshEyePreview() {
        eyePreviewStack = ModItems.createEyeStack(dc, 1);
    }

    private String hex() {
        // Uppercase six-digit form with #, e.g. r=10, g=200, b=255 gives #0AC8FF.
        return String.format("#%02X%02X%02X", r, g, b);
    }

    @Override
    protected void renderForeground(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        int cx = this.width / 2;
        drawMenuTitle(ctx);
        ctx.centeredText(this.font, Component.translatable(dc.getDisplayName()), cx, 30, 0xFFE39499);
        ctx.centeredText(this.font, Component.translatable("doom.menu.portal.preview.portal"),
                previewX + previewSize / 2, previewY - 12, 0xFFA0A8B4);
        ctx.centeredText(this.font, Component.translatable("doom.menu.portal.preview.eye"),
                eyePreviewX + eyePreviewSize / 2, eyePreviewY - 12, 0xFFA0A8B4);
        ctx.centeredText(this.font, Component.literal(hex()), previewX + previewSize / 2, previewY + previewSize + 4,
                0xFFE2E5EA);
        // Each preview box gets a 2-pixel grey border by filling a larger square first and then
        // the dark interior over it.
        ctx.fill(previewX - 2, previewY - 2, previewX + previewSize + 2, previewY + previewSize + 2, 0xFFAAAAAA);
        ctx.fill(previewX, previewY, previewX + previewSize, previewY + previewSize, 0xFF101015);
        ctx.fill(eyePreviewX - 2, eyePreviewY - 2, eyePreviewX + eyePreviewSize + 2,
                eyePreviewY + eyePreviewSize + 2, 0xFFAAAAAA);
        ctx.fill(eyePreviewX, eyePreviewY, eyePreviewX + eyePreviewSize, eyePreviewY + eyePreviewSize, 0xFF101015);

        // flipbook row: 6s cycle for animated styles, 120ms per frame otherwise
        Identifier tex = GatewayPortalEntityRenderer.textureForStyle(dc.getPortalStyle());
        boolean blenderStyle = "sturmsog".equals(dc.getPortalStyle())
                || "golden_gate".equals(dc.getPortalStyle());
        boolean ritualStyle = "ashenrift".equals(dc.getPortalStyle());
        boolean necroStyle = "necromancer".equals(dc.getPortalStyle());
        Identifier necroBone = Identifier.fromNamespaceAndPath(
                "gateway_of_doom", "textures/entity/necromancer_preview_bone.png");
        // Blender styles spread the nine frames over a 6000 ms loop: at 3000 ms into the loop,
        // 3000 × 9 / 6000 = frame 4. Other styles step every 120 ms, so (t / 120) mod 9 repeats
        // every 1080 ms.
        int frame = blenderStyle
                ? (int) ((System.currentTimeMillis() % 6000L) * FRAMES / 6000L)
                : (int) ((System.currentTimeMillis() / 120L) % FRAMES);
        // Forces full alpha so the tint is opaque, with the working channels as its color for the
        // top layer.
        int tint = 0xFF000000 | (r << 16) | (g << 8) | b;

        // Layered styles first draw an untinted base (bone or stones) from the same frame row, so
        // only the layer drawn next takes the color.
        if (ritualStyle || necroStyle) {
            ctx.blit(RenderPipelines.GUI_TEXTURED, necroStyle ? necroBone : RITUAL_STONES,
                    previewX, previewY, 0, frame * 128f, previewSize, previewSize, 128, 128,
                    TEX_W, TEX_H, 0xFFFFFFFF);
        }
        // Only the ashenrift (ritual) and sturmsog/golden_gate styles use the PortalTint.GUI pipeline;
        // the others, the layered necromancer style included, use the plain textured GUI pipeline.
        ctx.blit(blenderStyle || ritualStyle ? PortalTint.GUI : RenderPipelines.GUI_TEXTURED, ritualStyle ? RITUAL_ENERGY : tex,
                previewX, previewY, 0, frame * 128f, previewSize, previewSize, 128, 128,
                TEX_W, TEX_H, tint);

        // The 16-pixel item is scaled 4× to 64 pixels and centered: (86 − 64) / 2 = 11 pixels in
        // from each edge of the eye box.
        float itemScale = 4.0f;
        int itemSize = Math.round(16.0f * itemScale);
        int itemX = eyePreviewX + (eyePreviewSize - itemSize) / 2;
        int itemY = eyePreviewY + (eyePreviewSize - itemSize) / 2;
        Matrix3x2fStack pose = ctx.pose();
        // Push and pop keep the translate and scale limited to this one item draw, so later
        // drawing is not shifted or enlarged.
        pose.pushMatrix();
        pose.translate(itemX, itemY);
        pose.scale(itemScale, itemScale);
        ctx.item(eyePreviewStack, 0, 0);
        pose.popMatrix();
        // Half-open bounds, so the tooltip shows only while the cursor is inside the 86-pixel eye
        // box.
        if (mouseX >= eyePreviewX && mouseX < eyePreviewX + eyePreviewSize
                && mouseY >= eyePreviewY && mouseY < eyePreviewY + eyePreviewSize) {
            ctx.setTooltipForNextFrame(this.font, eyePreviewStack, mouseX, mouseY);
        }
    }

    /**
     * Slider whose internal 0–1 value maps to a 0–255 channel; it labels itself with its channel
     * letter and reports rounded values through the callback.
     */
    private static class ColorSlider extends AbstractSliderButton {
        private final String ch;
        private final IntConsumer onChange;

        ColorSlider(int x, int y, int w, int h, String ch, int initial,
                    IntConsumer onChange) {
            // The base slider works on 0–1, so initial / 255.0 turns e.g. 51 into 0.2.
            super(x, y, w, h, Component.empty(), initial / 255.0);
            this.ch = ch;
            this.onChange = onChange;
            updateMessage();
        }

        /**
         * Moves the slider to an externally set value without reporting it back through the
         * callback.
         */
        void setChannel(int v) {
            this.value = v / 255.0;
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            // Label shows the rounded channel, e.g. value 0.5 gives round(127.5) = 128, shown as
            // "R: 128".
            setMessage(Component.literal(ch + ": " + (int) Math.round(this.value * 255)));
        }

        @Override
        protected void applyValue() {
            // Uses the same rounding as the label, so the stored channel always matches the number
            // shown.
            onChange.accept((int) Math.round(this.value * 255));
        }
    }
}
