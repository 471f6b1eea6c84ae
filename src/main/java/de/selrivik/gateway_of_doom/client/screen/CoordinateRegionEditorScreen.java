/*
 * Form editor that edits a copy of one region as text and hands the result to a callback only when
 * it parses and validates. The constructor turns the region's name, six bounds, center, radius and
 * polygon vertices into strings held in values and points. layout builds one text field for each
 * field the shape uses, and each field's responder writes straight back into that state, so
 * rebuilding the layout after a vertex is added or removed keeps what was typed. apply parses
 * everything into a fresh copy of the original. Any parse or validation failure sets invalid,
 * which swaps the help bar for the invalid-input message until the next keystroke.
 */
package de.selrivik.gateway_of_doom.client.screen;

import de.selrivik.gateway_of_doom.config.CoordinateRegionSettings;
import de.selrivik.gateway_of_doom.config.CoordinateRegionSettings.Point;
import de.selrivik.gateway_of_doom.config.CoordinateRegionSettings.Region;
import de.selrivik.gateway_of_doom.config.CoordinateRegionSettings.Shape;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Keyboard editor for coordinate regions. */
public class CoordinateRegionEditorScreen extends BaseMenuScreen {
  private final Screen parent;
  private final Region original;
  private final Consumer<Region> commit;
  /**
   * Text of every scalar field, keyed as name, bound0 to bound5, centerX/Y/Z and radius; the
   * constructor fills all of these keys, so lookups in layout and apply always find them.
   */
  private final Map<String, String> values = new HashMap<>();
  /**
   * Polygon vertices as editable {x, z} text pairs in vertex order; the field responders change
   * these arrays in place.
   */
  private final List<String[]> points = new ArrayList<>();
  /**
   * Set when apply fails and cleared by any edit; renderForeground uses it to choose the help
   * text.
   */
  private boolean invalid;

  /** Creates the form editor for one region. */
  public CoordinateRegionEditorScreen(Screen parent, Region region, Consumer<Region> commit) {
    super(CoordinateRegionsScreen.shapeName(region.getShape()));
    this.parent = parent;
    // The copy fixes the shape and keeps the fields the form does not show, because apply starts
    // from it again.
    this.original = region.copy();
    this.commit = commit;
    values.put("name", region.getName());
    for (int index = 0; index < 6; index++) {
      // A missing bound becomes an empty field, and apply turns an empty field back into null.
      values.put("bound" + index, region.getBound(index) == null ? "" : region.getBound(index).toString());
    }
    values.put("centerX", String.valueOf(region.getCenterX()));
    values.put("centerY", String.valueOf(region.getCenterY()));
    values.put("centerZ", String.valueOf(region.getCenterZ()));
    values.put("radius", String.valueOf(region.getRadius()));
    for (Point point : region.getPoints()) points.add(new String[] { String.valueOf(point.x()), String.valueOf(point.z()) });
  }

  @Override protected void layout() {
    int fieldWidth = Math.min(500, contentRight() - contentLeft() - 28);
    int listTop = contentTop() + 8;
    int buttonTop = contextHelpTop() - 27;
    // Polygons end the list above the row where the add-point button sits.
    int listBottom = original.getShape() == Shape.POLYGON ? buttonTop : contextHelpTop() - 8;
    WidgetListWidget form = new WidgetListWidget(minecraft, width, Math.max(26, listBottom - listTop), listTop, 34, fieldWidth);
    addField(form, fieldWidth, "name", "doom.menu.coords.name");
    if (original.getShape() == Shape.BOX) {
      String[] keys = { "min_x", "max_x", "min_y", "max_y", "min_z", "max_z" };
      for (int index = 0; index < keys.length; index++) addField(form, fieldWidth, "bound" + index, "doom.menu.coords." + keys[index]);
    } else if (original.getShape() == Shape.CYLINDER || original.getShape() == Shape.SPHERE) {
      addField(form, fieldWidth, "centerX", "doom.menu.coords.center_x");
      if (original.getShape() == Shape.SPHERE) addField(form, fieldWidth, "centerY", "doom.menu.coords.center_y");
      addField(form, fieldWidth, "centerZ", "doom.menu.coords.center_z");
      addField(form, fieldWidth, "radius", "doom.menu.coords.radius");
    }
    if (original.getShape() == Shape.CYLINDER || original.getShape() == Shape.POLYGON) {
      addField(form, fieldWidth, "bound2", "doom.menu.coords.min_y");
      addField(form, fieldWidth, "bound3", "doom.menu.coords.max_y");
    }
    if (original.getShape() == Shape.POLYGON) {
      for (int point = 0; point < points.size(); point++) {
        // Copied into an effectively final local so the remove lambda can capture this row's
        // position.
        int index = point;
        String[] pair = points.get(point);
        var row = new WidgetListWidget.Row();
        row.label(Component.literal((point + 1) + ": X / Z"), 8, 12, 0xFFE2E5EA);
        // The X and Z fields share what is left after the label and the remove button; with
        // fieldWidth 500 each is 177 wide and sits at 95 and 277, and the remove button sits at
        // 464.
        int fieldWidthHalf = (fieldWidth - 145) / 2;
        row.add(field(pair[0], fieldWidthHalf, value -> pair[0] = value), 95, 7);
        row.add(field(pair[1], fieldWidthHalf, value -> pair[1] = value), 100 + fieldWidthHalf, 7);
        Button remove = Button.builder(Component.literal("✕"), button -> { points.remove(index); rebuildLayout(); })
            .bounds(0, 0, 28, 20).build();
        // A vertex can be removed only while more than three remain.
        remove.active = points.size() > 3;
        row.add(remove, fieldWidth - 36, 6);
        form.addRow(row);
      }
      Button add = Button.builder(Component.translatable("doom.menu.coords.add_point"), button -> {
        // The new vertex copies the last one, or 0, 0 when there is none, and is then edited in
        // place.
        String[] previous = points.isEmpty() ? new String[] { "0", "0" } : points.get(points.size() - 1);
        points.add(new String[] { previous[0], previous[1] });
        rebuildLayout();
      }).bounds(contentLeft() + 8, buttonTop, contentRight() - contentLeft() - 16, 20).build();
      add.active = points.size() < CoordinateRegionSettings.MAX_POINTS;
      addDrawableChild(add);
    }
    addDrawableChild(form);
    int left = contentLeft() + 8;
    int width = (contentRight() - contentLeft() - 22) / 2;
    addDrawableChild(Button.builder(Component.translatable("doom.menu.coords.apply"), button -> apply()).bounds(left, footerButtonY(), width, 20).build());
    addDrawableChild(Button.builder(Component.translatable("doom.menu.coords.cancel"), button -> minecraft.gui.setScreen(parent)).bounds(left + width + 6, footerButtonY(), width, 20).build());
  }

