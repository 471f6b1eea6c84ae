/*
 * Keeps per-level records of warded positions in the level's persistent data storage and answers
 * area, ownership and registration queries by packing positions to longs. It removes the records
 * and blocks of owners not seen for 30 days. Fabric events drive the timing. Server start and an
 * hourly tick counter run the expiry sweep, and player join and disconnect stamp that owner's
 * last-seen time in every level. Chunk loads finish removals that could not happen while the chunk
 * was unloaded. registerEvents has to be called once before any of this runs.
 */
package de.selrivik.gateway_of_doom.protection;

import de.selrivik.gateway_of_doom.Gateway_of_doom;
import de.selrivik.gateway_of_doom.block.PortalWardBlock;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;

public final class PortalProtectionManager {
    /**
     * Thirty days in milliseconds is 2,592,000,000. Every factor is long, because the product is
     * larger than Integer.MAX_VALUE (2,147,483,647) and would overflow in int arithmetic.
     */
    public static final long OWNER_INACTIVITY_MILLIS = 30L * 24L * 60L * 60L * 1000L;

    /**
     * 72,000 ticks, which is one hour at the standard 20 server ticks per second.
     */
    private static final int CLEANUP_INTERVAL_TICKS = 20 * 60 * 60;

    private static boolean eventsRegistered;
    private static int cleanupTicks;

    private PortalProtectionManager() {
    }

