/*
 * Edits a profile's two dimension lists, "activatable" and "findable", on one screen with two
 * tabs. `showActivatable` selects the list, and every change of tab or list content calls
 * `rebuildLayout`, which runs `layout` again so rows and buttons match the current list. The
 * activatable tab also gets buttons for the coordinate-region and biome sub-editors. Both
 * sub-editors receive this screen as parent. Additions come from a dimension picker or from a
 * free-text field, and each row has a remove button.
 */
package de.selrivik.gateway_of_doom.client.screen;

import de.selrivik.gateway_of_doom.config.GatewayConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Editor for a profile's activatable and findable dimension lists, one tab each.
 */
public class DimensionEditorScreen extends BaseMenuScreen {

    private final GatewayConfig editing;
    private final Screen parent;
    private final String diff;
    /**
     * The profile whose lists are edited; add and remove calls go to it directly.
     */
    private final GatewayConfig.DifficultyConfig dc;

    /** Currently active tab. */
    private boolean showActivatable;

    private WidgetListWidget list;
    private EditBox addField;

    public DimensionEditorScreen(GatewayConfig editing, Screen parent, String diff) {
        this(editing, parent, diff, true);
    }

    public DimensionEditorScreen(GatewayConfig editing, Screen parent, String diff, boolean showActivatable) {
        super(Component.translatable("doom.menu.section.dimensions"));
        this.editing = editing;
        this.parent = parent;
        this.diff = diff;
        this.dc = editing.getProfile(diff);
        this.showActivatable = showActivatable;
    }

    @Override
    protected void layout() {
        int cx = width / 2;
        int tabsY = contentTop() + 8;
        int hintY = tabsY + 26;
        // On the activatable tab the list starts 52 px lower to make room for the coordinate and
        // biome buttons at hintY+15 and hintY+41. For example, contentTop 40 gives tabsY 48, hintY
        // 74 and listTop 144 instead of 92.
        int listTop = hintY + 18 + (showActivatable ? 52 : 0);
        int footerY = footerButtonY();
        int pickerY = footerY - 62;
        int manualY = footerY - 36;

        // Tab width is capped at 180; at width 300 it is (300-46)/2 = 127, with the two tabs 8 px
        // apart around the centre.
        int tabW = Math.min(180, (width - 16 - 30) / 2);
        Button tabActivate = Button.builder(Component.translatable("doom.menu.dim.tab.activate"),
                b -> switchMode(true)).bounds(cx - tabW - 4, tabsY, tabW, 20).build();
        Button tabFind = Button.builder(Component.translatable("doom.menu.dim.tab.find"),
                b -> switchMode(false)).bounds(cx + 4, tabsY, tabW, 20).build();
        // Each tab's button is disabled while that tab is showing, so only the other tab can be
        // clicked.
        tabActivate.active = !showActivatable;
        tabFind.active = showActivatable;
        addDrawableChild(tabActivate);
        addDrawableChild(tabFind);

        if (showActivatable) {
            addDrawableChild(Button.builder(Component.translatable("doom.menu.coords.open")
                    .append(Component.literal(" · "))
                    .append(Component.translatable(dc.getCoordinateRegions().isEnabled()
                            && !dc.getCoordinateRegions().getRegions().isEmpty()
                            ? "doom.menu.coords.state.active" : "doom.menu.coords.state.off")),
                    b -> minecraft.gui.setScreen(new CoordinateRegionsScreen(editing, this, diff)))
                    .bounds(cx - 155, hintY + 15, 310, 20).build());
        }

        if (showActivatable) {
            // An empty biome list uses the "open_all" key; otherwise the count is passed as a
            // translation argument.
            addDrawableChild(Button.builder(Component.translatable(dc.getAllowedBiomes().isEmpty()
                    ? "doom.menu.biomes.open_all"
                    : "doom.menu.biomes.open_count", dc.getAllowedBiomes().size()),
                    b -> minecraft.gui.setScreen(new BiomeEditorScreen(this, dc)))
                    .bounds(cx - 155, hintY + 41, 310, 20).build());
        }

        // The height is at least 26, one row, even when the list top and picker leave less room.
        list = new WidgetListWidget(minecraft, width,
                Math.max(26, pickerY - listTop - 8), listTop, 26, 320);
        for (String dim : currentList()) list.addRow(buildRow(dim));
        addDrawableChild(list);

        addDrawableChild(Button.builder(Component.translatable("doom.menu.dim.pick"),
                b -> minecraft.gui.setScreen(Pickers.dimensions(this, currentList(), this::addDim)))
                .bounds(cx - 155, pickerY, 310, 20).build());

        addField = ScreenHelpers.field(font, cx - 155, manualY, 230, 18, "");
        addDrawableChild(addField);
        addDrawableChild(Button.builder(Component.translatable("doom.menu.add"), b -> {
            // Blank or whitespace-only input is ignored; otherwise the id is added to the active
            // tab's list and the layout is rebuilt to show it.
            String d = addField.getValue().trim();
            if (!d.isEmpty()) { addDim(d); refresh(); }
        }).bounds(cx + 80, manualY - 1, 75, 20).build());

        addDrawableChild(Button.builder(Component.translatable("doom.menu.back"),
                b -> minecraft.gui.setScreen(parent)).bounds(cx - 100, footerY, 200, 20).build());
    }

