/*
 * Lets the player draw a region's outline as a polygon on a top-down map, and set the region's
 * name and optional minimum and maximum Y. All corner edits go into a CoordinateShapeDraft seeded
 * from a copy of the incoming region. The inner Canvas widget turns mouse presses, drags and
 * scrolls into draft calls, and each frame it paints terrain, a grid, the filled polygon, numbered
 * corners and the player. After each edit, updateButtons rebuilds a Region through area() and
 * validates it, which enables or disables Apply and Undo. Apply hands the validated region to the
 * commit consumer, and Cancel or close returns to the parent screen. The terrain preview is
 * created on the first layout and closed in removed.
 */
package de.selrivik.gateway_of_doom.client.screen;

import de.selrivik.gateway_of_doom.config.CoordinateRegionSettings;
import de.selrivik.gateway_of_doom.item.GatewayKeyActivationMessages;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;

public final class CoordinateShapeEditorScreen extends BaseMenuScreen {
    private final Screen parent;
    /**
     * Receives a region only after area() built it and validate() passed. This screen does not
     * itself switch back to the parent after calling it.
     */
    private final Consumer<CoordinateRegionSettings.Region> commit;
    /**
     * Base passed to draft.build for every rebuild. It is replaced when the numeric editor returns
     * a value, so later rebuilds start from that value.
     */
    private CoordinateRegionSettings.Region original;
    private final CoordinateShapeDraft draft;
    /**
     * Raw text as typed. The Y strings are parsed only in area(), so bad input shows as an invalid
     * state rather than an error on entry.
     */
    private String name;
    private String minY;
    private String maxY;
    private Button applyButton;
    private Button undoButton;
    private Button panButton;
    private Canvas canvas;
    /**
     * Kept across re-layouts; layout picks the pan button's label from it.
     */
    private boolean panMode;
    private CoordinateTerrainPreview terrain;

    public CoordinateShapeEditorScreen(Screen parent,
                                       CoordinateRegionSettings.Region region,
                                       Consumer<CoordinateRegionSettings.Region> commit) {
        super(Component.translatable("doom.menu.coords.draw.title"));
        this.parent = parent;
        this.commit = commit;
        this.original = region.copy();
        this.draft = new CoordinateShapeDraft(this.original);
        this.readFields(this.original);
    }

    /**
     * Bound slots 2 and 3 feed the min Y and max Y fields. A null bound becomes an empty string,
     * and area() turns blank text back into null.
     */
    private void readFields(CoordinateRegionSettings.Region region) {
        this.name = region.getName();
        this.minY = region.getBound(2) == null ? "" : region.getBound(2).toString();
        this.maxY = region.getBound(3) == null ? "" : region.getBound(3).toString();
    }

    @Override
    protected int preferredPanelWidth() {
        return 820;
    }

