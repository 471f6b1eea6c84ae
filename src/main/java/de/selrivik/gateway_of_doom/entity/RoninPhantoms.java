/*
 * Keeps, for each server, a map from an owner UUID to its phantom copy UUIDs plus a retired flag,
 * and mirrors it to a properties file in the world folder. State for a server is loaded lazily on
 * first use and then held in memory. remember, retire and forget rewrite the whole file whenever
 * they change something; copies and retired only read.
 */
package de.selrivik.gateway_of_doom.entity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelResource;

/** Per-server registry of each owner's Ronin phantom copies, persisted to a properties file. */
public final class RoninPhantoms {
    /**
     * Weak keys let a server's state be dropped once nothing else references the server object.
     */
    private static final Map<MinecraftServer, State> STATES = new WeakHashMap<>();

    private record Entry(boolean retired, Set<UUID> copies) {
    }

    private static final class State {
        final Path file;
        final Map<UUID, Entry> entries = new HashMap<>();

        State(MinecraftServer server) {
            // Each property is the owner UUID mapped to "active" or "retired", a semicolon, then a
            // comma-separated copy list, as written by save.
            file = server.getWorldPath(LevelResource.ROOT)
                    .resolve("data/gateway_of_doom_ronin_phantoms.properties");
            if (!Files.exists(file)) return;
            Properties properties = new Properties();
            try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                properties.load(reader);
                for (String ownerText : properties.stringPropertyNames()) {
                    try {
                        // The limit of 2 keeps everything after the first semicolon as the copy
                        // list. A value without a semicolon is skipped, and any status other than
                        // "retired" loads as active.
                        String[] parts = properties.getProperty(ownerText).split(";", 2);
                        if (parts.length != 2) continue;
                        Set<UUID> copies = new HashSet<>();
                        for (String copyText : parts[1].split(",")) {
                            if (!copyText.isEmpty()) copies.add(UUID.fromString(copyText));
                        }
                        // Owners with an empty copy list are not loaded. A malformed UUID in
                        // either the key or the list drops that whole owner.
                        if (!copies.isEmpty()) {
                            entries.put(UUID.fromString(ownerText),
                                    new Entry(parts[0].equals("retired"), copies));
                        }
                    } catch (IllegalArgumentException ignored) {
                        // Malformed entries are skipped so the rest still load.
                    }
                }
            } catch (IOException e) {
                // A read failure keeps whatever entries were parsed before it, and the server
                // carries on with them.
                warning(e);
            }
        }

        void save() {
            Properties properties = new Properties();
            // Copy lists are sorted so that the same set always produces the same text.
            entries.forEach((owner, entry) -> properties.setProperty(owner.toString(),
                    (entry.retired ? "retired" : "active") + ";"
                            + String.join(",", entry.copies.stream()
                                    .map(UUID::toString).sorted().toList())));
            // Writing to a sibling .tmp file and then moving it over the target leaves the
            // previous file intact if the write fails. Where atomic moves are unsupported, a plain
            // replacing move is used instead.
            Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
            try {
                Files.createDirectories(file.getParent());
                try (BufferedWriter writer = Files.newBufferedWriter(temporary, StandardCharsets.UTF_8)) {
                    properties.store(writer, "Azure Ronin phantom ownership");
                }
                try {
                    Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING,
                            StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException ignored) {
                    Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (IOException e) {
                warning(e);
            }
        }
    }

    private RoninPhantoms() {
    }

    private static State state(ServerLevel level) {
        // The first call for a server reads its file; later calls reuse the cached State.
        return STATES.computeIfAbsent(level.getServer(), State::new);
    }

    private static void warning(IOException exception) {
        System.getLogger("gateway_of_doom").log(System.Logger.Level.WARNING,
                "Cannot persist Ronin phantom ownership", exception);
    }

    /** Returns false once the owner is retired; no further copies are recorded then. */
    public static boolean remember(ServerLevel level, UUID owner, UUID copy) {
        State state = state(level);
        // An unknown owner gets a fresh active entry here, so the first remember for it always
        // adds a copy and saves.
        Entry entry = state.entries.computeIfAbsent(owner, ignored -> new Entry(false, new HashSet<>()));
        if (entry.retired) return false;
        // Saving only when the set actually changed keeps repeated calls for the same copy from
        // rewriting the file.
        if (entry.copies.add(copy)) state.save();
        return true;
    }

    public static List<UUID> copies(ServerLevel level, UUID owner) {
        Entry entry = state(level).entries.get(owner);
        // Returns an immutable snapshot, so callers may iterate it while copies are being
        // forgotten.
        return entry == null ? List.of() : List.copyOf(entry.copies);
    }

    public static boolean retired(ServerLevel level, UUID owner) {
        Entry entry = state(level).entries.get(owner);
        return entry != null && entry.retired;
    }

    public static void retire(ServerLevel level, UUID owner) {
        State state = state(level);
        Entry entry = state.entries.get(owner);
        if (entry == null || entry.retired) return;
        // Entry is an immutable record, so retiring replaces it with a new entry that shares the
        // same copy set.
        state.entries.put(owner, new Entry(true, entry.copies));
        state.save();
    }

    public static void forget(ServerLevel level, UUID owner, UUID copy) {
        State state = state(level);
        Entry entry = state.entries.get(owner);
        if (entry == null || !entry.copies.remove(copy)) return;
        // Removing the last copy drops the owner together with its retired flag, so a later
        // remember starts again as active.
        if (entry.copies.isEmpty()) state.entries.remove(owner);
        state.save();
    }
}