    private void addDim(String dim) {
        if (showActivatable) dc.addActivatableDimension(dim);
        else dc.addFindableDimension(dim);
    }

    /**
     * Returns a copy, so the rows and the picker work on a snapshot that later add or remove calls
     * on `dc` do not change.
     */
    private List<String> currentList() {
        return new ArrayList<>(showActivatable
                ? dc.getActivatableDimensions() : dc.getFindableDimensions());
    }

    private WidgetListWidget.Row buildRow(String dim) {
        WidgetListWidget.Row row = new WidgetListWidget.Row();
        // The label shows the friendly name followed by the raw id in grey, e.g. "the_nether"
        // translated plus "  minecraft:the_nether".
        Component label = dimDisplayName(dim).copy()
                .append(Component.literal("  " + dim).withStyle(ChatFormatting.GRAY));
        row.label(label, 12, 8, DoomUi.TEXT);
        row.add(Button.builder(Component.literal("✕"), b -> {
            // Reads `showActivatable` at click time; this matches the row's list because switching
            // tabs rebuilds every row.
            if (showActivatable) dc.removeActivatableDimension(dim);
            else dc.removeFindableDimension(dim);
            refresh();
        }).bounds(0, 0, 20, 20).build(), 295, 2);
        return row;
    }

    /** Human-readable name for known dimensions, otherwise the ID as fallback. */
    static Component dimDisplayName(String dim) {
        // Only the three vanilla ids get translation keys; modded or unknown ids are shown
        // literally.
        return switch (dim) {
            case "minecraft:overworld" -> Component.translatable("doom.dim.overworld");
            case "minecraft:the_nether" -> Component.translatable("doom.dim.the_nether");
            case "minecraft:the_end" -> Component.translatable("doom.dim.the_end");
            default -> Component.literal(dim);
        };
    }

    private void refresh() { rebuildLayout(); }

    private void switchMode(boolean activatable) {
        // Clicking the tab that is already shown does nothing and skips the rebuild.
        if (showActivatable == activatable) return;
        showActivatable = activatable;
        rebuildLayout();
    }

    @Override
    protected void renderForeground(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        int cx = width / 2;
        drawMenuTitle(ctx);
        Component hint = Component.translatable(showActivatable
                ? "doom.menu.dim.hint.activate" : "doom.menu.dim.hint.find");
        // y = contentTop+34 equals `hintY` in `layout` (tabsY+26), so the hint sits between the
        // tabs and the buttons below.
        ctx.centeredText(font, hint.copy().withStyle(ChatFormatting.GRAY),
                cx, contentTop() + 34, DoomUi.MUTED);
    }

}
