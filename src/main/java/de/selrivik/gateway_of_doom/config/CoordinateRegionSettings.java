/*
 * Holds a switchable set of up to 32 areas and answers location queries against them: whether a
 * point is allowed, whether a horizontal search square can reach any area, at what height a portal
 * may sit, and where to guide someone who is outside every area. While disabled, each query except
 * guidanceTarget permits everything. Each Region is a box, a vertical cylinder, a sphere or an
 * extruded polygon, and shares block-granular Y bounds for all shapes but the sphere. Settings
 * round-trip through Gson JSON, and the limits on counts and coordinates are enforced only when
 * validate is called.
 */
package de.selrivik.gateway_of_doom.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public final class CoordinateRegionSettings {
    public enum Shape { BOX, CYLINDER, SPHERE, POLYGON }
    public record Point(double x, double z) {}

    public static final int MAX_REGIONS = 32;
    public static final int MAX_POINTS = 64;
    /**
     * The largest allowed absolute coordinate; coordinate checks against it and clamp cuts values
     * to it.
     */
    private static final double LIMIT = 30_000_000.0D;
    private boolean enabled;
    private final List<Region> regions = new ArrayList<>();

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    /**
     * Returns the live list, so callers add and remove regions on it directly.
     */
    public List<Region> getRegions() { return regions; }

    public static final class Region {
        private String name = "Area";
        private Shape shape = Shape.BOX;
        /**
         * Inclusive block bounds in min/max pairs: indices 0 and 1 for X, 2 and 3 for Y, 4 and 5
         * for Z. A null entry leaves that side open.
         */
        private final Integer[] bounds = new Integer[6];
        private double centerX;
        private double centerY;
        private double centerZ;
        private double radius = 32.0D;
        private final List<Point> points = new ArrayList<>();

        public String getName() { return name; }
        /**
         * A null name is stored as empty text, and names are trimmed, so the 48-character check in
         * validate sees the trimmed length.
         */
        public void setName(String name) { this.name = name == null ? "" : name.trim(); }
        public Shape getShape() { return shape; }
        public Integer getBound(int index) { return bounds[index]; }
        public void setBound(int index, Integer value) { bounds[index] = value; }
        public double getCenterX() { return centerX; }
        public double getCenterY() { return centerY; }
        public double getCenterZ() { return centerZ; }
        public double getRadius() { return radius; }
        public void setCenterX(double value) { centerX = value; }
        public void setCenterY(double value) { centerY = value; }
        public void setCenterZ(double value) { centerZ = value; }
        public void setRadius(double value) { radius = value; }
        public List<Point> getPoints() { return points; }

        /**
         * Goes through JSON so that the bounds and the point list are new objects.
         */
        public Region copy() { return fromJson(toJson()); }

        /**
         * Seeds every shape's data around a position, so a later shape change still has sensible
         * values. For x = 10.7 the floored block is 10, giving X bounds -22..42. The polygon
         * corners use the unfloored 10.7 ± 32. Y bounds stay open and radius keeps its default of
         * 32.
         */
        public static Region around(Shape shape, double x, double y, double z) {
            Region region = new Region();
            region.shape = shape;
            region.centerX = x;
            region.centerY = y;
            region.centerZ = z;
            region.bounds[0] = (int) clamp(Math.floor(x) - 32.0D);
            region.bounds[1] = (int) clamp(Math.floor(x) + 32.0D);
            region.bounds[4] = (int) clamp(Math.floor(z) - 32.0D);
            region.bounds[5] = (int) clamp(Math.floor(z) + 32.0D);
            region.points.add(new Point(clamp(x - 32.0D), clamp(z - 32.0D)));
            region.points.add(new Point(clamp(x + 32.0D), clamp(z - 32.0D)));
            region.points.add(new Point(clamp(x + 32.0D), clamp(z + 32.0D)));
            region.points.add(new Point(clamp(x - 32.0D), clamp(z + 32.0D)));
            return region;
        }

        public void validate() {
            if (name.length() > 48) throw new IllegalArgumentException("Region name exceeds 48 characters");
            if (shape == null) throw new IllegalArgumentException("Missing region shape");
            // Y bounds apply to every shape except the sphere, which is limited by its radius
            // alone.
            if (shape != Shape.SPHERE) validatePair(2);
            if (shape == Shape.BOX) {
                validatePair(0);
                validatePair(4);
            }
            if (shape == Shape.CYLINDER || shape == Shape.SPHERE) {
                coordinate(centerX);
                coordinate(centerZ);
                if (shape == Shape.SPHERE) coordinate(centerY);
                if (!Double.isFinite(radius) || radius <= 0.0D || radius > LIMIT)
                    throw new IllegalArgumentException("Radius must be greater than 0 and at most 30000000");
            }
            if (shape == Shape.POLYGON) {
                if (points.size() < 3 || points.size() > MAX_POINTS) throw new IllegalArgumentException("A polygon needs 3 to 64 points");
                double area = 0.0D;
                // A single pass over the edges a→b checks the points, the doubled signed area,
                // spikes and crossings.
                for (int i = 0; i < points.size(); i++) {
                    Point a = points.get(i);
                    Point b = points.get((i + 1) % points.size());
                    coordinate(a.x); coordinate(a.z);
                    // The wrap-around pair of last and first points is compared too, so a closing
                    // point equal to the first is rejected.
                    if (a.equals(b)) throw new IllegalArgumentException("Duplicate adjacent polygon points");
                    Point origin = points.get(0);
                    Point previous = points.get((i + points.size() - 1) % points.size());
                    // Shoelace term taken relative to point 0; the sum is twice the signed area.
                    // For the square (0,0),(1,0),(1,1),(0,1) the terms are 0, 1, 1 and 0, summing
                    // to 2, which is twice the area of 1. Either winding is accepted because the
                    // absolute value is tested.
                    area += (a.x - origin.x) * (b.z - origin.z) - (b.x - origin.x) * (a.z - origin.z);
                    // Three collinear points where the edges leave a in the same direction form a
                    // spike. For example, previous (0,0), a (2,0), b (1,0) gives a dot product of
                    // 2 and is rejected. A straight run to b (3,0) gives -2 and is allowed.
                    if (Math.abs(cross(previous, a, b)) < 1.0E-8D
                            && (previous.x - a.x) * (b.x - a.x) + (previous.z - a.z) * (b.z - a.z) > 0.0D)
                        throw new IllegalArgumentException("Adjacent polygon edges must not overlap");
                    for (int j = i + 1; j < points.size(); j++) {
                        // Edges that share a vertex are skipped: the next edge, and for the first
                        // edge the closing edge. All other pairs may not even touch.
                        if (j == i + 1 || (i == 0 && j == points.size() - 1)) continue;
                        if (intersects(a, b, points.get(j), points.get((j + 1) % points.size())))
                            throw new IllegalArgumentException("Polygon edges must not cross or touch");
                    }
                }
                if (Math.abs(area) < 1.0E-8D) throw new IllegalArgumentException("Polygon has no area");
            }
        }

        /**
         * Either side may be open. Set sides must lie within LIMIT, and min may equal max.
         */
        private void validatePair(int index) {
            Integer min = bounds[index], max = bounds[index + 1];
            if (min != null) coordinate(min);
            if (max != null) coordinate(max);
            if (min != null && max != null && min > max)
                throw new IllegalArgumentException("Minimum must not exceed maximum");
        }

        /**
         * Compares the containing block, so with max 5 the value 5.9 is inside and 6.0 is not.
         */
        private boolean axis(double value, int index) {
            double block = Math.floor(value);
            return (bounds[index] == null || block >= bounds[index]) && (bounds[index + 1] == null || block <= bounds[index + 1]);
        }

        /**
         * Tests only the x/z footprint. For a sphere this is its widest circle, and contains adds
         * the Y test.
         */
        private boolean horizontal(double x, double z) {
            if (shape == Shape.BOX) return axis(x, 0) && axis(z, 4);
            if (shape == Shape.CYLINDER || shape == Shape.SPHERE)
                return square(x - centerX) + square(z - centerZ) <= square(radius);
            // Even-odd ray casting; points on an edge count as inside
            boolean inside = false;
            for (int i = 0, j = points.size() - 1; i < points.size(); j = i++) {
                Point a = points.get(j), b = points.get(i), p = new Point(x, z);
                if (onSegment(a, b, p)) return true;
                // Counts edges that straddle the horizontal line through z and cross it to the
                // right of x. Straddling implies a.z ≠ b.z, so the division is defined.
                if ((a.z > z) != (b.z > z) && x < (b.x - a.x) * (z - a.z) / (b.z - a.z) + a.x) inside = !inside;
            }
            return inside;
        }

        /**
         * Non-finite coordinates are never inside.
         */
        public boolean contains(double x, double y, double z) {
            if (!finite(x, y, z) || !horizontal(x, z)) return false;
            if (shape == Shape.SPHERE)
                return square(x - centerX) + square(y - centerY) + square(z - centerZ) <= square(radius);
            return axis(y, 2);
        }

        /**
         * Narrows the window ground+minHeight..ground+maxHeight to the region's vertical extent,
         * then places y at fraction unit of it. With ground 64, heights 3..5, Y bounds 66..70 and
         * unit 0.5, the window is 67..69 and y = 68.
         */
        private double portalY(double x, double z, double ground, double minHeight, double maxHeight, double unit) {
            if (!horizontal(x, z)) return Double.NaN;
            double lower = ground + minHeight, upper = ground + maxHeight;
            if (shape == Shape.SPHERE) {
                double dy = Math.sqrt(Math.max(0.0D, square(radius) - square(x - centerX) - square(z - centerZ)));
                lower = Math.max(lower, centerY - dy);
                upper = Math.min(upper, centerY + dy);
            } else {
                if (bounds[2] != null) lower = Math.max(lower, bounds[2]);
                // Adds 1 because the inclusive max block's top face is at max+1.
                if (bounds[3] != null) upper = Math.min(upper, bounds[3] + 1.0D);
            }
            if (lower > upper || lower >= ground + maxHeight) return Double.NaN;
            double y = lower + (upper - lower) * unit;
            // The final check rejects results such as y = maxY + 1 when unit is 1. That value is
            // inside the widened window but outside the block bounds.
            return contains(x, y, z) ? y : Double.NaN;
        }

        /**
         * Returns {minX, maxX, minZ, maxZ}. Box maxima use the exclusive edge max+1, and open
         * sides become ±Double.MAX_VALUE.
         */
        private double[] horizontalExtent() {
            if (shape == Shape.BOX) return new double[]{bounds[0] == null ? -Double.MAX_VALUE : bounds[0],
                bounds[1] == null ? Double.MAX_VALUE : bounds[1] + 1.0D, bounds[4] == null ? -Double.MAX_VALUE : bounds[4],
                bounds[5] == null ? Double.MAX_VALUE : bounds[5] + 1.0D};
            if (shape != Shape.POLYGON) return new double[]{centerX - radius, centerX + radius, centerZ - radius, centerZ + radius};
            double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minZ = Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
            for (Point p : points) {
                minX = Math.min(minX, p.x); maxX = Math.max(maxX, p.x);
                minZ = Math.min(minZ, p.z); maxZ = Math.max(maxZ, p.z);
            }
            return new double[]{minX, maxX, minZ, maxZ};
        }

        public JsonObject toJson() {
            JsonObject value = new JsonObject();
            value.addProperty("name", name);
            value.addProperty("shape", shape.name());
            String[] keys = {"minX", "maxX", "minY", "maxY", "minZ", "maxZ"};
            // Unset bounds are omitted. Center, radius and points are written for every shape.
            for (int i = 0; i < keys.length; i++) if (bounds[i] != null) value.addProperty(keys[i], bounds[i]);
            value.addProperty("centerX", centerX);
            value.addProperty("centerY", centerY);
            value.addProperty("centerZ", centerZ);
            value.addProperty("radius", radius);
            JsonArray pointsJson = new JsonArray();
            for (Point point : points) {
                JsonObject p = new JsonObject();
                p.addProperty("x", point.x);
                p.addProperty("z", point.z);
                pointsJson.add(p);
            }
            value.add("points", pointsJson);
            return value;
        }

        /**
         * Missing keys keep the constructor defaults, and nothing is validated here. Bounds must
         * be whole numbers in int range, otherwise intValueExact throws; an unknown shape name
         * makes valueOf throw.
         */
        public static Region fromJson(JsonObject value) {
            Region region = new Region();
            if (value.has("name")) region.setName(value.get("name").getAsString());
            if (value.has("shape")) region.shape = Shape.valueOf(value.get("shape").getAsString());
            String[] keys = {"minX", "maxX", "minY", "maxY", "minZ", "maxZ"};
            for (int i = 0; i < keys.length; i++) if (value.has(keys[i]) && !value.get(keys[i]).isJsonNull())
                region.bounds[i] = value.get(keys[i]).getAsBigDecimal().intValueExact();
            if (value.has("centerX")) region.centerX = value.get("centerX").getAsDouble();
            if (value.has("centerY")) region.centerY = value.get("centerY").getAsDouble();
            if (value.has("centerZ")) region.centerZ = value.get("centerZ").getAsDouble();
            if (value.has("radius")) region.radius = value.get("radius").getAsDouble();
            if (value.has("points")) for (var item : value.getAsJsonArray("points")) {
                JsonObject p = item.getAsJsonObject();
                region.points.add(new Point(p.get("x").getAsDouble(), p.get("z").getAsDouble()));
            }
            return region;
        }
    }

    public void validate() {
        if (regions.size() > MAX_REGIONS) throw new IllegalArgumentException("At most 32 coordinate regions are allowed");
        // An enabled set with no regions would reject every position, so it is refused.
        if (enabled && regions.isEmpty()) throw new IllegalArgumentException("Enable coordinate limits only after adding a region");
        for (Region region : regions) region.validate();
    }

    public boolean contains(double x, double y, double z) {
        // Non-finite positions are rejected even when the limits are disabled.
        if (!finite(x, y, z)) return false;
        if (!enabled) return true;
        for (Region region : regions) if (region.contains(x, y, z)) return true;
        return false;
    }

    public boolean intersectsHorizontalSearch(double x, double z, double radius) {
        if (!enabled) return true;
        for (Region region : regions) {
            double[] e = region.horizontalExtent();
            // The search square is shifted by 0.5 to block centers. For x = 100 and radius 16 it
            // spans 84.5..116.5 and is compared with each region's extent.
            if (x + radius + 0.5D >= e[0] && x - radius + 0.5D <= e[1]
                    && z + radius + 0.5D >= e[2] && z - radius + 0.5D <= e[3]) return true;
        }
        return false;
    }

    public double portalY(double x, double z, double ground, double minHeight, double maxHeight, double unit) {
        // When disabled, y is interpolated between ground+minHeight and ground+maxHeight. When
        // enabled, the first region in list order with a valid spot wins.
        if (!enabled) return ground + minHeight + (maxHeight - minHeight) * unit;
        for (Region region : regions) {
            double y = region.portalY(x, z, ground, minHeight, maxHeight, unit);
            if (Double.isFinite(y)) return y;
        }
        return Double.NaN;
    }

    public record GuidancePoint(double x, double y, double z) {}

    public GuidancePoint guidanceTarget(double x, double y, double z) {
        // Returns null when no guidance is needed: limits are off, the position is invalid or
        // already allowed, or a portal spot exists here with y as ground, heights 3..5 and the
        // middle fraction.
        if (!enabled || !finite(x, y, z) || contains(x, y, z) || Double.isFinite(portalY(x, z, y, 3.0D, 5.0D, 0.5D))) return null;
        GuidancePoint best = null;
        double distance = Double.POSITIVE_INFINITY;
        for (Region area : regions) {
            // Each region proposes a target, and only targets that pass its own contains are kept.
            // The nearest by squared distance wins.
            double tx = x, ty = nearestAxis(y, area, 2), tz = z;
            if (area.shape == Shape.BOX) { tx = nearestAxis(x, area, 0); tz = nearestAxis(z, area, 4); }
            else if (area.shape == Shape.CYLINDER || area.shape == Shape.SPHERE) {
                double dx = x - area.centerX, dz = z - area.centerZ, dy = area.shape == Shape.SPHERE ? y - area.centerY : 0.0D;
                double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
                // Points outside the radius are pulled in to 99% of it so that they land strictly
                // inside. With center 0, radius 10 and x = 20, scale is 0.495 and the target is
                // 9.9. Points at or within the radius, including the center, are left as they are.
                double scale = length > area.radius ? area.radius * 0.99D / length : 1.0D;
                tx = area.centerX + dx * scale;
                tz = area.centerZ + dz * scale;
                if (area.shape == Shape.SPHERE) ty = area.centerY + dy * scale;
            } else if (!area.horizontal(x, z)) {
                double nearest = Double.POSITIVE_INFINITY;
                for (int i = 0; i < area.points.size(); i++) {
                    Point a = area.points.get(i), b = area.points.get((i + 1) % area.points.size());
                    double dx = b.x - a.x, dz = b.z - a.z;
                    // Projects onto edge a→b and clamps the fraction to 0..1, so the nearest point
                    // stays on the segment.
                    double unit = Math.max(0.0D, Math.min(1.0D, ((x - a.x) * dx + (z - a.z) * dz) / (dx * dx + dz * dz)));
                    double px = a.x + unit * dx, pz = a.z + unit * dz;
                    // If the projected point tests outside, for example through rounding, the
                    // edge's start vertex is used instead.
                    if (!area.contains(px, ty, pz)) { px = a.x; pz = a.z; }
                    double d = square(px - x) + square(pz - z);
                    if (d < nearest) { nearest = d; tx = px; tz = pz; }
                }
            }
            if (!area.contains(tx, ty, tz)) continue;
            double d = square(tx - x) + square(ty - y) + square(tz - z);
            if (d < distance) { distance = d; best = new GuidancePoint(tx, ty, tz); }
        }
        return best;
    }

    /**
     * Moves an out-of-range value to the center of the nearest bound block. For min 10 and value 3
     * the result is 10.5; values inside the bounds are unchanged.
     */
    private static double nearestAxis(double value, Region area, int index) {
        Integer min = area.bounds[index], max = area.bounds[index + 1];
        if (min != null && value < min) value = min + 0.5D;
        if (max != null && value >= max + 1.0D) value = max + 0.5D;
        return value;
    }

    public JsonObject toJson() {
        JsonObject value = new JsonObject();
        value.addProperty("enabled", enabled);
        JsonArray areas = new JsonArray();
        for (Region region : regions) areas.add(region.toJson());
        value.add("regions", areas);
        return value;
    }

    public static CoordinateRegionSettings fromJson(JsonElement element) {
        CoordinateRegionSettings settings = new CoordinateRegionSettings();
        // Missing or null JSON yields disabled settings with no regions. Absent keys default to
        // disabled and empty, and nothing is validated.
        if (element == null || element.isJsonNull()) return settings;
        JsonObject value = element.getAsJsonObject();
        settings.enabled = value.has("enabled") && value.get("enabled").getAsBoolean();
        if (value.has("regions")) for (var region : value.getAsJsonArray("regions"))
            settings.regions.add(Region.fromJson(region.getAsJsonObject()));
        return settings;
    }

    private static void coordinate(double value) {
        if (!Double.isFinite(value) || Math.abs(value) > LIMIT)
            throw new IllegalArgumentException("Coordinates must be finite and between -30000000 and 30000000");
    }

    private static double clamp(double value) { return Math.max(-LIMIT, Math.min(LIMIT, value)); }
    private static boolean finite(double x, double y, double z) { return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z); }
    private static double square(double value) { return value * value; }
    /**
     * Twice the signed area of triangle a, b, p. Its sign tells which side of line a→b p lies on,
     * and it is zero when they are collinear.
     */
    private static double cross(Point a, Point b, Point p) { return (b.x - a.x) * (p.z - a.z) - (b.z - a.z) * (p.x - a.x); }
    /**
     * Collinear within 1e-8 and inside the segment's bounding box, endpoints included.
     */
    private static boolean onSegment(Point a, Point b, Point p) {
        return Math.abs(cross(a, b, p)) < 1.0E-8D
                && p.x >= Math.min(a.x, b.x) && p.x <= Math.max(a.x, b.x)
                && p.z >= Math.min(a.z, b.z) && p.z <= Math.max(a.z, b.z);
    }
    private static boolean intersects(Point a, Point b, Point c, Point d) {
        double abC = cross(a, b, c), abD = cross(a, b, d);
        double cdA = cross(c, d, a), cdB = cross(c, d, b);
        // Touching counts as intersecting. Otherwise the segments must properly cross, each with
        // the other's endpoints on opposite sides.
        return onSegment(a, b, c) || onSegment(a, b, d) || onSegment(c, d, a) || onSegment(c, d, b)
                || ((abC > 0) != (abD > 0)) && ((cdA > 0) != (cdB > 0));
    }
}