    @Override
    protected void layout() {
        // The null check keeps one preview across repeated layout calls, so it is not rebuilt each
        // time.
        if (this.terrain == null) {
            this.terrain = new CoordinateTerrainPreview();
        }
        int left = this.contentLeft() + 8;
        int right = this.contentRight() - 8;
        int w = right - left;
        int top = this.contentTop() + 8;
        // The name field takes half the width, and min Y and max Y take a quarter each. With w =
        // 800: name is 390 wide at left, min Y is 195 wide at left+400, and max Y is 196 wide at
        // left+604.
        this.addDrawableChild(this.field(left, top + 13, w / 2 - 10, this.name, value -> this.name = value));
        this.addDrawableChild(this.field(left + w / 2, top + 13, w / 4 - 5, this.minY, value -> this.minY = value));
        this.addDrawableChild(this.field(left + w * 3 / 4 + 4, top + 13, w / 4 - 4, this.maxY, value -> this.maxY = value));
        int y = top + 38;
        // (w - 18) / 4 sizes buttons for four columns with three 6-pixel gaps. Each template is
        // placed by its ordinal, so a template past the fourth would start beyond the right edge.
        int bw = (w - 18) / 4;
        for (CoordinateShapeDraft.Template template : CoordinateShapeDraft.Template.values()) {
            this.button("doom.menu.coords.draw.template." + template.name().toLowerCase(Locale.ROOT),
                    left + template.ordinal() * (bw + 6),
                    y,
                    bw,
                    () -> {
                        // Applying a template changes the points, so validity and undo state are
                        // recomputed.
                        this.draft.template(template);
                        this.updateButtons();
                    });
        }
        y += 24;
        // Seven tool buttons share one row with six 6-pixel gaps. With w = 800, tw = (800 - 36) /
        // 7 = 109.
        int tw = (w - 36) / 7;
        this.button("doom.menu.coords.draw.clear", left, y, tw, () -> {
            this.draft.clear();
            this.updateButtons();
        });
        this.undoButton = this.button("doom.menu.coords.draw.undo", left + tw + 6, y, tw, () -> {
            this.draft.undo();
            this.updateButtons();
        });
        // Fit and the two zoom buttons change only the view, so they do not refresh Apply or Undo.
        // The factors 0.75 and 4/3 multiply to 1, so one zoom in and one zoom out cancel.
        this.button("doom.menu.coords.draw.fit", left + (tw + 6) * 2, y, tw, this.draft::fit);
        this.button("doom.menu.coords.draw.zoom_in", left + (tw + 6) * 3, y, tw, () -> this.draft.zoom(0.75D));
        this.button("doom.menu.coords.draw.zoom_out", left + (tw + 6) * 4, y, tw, () -> this.draft.zoom(4.0D / 3.0D));
        this.panButton = this.button(
                this.panMode ? "doom.menu.coords.draw.pan_on" : "doom.menu.coords.draw.pan",
                left + (tw + 6) * 5,
                y,
                tw,
                () -> {
                    // The label is swapped in place, because the button was created with the label
                    // for the state at layout time.
                    this.panMode = !this.panMode;
                    this.panButton.setMessage(Component.translatable(
                            this.panMode ? "doom.menu.coords.draw.pan_on" : "doom.menu.coords.draw.pan"));
                });
        this.button("doom.menu.coords.draw.numbers", left + (tw + 6) * 6, y, tw, () -> {
            try {
                // area() runs before the numeric editor opens. If the Y text does not parse, the
                // exception skips opening it and only refreshes the buttons. On return, the
                // callback replaces the base, the points and the text fields, then shows this
                // screen again.
                this.minecraft.gui.setScreen(new CoordinateRegionEditorScreen(this, this.area(), value -> {
                    this.original = value.copy();
                    this.draft.replace(value.getPoints());
                    this.readFields(value);
                    this.minecraft.gui.setScreen(this);
                }));
            } catch (IllegalArgumentException | ArithmeticException exception) {
                this.updateButtons();
            }
        });
        y += 26;
        int mapTop = y;
        // The map fills the space down to 18 pixels above the help bar but is never shorter than
        // 80 pixels.
        int mapHeight = Math.max(80, this.contextHelpTop() - mapTop - 18);
        this.canvas = new Canvas(left, mapTop, w, mapHeight);
        this.addDrawableChild(this.canvas);
        this.applyButton = this.button("doom.menu.coords.apply", left, footerButtonY(), (w - 6) / 2, () -> {
            // The region is rebuilt here rather than reused, so it reflects the current text. A
            // parse or validation failure leaves the screen open and only refreshes the buttons.
            try {
                CoordinateRegionSettings.Region area = this.area();
                area.validate();
                this.commit.accept(area);
            } catch (IllegalArgumentException | ArithmeticException exception) {
                this.updateButtons();
            }
        });
        this.button("doom.menu.coords.cancel", left + (w + 6) / 2, footerButtonY(), (w - 6) / 2,
                () -> this.minecraft.gui.setScreen(this.parent));
        // Sets the initial Apply and Undo state for the values loaded in the constructor.
        this.updateButtons();
    }

    private EditBox field(int x, int y, int w, String value, Consumer<String> change) {
        EditBox field = ScreenHelpers.field(this.font, x, y, w, 18, value);
        field.setMaxLength(48);
        // Every keystroke stores the text and revalidates, so Apply tracks the fields live.
        field.setResponder(text -> {
            change.accept(text);
            this.updateButtons();
        });
        return field;
    }

    private Button button(String key, int x, int y, int w, Runnable action) {
        Button button = Button.builder(Component.translatable(key), ignored -> action.run())
                .bounds(x, y, w, 20)
                .build();
        this.addDrawableChild(button);
        return button;
    }