    public static void registerEvents() {
        // Repeat calls return early, so listeners are never registered twice and a sweep never
        // runs twice per tick.
        if (eventsRegistered) return;
        eventsRegistered = true;

        ServerLifecycleEvents.SERVER_STARTED.register(server -> cleanupExpired(server, System.currentTimeMillis()));
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
                touchOwner(server, handler.getPlayer().getUUID(), System.currentTimeMillis()));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                touchOwner(server, handler.getPlayer().getUUID(), System.currentTimeMillis()));
        ServerChunkEvents.CHUNK_LOAD.register((serverLevel, chunk, isNewChunk) ->
                removePendingInChunk(serverLevel, chunk.getPos()));
        // The counter rises every tick and resets once it reaches 72,000, so a sweep runs on every
        // 72,000th tick after the previous one.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            cleanupTicks++;
            if (cleanupTicks < CLEANUP_INTERVAL_TICKS) return;
            cleanupTicks = 0;
            cleanupExpired(server, System.currentTimeMillis());
        });
    }

    /**
     * Protection is decided by the chunk containing the block, not by the block itself. Every
     * block in a protected chunk gives the same answer.
     */
    public static boolean isProtected(ServerLevel level, BlockPos pos) {
        ChunkPos chunkPos = ChunkPos.containing(pos);
        return data(level).isProtected(chunkPos.x(), chunkPos.z());
    }

    public static boolean canRegister(ServerLevel level, BlockPos pos) {
        return data(level).canRegister(pos.asLong());
    }

    public static boolean register(ServerLevel level, BlockPos pos, int size, UUID ownerId) {
        return data(level).register(pos.asLong(), size, ownerId);
    }

    public static void unregister(ServerLevel level, BlockPos pos) {
        data(level).unregister(pos.asLong());
    }

    public static boolean isOwner(ServerLevel level, BlockPos pos, UUID playerId) {
        UUID owner = data(level).owner(pos.asLong());
        // The null check makes a position with no recorded owner return false instead of matching
        // anything.
        return owner != null && owner.equals(playerId);
    }

    public static Bounds bounds(BlockPos pos, int requestedSize) {
        return bounds(pos.asLong(), requestedSize);
    }

    /**
     * The size is clamped to 1..5 and gives a square of that many chunks per side. Odd sizes are
     * centred on the block's chunk. Even sizes lean towards the half of the chunk the block is in.
     * Size 2 at x=40 (chunk 2, local 8) covers chunks 2..3; at x=35 (local 3) it covers 1..2.
     */
    static Bounds bounds(long packedPos, int requestedSize) {
        BlockPos pos = BlockPos.of(packedPos);
        int size = Math.clamp(requestedSize, 1, 5);
        int centerChunkX = pos.getX() >> 4;
        int centerChunkZ = pos.getZ() >> 4;
        int minChunkX = minAxis(centerChunkX, pos.getX(), size);
        int minChunkZ = minAxis(centerChunkZ, pos.getZ(), size);
        // The max corners are inclusive. Size 3 around chunk 2 gives chunks 1..3 on that axis.
        return new Bounds(minChunkX, minChunkZ, minChunkX + size - 1, minChunkZ + size - 1);
    }

    /**
     * For odd sizes the square is centred: size 5 at chunk 2 starts at chunk 0. For even sizes the
     * local coordinate (blockAxis & 15) adds one when the block sits in the upper half of its
     * chunk. This also works for negative coordinates, since x = -1 gives chunk -1 and local 15.
     */
    private static int minAxis(int centerChunk, int blockAxis, int size) {
        if ((size & 1) == 1) {
            return centerChunk - size / 2;
        }
        return centerChunk - size / 2 + (((blockAxis & 15) >= 8) ? 1 : 0);
    }

    private static PortalProtectionData data(ServerLevel level) {
        // computeIfAbsent creates and stores empty data the first time a level is asked, so every
        // caller gets that level's single instance.
        return level.getDataStorage().computeIfAbsent(PortalProtectionData.TYPE);
    }

    private static void touchOwner(MinecraftServer server, UUID ownerId, long nowMillis) {
        // The owner is stamped in every level, because their seals may sit in any dimension.
        for (ServerLevel level : server.getAllLevels()) {
            data(level).touchOwner(ownerId, nowMillis);
        }
    }

    private static void cleanupExpired(MinecraftServer server, long nowMillis) {
        Set<UUID> onlineOwnerIds = new HashSet<>();
        // The current time is handed to the data for every connected player before the expiry
        // check. Owners who stay online never send a join or disconnect stamp, so this gives them
        // a fresh one.
        server.getPlayerList().getPlayers().forEach(player -> onlineOwnerIds.add(player.getUUID()));
        // Owners whose last stamp is earlier than the cutoff count as inactive. A sweep at time T
        // uses T minus 2,592,000,000.
        long expirationBefore = nowMillis - OWNER_INACTIVITY_MILLIS;
        int expiredSeals = 0;
        for (ServerLevel level : server.getAllLevels()) {
            PortalProtectionData data = data(level);
            data.touchOnlineOwners(onlineOwnerIds, nowMillis);
            List<Long> expired = data.expireOwnersInactiveSince(expirationBefore);
            expiredSeals += expired.size();
            for (long packedPos : expired) {
                BlockPos pos = BlockPos.of(packedPos);
                // Only positions in chunks already loaded are cleared here. Other positions are
                // left to removePendingInChunk, which handles them when their chunk loads.
                if (level.getChunkSource().hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) {
                    removeExpiredBlock(level, pos);
                }
            }
        }
        if (expiredSeals > 0) {
            Gateway_of_doom.LOGGER.info("{} Höllenbann-Siegel nach 30 Tagen Besitzer-Inaktivität entfernt.", expiredSeals);
        }
    }

    private static void removePendingInChunk(ServerLevel level, ChunkPos chunkPos) {
        for (long packedPos : data(level).pendingRemovalsInChunk(chunkPos.x(), chunkPos.z())) {
            removeExpiredBlock(level, BlockPos.of(packedPos));
        }
    }

    private static void removeExpiredBlock(ServerLevel level, BlockPos pos) {
        PortalProtectionData data = data(level);
        // The block is only replaced when it is still a ward block, so anything placed there since
        // survives. finishPendingRemoval runs either way, which clears the record even if the
        // block is already gone.
        if (level.getBlockState(pos).getBlock() instanceof PortalWardBlock) {
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 35);
        }
        data.finishPendingRemoval(pos.asLong());
    }

    /**
     * All four values are chunk coordinates, and the max corner is inclusive.
     */
    public record Bounds(int minChunkX, int minChunkZ, int maxChunkX, int maxChunkZ) {
    }

}
