/*
 * Builds a top-down colour map of the chunks covered by a ward map payload, one pixel per block
 * column, in a texture a screen can draw through its identifier. The constructor fills the image
 * with a checkerboard, then registers and uploads the texture. Each call to captureVisible moves a
 * persistent cursor around the chunk grid, samples a few loaded chunks within a small time budget,
 * and re-uploads only when a pixel changed. sampleColor picks each pixel's colour from the surface
 * block, water depth, biome tints and the height step to the west. The captured flags and
 * remaining count are shared state, reset whenever a different ClientLevel object is seen.
 */
package de.selrivik.gateway_of_doom.client.screen;

import com.mojang.blaze3d.platform.NativeImage;

import de.selrivik.gateway_of_doom.network.OpenWardMapS2CPayload;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;

final class WardTerrainPreview {

    /**
     * One pixel per block, so each chunk becomes a 16x16 tile of the image.
     */
    private static final int PIXELS_PER_CHUNK = 16;
    /**
     * These two limits bound the work done in one captureVisible call: a chunk count and a
     * wall-clock budget of two milliseconds.
     */
    private static final int MAX_CHUNKS_PER_FRAME = 3;
    private static final long FRAME_BUDGET_NANOS = 2_000_000L;

    /**
     * These two dark shades alternate in 4x4-pixel squares to mark chunks that have not been
     * sampled yet.
     */
    private static final int UNKNOWN     = 0xFF202833;
    private static final int UNKNOWN_ALT = 0xFF252F3B;

    private final OpenWardMapS2CPayload map;
    private final int columns;
    private final int rows;
    private final NativeImage image;
    private final DynamicTexture texture;
    private final Identifier id;
    /**
     * One flag per grid cell, stored row-major as index = row * columns + column.
     */
    private final boolean[] captured;

    private int cursor;
    private int remaining;
    private ClientLevel level;

    WardTerrainPreview(OpenWardMapS2CPayload map) {
        this.map     = map;
        // The grid adds one chunk of margin on each side, hence the +3. For example, minChunkX 10
        // and maxChunkX 12 give 5 columns, covering chunks 9 to 13.
        this.columns = map.maxChunkX() - map.minChunkX() + 3;
        this.rows    = map.maxChunkZ() - map.minChunkZ() + 3;

        int width  = columns * PIXELS_PER_CHUNK;
        int height = rows * PIXELS_PER_CHUNK;
        image = new NativeImage(width, height, true);
        for (int z = 0; z < height; z++) {
            for (int x = 0; x < width; x++) {
                // (x / 4 + z / 4) & 1 flips every 4 pixels along each axis, which draws the
                // checkerboard.
                image.setPixel(x, z, ((x / 4 + z / 4) & 1) == 0 ? UNKNOWN : UNKNOWN_ALT);
            }
        }

        texture = new DynamicTexture(() -> "Gateway of Doom ward terrain", image);
        id = Identifier.fromNamespaceAndPath("gateway_of_doom",
                "ward/terrain_" + System.identityHashCode(this));
        Minecraft.getInstance().getTextureManager().register(id, texture);
        // Uploading here makes the checkerboard visible before any chunk has been sampled.
        texture.upload();

        captured = new boolean[columns * rows];
        remaining = captured.length;
    }

    Identifier id() { return id; }
    int pixelWidth() { return image.getWidth(); }
    int pixelHeight() { return image.getHeight(); }