    /**
     * Builds from the draft with the original region as base, then overwrites the name and both Y
     * bounds from the text fields. A blank or whitespace-only field gives null. new BigDecimal
     * throws NumberFormatException, an IllegalArgumentException, on non-numbers. intValueExact
     * throws ArithmeticException on fractions or values outside int. For example, "64" and "64.0"
     * both give 64, while "64.5" throws.
     */
    private CoordinateRegionSettings.Region area() {
        CoordinateRegionSettings.Region area = this.draft.build(this.original);
        area.setName(this.name);
        area.setBound(2,
                this.minY.trim().isEmpty() ? null : new BigDecimal(this.minY.trim()).intValueExact());
        area.setBound(3,
                this.maxY.trim().isEmpty() ? null : new BigDecimal(this.maxY.trim()).intValueExact());
        return area;
    }

    /**
     * Catches the same two exception types that area() and validate() can raise, so a failed parse
     * counts as invalid rather than crashing the render.
     */
    private boolean valid() {
        try {
            this.area().validate();
            return true;
        } catch (IllegalArgumentException | ArithmeticException exception) {
            return false;
        }
    }

    private boolean areasEnabled() {
        // Yields false whenever the parent is not a CoordinateRegionsScreen. The canvas then uses
        // grey colours and the disabled badge.
        return this.parent instanceof CoordinateRegionsScreen regions && regions.areasEnabled();
    }

    private void updateButtons() {
        // The null checks let this run before layout has created both buttons.
        if (this.applyButton != null) {
            this.applyButton.active = this.valid();
        }
        if (this.undoButton != null) {
            this.undoButton.active = this.draft.canUndo();
        }
    }

    @Override
    public void onClose() {
        this.minecraft.gui.setScreen(this.parent);
    }

    @Override
    public void removed() {
        // Nulling after close keeps a second removed call from closing it twice, and makes the
        // next layout create a fresh preview.
        if (this.terrain != null) {
            this.terrain.close();
            this.terrain = null;
        }
        super.removed();
    }

    @Override
    protected void renderForeground(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        this.drawMenuTitle(context);
        // These offsets repeat the field positions computed in layout, so each label sits above
        // its field; change both together.
        int left = this.contentLeft() + 8;
        int w = this.contentRight() - 8 - left;
        int top = this.contentTop() + 8;
        context.text(this.font, Component.translatable("doom.menu.coords.name"), left, top, 0xFFA0A8B4, false);
        context.text(this.font, Component.translatable("doom.menu.coords.min_y"), left + w / 2, top, 0xFFA0A8B4, false);
        context.text(this.font, Component.translatable("doom.menu.coords.max_y"), left + w * 3 / 4 + 4, top, 0xFFA0A8B4, false);
        if (this.canvas != null) {
            // %.0f rounds the cursor's world position to whole blocks. The text stays empty while
            // the mouse is off the map.
            String cursor = this.canvas.isMouseOver(mouseX, mouseY)
                    ? String.format(Locale.ROOT, "X %.0f · Z %.0f", this.canvas.worldX(mouseX), this.canvas.worldZ(mouseY))
                    : "";
            String dimension = this.terrain == null ? "" : this.terrain.dimensionId();
            Component world = Component.translatable("doom.menu.coords.draw.terrain_world",
                    GatewayKeyActivationMessages.dimension(dimension));
            Component status = Component.translatable(
                    "doom.menu.coords.draw.status",
                    this.draft.points().size(),
                    cursor,
                    world);
            context.text(this.font, status, left, this.canvas.getY() + this.canvas.getHeight() + 4, 0xFFA0A8B4, false);
        }
        // Validity is recomputed every frame, so the help text switches as soon as the shape or
        // fields become invalid.
        this.drawContextHelpBar(context, this.valid() ? "doom.menu.coords.draw.help" : "doom.menu.coords.draw.invalid");
    }

    private final class Canvas extends AbstractWidget {
        /**
         * Index of the corner being dragged, or -1 when none. Also used to highlight that corner
         * while drawing.
         */
        private int moving = -1;
        private boolean panning;

        Canvas(int x, int y, int width, int height) {
            super(x, y, width, height, Component.translatable("doom.menu.coords.draw.canvas"));
        }

        private double aspect() {
            // Passed to the draft's X conversions only; the Z conversions take none.
            return this.getWidth() / (double) this.getHeight();
        }

