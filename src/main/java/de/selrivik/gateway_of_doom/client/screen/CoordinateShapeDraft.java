/*
 * Holds an editable copy of a polygon's vertices, together with an undo history and a view window
 * for the shape editor. clear, remove, add, replace and template call checkpoint first, and undo
 * later restores that snapshot. move records none, so a caller that wants a drag to be undoable
 * calls checkpoint before the drag starts. The view is a center and a span, which worldX/Z and
 * fractionX/Z use to convert between screen fractions and world coordinates. fit recentres the
 * view on the vertices after construction, replace and template.
 */
package de.selrivik.gateway_of_doom.client.screen;

import de.selrivik.gateway_of_doom.config.CoordinateRegionSettings;
import de.selrivik.gateway_of_doom.config.CoordinateRegionSettings.Point;
import de.selrivik.gateway_of_doom.config.CoordinateRegionSettings.Region;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/** Mutable draft for the visual coordinate shape editor. */
public final class CoordinateShapeDraft {
  private final List<Point> points = new ArrayList<>();

  /**
   * Snapshots for undo, oldest first, capped at 80 entries.
   */
  private final ArrayDeque<List<Point>> history = new ArrayDeque<>();

  private double centerX;

  private double centerZ;

  /**
   * Extent of the view in blocks along Z; along X it is scaled by the aspect ratio. It stays 96
   * when the region starts without vertices.
   */
  private double span = 96;

  /** Copies an existing polygon into an undoable editing draft. */
  public CoordinateShapeDraft(Region region) {
    points.addAll(region.getPoints());
    fit();
  }

  public List<Point> points() { return List.copyOf(points); }

  public double centerX() { return centerX; }

  public double centerZ() { return centerZ; }

  public double span() { return span; }

  public void checkpoint() {
    // A snapshot equal to the last one is not pushed again, so repeated checkpoints without edits
    // cost only one undo step.
    if (history.isEmpty() || !history.peekLast().equals(points)) history.addLast(List.copyOf(points));
    while (history.size() > 80) history.removeFirst();
  }

  public boolean canUndo() { return !history.isEmpty(); }

  public void undo() {
    if (canUndo()) {
      points.clear();
      points.addAll(history.removeLast());
    }
  }

  /** Replaces the whole shape and records one undo checkpoint. */
  public void replace(List<Point> replacement) {
    checkpoint();
    points.clear();
    points.addAll(replacement);
    fit();
  }

  public void clear() {
    checkpoint();
    points.clear();
  }

  public void remove(int index) {
    if (index >= 0 && index < points.size()) {
      checkpoint();
      points.remove(index);
    }
  }

  public void move(int index, double x, double z) {
    // Needs a valid index, otherwise List.set throws IndexOutOfBoundsException.
    points.set(index, snap(x, z));
  }

  private static Point snap(double x, double z) {
    // Math.rint rounds to the nearest block with halves going to even (2.5 becomes 2), and the
    // result is clamped to ±30,000,000.
    return new Point(Math.max(-30_000_000, Math.min(30_000_000, Math.rint(x))),
        Math.max(-30_000_000, Math.min(30_000_000, Math.rint(z))));
  }

  /** Adds near the closest edge and discards exact duplicate vertices. */
  public boolean add(double x, double z) {
    Point point = snap(x, z);
    // Duplicates are checked after snapping, so 4.4, 7 is rejected when 4, 7 already exists.
    if (points.size() >= CoordinateRegionSettings.MAX_POINTS || points.contains(point)) return false;
    checkpoint();
    int insertion = points.size();
    if (points.size() >= 3) {
      double best = Double.POSITIVE_INFINITY;
      for (int index = 0; index < points.size(); index++) {
        Point a = points.get(index);
        Point b = points.get((index + 1) % points.size());
        double dx = b.x() - a.x();
        double dz = b.z() - a.z();
        double length = dx * dx + dz * dz;
        // factor is the point's projection onto edge a to b, clamped to the segment; a zero-length
        // edge measures from a itself.
        double factor = length == 0 ? 0
            : Math.clamp(((point.x() - a.x()) * dx + (point.z() - a.z()) * dz) / length, 0, 1);
        double distance = Math.pow(point.x() - a.x() - factor * dx, 2)
            + Math.pow(point.z() - a.z() - factor * dz, 2);
        // The strict comparison keeps the first of equally close edges. For the square 0,0 10,0
        // 10,10 0,10, the point 5,-2 lies 4 from the first edge, so it is inserted at index 1,
        // between 0,0 and 10,0.
        if (distance < best) {
          best = distance;
          insertion = index + 1;
        }
      }
    }
    points.add(insertion, point);
    return true;
  }

