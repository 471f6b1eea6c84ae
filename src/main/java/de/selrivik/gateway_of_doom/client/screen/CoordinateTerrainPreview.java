/*
 * Fills a map texture with colours sampled from chunks the client already holds, a limited number
 * of pixels per call. captureVisible is meant to run every frame. When the level or the requested
 * view changes, it resets progress and redraws the image from the raster, which keeps whatever
 * terrain survives the resample. It then walks a wrapping cursor over the pixels until the time or
 * attempt budget runs out. Each sampled colour goes into an access-ordered cache keyed by world
 * column, into the raster and into the native image, and the texture is re-uploaded only when
 * something changed.
 */
package de.selrivik.gateway_of_doom.client.screen;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/**
 * Owns the client texture used by the coordinate-map overview. The {@link CoordinateTerrainRaster}
 * stores captured pixels independent of Minecraft rendering resources.
 */
final class CoordinateTerrainPreview {
    /**
     * Bounds the pixels tried per call; together with the 2 ms time budget below, whichever limit
     * is reached first ends the capture loop.
     */
    private static final int MAX_ATTEMPTS = 512;
    private static final int MAX_CACHE = 16_384;
    private static final long FRAME_BUDGET_NANOS = 2_000_000L;

    private final NativeImage image;
    private final DynamicTexture texture;
    private final Identifier id;
    private final CoordinateTerrainRaster raster = new CoordinateTerrainRaster();
    /**
     * One flag per texture pixel. A pixel counts as done once it has been sampled or found outside
     * the world, and only then is remaining decremented.
     */
    private final boolean[] captured = new boolean[CoordinateMapView.PIXEL_WIDTH * CoordinateMapView.PIXEL_HEIGHT];
    private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
    /**
     * The true access-order flag makes iteration follow last use, so removeEldestEntry drops the
     * least recently read or written column once the map holds more than MAX_CACHE entries.
     */
    private final Map<Long, Integer> colors = new LinkedHashMap<>(4096, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, Integer> eldest) {
            return size() > MAX_CACHE;
        }
    };

    private ClientLevel level;
    private CoordinateMapView view;
    private int cursor;
    private int remaining;

    CoordinateTerrainPreview() {
        image = new NativeImage(CoordinateMapView.PIXEL_WIDTH, CoordinateMapView.PIXEL_HEIGHT, true);
        // The raster field is initialised before the constructor body runs, so the image starts
        // out with the raster's placeholder pattern.
        clearImage();
        texture = new DynamicTexture(() -> "Gateway coordinate terrain", image);
        // Appends the instance's identity hash so that separate previews normally register under
        // separate texture paths.
        id = Identifier.fromNamespaceAndPath("gateway_of_doom", "coordinates/terrain_" + System.identityHashCode(this));
        Minecraft.getInstance().getTextureManager().register(id, texture);
        texture.upload();
    }

    Identifier id() {
        return id;
    }

    int pixelWidth() {
        return image.getWidth();
    }

    int pixelHeight() {
        return image.getHeight();
    }

    /** Empty until a level has been captured. */
    String dimensionId() {
        return level == null ? "" : level.dimension().identifier().toString();
    }

    private void pixel(int x, int z, int argb) {
        image.setPixel(x, z, argb);
    }

    private void clearImage() {
        for (int z = 0; z < CoordinateMapView.PIXEL_HEIGHT; z++) {
            for (int x = 0; x < CoordinateMapView.PIXEL_WIDTH; x++) {
                pixel(x, z, raster.argb(z * CoordinateMapView.PIXEL_WIDTH + x));
            }
        }
    }

    /** Captures a bounded number of loaded surface samples per frame and never forces chunk loading. */
    void captureVisible(ClientLevel currentLevel, CoordinateMapView requested) {
        if (currentLevel == null) return;

        boolean dirty = false;
        // A new level clears the colour cache and the raster because cached columns belong to
        // another world. A pure view change keeps both and lets the raster resample its known
        // terrain.
        if (level != currentLevel || !requested.equals(view)) {
            if (level != currentLevel) {
                colors.clear();
                raster.clear();
            }
            raster.changeView(requested);
            level = currentLevel;
            view = requested;
            cursor = 0;
            remaining = captured.length;
            // Flags are reset even for pixels the raster carried over, so every pixel is sampled
            // again under the new view.
            Arrays.fill(captured, false);
            clearImage();
            dirty = true;
        }

        long deadline = System.nanoTime() + FRAME_BUDGET_NANOS;
        for (int attempted = 0; remaining > 0 && attempted < MAX_ATTEMPTS && System.nanoTime() < deadline; attempted++) {
            int index = cursor;
            // The cursor wraps modulo the pixel count, so a pixel skipped for an unloaded chunk is
            // tried again on a later pass.
            cursor = (cursor + 1) % captured.length;
            if (captured[index]) continue;

            int column = index % CoordinateMapView.PIXEL_WIDTH;
            int row = index / CoordinateMapView.PIXEL_WIDTH;
            int x = view.worldX(column);
            int z = view.worldZ(row);
            if (!CoordinateMapView.withinWorld(x, z)) {
                captured[index] = true;
                remaining--;
                continue;
            }

            // Packs x into the high 32 bits and z, masked to its unsigned form, into the low 32
            // bits. For example, x=3, z=-1 gives 0x00000003FFFFFFFF.
            long key = (((long) x) << 32) ^ (z & 0xFFFFFFFFL);
            Integer color = colors.get(key);
            if (color == null) {
                int chunkX = Math.floorDiv(x, 16);
                int chunkZ = Math.floorDiv(z, 16);
                // With loading disabled, an absent chunk yields null rather than being loaded. The
                // pixel then stays uncaptured and still uses up one attempt.
                LevelChunk chunk = currentLevel.getChunkSource().getChunk(chunkX, chunkZ, ChunkStatus.FULL, false);
                if (chunk == null) continue;

                // floorDiv and floorMod keep negative coordinates correct. For example, x=-1 falls
                // in chunk -1 at local column 15, where plain division would give chunk 0 and
                // remainder -1.
                color = WardTerrainPreview.sampleColor(currentLevel, chunk, Math.floorMod(x, 16), Math.floorMod(z, 16), pos);
                colors.put(key, color);
            }

            raster.set(index, color);
            pixel(column, row, color);
            captured[index] = true;
            remaining--;
            dirty = true;
        }
        // Skips the GPU upload on frames where no pixel changed and the view stayed the same.
        if (dirty) texture.upload();
    }

    void close() {
        Minecraft.getInstance().getTextureManager().release(id);
    }
}
