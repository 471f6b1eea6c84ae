/*
 * Draws a top-down chunk grid around a Portal Ward's protected area from a server payload, over a
 * terrain texture. The grid covers the protected chunk range plus a one-chunk margin on every
 * side. The geometry helpers at the bottom derive columns, rows, cell size and origin from the
 * payload bounds, and both the background pass and the hover lookup use them, so drawing and hit
 * testing agree. The terrain preview is created lazily in layout, refreshed every frame before it
 * is drawn, and closed in removed. The foreground adds the title, subtitle, compass labels, a
 * legend and a detail line for the chunk under the mouse.
 */
package de.selrivik.gateway_of_doom.client.screen;

import de.selrivik.gateway_of_doom.network.OpenWardMapS2CPayload;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;

/** Top-down terrain map showing the chunks protected by a Portal Ward. */
public final class WardMapScreen extends BaseMenuScreen {
    /**
     * Colours are ARGB; the fill variants have partial alpha so the terrain shows through
     * protected cells.
     */
    private static final int PROTECTED = 0xFF5FF0C2;
    private static final int PROTECTED_HOVER = 0xFFD1FFF1;
    private static final int PROTECTED_FILL = 0x9A107C68;
    private static final int PROTECTED_HOVER_FILL = 0xA51AA885;
    private static final int UNPROTECTED = 0xFF586271;
    private static final int GRID = 0xFF17242E;
    private static final int MARKER_OUTLINE = 0xFF071412;
    private static final int WARD = 0xFFFF4B55;

    private final OpenWardMapS2CPayload map;
    /**
     * Owned by this screen; it is null before the first layout and after removed.
     */
    private WardTerrainPreview terrain;

    public WardMapScreen(OpenWardMapS2CPayload map) {
        // The tier is clamped to 1..5 only for the title key, so e.g. tier 7 uses portal_ward_5;
        // the subtitle still shows the raw tier.
        super(Component.translatable("block.gateway_of_doom.portal_ward_"
                + Math.clamp(map.tier(), 1, 5)));
        this.map = map;
    }

    @Override protected void layout() {
        // The null check keeps the existing preview when layout runs again, e.g. on resize,
        // instead of creating a second one.
        if (terrain == null) terrain = new WardTerrainPreview(map);
    }

    @Override public void removed() {
        // Nulling after close means a repeated removed call does nothing.
        if (terrain != null) { terrain.close(); terrain = null; }
        super.removed();
    }

    @Override protected int preferredPanelWidth() { return 500; }
    @Override protected int preferredPanelHeight() { return 360; }
    @Override public boolean isPauseScreen() { return false; }

    @Override protected void renderContentBackground(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float partialTick) {
        int mapLeft = mapLeft(), mapTop = mapTop(), cell = cellSize();
        int mapWidth = columns() * cell, mapHeight = rows() * cell;
        DoomUi.surface(ctx, mapLeft - 7, mapTop - 7, mapLeft + mapWidth + 7, mapTop + mapHeight + 7);
        // Relies on layout having already created terrain; the texture is recaptured from the
        // client level on every frame before the blit.
        terrain.captureVisible(minecraft.level);
        // Stretches the whole texture, pixelWidth by pixelHeight, onto the mapWidth by mapHeight
        // area of the grid.
        ctx.blit(RenderPipelines.GUI_TEXTURED, terrain.id(), mapLeft, mapTop,
                0, 0, mapWidth, mapHeight,
                terrain.pixelWidth(), terrain.pixelHeight(),
                terrain.pixelWidth(), terrain.pixelHeight());

        for (int y = 0; y < rows(); y++) {
            int chunkZ = gridMinZ() + y;
            for (int x = 0; x < columns(); x++) {
                int chunkX = gridMinX() + x;
                int left = mapLeft + x * cell, top = mapTop + y * cell;
                boolean protectedChunk = isProtected(chunkX, chunkZ);
                // Half-open bounds, the same test hoveredChunk uses, so the highlighted cell and
                // the reported chunk always agree.
                boolean hovered = mouseX >= left && mouseX < left + cell && mouseY >= top && mouseY < top + cell;
                if (protectedChunk) {
                    drawProtectedChunk(ctx, left, top, cell, hovered);
                } else {
                    ctx.fill(left, top, left + cell, top + cell, hovered ? 0x77070B12 : 0x99070B12);
                    if (hovered) outline(ctx, left + 2, top + 2, left + cell - 1, top + cell - 1, 0xFFB4BCC7, 1);
                }
                // Each cell draws only its top and left grid lines; the map's right and bottom
                // edges are closed once after the loop.
                ctx.fill(left, top, left + cell, top + 1, GRID);
                ctx.fill(left, top, left + 1, top + cell, GRID);
                // The ward marker is a dark 13 px cross, a red 11 px cross over it, and a lighter
                // 5 by 5 centre.
                if (chunkX == map.wardChunkX() && chunkZ == map.wardChunkZ()) {
                    int centreX = left + cell / 2, centreY = top + cell / 2;
                    ctx.fill(centreX - 6, centreY - 3, centreX + 7, centreY + 4, MARKER_OUTLINE);
                    ctx.fill(centreX - 3, centreY - 6, centreX + 4, centreY + 7, MARKER_OUTLINE);
                    ctx.fill(centreX - 5, centreY - 2, centreX + 6, centreY + 3, WARD);
                    ctx.fill(centreX - 2, centreY - 5, centreX + 3, centreY + 6, WARD);
                    ctx.fill(centreX - 2, centreY - 2, centreX + 3, centreY + 3, 0xFFFFA0A5);
                }
            }
        }
        ctx.fill(mapLeft, mapTop + mapHeight - 1, mapLeft + mapWidth, mapTop + mapHeight, GRID);
        ctx.fill(mapLeft + mapWidth - 1, mapTop, mapLeft + mapWidth, mapTop + mapHeight, GRID);
        // Inset by one cell on each side, which leaves exactly the protected range, since the grid
        // has a one-chunk margin.
        drawProtectionBoundary(ctx, mapLeft + cell, mapTop + cell,
                mapLeft + mapWidth - cell, mapTop + mapHeight - cell);
    }

