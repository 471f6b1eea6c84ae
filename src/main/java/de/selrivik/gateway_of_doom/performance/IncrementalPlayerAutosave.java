/*
 * Spreads player saves across server ticks. enqueue adds every online player who is not already
 * waiting to a FIFO queue. Each tick call then saves at most two of them, stopping early once 10
 * ms have passed. An identity set mirrors the queue, so overlapping enqueue cycles never add the
 * same player twice. Counters and batch timings accumulate for the read-only getters.
 */
package de.selrivik.gateway_of_doom.performance;

import de.selrivik.gateway_of_doom.mixin.PlayerListSaveAccessor;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class IncrementalPlayerAutosave {
    public static final int MAX_PLAYERS_PER_TICK = 2;
    public static final long BUDGET_NANOS = 10_000_000L;

    private final ArrayDeque<ServerPlayer> pending = new ArrayDeque<>();
    /**
     * Membership uses object identity, not equals, so each ServerPlayer instance is tracked as
     * itself.
     */
    private final Set<ServerPlayer> queued = Collections.newSetFromMap(new IdentityHashMap<>());
    private long cycles;
    private long savedPlayers;
    private long skippedPlayers;
    private int lastBatchPlayers;
    private long lastBatchNanos;
    private long maxBatchNanos;

    public static boolean enabled() {
        // Saving is on unless the property is set to anything other than "true", ignoring case.
        return Boolean.parseBoolean(System.getProperty("gateway.autosave.enabled", "true"));
    }

    public void enqueue(MinecraftServer server) {
        cycles++;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (queued.add(player)) pending.addLast(player);
        }
    }

    public void tick(MinecraftServer server) {
        lastBatchPlayers = 0;
        lastBatchNanos = 0L;
        if (pending.isEmpty()) return;
        long start = System.nanoTime();
        int visited = 0;
        while (!pending.isEmpty() && visited < MAX_PLAYERS_PER_TICK) {
            ServerPlayer player = pending.peekFirst();
            // A player is saved only if their UUID still maps to this exact object. Someone who
            // left, or rejoined as a new object, is counted as skipped and dropped.
            if (server.getPlayerList().getPlayer(player.getUUID()) == player) {
                ((PlayerListSaveAccessor) server.getPlayerList()).gateway$savePlayer(player);
                savedPlayers++;
                lastBatchPlayers++;
            } else {
                skippedPlayers++;
            }
            pending.removeFirst();
            queued.remove(player);
            visited++;
            // The budget is checked after each player, so one slow save can overrun 10 ms; the
            // rest of the queue waits for the next tick.
            if (System.nanoTime() - start >= BUDGET_NANOS) break;
        }
        lastBatchNanos = System.nanoTime() - start;
        maxBatchNanos = Math.max(maxBatchNanos, lastBatchNanos);
    }

    public void clearPending() {
        pending.clear();
        queued.clear();
    }

    public int pendingPlayers() { return pending.size(); }
    public long cycles() { return cycles; }
    public long savedPlayers() { return savedPlayers; }
    public long skippedPlayers() { return skippedPlayers; }
    public int lastBatchPlayers() { return lastBatchPlayers; }
    public double lastBatchMillis() { return lastBatchNanos / 1_000_000.0D; }
    public double maxBatchMillis() { return maxBatchNanos / 1_000_000.0D; }
}
