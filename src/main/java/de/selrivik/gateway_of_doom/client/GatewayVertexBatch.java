/*
 * Buffers entity vertices as 36-byte records in a direct buffer and passes them in batches to a
 * delegate that is a GatewayBulkBuffer and accepts entity batches. With any other delegate, every
 * call is forwarded unchanged. In batch mode the setters only store attributes in fields, and
 * setNormal, or the full addVertex, writes the record. Whole int-array record blocks can also be
 * streamed through addEntityRecords. close flushes what is left and returns the buffer to a
 * per-thread pool, so each instance needs exactly one close once its vertices are written.
 */
package de.selrivik.gateway_of_doom.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;

import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.lwjgl.system.MemoryUtil;

public final class GatewayVertexBatch implements VertexConsumer, AutoCloseable {
    /**
     * Each thread keeps its own stack of spare buffers. An instance takes one in the constructor
     * and pushes it back in close, so it holds that buffer only between those two calls.
     */
    private static final ThreadLocal<ArrayDeque<ByteBuffer>> POOL = ThreadLocal.withInitial(ArrayDeque::new);
    private final VertexConsumer delegate;
    private final GatewayBulkBuffer bulk;
    private ByteBuffer bytes;
    private long address;
    /**
     * used counts bytes already written into bytes. lastColor and packedColor cache the result of
     * the last colour conversion.
     */
    private int used, lastColor, packedColor;
    private boolean colorReady, closed;

    private final Vector3f position = new Vector3f();
    private float x, y, z, u, v;
    private int color, overlay, light;

    public GatewayVertexBatch(VertexConsumer delegate) {
        this.delegate = delegate;
        // Batch mode is chosen only when the delegate offers the bulk interface and says it
        // accepts entity batches. Otherwise bulk stays null and every method forwards to the
        // delegate.
        this.bulk = delegate instanceof GatewayBulkBuffer b && b.gatewayAcceptsEntityBatch() ? b : null;
        if (bulk != null) {
            bytes = POOL.get().pollFirst();
            if (bytes == null)
                bytes = ByteBuffer.allocateDirect(294912).order(ByteOrder.nativeOrder());
            bytes.clear();
            address = MemoryUtil.memAddress(bytes);
        }
    }

    @Override public VertexConsumer addVertex(Matrix4fc m, float x, float y, float z) {
        if (bulk == null) {
            delegate.addVertex(m, x, y, z);
            return this;
        }
        // The matrix is applied here on the CPU into the reused vector, so the stored record
        // already holds transformed coordinates.
        m.transformPosition(x, y, z, position);
        return addVertex(position.x, position.y, position.z);
    }

    @Override public VertexConsumer addVertex(float x, float y, float z) {
        if (bulk == null) delegate.addVertex(x, y, z); else { this.x = x; this.y = y; this.z = z; }
        return this;
    }

    @Override public VertexConsumer setColor(int r, int g, int b, int a) {
        // The channels are packed as ARGB, so r=255, g=0, b=0, a=255 gives 0xFFFF0000.
        if (bulk == null) delegate.setColor(r, g, b, a); else color = (a << 24) | (r << 16) | (g << 8) | b;
        return this;
    }

    @Override public VertexConsumer setColor(int c) {
        if (bulk == null) delegate.setColor(c); else color = c;
        return this;
    }

    @Override public VertexConsumer setUv(float u, float v) {
        if (bulk == null) delegate.setUv(u, v); else { this.u = u; this.v = v; }
        return this;
    }

    @Override public VertexConsumer setUv1(int u, int v) {
        // u takes the low 16 bits and v the high 16 bits. light below is packed the same way.
        if (bulk == null) delegate.setUv1(u, v); else overlay = u & 0xFFFF | v << 16;
        return this;
    }

    @Override public VertexConsumer setUv2(int u, int v) {
        if (bulk == null) delegate.setUv2(u, v); else light = u & 0xFFFF | v << 16;
        return this;
    }

    @Override public VertexConsumer setOverlay(int o) {
        if (bulk == null) delegate.setOverlay(o); else overlay = o;
        return this;
    }

    @Override public VertexConsumer setLight(int l) {
        if (bulk == null) delegate.setLight(l); else light = l;
        return this;
    }

    @Override public VertexConsumer setNormal(float nx, float ny, float nz) {
        // setNormal must be the last call for a vertex. In batch mode it writes the record from
        // the position, colour, uv, overlay and light stored by the earlier calls, so a vertex
        // without a normal is never written.
        if (bulk == null) delegate.setNormal(nx, ny, nz);
        else addVertex(x, y, z, color, u, v, overlay, light, nx, ny, nz);
        return this;
    }

