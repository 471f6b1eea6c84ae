/*
 * Lists the coordinate regions of one profile and changes that profile's CoordinateRegionSettings
 * directly, so every toggle, removal and commit edits the settings object held by the config.
 * layout builds the enable switch, one row per region with edit and remove buttons, the add button
 * and back. editor picks the shape editor for polygons and the form editor otherwise. The commit
 * callback stores the result and then returns to this screen, so cancelling an editor leaves the
 * list unchanged; a new region is added only on commit.
 */
package de.selrivik.gateway_of_doom.client.screen;

import de.selrivik.gateway_of_doom.config.CoordinateRegionSettings;
import de.selrivik.gateway_of_doom.config.CoordinateRegionSettings.Region;
import de.selrivik.gateway_of_doom.config.CoordinateRegionSettings.Shape;
import de.selrivik.gateway_of_doom.config.GatewayConfig;

import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Index of a profile's coordinate areas. */
public class CoordinateRegionsScreen extends BaseMenuScreen {
  private final Screen parent;
  private final CoordinateRegionSettings settings;

  /** Opens the coordinate-region list for one profile. */
  public CoordinateRegionsScreen(GatewayConfig config, Screen parent, String profileId) {
    super(Component.translatable("doom.menu.coords.title"));
    this.parent = parent;
    this.settings = config.getProfile(profileId).getCoordinateRegions();
  }

  /**
   * Regions count as active only when the switch is on and at least one region exists; the row
   * labels, their colours and the status banner all follow this.
   */
  boolean areasEnabled() {
    return settings.isEnabled() && !settings.getRegions().isEmpty();
  }

  @Override protected void layout() {
    int left = contentLeft() + 8;
    int width = contentRight() - left - 8;
    Button enabled = Button.builder(Component.translatable(settings.isEnabled()
        ? "doom.menu.coords.enabled" : "doom.menu.coords.disabled"), button -> {
      settings.setEnabled(!settings.isEnabled());
      rebuildLayout();
    }).bounds(left, contentTop() + 8, width, 20).build();
    // The switch cannot be turned on while there are no regions.
    enabled.active = !settings.getRegions().isEmpty();
    addDrawableChild(enabled);

    int listWidth = Math.min(width - 12, 500);
    int listTop = contentTop() + 58;
    int buttonTop = contextHelpTop() - 27;
    // The list runs from 58 below the content top down to 6 above the add button, and is never
    // shorter than 26.
    WidgetListWidget list = new WidgetListWidget(minecraft, this.width,
        Math.max(26, buttonTop - listTop - 6), listTop, 40, listWidth);
    for (Region region : settings.getRegions()) {
      var row = new WidgetListWidget.Row();
      row.label(Component.literal(region.getName()).append(Component.literal(" · "))
          .append(shapeName(region.getShape())).append(Component.literal(" · "))
          .append(Component.translatable(areasEnabled()
              ? "doom.menu.coords.state.active" : "doom.menu.coords.state.off")),
          8, 5, areasEnabled() ? 0xFF5FF0C2 : 0xFFA0A8B4);
      row.add(Button.builder(Component.translatable("doom.menu.coords.edit"), button ->
          minecraft.gui.setScreen(editor(region, edited -> {
            // The edited region replaces the entry at the list position of the region this row was
            // built for.
            settings.getRegions().set(settings.getRegions().indexOf(region), edited);
            minecraft.gui.setScreen(this);
          }))).bounds(0, 0, listWidth - 64, 20).build(), 8, 17);
      row.add(Button.builder(Component.literal("✕"), button -> {
        settings.getRegions().remove(region);
        // Removing the last region also turns the feature off, which keeps the rule that the
        // switch needs regions.
        if (settings.getRegions().isEmpty()) settings.setEnabled(false);
        rebuildLayout();
      }).bounds(0, 0, 38, 20).build(), listWidth - 48, 17);
      list.addRow(row);
    }
    addDrawableChild(list);

    Button add = Button.builder(Component.translatable("doom.menu.coords.add_region"), button -> {
      var player = minecraft.player;
      // New regions start as polygons around the player, or around 0, 64, 0 when there is no
      // player.
      Region region = Region.around(Shape.POLYGON,
          player == null ? 0 : player.getX(), player == null ? 64 : player.getY(),
          player == null ? 0 : player.getZ());
      // The default name numbers the area after the existing ones, so with three regions the new
      // one is offered as area 4.
      region.setName(Component.translatable("doom.menu.coords.area",
          settings.getRegions().size() + 1).getString());
      minecraft.gui.setScreen(editor(region, created -> { settings.getRegions().add(created); minecraft.gui.setScreen(this); }));
    }).bounds(left, buttonTop, width, 20).build();
    add.active = settings.getRegions().size() < CoordinateRegionSettings.MAX_REGIONS;
    addDrawableChild(add);

    addDrawableChild(Button.builder(Component.translatable("doom.menu.back"),
        button -> minecraft.gui.setScreen(parent)).bounds(left, footerButtonY(), width, 20).build());
  }

  static Component shapeName(Shape shape) {
    return Component.translatable("doom.menu.coords.shape." + shape.name().toLowerCase(Locale.ROOT));
  }

  private Screen editor(Region region, Consumer<Region> commit) {
    return region.getShape() == Shape.POLYGON
        ? new CoordinateShapeEditorScreen(this, region, commit)
        : new CoordinateRegionEditorScreen(this, region, commit);
  }

  @Override public void onClose() { minecraft.gui.setScreen(parent); }

  @Override protected void renderForeground(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float partialTick) {
    drawMenuTitle(ctx);
    int left = contentLeft() + 8;
    int right = contentRight() - 8;
    // The status banner sits between the switch at top plus 8 and the list at top plus 58.
    int top = contentTop() + 32;
    int accent = areasEnabled() ? 0xFF5FF0C2 : 0xFFB0B7C3;
    ctx.fill(left, top, right, top + 20, areasEnabled() ? 0xFF163D32 : 0xFF29303A);
    ctx.fill(left, top, left + 3, top + 20, accent);
    ctx.text(font, Component.translatable(settings.getRegions().isEmpty() ? "doom.menu.coords.state.empty"
        : areasEnabled() ? "doom.menu.coords.state.active_help" : "doom.menu.coords.state.off_help"),
        left + 9, top + 6, accent, false);
    drawContextHelpBar(ctx, "doom.menu.coords.help");
  }
}
