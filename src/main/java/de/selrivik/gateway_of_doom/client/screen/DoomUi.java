/*
 * Holds the ARGB colour palette and four fill-based drawing helpers shared by the config screens.
 * Each helper draws rectangles from largest to smallest, so later fills paint over earlier ones
 * and leave only thin rims of the outer colours visible. The class cannot be instantiated.
 */
package de.selrivik.gateway_of_doom.client.screen;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Shared colour palette and drawing helpers used across the config screens.
 */
public final class DoomUi {

    /** Shared colour palette (ARGB). */
    public static final int ACCENT = 0xFFCB3542;
    public static final int ACCENT_HOVER = 0xFFF0525E;
    public static final int HEADING = 0xFFFF727B;
    public static final int SECTION = 0xFFE39499;
    public static final int BORDER_DARK = 0xFF661D25;
    public static final int PANEL = 0xF41A222F;
    public static final int SURFACE = 0xF4111822;
    public static final int SECTION_BAR = 0xFF29323F;
    public static final int CARD = 0xF0202935;
    public static final int CARD_HOVER = 0xF52A3441;
    public static final int TEXT = 0xFFE2E5EA;
    public static final int MUTED = 0xFFA0A8B4;

    public static final int POSITIVE = 0xFF88DBAC;
    public static final int EVENT = 0xFF8CCDF0;
    public static final int TIMER = 0xFFFFCF81;
    public static final int PERSONAL = 0xFFC5B0EF;

    private DoomUi() {
    }

    /**
     * Framed panel: drop shadow, two-tone outline, panel fill and bevelled
     * edges.
     */
    public static void frame(GuiGraphicsExtractor ctx, int left, int top, int right, int bottom) {
        // Nested fills leave a 2 px shadow band (3 px at the bottom because of bottom+8), a 1 px
        // `BORDER_DARK` line and a 4 px `ACCENT` rim around the panel, e.g. from left-7 to left-5,
        // left-5 to left-4, and left-4 to left.
        ctx.fill(left - 7, top - 7, right + 7, bottom + 8, 0x90000000);
        ctx.fill(left - 5, top - 5, right + 5, bottom + 5, BORDER_DARK);
        ctx.fill(left - 4, top - 4, right + 4, bottom + 4, ACCENT);
        ctx.fill(left, top, right, bottom, PANEL);
        // A lighter strip on the top and left edges and a darker one on the bottom and right give
        // the panel its bevel.
        ctx.fill(left, top, right, top + 2, 0xFF323C4A);
        ctx.fill(left, bottom - 2, right, bottom, 0xFF0A0E14);
        ctx.fill(left, top, left + 2, bottom, 0xFF323C4A);
        ctx.fill(right - 2, top, right, bottom, 0xFF0A0E14);
    }


    /** Inset surface for editor tabs and grouped controls. */
    public static void surface(GuiGraphicsExtractor ctx, int left, int top, int right, int bottom) {
        // A dark outer 2 px border, then the `SURFACE` fill, then a 1 px highlight under the top
        // edge and a 1 px shadow above the bottom edge.
        ctx.fill(left, top, right, bottom, 0xFF080C12);
        ctx.fill(left + 2, top + 2, right - 2, bottom - 2, SURFACE);
        ctx.fill(left + 2, top + 2, right - 2, top + 3, 0xFF384250);
        ctx.fill(left + 2, bottom - 3, right - 2, bottom - 2, 0xFF080B10);
    }

    /** Banner behind a section heading. */
    public static void sectionBar(GuiGraphicsExtractor ctx, int left, int top, int right, int bottom) {
        ctx.fill(left, top, right, bottom, SECTION_BAR);
        ctx.fill(left, top, right, top + 2, 0xFF343E4C);
        ctx.fill(left, bottom - 2, right, bottom, 0xFF111720);
    }

    /** Recessed card; hover is shown by a bright rim. */
    public static void card(GuiGraphicsExtractor ctx, int left, int top, int right, int bottom, boolean hovered) {
        // Hover changes the fill, the 3 px left stripe and the top line; the 1 px bottom shadow
        // stays the same.
        ctx.fill(left, top, right, bottom, hovered ? CARD_HOVER : CARD);
        ctx.fill(left, top, left + 3, bottom, hovered ? ACCENT_HOVER : BORDER_DARK);
        ctx.fill(left + 3, top, right, top + 1, hovered ? ACCENT : 0xFF3A4553);
        ctx.fill(left + 3, bottom - 1, right, bottom, 0xFF0B1017);
    }
}