    @Override public void addVertex(float x, float y, float z, int c, float u, float v, int o, int l, float nx, float ny, float nz) {
        if (bulk == null) {
            delegate.addVertex(x, y, z, c, u, v, o, l, nx, ny, nz);
            return;
        }
        // The capacity is a multiple of 36, so used reaches it exactly, and the buffer is flushed
        // before the next record.
        if (used == bytes.capacity()) flush();
        // The conversion is done only when the colour changes, or for the first record while
        // colorReady is false. For example, 0xFF112233 becomes 0xFF332211.
        if (!colorReady || lastColor != c) {
            lastColor = c;
            // swap the red and blue channels
            packedColor = (c & ~0x00FF00FF) | ((c & 255) << 16) | (c >>> 16 & 255);
            colorReady = true;
        }
        // The record layout is position floats at 0, 4 and 8, colour at 12, uv floats at 16 and
        // 20, overlay at 24, light at 28 and the packed normal at 32.
        long p = address + used;
        MemoryUtil.memPutFloat(p, x);
        MemoryUtil.memPutFloat(p + 4, y);
        MemoryUtil.memPutFloat(p + 8, z);
        MemoryUtil.memPutInt(p + 12, packedColor);
        MemoryUtil.memPutFloat(p + 16, u);
        MemoryUtil.memPutFloat(p + 20, v);
        MemoryUtil.memPutInt(p + 24, o);
        MemoryUtil.memPutInt(p + 28, l);
        MemoryUtil.memPutInt(p + 32, packedNormal(nx, ny, nz));
        used += 36;
    }

    /**
     * The component is clamped to [-1, 1], scaled by 127 and truncated toward zero. For example,
     * 0.5 gives 63 (0x3F) and -1 gives -127 (0x81).
     */
    private static byte normal(float n) {
        return (byte) ((int) (Math.clamp(n, -1, 1) * 127f) & 255);
    }

    public boolean acceptsEntityRecords() {
        return bulk != null;
    }

    /**
     * x fills bits 0-7, y bits 8-15 and z bits 16-23, and the top byte stays zero. For example,
     * (0, 1, 0) gives 0x7F00.
     */
    public static int packedNormal(float x, float y, float z) {
        return normal(x) & 255 | (normal(y) & 255) << 8 | (normal(z) & 255) << 16;
    }

    public void addEntityRecords(int[] records) {
        addEntityRecords(records, records.length);
    }

    /**
     * Records are 9 ints each, but length must be a multiple of 36 ints. A call on a closed or
     * non-batch instance, or with a bad length, throws.
     */
    public void addEntityRecords(int[] records, int length) {
        if (bulk == null || closed || length < 0 || length > records.length || length % 36 != 0) throw
                new IllegalArgumentException("Gateway entity records");
        // Pending single vertices are sent first, so they keep their place ahead of the copied
        // records.
        flush();
        for (int start = 0; start < length; ) {
            // Each chunk fills at most the whole buffer. For example, length 90000 is sent as
            // 73728 ints (8192 records) and then 16272 ints (1808 records).
            int count = Math.min(73728, length - start);
            bytes.asIntBuffer().put(records, start, count);
            bytes.limit(count * 4);
            bulk.gatewayAppendEntityBatch(bytes, count / 9);
            bytes.clear();
            start += count;
        }
    }

    /**
     * Sends used/36 records, so used=720 sends 20, and then rewinds the buffer for reuse.
     */
    private void flush() {
        if (used == 0) return;
        bytes.position(0).limit(used);
        bulk.gatewayAppendEntityBatch(bytes, used / 36);
        bytes.clear();
        used = 0;
    }

    /**
     * Repeated calls do nothing. The finally block returns the buffer to the current thread's pool
     * even if the flush throws.
     */
    @Override public void close() {
        if (closed) return;
        closed = true;
        if (bulk != null)
            try {
                flush();
            } finally {
                bytes.clear();
                POOL.get().addFirst(bytes);
                bytes = null;
            }
    }

    /**
     * This and setLineWidth always forward to the delegate, even in batch mode, and leave the
     * stored record fields untouched.
     */
    @Override public VertexConsumer setUv3(float u, float v) {
        delegate.setUv3(u, v);
        return this;
    }

    @Override public VertexConsumer setLineWidth(float w) {
        delegate.setLineWidth(w);
        return this;
    }
}