  private EditBox field(String value, int width, Consumer<String> change) {
    EditBox field = ScreenHelpers.field(font, 0, 0, width, 18, value);
    field.setMaxLength(48);
    field.setResponder(next -> { invalid = false; change.accept(next); });
    return field;
  }

  private void addField(WidgetListWidget form, int width, String key, String labelKey) {
    var row = new WidgetListWidget.Row();
    row.label(Component.translatable(labelKey), 8, 12, 0xFFE2E5EA);
    row.add(field(values.get(key), width / 2 - 12, next -> values.put(key, next)), width / 2, 7);
    form.addRow(row);
  }

  private double number(String key) {
    // Bad text throws NumberFormatException, an IllegalArgumentException, which apply catches.
    return Double.parseDouble(values.get(key).trim());
  }

  @Override public void onClose() { minecraft.gui.setScreen(parent); }

  private void apply() {
    try {
      // Because apply works on a fresh copy, a failed apply leaves original untouched and can be
      // retried.
      Region region = original.copy();
      region.setName(values.get("name"));
      if (region.getShape() == Shape.BOX || region.getShape() == Shape.CYLINDER || region.getShape() == Shape.POLYGON) {
        for (int index = 0; index < 6; index++) {
          // Boxes read all six bounds, while cylinders and polygons read only the Y bounds at
          // indices 2 and 3 and keep the rest from the copy.
          if (region.getShape() == Shape.BOX || index == 2 || index == 3) {
            String text = values.get("bound" + index).trim();
            // intValueExact throws ArithmeticException for fractions such as 10.5 or for values
            // outside int range, so bounds must be whole numbers; 1e2 is accepted as 100.
            region.setBound(index, text.isEmpty() ? null : new BigDecimal(text).intValueExact());
          }
        }
      }
      if (region.getShape() == Shape.CYLINDER || region.getShape() == Shape.SPHERE) {
        region.setCenterX(number("centerX"));
        region.setCenterZ(number("centerZ"));
        region.setRadius(number("radius"));
        if (region.getShape() == Shape.SPHERE) region.setCenterY(number("centerY"));
      }
      if (region.getShape() == Shape.POLYGON) {
        region.getPoints().clear();
        for (String[] pair : points) region.getPoints().add(new Point(Double.parseDouble(pair[0].trim()), Double.parseDouble(pair[1].trim())));
      }
      // Validation runs before commit, so the callback receives only a region that passed it.
      region.validate();
      commit.accept(region);
    } catch (IllegalArgumentException | ArithmeticException error) {
      invalid = true;
    }
  }

  @Override protected void renderForeground(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float partialTick) {
    drawMenuTitle(ctx);
    // Outside the error state the help key depends on the shape, for example
    // doom.menu.coords.help.box.
    drawContextHelpBar(ctx, invalid ? "doom.menu.coords.invalid" : "doom.menu.coords.help." + original.getShape().name().toLowerCase(Locale.ROOT));
  }
}