    @Override protected void renderForeground(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float partialTick) {
        drawMenuTitle(ctx);
        Component subtitle = Component.translatable("gateway_of_doom.ward.map.subtitle",
                map.tier(), map.tier(), dimensionName());
        ctx.text(font, subtitle, contentLeft(), panelTop() + 34, 0xFFA0A8B4, false);
        drawDirections(ctx);

        int legendY = panelBottom() - 44, firstX = contentLeft() + 10;
        legend(ctx, firstX, legendY, PROTECTED, "gateway_of_doom.ward.map.protected");
        legend(ctx, firstX + 146, legendY, UNPROTECTED, "gateway_of_doom.ward.map.outside");
        legend(ctx, firstX + 292, legendY, WARD, "gateway_of_doom.ward.map.ward");
        int[] hovered = hoveredChunk(mouseX, mouseY);
        Component detail = hovered == null ? Component.translatable("gateway_of_doom.ward.map.hint")
                : Component.translatable("gateway_of_doom.ward.map.hover", hovered[0], hovered[1],
                Component.translatable(isProtected(hovered[0], hovered[1])
                        ? "gateway_of_doom.ward.map.protected" : "gateway_of_doom.ward.map.outside").getString());
        drawCentered(ctx, detail, width / 2, panelBottom() - 25, 0xFFE2E5EA);
    }

    private Component dimensionName() {
        // The three vanilla dimension IDs get translated names; any other ID is shown as its raw
        // string.
        return switch (map.dimension()) {
            case "minecraft:overworld" -> Component.translatable("doom.dim.overworld");
            case "minecraft:the_nether" -> Component.translatable("doom.dim.the_nether");
            case "minecraft:the_end" -> Component.translatable("doom.dim.the_end");
            default -> Component.literal(map.dimension());
        };
    }

    private void legend(GuiGraphicsExtractor ctx, int x, int y, int colour, String key) {
        // The protected entry shows the shield icon used on protected cells; the others show a
        // plain outlined square.
        if (colour == PROTECTED) drawShield(ctx, x, y + 1, colour);
        else {
            ctx.fill(x, y + 1, x + 9, y + 10, colour);
            outline(ctx, x, y + 1, x + 9, y + 10, 0xFFB4BCC7, 1);
        }
        ctx.text(font, Component.translatable(key), x + 14, y + 1, 0xFFA0A8B4, false);
    }

    private void drawCentered(GuiGraphicsExtractor ctx, Component text, int centreX, int y, int colour) {
        ctx.text(font, text, centreX - font.width(text) / 2, y, colour, false);
    }

    private void drawDirections(GuiGraphicsExtractor ctx) {
        int mapLeft = mapLeft(), mapTop = mapTop();
        int mapWidth = columns() * cellSize(), mapHeight = rows() * cellSize();
        int centreX = mapLeft + mapWidth / 2;
        int centreY = mapTop + mapHeight / 2 - font.lineHeight / 2;
        Component north = Component.translatable("gateway_of_doom.ward.map.north");
        Component south = Component.translatable("gateway_of_doom.ward.map.south");
        Component west = Component.translatable("gateway_of_doom.ward.map.west");
        Component east = Component.translatable("gateway_of_doom.ward.map.east");
        drawCentered(ctx, north, centreX, mapTop - 20, 0xFFE39499);
        drawCentered(ctx, south, centreX, mapTop + mapHeight + 12, 0xFFE39499);
        ctx.text(font, west, mapLeft - font.width(west) - 12, centreY, 0xFFE39499, false);
        ctx.text(font, east, mapLeft + mapWidth + 12, centreY, 0xFFE39499, false);
    }

