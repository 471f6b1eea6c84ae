/*
 * Draws a fixed quad mesh stored as eight floats per vertex: position (divided by 16 when drawn),
 * two texture coordinates, then a normal. The constructor gives each distinct position-and-normal
 * pair an index and pre-fills the UVs into a stream of nine ints per vertex. draw transforms only
 * the distinct points, then either hands the packed stream to a GatewayVertexBatch that accepts
 * entity records or emits each vertex with addVertex. The stream's color, overlay and light are
 * rewritten only when they differ from the previous draw.
 */
package de.selrivik.gateway_of_doom.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;
import java.util.LinkedHashMap;

import org.joml.Vector3f;

/** Quad mesh with deduplicated vertices; each unique position and normal is
 * transformed once per draw and shared by every vertex that references it. */
public final class GatewaySurfaceMesh {
    private final float[] vertices;
    private final float[] transformed;
    private final int[] refs, unique, stream, records;
    private record Point(int x, int y, int z, int nx, int ny, int nz) {}
    private final Vector3f position = new Vector3f(), normal = new Vector3f();
    private int streamColor;
    private int streamOverlay;
    private int streamLight;
    private boolean initialized;

    public GatewaySurfaceMesh(float[] vertices) {
        // Thirty-two floats are four vertices, so the array must hold whole quads; 64 floats is
        // two quads. An empty array passes and draws nothing.
        if (vertices.length % 32 != 0) throw new IllegalArgumentException("Gateway mesh quads");
        this.vertices = vertices;
        this.refs = new int[vertices.length / 8];
        int[] first = new int[refs.length];
        LinkedHashMap<Point, Integer> map = new LinkedHashMap<>();
        int count = 0;
        for (int i = 0; i < refs.length; i++) {
            int p = i * 8;
            // The key uses raw float bits, so 0.0 and -0.0 count as different points. UVs are left
            // out of the key, so vertices with the same position and normal but different UVs
            // share one entry.
            Point key = new Point(bits(vertices[p]), bits(vertices[p + 1]), bits(vertices[p + 2]),
                    bits(vertices[p + 5]), bits(vertices[p + 6]), bits(vertices[p + 7]));
            Integer index = map.get(key);
            if (index == null) {
                index = count;
                map.put(key, count);
                first[count++] = p;
            }
            // refs holds index × 6, the offset into transformed.
            refs[i] = index * 6;
        }
        this.unique = Arrays.copyOf(first, count);
        this.transformed = new float[count * 6];
        this.records = new int[count * 4];
        this.stream = new int[refs.length * 9];
        for (int i = 0; i < refs.length; i++) {
            // Per-vertex stream slots: 0–2 position bits, 3 color, 4–5 UV bits, 6 overlay, 7
            // light, 8 packed normal. UVs never change, so they are written only here.
            stream[i * 9 + 4] = bits(vertices[i * 8 + 3]);
            stream[i * 9 + 5] = bits(vertices[i * 8 + 4]);
        }
    }

    private static int bits(float v) { return Float.floatToRawIntBits(v); }

    /**
     * Every draw reuses the scratch vectors and arrays held in fields; synchronized stops
     * concurrent calls from overwriting each other's data.
     */
    public synchronized void draw(PoseStack.Pose pose, VertexConsumer builder, int light, int overlay, int color) {
        for (int i = 0; i < unique.length; i++) {
            int p = unique[i], r = i * 6;
            pose.pose().transformPosition(vertices[p] / 16f, vertices[p + 1] / 16f, vertices[p + 2] / 16f, position);
            normal.set(vertices[p + 5], vertices[p + 6], vertices[p + 7]);
            pose.transformNormal(normal, normal);
            transformed[r] = position.x;
            transformed[r + 1] = position.y;
            transformed[r + 2] = position.z;
            transformed[r + 3] = normal.x;
            transformed[r + 4] = normal.y;
            transformed[r + 5] = normal.z;
            int record = i * 4;
            records[record] = bits(position.x);
            records[record + 1] = bits(position.y);
            records[record + 2] = bits(position.z);
            records[record + 3] = GatewayVertexBatch.packedNormal(normal.x, normal.y, normal.z);
        }
        // try-with-resources closes the batch on both paths, including the early return.
        try (GatewayVertexBatch batch = new GatewayVertexBatch(builder)) {
            if (batch.acceptsEntityRecords()) {
                // The first draw, or any change in color, overlay or light, rewrites those three
                // slots for every vertex; otherwise the cached values are reused.
                if (!initialized || streamColor != color || streamOverlay != overlay
                        || streamLight != light) {
                    // Swap red and blue channels, keep alpha and green
                    int packed = color & ~0xff00ff | (color & 0xff) << 16 | (color >>> 16) & 0xff;
                    // Example: 0x80FF2010 becomes 0x801020FF.
                    for (int p = 0; p < stream.length; p += 9) {
                        stream[p + 3] = packed;
                        stream[p + 6] = overlay;
                        stream[p + 7] = light;
                    }
                    streamColor = color;
                    streamOverlay = overlay;
                    streamLight = light;
                    initialized = true;
                }
                for (int i = 0; i < refs.length; i++) {
                    // Dividing the stride-6 offset by 6 and multiplying by 4 gives the matching
                    // offset in records; for example 18 becomes 12.
                    int r = refs[i] / 6 * 4;
                    int p = i * 9;
                    stream[p] = records[r];
                    stream[p + 1] = records[r + 1];
                    stream[p + 2] = records[r + 2];
                    stream[p + 8] = records[r + 3];
                }
                batch.addEntityRecords(stream);
                return;
            }
            // The fallback path uses the float results in transformed and the original UVs, and
            // passes the color without the channel swap.
            for (int i = 0; i < refs.length; i++) {
                int r = refs[i], p = i * 8;
                batch.addVertex(transformed[r], transformed[r + 1], transformed[r + 2], color,
                        vertices[p + 3], vertices[p + 4], overlay, light,
                        transformed[r + 3], transformed[r + 4], transformed[r + 5]);
            }
        }
    }
}