        private double worldX(double screenX) {
            // Converts the pixel to a 0..1 fraction of the width before the draft maps it to world
            // X.
            return CoordinateShapeEditorScreen.this.draft.worldX((screenX - this.getX()) / this.getWidth(), this.aspect());
        }

        private double worldZ(double screenY) {
            return CoordinateShapeEditorScreen.this.draft.worldZ((screenY - this.getY()) / this.getHeight());
        }

        private double px(CoordinateRegionSettings.Point point) {
            // Inverse of worldX: the draft gives a fraction of the width, which is scaled back to
            // a screen pixel.
            return this.getX() + CoordinateShapeEditorScreen.this.draft.fractionX(point.x(), this.aspect()) * this.getWidth();
        }

        private double py(CoordinateRegionSettings.Point point) {
            return this.getY() + CoordinateShapeEditorScreen.this.draft.fractionZ(point.z()) * this.getHeight();
        }

        // Index of the corner within 10 pixels of the cursor, or -1.
        private int corner(double mouseX, double mouseY) {
            List<CoordinateRegionSettings.Point> points = CoordinateShapeEditorScreen.this.draft.points();
            int closest = -1;
            // The threshold is the squared distance, 100 = 10 pixels squared, so no square root is
            // needed. A corner 6 pixels right and 8 down gives 36 + 64 = 100, which is not below
            // 100, so exactly 10 pixels misses. Ties keep the lower index.
            double distance = 100.0D;
            for (int i = 0; i < points.size(); i++) {
                double d = Math.pow(this.px(points.get(i)) - mouseX, 2.0D)
                        + Math.pow(this.py(points.get(i)) - mouseY, 2.0D);
                if (d < distance) {
                    distance = d;
                    closest = i;
                }
            }
            return closest;
        }

        private boolean press(double mouseX, double mouseY, int button) {
            if (!this.isMouseOver(mouseX, mouseY)) {
                return false;
            }
            int corner = this.corner(mouseX, mouseY);
            // A right click on a corner deletes it. A right click on empty map falls through to
            // the button check and is not consumed.
            if (button == 1 && corner >= 0) {
                CoordinateShapeEditorScreen.this.draft.remove(corner);
                CoordinateShapeEditorScreen.this.updateButtons();
                return true;
            }
            // Only the primary button reaches the editing paths below; middle clicks are not
            // consumed.
            if (button != 0) {
                return false;
            }
            // Pan mode takes priority, so presses never add or grab corners while it is on.
            if (CoordinateShapeEditorScreen.this.panMode) {
                this.panning = true;
                return true;
            }
            if (corner >= 0) {
                this.moving = corner;
                // The checkpoint is taken once at press, not on each drag event, before any move
                // is made.
                CoordinateShapeEditorScreen.this.draft.checkpoint();
            } else {
                // A press away from every corner adds a new point at the cursor's world position.
                CoordinateShapeEditorScreen.this.draft.add(this.worldX(mouseX), this.worldZ(mouseY));
                CoordinateShapeEditorScreen.this.updateButtons();
            }
            return true;
        }

        private boolean drag(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
            if (this.moving >= 0 && button == 0) {
                // The cursor is clamped into the canvas, so a dragged corner cannot leave the
                // visible map.
                CoordinateShapeEditorScreen.this.draft.move(this.moving,
                        this.worldX(Math.max(this.getX(), Math.min(this.getX() + this.getWidth(), mouseX))),
                        this.worldZ(Math.max(this.getY(), Math.min(this.getY() + this.getHeight(), mouseY))));
                CoordinateShapeEditorScreen.this.updateButtons();
                return true;
            }
            if (this.panning && button == 0) {
                // The pixel delta becomes world units by taking a fraction of the widget size
                // times the span, with the aspect ratio applied for X. It is negated so the map
                // follows the cursor. With width 800, span 256 and aspect 2, a 100-pixel drag
                // right pans by -100 / 800 * 256 * 2 = -64.
                CoordinateShapeEditorScreen.this.draft.pan(
                        -deltaX / this.getWidth() * CoordinateShapeEditorScreen.this.draft.span() * this.aspect(),
                        -deltaY / this.getHeight() * CoordinateShapeEditorScreen.this.draft.span());
                return true;
            }
            return false;
        }

        private boolean release() {
            // Ends any drag or pan whichever button is released, and reports whether one was
            // active.
            boolean used = this.moving >= 0 || this.panning;
            this.moving = -1;
            this.panning = false;
            return used;
        }

