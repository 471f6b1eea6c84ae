/*
 * Maps a fixed 256×128 pixel grid onto a rectangle of world X/Z coordinates. The constructor
 * rejects non-finite values and non-positive sizes.
 */
package de.selrivik.gateway_of_doom.client.screen;

/** Fixed-size pixel viewport mapped onto a rectangle of world coordinates. */
public record CoordinateMapView(double left, double top, double width, double depth) {

	public static final int PIXEL_WIDTH = 256;
	public static final int PIXEL_HEIGHT = 128;

	public CoordinateMapView(double left, double top, double width, double depth) {
		if (!Double.isFinite(left) || !Double.isFinite(top)
				|| !Double.isFinite(width) || !Double.isFinite(depth)
				|| width <= 0.0 || depth <= 0.0) {
			throw new IllegalArgumentException("Invalid terrain viewport");
		}
		this.left = left;
		this.top = top;
		this.width = width;
		this.depth = depth;
	}

	public static CoordinateMapView of(CoordinateShapeDraft draft, double aspect) {
		// The view's origin comes from the draft's pixel-zero position, and its width is the span
		// stretched by the aspect ratio.
		return new CoordinateMapView(draft.worldX(0.0, aspect), draft.worldZ(0.0),
				draft.span() * aspect, draft.span());
	}

	public int worldX(int pixel) {
		// Samples pixel centres. With left 0 and width 512, pixel 0 maps to floor(0.5 × 2) = 1 and
		// pixel 255 maps to 511.
		return (int) Math.floor(left + ((pixel + 0.5) * width) / PIXEL_WIDTH);
	}

	public int worldZ(int pixel) {
		return (int) Math.floor(top + ((pixel + 0.5) * depth) / PIXEL_HEIGHT);
	}

	/** Keep every displayed/stored coordinate inside the representable area. */
	public static boolean withinWorld(int x, int z) {
		// Widening to long first avoids Math.abs returning a negative value for Integer.MIN_VALUE.
		// The bound of 30,000,000 is inclusive.
		return Math.abs((long) x) <= 30_000_000L && Math.abs((long) z) <= 30_000_000L;
	}

}
