package de.selrivik.gateway_of_doom.client.screen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.joml.Matrix3x2fStack;

/**
 * Runtime base for the mod's in-game config screens.
 *
 * <p>Sub-classes create their widgets in {@link #layout()}; {@code init()} is final
 * and computes the UI scale first. Drawing inside {@link #extractRenderState} and
 * mouse input are remapped onto a scaled content space, so the centered panel
 * fits the current viewport.</p>
 */
public abstract class BaseMenuScreen extends Screen {

    /** Preferred/minimum outer margin around the centered content panel. */
    protected static final int MARGIN = 8;
    private static final int DEFAULT_PANEL_WIDTH = 560;

    private static final float DESIGN_W = 960f;
    private static final float DESIGN_H = 540f;
    private static final float MIN_UI_SCALE = 0.25f;
    private static final float MAX_UI_SCALE = 2.0f;
    private static final int SCREEN_MARGIN = 8;
    private static final int DIM = 0xD0000000;

    private float guiScale = 1f;
    private boolean layoutRebuildPending;

    protected BaseMenuScreen(Component title) {
        super(title);
    }

    @Override
    protected final void init() {
        // buildLayout below recreates every widget, so an earlier rebuild request is already
        // covered and is dropped here.
        layoutRebuildPending = false;
        if (scaleToFit()) {
            int realW = this.width;
            int realH = this.height;
            // Fit the 960x540 design into the window less an 8px margin, clamped to 0.25-2.0. A
            // 648x368 window gives min(640/960, 360/540) = 0.667.
            float horizontal = (realW - SCREEN_MARGIN) / DESIGN_W;
            float vertical = (realH - SCREEN_MARGIN) / DESIGN_H;
            float fitScale = Math.min(horizontal, vertical);
            this.guiScale = Math.max(MIN_UI_SCALE, Math.min(MAX_UI_SCALE, fitScale));
            // From here on width and height are in content space, so layout() and the panel
            // helpers never see the scale. At 0.667 the 648x368 window becomes 972x552.
            this.width = Math.round(realW / this.guiScale);
            this.height = Math.round(realH / this.guiScale);
        } else {
            this.guiScale = 1f;
        }
        buildLayout();
    }

    private void buildLayout() {
        layout();
        if (showCloseButton()) {
            // Added after layout(), so it is always the last widget registered. It sits 30px in
            // from the panel's right edge and 10px below its top.
            addDrawableChild(Button.builder(Component.literal("×"), b -> onClose())
                    .bounds(panelRight() - 30, panelTop() + 10, 20, 20).build());
        }
    }

    /** Requests a widget rebuild before the next frame is drawn. */
    protected final void rebuildLayout() {
        // Only sets a flag. The rebuild runs at the start of the next extractRenderState, so
        // widget callbacks may call this while input is still being dispatched.
        layoutRebuildPending = true;
    }

    private void applyPendingLayoutRebuild() {
        if (!layoutRebuildPending) return;
        layoutRebuildPending = false;
        // Clearing first stops the rebuilt widgets from being added next to the old ones.
        clearWidgets();
        buildLayout();
    }

    /** Creates every widget of the screen; called on init and on each rebuild. */
    protected abstract void layout();

    /** Fits normal panels into every viewport while preserving content-space coordinates. */
    protected boolean scaleToFit() { return true; }

    /** The desired panel extent in content coordinates. */
    protected int preferredPanelWidth() { return DEFAULT_PANEL_WIDTH; }
    /**
     * Integer.MAX_VALUE lets panelTop() clamp the panel to the full height less MARGIN on each
     * side.
     */
    protected int preferredPanelHeight() { return Integer.MAX_VALUE; }
    protected boolean showCloseButton() { return true; }

    protected final int panelLeft() {
        // The panel never exceeds the viewport less MARGIN per side. At width 400 it is min(560,
        // 384) = 384 wide and starts at x=8.
        int panelWidth = Math.min(preferredPanelWidth(), width - MARGIN * 2);
        return (width - panelWidth) / 2;
    }
    /**
     * Right and bottom mirror left and top, so the panel stays centered.
     */
    protected final int panelRight() { return width - panelLeft(); }
    protected final int panelTop() {
        int panelHeight = Math.min(preferredPanelHeight(), height - MARGIN * 2);
        return (height - panelHeight) / 2;
    }
    protected final int panelBottom() { return height - panelTop(); }

    /** Inset from panel edge where normal body content starts. */
    protected final int contentLeft() { return panelLeft() + MARGIN + 10; }
    protected final int contentRight() { return panelRight() - MARGIN - 10; }

    /** First body y-coordinate below section headers. */
    protected final int contentTop() { return panelTop() + 32; }

    protected final int footerButtonY() { return panelBottom() - 34; }

    /** Lowest body y-coordinate before footer/help space. */
    protected final int contentBottom() { return footerButtonY() - 12; }

    /** Top of the optional context-help strip. */
    protected final int contextHelpTop() { return contentBottom() - 75; }

    /** Draw the screen title in the shared Doom header style. */
    protected final void drawMenuTitle(GuiGraphicsExtractor ctx) {
        Component decorated = Component.literal("◆ ").append(title);
        ctx.text(font, decorated, panelLeft() + MARGIN + 10,
                panelTop() + 11, 0xFFFF727B, true);
    }