        // Keeps the event's button id 0 (primary), 1 (secondary) or 2 (middle); others give -1.
        private int button(int raw) {
            return raw >= 0 && raw <= 2 ? raw : -1;
        }

        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
            return this.press(event.x(), event.y(), this.button(event.button()));
        }

        @Override
        public boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY) {
            return this.drag(event.x(), event.y(), this.button(event.button()), deltaX, deltaY);
        }

        @Override
        public boolean mouseReleased(MouseButtonEvent event) {
            return this.release();
        }

        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
            if (this.isMouseOver(mouseX, mouseY) && vertical != 0.0D) {
                // Scrolling up zooms by 0.8 and down by 1.25. These multiply to 1, so equal
                // scrolls each way cancel.
                CoordinateShapeEditorScreen.this.draft.zoom(vertical > 0.0D ? 0.8D : 1.25D);
                return true;
            }
            return false;
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            this.defaultButtonNarrationText(output);
        }

        @Override
        protected void extractWidgetRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
            // Dark background first, then the terrain texture stretched to cover the whole widget.
            context.fill(this.getX(), this.getY(), this.getX() + this.getWidth(), this.getY() + this.getHeight(), 0xFF0D1720);
            if (CoordinateShapeEditorScreen.this.terrain != null) {
                // The preview is recaptured every frame from the current view, so it follows pans
                // and zooms.
                CoordinateShapeEditorScreen.this.terrain.captureVisible(
                        CoordinateShapeEditorScreen.this.minecraft.level,
                        CoordinateMapView.of(CoordinateShapeEditorScreen.this.draft, this.aspect()));
                context.blit(
                        RenderPipelines.GUI_TEXTURED,
                        CoordinateShapeEditorScreen.this.terrain.id(),
                        this.getX(),
                        this.getY(),
                        0.0F,
                        0.0F,
                        this.getWidth(),
                        this.getHeight(),
                        CoordinateShapeEditorScreen.this.terrain.pixelWidth(),
                        CoordinateShapeEditorScreen.this.terrain.pixelHeight(),
                        CoordinateShapeEditorScreen.this.terrain.pixelWidth(),
                        CoordinateShapeEditorScreen.this.terrain.pixelHeight());
            }
            // Grid spacing: the power of two giving roughly eight lines across the span.
            double step = Math.pow(2.0D, Math.ceil(Math.log(CoordinateShapeEditorScreen.this.draft.span() / 8.0D) / Math.log(2.0D)));
            // Grid example: a span of 300 gives 300 / 8 = 37.5, log2 of about 5.23, which rounds
            // up to 6, so the step is 64.
            double left = this.worldX(this.getX());
            double right = this.worldX(this.getX() + this.getWidth());
            double top = this.worldZ(this.getY());
            double bottom = this.worldZ(this.getY() + this.getHeight());
            // Starts at the first multiple of step at or past the left edge, so grid lines fall on
            // world coordinates divisible by step.
            for (double x = Math.ceil(left / step) * step; x <= right; x += step) {
                int pixel = (int) Math.round(this.getX() + CoordinateShapeEditorScreen.this.draft.fractionX(x, this.aspect()) * this.getWidth());
                context.fill(pixel, this.getY(), pixel + 1, this.getY() + this.getHeight(), 0x6623313E);
            }
            for (double z = Math.ceil(top / step) * step; z <= bottom; z += step) {
                int pixel = (int) Math.round(this.getY() + CoordinateShapeEditorScreen.this.draft.fractionZ(z) * this.getHeight());
                context.fill(this.getX(), pixel, this.getX() + this.getWidth(), pixel + 1, 0x6623313E);
            }

            List<CoordinateRegionSettings.Point> points = CoordinateShapeEditorScreen.this.draft.points();
            boolean valid = CoordinateShapeEditorScreen.this.valid();
            // Red when invalid, green when areas are enabled, grey otherwise. The fill below uses
            // matching translucent shades.
            int color = !valid ? 0xFFFF6B6B
                    : CoordinateShapeEditorScreen.this.areasEnabled() ? 0xFF5FF0C2 : 0xFFB0B7C3;
            // At least three points are needed to enclose any area.
            if (points.size() > 2) {
                // Scanline fill of the polygon in 4-pixel bands.
                for (int y = this.getY() + 1; y < this.getY() + this.getHeight() - 1; y += 4) {
                    List<Double> intersections = new ArrayList<>();
                    for (int i = 0; i < points.size(); i++) {
                        CoordinateRegionSettings.Point a = points.get(i);
                        CoordinateRegionSettings.Point b = points.get((i + 1) % points.size());
                        double ay = this.py(a);
                        double by = this.py(b);
                        // The half-open test counts each crossing once at shared vertices and
                        // skips horizontal edges. It also guarantees that by - ay is nonzero in
                        // the division below.
                        if ((ay > y) != (by > y)) {
                            intersections.add(this.px(a) + (this.px(b) - this.px(a)) * (y - ay) / (by - ay));
                        }
                    }
                    // After sorting, intersections pair up as enter and exit, the even-odd rule,
                    // so holes from self-crossing outlines stay unfilled. An odd count leaves the
                    // last one unpaired.
                    Collections.sort(intersections);
                    for (int i = 0; i + 1 < intersections.size(); i += 2) {
                        // Both ends are clamped one pixel inside the border before the cast; a run
                        // that collapses to zero width is skipped.
                        int x1 = (int) Math.max(this.getX() + 1, Math.min(this.getX() + this.getWidth() - 1, intersections.get(i)));
                        int x2 = (int) Math.max(this.getX() + 1, Math.min(this.getX() + this.getWidth() - 1, intersections.get(i + 1)));
                        if (x2 > x1) {
                            context.fill(x1, y, x2, Math.min(y + 4, this.getY() + this.getHeight() - 1),
                                    !valid ? 0x555E2027 : CoordinateShapeEditorScreen.this.areasEnabled() ? 0x552FA684 : 0x55666D78);
                        }
                    }
                }
            }
            for (int i = 0; i < points.size(); i++) {
                CoordinateRegionSettings.Point a = points.get(i);
                // The modulo wraps the last corner to the first, closing the outline. With two
                // points the same segment is drawn twice, and one point draws no line.
                CoordinateRegionSettings.Point b = points.get((i + 1) % points.size());
                if (points.size() > 1) {
                    this.line(context, this.px(a), this.py(a), this.px(b), this.py(b), color);
                }
                int x = (int) Math.round(this.px(a));
                int y = (int) Math.round(this.py(a));
                // Corner squares and labels are hidden near the edges. The larger right and bottom
                // margins leave room for the number drawn to the right and for the corner badges.
                if (x >= this.getX() + 5 && x < this.getX() + this.getWidth() - 24
                        && y >= this.getY() + 5 && y < this.getY() + this.getHeight() - 12) {
                    context.fill(x - 5, y - 5, x + 6, y + 6, 0xFF071412);
                    // The corner being dragged is drawn yellow instead of the shape colour.
                    context.fill(x - 4, y - 4, x + 5, y + 5, i == this.moving ? 0xFFFFFF77 : color);
                    context.text(CoordinateShapeEditorScreen.this.font, Component.literal(String.valueOf(i + 1)), x + 7, y - 3, 0xFFE2E5EA, true);
                }
            }
            // The player marker is a plus sign with a dark outline, drawn only when a player
            // exists and the marker is well inside the map.
            if (CoordinateShapeEditorScreen.this.minecraft.player != null) {
                CoordinateRegionSettings.Point player = new CoordinateRegionSettings.Point(
                        CoordinateShapeEditorScreen.this.minecraft.player.getX(),
                        CoordinateShapeEditorScreen.this.minecraft.player.getZ());
                int x = (int) Math.round(this.px(player));
                int y = (int) Math.round(this.py(player));
                if (x >= this.getX() + 5 && x < this.getX() + this.getWidth() - 5 && y >= this.getY() + 5 && y < this.getY() + this.getHeight() - 5) {
                    context.fill(x - 5, y - 2, x + 6, y + 3, 0xFF071412);
                    context.fill(x - 2, y - 5, x + 3, y + 6, 0xFF071412);
                    context.fill(x - 4, y - 1, x + 5, y + 2, 0xFFFFC56B);
                    context.fill(x - 1, y - 4, x + 2, y + 5, 0xFFFFC56B);
                }
            }

            Component axes = Component.translatable("doom.menu.coords.draw.axes");
            // The axes legend gets a dark box sized to its text at the top left. The enabled state
            // badge is right-aligned at the top right.
            context.fill(this.getX() + 4, this.getY() + 3,
                    this.getX() + 11 + CoordinateShapeEditorScreen.this.font.width(axes), this.getY() + 18, 0xD00D1720);
            context.text(CoordinateShapeEditorScreen.this.font, axes, this.getX() + 7, this.getY() + 6, 0xFFE2E5EA, false);
            Component state = Component.translatable(CoordinateShapeEditorScreen.this.areasEnabled()
                    ? "doom.menu.coords.enabled" : "doom.menu.coords.disabled");
            int badgeLeft = this.getX() + this.getWidth() - CoordinateShapeEditorScreen.this.font.width(state) - 14;
            context.fill(badgeLeft, this.getY() + 3, this.getX() + this.getWidth() - 4, this.getY() + 20,
                    CoordinateShapeEditorScreen.this.areasEnabled() ? 0xEE163D32 : 0xEE29303A);
            context.text(CoordinateShapeEditorScreen.this.font, state, badgeLeft + 5, this.getY() + 7,
                    CoordinateShapeEditorScreen.this.areasEnabled() ? 0xFF5FF0C2 : 0xFFB0B7C3, false);
        }

        // Clips the segment to the widget bounds, then draws it as horizontal one-pixel runs.
        private void line(GuiGraphicsExtractor context, double startX, double startY, double endX, double endY, int color) {
            double fromX = startX;
            double fromY = startY;
            double toX = endX;
            double toY = endY;
            double deltaX = toX - fromX;
            double deltaY = toY - fromY;
            // Parametric clipping: enter and exit are the fractions of the segment, from 0 to 1,
            // that lie inside the widget.
            double enter = 0.0D;
            double exit = 1.0D;
            double[] checks = {-deltaX, deltaX, -deltaY, deltaY};
            double[] bounds = {
                    fromX - this.getX(),
                    this.getX() + this.getWidth() - 1 - fromX,
                    fromY - this.getY(),
                    this.getY() + this.getHeight() - 1 - fromY
            };
            for (int i = 0; i < 4; i++) {
                // A segment parallel to a border lies wholly outside when it starts past that
                // border, so nothing is drawn.
                if (checks[i] == 0.0D) {
                    if (bounds[i] < 0.0D) {
                        return;
                    }
                    continue;
                }
                double t = bounds[i] / checks[i];
                // A negative check means the segment crosses this border from outside to inside,
                // which raises enter; otherwise the crossing lowers exit.
                if (checks[i] < 0.0D) {
                    enter = Math.max(enter, t);
                } else {
                    exit = Math.min(exit, t);
                }
                // When enter passes exit, no part of the segment is inside.
                if (enter > exit) {
                    return;
                }
            }
            double visibleStartX = fromX + enter * deltaX;
            double visibleStartY = fromY + enter * deltaY;
            double visibleEndX = fromX + exit * deltaX;
            double visibleEndY = fromY + exit * deltaY;
            // One step per pixel along the longer axis, at least one, so consecutive sample points
            // differ by at most one pixel in each direction.
            int steps = Math.max(1, (int) Math.ceil(Math.max(
                    Math.abs(visibleEndX - visibleStartX),
                    Math.abs(visibleEndY - visibleStartY))));
            int previousX = (int) Math.round(visibleStartX);
            int previousY = (int) Math.round(visibleStartY);
            int spanStart = previousX;
            int spanEnd = previousX;
            for (int i = 1; i <= steps; i++) {
                int x = (int) Math.round(visibleStartX + (visibleEndX - visibleStartX) * i / steps);
                int y = (int) Math.round(visibleStartY + (visibleEndY - visibleStartY) * i / steps);
                // A row change flushes the run collected on the previous row. For example, from
                // (0,0) to (4,2) the rows are filled x 0 at y 0, x 1..2 at y 1, and x 3..4 at y 2.
                if (y != previousY) {
                    context.fill(Math.min(spanStart, spanEnd), previousY, Math.max(spanStart, spanEnd) + 1, previousY + 1, color);
                    spanStart = x;
                    previousY = y;
                }
                spanEnd = x;
            }
            // Flushes the final row's run, which the loop never reaches a row change for.
            context.fill(Math.min(spanStart, spanEnd), previousY, Math.max(spanStart, spanEnd) + 1, previousY + 1, color);
        }
    }
}
