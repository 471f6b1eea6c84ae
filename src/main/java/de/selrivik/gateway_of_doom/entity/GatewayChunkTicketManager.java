/*
 * Keeps chunks loaded for gateways with a reference-counted ticket per level and packed chunk
 * position. The first acquire for a chunk adds a radius-2 ticket of the registered GATEWAY type,
 * extra acquires only raise the count, and release removes the ticket when the count drops from 1.
 * releaseAll removes every ticket belonging to one server. initialize must register the ticket
 * type before any ticket is added.
 */
package de.selrivik.gateway_of_doom.entity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;

public final class GatewayChunkTicketManager {
    private static final TicketType GATEWAY = new TicketType(0L, 15);
    private static boolean registered;

    private record Key(ServerLevel level, long chunk) {}
    /**
     * Maps each level and packed chunk to the number of acquire calls not yet released. It is
     * guarded by the synchronized methods.
     */
    private static final Map<Key, Integer> ENTRIES = new HashMap<>();

    private GatewayChunkTicketManager() {}

    public static void initialize() {
        if (registered) return;
        Registry.register(BuiltInRegistries.TICKET_TYPE,
                Identifier.fromNamespaceAndPath("gateway_of_doom", "gateway"), GATEWAY);
        registered = true;
    }

    public static synchronized void acquire(ServerLevel level, ChunkPos pos, boolean ownedByLegacyPortal) {
        Key key = new Key(level, pos.pack());
        // The count after the merge is used: 1 means this is the first holder, so the ticket is
        // added.
        int references = ENTRIES.merge(key, 1, Integer::sum);
        // A chunk an older save forced is handed over: the ticket keeps it loaded from now on.
        if (ownedByLegacyPortal) level.setChunkForced(pos.x(), pos.z(), false);
        if (references == 1) {
            level.getChunkSource().addTicketWithRadius(GATEWAY, pos, 2);
        }
    }

    public static synchronized void release(ServerLevel level, ChunkPos pos) {
        Key key = new Key(level, pos.pack());
        Integer references = ENTRIES.get(key);
        // A release without a matching acquire does nothing.
        if (references == null) return;
        if (references > 1) {
            ENTRIES.put(key, references - 1);
            return;
        }
        ENTRIES.remove(key);
        level.getChunkSource().removeTicketWithRadius(GATEWAY, pos, 2);
    }

    public static synchronized void releaseAll(MinecraftServer server) {
        Iterator<Key> iterator = ENTRIES.keySet().iterator();
        while (iterator.hasNext()) {
            Key key = iterator.next();
            // Entries of other servers are kept, so tickets from one server are untouched when
            // another is released.
            if (key.level().getServer() != server) continue;
            key.level().getChunkSource().removeTicketWithRadius(GATEWAY, ChunkPos.unpack(key.chunk()), 2);
            iterator.remove();
        }
    }
}