    /** Draw a compact section heading with one rule shared by all config pages. */
    protected final void drawSectionHeading(GuiGraphicsExtractor ctx, Component text, int y) {
        ctx.text(font, text, contentLeft() + 8, y, 0xFFE39499, false);
        // The rule starts 10px after the heading text, which itself begins at contentLeft() + 8.
        // It is skipped once the text reaches contentRight().
        int lineStart = contentLeft() + MARGIN + 10 + font.width(text);
        if (lineStart < contentRight()) {
            ctx.fill(lineStart, y + 5, contentRight(), y + 7, 0xFF661D25);
        }
    }

    /** Registers a renderable widget with this screen. */
    protected final <T extends GuiEventListener & Renderable & NarratableEntry> T addDrawableChild(T widget) {
        return addRenderableWidget(widget);
    }

    protected void close() { onClose(); }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        // Rebuild between frames instead of mutating the widget list
        // during input dispatch.
        applyPendingLayoutRebuild();
        // Mouse positions are divided by the scale so hover tests match content coordinates. At
        // 0.5, a pointer at x=100 is content x=200.
        int vmx = Math.round(mouseX / guiScale);
        int vmy = Math.round(mouseY / guiScale);
        Matrix3x2fStack m = ctx.pose();
        // Push/pop keeps the scale inside this screen's drawing. The order matters: dimmed
        // backdrop and panel, body surface, widgets, then foreground decorations on top.
        m.pushMatrix();
        m.scale(guiScale, guiScale);
        this.renderPanel(ctx);
        this.renderContentBackground(ctx, vmx, vmy, delta);
        super.extractRenderState(ctx, vmx, vmy, delta);
        this.renderForeground(ctx, vmx, vmy, delta);
        m.popMatrix();
    }

    /** Screen-specific decorations drawn over the widgets. */
    protected void renderForeground(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
    }

    /** Draws the body surface behind the widgets. */
    protected void renderContentBackground(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        DoomUi.surface(ctx, contentLeft(), contentTop(), contentRight(), contentBottom());
    }

    /** Renders a word-wrapped help strip for the translation key associated with the hovered widget. */
    protected final void drawContextHelpBar(GuiGraphicsExtractor ctx, String translationKey) {
        drawContextHelpBarAt(ctx, translationKey, Integer.MAX_VALUE);
    }

    /** Renders context help either at its safe default or at a given panel-local y coordinate. */
    protected final void drawContextHelpBarAt(GuiGraphicsExtractor ctx, String translationKey,
                                              int preferredTop) {
        if (translationKey == null || translationKey.isEmpty()) return;
        int left = contentLeft() + 8;
        int right = contentRight() - 8;
        // Lines are at least 40px wide, so a very narrow panel still wraps into usable lines.
        int maxWidth = Math.max(40, right - left - 16);
        String remaining = Component.translatable(translationKey).getString().trim();
        List<String> lines = new ArrayList<>();
        while (!remaining.isEmpty()) {
            String line = font.plainSubstrByWidth(remaining, maxWidth);
            // When not even one character fits, take one anyway so every pass consumes input and
            // the loop ends.
            if (line.isEmpty()) line = remaining.substring(0, 1);
            if (line.length() < remaining.length()) {
                int wordBreak = line.lastIndexOf(' ');
                // Break at the last space only if it lies in the second half of the line.
                // Otherwise cut mid-word rather than leave a very short line.
                if (wordBreak > line.length() / 2) line = line.substring(0, wordBreak);
            }
            lines.add(line);
            // Trimming drops the space left over at a word break.
            remaining = remaining.substring(line.length()).trim();
        }
        // 5px of padding above, 4px below and 10px per line, so three lines give 39px.
        int barHeight = 9 + lines.size() * 10;
        int maxY = contentBottom() - barHeight - 6;
        // Integer.MAX_VALUE anchors the bar to the bottom. Other values are clamped to
        // contentTop() + 6 .. maxY, and maxY wins if that range is empty.
        int y = preferredTop == Integer.MAX_VALUE ? maxY
                : Math.min(Math.max(contentTop() + 6, preferredTop), maxY);
        ctx.fill(left, y, right, y + barHeight, 0xF0202935);
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            int lineY = y + 5 + i * 10;
            ctx.text(font, Component.literal(line), left + 8, lineY,
                    0xFFA0A8B4, false);
        }
    }

    private void renderPanel(GuiGraphicsExtractor ctx) {
        ctx.fill(0, 0, width, height, DIM);
        DoomUi.frame(ctx, panelLeft(), panelTop(), panelRight(), panelBottom());
    }

    private MouseButtonEvent scaled(MouseButtonEvent e) {
        // Click positions are mapped into content space the same way as in extractRenderState.
        return new MouseButtonEvent(e.x() / guiScale, e.y() / guiScale, e.buttonInfo());
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        return super.mouseClicked(scaled(click), doubled);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent click) {
        return super.mouseReleased(scaled(click));
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent click, double offsetX, double offsetY) {
        // Drag deltas are distances in window pixels, so they are scaled too.
        return super.mouseDragged(scaled(click), offsetX / guiScale, offsetY / guiScale);
    }

    @Override
    public void mouseMoved(double mx, double my) {
        super.mouseMoved(mx / guiScale, my / guiScale);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double hAmount, double vAmount) {
        // Only the position is scaled. The scroll amounts are not positions.
        return super.mouseScrolled(mx / guiScale, my / guiScale, hAmount, vAmount);
    }
}