    /**
     * Hovered protected cells get a brighter fill and colour and a 2 px outline instead of 1 px.
     */
    private static void drawProtectedChunk(GuiGraphicsExtractor ctx, int left, int top, int cell, boolean hovered) {
        ctx.fill(left, top, left + cell, top + cell, hovered ? PROTECTED_HOVER_FILL : PROTECTED_FILL);
        outline(ctx, left + 1, top + 1, left + cell, top + cell,
                hovered ? PROTECTED_HOVER : PROTECTED, hovered ? 2 : 1);
        drawShield(ctx, left + cell - 13, top + 4, hovered ? PROTECTED_HOVER : PROTECTED);
    }

    private static void drawProtectionBoundary(GuiGraphicsExtractor ctx, int left, int top, int right, int bottom) {
        // A dark 5 px band starting one pixel outside, then a 3 px band on top, gives a bright
        // border with a dark edge.
        outline(ctx, left - 1, top - 1, right + 1, bottom + 1, MARKER_OUTLINE, 5);
        outline(ctx, left, top, right, bottom, PROTECTED, 3);
    }

    /**
     * Draws a 9 by 10 pixel shield: a dark silhouette, a coloured body that narrows row by row,
     * and a dark check mark on top.
     */
    private static void drawShield(GuiGraphicsExtractor ctx, int left, int top, int colour) {
        ctx.fill(left, top, left + 9, top + 6, MARKER_OUTLINE);
        ctx.fill(left + 1, top + 6, left + 8, top + 8, MARKER_OUTLINE);
        ctx.fill(left + 3, top + 8, left + 6, top + 10, MARKER_OUTLINE);
        ctx.fill(left + 1, top + 1, left + 8, top + 6, colour);
        ctx.fill(left + 2, top + 6, left + 7, top + 7, colour);
        ctx.fill(left + 3, top + 7, left + 6, top + 8, colour);
        ctx.fill(left + 4, top + 8, left + 5, top + 9, colour);
        ctx.fill(left + 2, top + 3, left + 3, top + 4, MARKER_OUTLINE);
        ctx.fill(left + 3, top + 4, left + 5, top + 5, MARKER_OUTLINE);
        ctx.fill(left + 5, top + 2, left + 6, top + 4, MARKER_OUTLINE);
    }

    /**
     * Draws four bands of the given width inward from the rectangle's edges; the bands overlap at
     * the corners.
     */
    private static void outline(GuiGraphicsExtractor ctx, int left, int top, int right, int bottom, int colour, int width) {
        ctx.fill(left, top, right, top + width, colour);
        ctx.fill(left, bottom - width, right, bottom, colour);
        ctx.fill(left, top, left + width, bottom, colour);
        ctx.fill(right - width, top, right, bottom, colour);
    }

    /**
     * Returns the chunk coordinates under the cursor, or null outside the grid; integer division
     * turns the pixel offset into a cell index.
     */
    private int[] hoveredChunk(int mouseX, int mouseY) {
        int mapLeft = mapLeft(), mapTop = mapTop(), cell = cellSize();
        if (mouseX < mapLeft || mouseY < mapTop
                || mouseX >= mapLeft + columns() * cell || mouseY >= mapTop + rows() * cell) return null;
        return new int[]{gridMinX() + ((mouseX - mapLeft) / cell), gridMinZ() + ((mouseY - mapTop) / cell)};
    }

    /**
     * Bounds are inclusive at both ends.
     */
    private boolean isProtected(int chunkX, int chunkZ) {
        return chunkX >= map.minChunkX() && chunkX <= map.maxChunkX()
                && chunkZ >= map.minChunkZ() && chunkZ <= map.maxChunkZ();
    }
    private int gridMinX() { return map.minChunkX() - 1; }
    private int gridMinZ() { return map.minChunkZ() - 1; }
    /**
     * Inclusive span plus one, plus one margin column on each side; e.g. min 0 and max 2 gives 3
     * chunks and 5 columns.
     */
    private int columns() { return map.maxChunkX() - map.minChunkX() + 3; }
    private int rows() { return map.maxChunkZ() - map.minChunkZ() + 3; }
    /**
     * Fits the larger grid dimension into 220 px with a 44 px cap; e.g. 5 columns gives 44, 11
     * gives 20.
     */
    private int cellSize() { return Math.min(44, 220 / Math.max(columns(), rows())); }
    /**
     * Centres the grid horizontally on the full screen width.
     */
    private int mapLeft() { return (width - columns() * cellSize()) / 2; }
    private int mapTop() { return panelTop() + 72; }
}