    /**
     * Does nothing unless the level's dimension identifier, as a string, equals the payload's
     * dimension.
     */
    void captureVisible(ClientLevel currentLevel) {
        if (currentLevel == null
                || !currentLevel.dimension().identifier().toString().equals(map.dimension())) {
            return;
        }
        // A different level object invalidates all earlier captures, so every cell is marked
        // unsampled and the scan restarts at index 0.
        if (level != currentLevel) {
            level = currentLevel;
            Arrays.fill(captured, false);
            remaining = captured.length;
            cursor = 0;
        }
        if (remaining == 0) return;

        long deadline = System.nanoTime() + FRAME_BUDGET_NANOS;
        int inspected = 0;
        int sampled = 0;
        boolean dirty = false;
        // inspected caps a call at one full lap of the grid, so a frame in which no chunk is
        // loaded ends instead of spinning. cursor persists between calls, so the next call resumes
        // where this one stopped.
        while (inspected++ < captured.length && sampled < MAX_CHUNKS_PER_FRAME) {
            int index = cursor;
            cursor = (cursor + 1) % captured.length;
            if (captured[index]) continue;

            // Index to chunk: column = index % columns and row = index / columns, shifted by min -
            // 1 for the margin. For example, with 5 columns, index 7 is column 2, row 1, which is
            // chunk (minChunkX + 1, minChunkZ).
            int chunkX = map.minChunkX() - 1 + index % columns;
            int chunkZ = map.minChunkZ() - 1 + index / columns;
            // The false argument returns null instead of loading the chunk. Unloaded cells stay
            // unsampled and are retried on a later lap.
            LevelChunk chunk = currentLevel.getChunkSource().getChunk(chunkX, chunkZ, ChunkStatus.FULL, false);
            if (chunk == null) continue;

            sampleChunk(currentLevel, chunk, index % columns, index / columns);
            captured[index] = true;
            remaining--;
            sampled++;
            dirty = true;
            // The deadline is checked only after a sample, so each call samples at least one
            // loaded chunk however slow it is.
            if (System.nanoTime() >= deadline) break;
        }
        // The texture is uploaded once per call rather than once per chunk.
        if (dirty) texture.upload();
    }