  /** Builds a candidate polygon while preserving non-editable metadata. */
  public Region build(Region original) {
    Region region = original.copy();
    region.getPoints().clear();
    region.getPoints().addAll(points);
    return region;
  }

  /** Non-throwing validity check. */
  public boolean valid(Region original) {
    try {
      build(original).validate();
      return true;
    } catch (IllegalArgumentException error) {
      return false;
    }
  }

  /**
   * With center 0, span 96 and aspect 2, fraction 1 maps to x 96 and fraction 0.5 to the center;
   * fractionX is the inverse.
   */
  public double worldX(double fractionX, double aspect) { return centerX + (fractionX - 0.5) * span * aspect; }

  public double worldZ(double fractionZ) { return centerZ + (fractionZ - 0.5) * span; }

  public double fractionX(double worldX, double aspect) { return 0.5 + (worldX - centerX) / (span * aspect); }

  public double fractionZ(double worldZ) { return 0.5 + (worldZ - centerZ) / span; }

  public void zoom(double factor) { span = Math.max(8, Math.min(80_000_000, span * factor)); }

  public void pan(double x, double z) {
    centerX = Math.max(-30_000_000, Math.min(30_000_000, centerX + x));
    centerZ = Math.max(-30_000_000, Math.min(30_000_000, centerZ + z));
  }

  /** Fits all vertices into view, leaving a readable margin around the shape. */
  public void fit() {
    if (points.isEmpty()) return;
    double minX = points.stream().mapToDouble(Point::x).min().orElse(0);
    double maxX = points.stream().mapToDouble(Point::x).max().orElse(0);
    double minZ = points.stream().mapToDouble(Point::z).min().orElse(0);
    double maxZ = points.stream().mapToDouble(Point::z).max().orElse(0);
    centerX = (minX + maxX) / 2;
    centerZ = (minZ + maxZ) / 2;
    // For example, x from 0 to 100 and z from 0 to 40 give center 50, 20 and span 135, while a
    // single vertex gets the minimum span of 16.
    span = Math.max(16, Math.max(maxX - minX, maxZ - minZ) * 1.35);
  }

  /** Replaces the shape with a starter form centered at the current view. */
  public void template(Template template) {
    checkpoint();
    points.clear();
    // Offsets are placed around the rounded view center, so the starter shape appears in the
    // current view.
    double x = Math.rint(centerX);
    double z = Math.rint(centerZ);
    int[][] offsets = switch (template) {
      case RECTANGLE -> new int[][] { { -32, -24 }, { 32, -24 }, { 32, 24 }, { -32, 24 } };
      case TRIANGLE -> new int[][] { { 0, -32 }, { 32, 24 }, { -32, 24 } };
      case L_SHAPE -> new int[][] { { -32, -32 }, { 32, -32 }, { 32, -8 }, { -8, -8 }, { -8, 32 }, { -32, 32 } };
      case OCTAGON -> new int[][] { { -16, -32 }, { 16, -32 }, { 32, -16 }, { 32, 16 }, { 16, 32 }, { -16, 32 }, { -32, 16 }, { -32, -16 } };
    };
    for (int[] offset : offsets) points.add(snap(x + offset[0], z + offset[1]));
    fit();
  }

  /** Built-in polygon starter shapes. */
  public enum Template {
    RECTANGLE,
    TRIANGLE,
    L_SHAPE,
    OCTAGON
  }
}
