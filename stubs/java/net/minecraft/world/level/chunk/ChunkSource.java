// Stand-in for Minecraft's chunk cache: chunks made when first touched (firing CHUNK_LOAD), counted tickets.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ChunkSource {
    private final Level level;
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final Map<Long, Integer> tickets = new HashMap<>();

    public ChunkSource(Level level) {
        this.level = level;
    }

    public boolean hasChunk(int x, int z) {
        // Always true, even for chunks never touched, unlike Minecraft, which reports only loaded
        // chunks.
        return true;
    }

    public LevelChunk getChunk(int x, int z, ChunkStatus status, boolean load) {
        // Status and the load flag are ignored, so a missing chunk is always made, where Minecraft
        // gives null without load.
        return getChunk(x, z);
    }

    public LevelChunk getChunk(int x, int z) {
        LevelChunk chunk = chunks.get(ChunkPos.pack(x, z));
        if (chunk == null) {
            chunks.put(ChunkPos.pack(x, z), chunk = new LevelChunk(level, new ChunkPos(x, z)));
            if (level instanceof ServerLevel server) ServerChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(server, chunk, true);
        }
        return chunk;
    }

    public void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        // Type and radius are ignored; tickets are only counted per chunk and never expire.
        tickets.merge(pos.pack(), 1, Integer::sum);
    }

    public void removeTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        tickets.computeIfPresent(pos.pack(), (k, n) -> n > 1 ? n - 1 : null);
    }

    public int getTicketCount(ChunkPos pos) {
        return tickets.getOrDefault(pos.pack(), 0);
    }
}