    private void sampleChunk(ClientLevel level, LevelChunk chunk, int column, int row) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int z = 0; z < PIXELS_PER_CHUNK; z++) {
            for (int x = 0; x < PIXELS_PER_CHUNK; x++) {
                image.setPixel(
                        column * PIXELS_PER_CHUNK + x,
                        row * PIXELS_PER_CHUNK + z,
                        sampleColor(level, chunk, x, z, pos));
            }
        }
    }

    /**
     * x and z are block offsets inside the chunk (0 to 15), and pos is a scratch position reused
     * for every column. The result is always opaque ARGB.
     */
    static int sampleColor(ClientLevel level,
                           LevelChunk chunk,
                           int x,
                           int z,
                           BlockPos.MutableBlockPos pos) {
        int minY = level.getMinY();
        int baseX = chunk.getPos().getMinBlockX();
        int baseZ = chunk.getPos().getMinBlockZ();
        int worldX = baseX + x;
        int worldZ = baseZ + z;
        // The WORLD_SURFACE heightmap gives the y just above the highest non-air block, so
        // subtracting 1 points at that block.
        int y = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
        int surfaceY = y;
        pos.set(worldX, y, worldZ);
        BlockState state = chunk.getBlockState(pos);
        MapColor mapColor = state.getMapColor(level, pos);
        // Steps down at most 8 blocks past blocks that have no map colour and no fluid, and never
        // goes below minY.
        for (int depth = 0; depth < 8 && y > minY
                && mapColor == MapColor.NONE
                && state.getFluidState().isEmpty(); depth++) {
            y--;
            pos.setY(y);
            state = chunk.getBlockState(pos);
            mapColor = state.getMapColor(level, pos);
        }
        int color;
        // Counts up to 12 water blocks downward and darkens by 0.026 per block, with a floor of
        // 0.69. For example, 12 blocks give 1 - 0.312 = 0.688, which is raised to 0.69.
        if (state.getFluidState().is(FluidTags.WATER)) {
            int waterDepth = 0;
            while (waterDepth < 12 && y - waterDepth > minY
                    && chunk.getBlockState(pos.setY(y - waterDepth)).getFluidState().is(FluidTags.WATER)) {
                waterDepth++;
            }
            pos.setY(y);
            // Noise biomes are stored at quarter resolution, hence the >> 2 on each coordinate.
            int water = chunk.getNoiseBiome(worldX >> 2, y >> 2, worldZ >> 2).value().getWaterColor();
            color = shade(water, Math.max(0.69F, 1.0F - waterDepth * 0.026F));
        } else if (state.is(Blocks.GRASS_BLOCK) || state.is(Blocks.SHORT_GRASS) || state.is(Blocks.TALL_GRASS)) {
            color = chunk.getNoiseBiome(worldX >> 2, y >> 2, worldZ >> 2)
                    .value().getGrassColor(worldX, worldZ);
        } else if (state.is(BlockTags.LEAVES)) {
            color = chunk.getNoiseBiome(worldX >> 2, y >> 2, worldZ >> 2).value().getFoliageColor();
        } else {
            // All other blocks use their map colour, or the unknown shade if they have none. A
            // non-white block tint is then mixed in at 0xA8/255, roughly two thirds toward the
            // tint.
            color = mapColor == MapColor.NONE
                    ? UNKNOWN
                    : mapColor.calculateARGBColor(MapColor.Brightness.NORMAL);
            int tint = tint(state, level, pos);
            if (tint >= 0) color = blend(color, tint, 0xA8);
        }
        // The slope is measured against the western neighbour. At x == 0 that neighbour lies in
        // another chunk, so the column is treated as flat.
        int westY = x == 0
                ? surfaceY
                : chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x - 1, z) - 1;
        // For example, a surface 2 blocks higher than its west neighbour gives 1 + 2 * 0.045 =
        // 1.09. Capping the difference at ±3 keeps the factor between 0.865 and 1.135.
        float light = Math.clamp(1.0F + Math.clamp(surfaceY - westY, -3, 3) * 0.045F, 0.84F, 1.14F);
        return shade(color, light);
    }

    /**
     * Returns the block's first world tint as opaque ARGB, or -1 if it has none or the tint is white.
     */
    private static int tint(BlockState state, ClientLevel level, BlockPos pos) {
        var sources = Minecraft.getInstance().getBlockColors().getTintSources(state);
        if (sources.isEmpty()) return -1;
        try {
            // Alpha is masked off so that the white check compares only RGB.
            int rgb = sources.getFirst().colorInWorld(state, level, pos) & 0x00FFFFFF;
            return rgb == 0x00FFFFFF ? -1 : (0xFF000000 | rgb);
        } catch (RuntimeException ignored) {
            return -1;
        }
    }

    /**
     * Scales each channel by factor and clamps it, so factors above 1 saturate at 255. Alpha is
     * always forced opaque.
     */
    private static int shade(int rgb, float factor) {
        int r = Math.clamp(Math.round(((rgb >> 16) & 0xFF) * factor), 0, 255);
        int g = Math.clamp(Math.round(((rgb >> 8) & 0xFF) * factor), 0, 255);
        int b = Math.clamp(Math.round((rgb & 0xFF) * factor), 0, 255);
        return 0xFF000000 | r << 16 | g << 8 | b;
    }

    /**
     * Mixes each channel linearly, with alpha from 0 to 255 weighting the overlay; the integer
     * division truncates. For example, base 0, overlay 255 and alpha 168 give 168.
     */
    private static int blend(int base, int overlay, int alpha) {
        int inverse = 255 - alpha;
        int r = (((base >> 16) & 0xFF) * inverse + ((overlay >> 16) & 0xFF) * alpha) / 255;
        int g = (((base >> 8) & 0xFF) * inverse + ((overlay >> 8) & 0xFF) * alpha) / 255;
        int b = ((base & 0xFF) * inverse + (overlay & 0xFF) * alpha) / 255;
        return 0xFF000000 | r << 16 | g << 8 | b;
    }

    /**
     * Releases the texture registered under id in the constructor.
     */
    void close() {
        Minecraft.getInstance().getTextureManager().release(id);
    }
}
