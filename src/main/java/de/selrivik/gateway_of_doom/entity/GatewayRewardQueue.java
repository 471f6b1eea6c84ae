/*
 * Holds an ordered list of pending rewards as (reward index, remaining count) entries and hands
 * them to a Delivery callback a little at a time. begin must be called once before enqueue accepts
 * entries. drain then makes at most 16 delivery calls per game tick, including repeated drain
 * calls within that tick, pauses 20 ticks when a delivery returns 0 and drops entries on a
 * negative result. toJson and restore save and reload the prepared flag and the entries. restore
 * checks every value before replacing the current queue.
 */
package de.selrivik.gateway_of_doom.entity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayDeque;

/** Small, bounded reward ledger whose retries are coupled to the caller's server tick. */
public final class GatewayRewardQueue {
    /**
     * The SPAWNS_PER_TICK budget counts delivery calls, not items. A call that delivers 5 items
     * uses one attempt.
     */
    public static final int SPAWNS_PER_TICK = 16;
    private static final int MAX_ENTRIES = 128;
    private static final int MAX_ENTRY_COUNT = 128;

    /**
     * Entries are served strictly from the head. A partly delivered head stays first until its
     * count reaches 0.
     */
    private final ArrayDeque<Pending> pending = new ArrayDeque<>();
    private boolean prepared;
    private boolean draining;
    /**
     * Game tick the attempts counter belongs to. The starting value never equals a real tick, so
     * the first drain resets the counter.
     */
    private long budgetTick = Long.MIN_VALUE;
    private long retryAt = Long.MIN_VALUE;
    private int attempts;

    @FunctionalInterface
    public interface Delivery {
        /** Returns the number of items delivered, 0 to retry after 20 ticks, or a negative value to drop the entry. */
        int deliver(int rewardIndex, int count);
    }

    private static final class Pending {
        final int rewardIndex;
        int remaining;

        Pending(int rewardIndex, int remaining) {
            this.rewardIndex = rewardIndex;
            this.remaining = remaining;
        }
    }

    /**
     * Returns true only on the first call, which lets a caller run reward selection once. A
     * restored queue keeps its saved prepared flag.
     */
    public boolean begin() {
        if (this.prepared) return false;
        this.prepared = true;
        return true;
    }

    public void enqueue(int rewardIndex, int count) {
        // Rejects entries before begin, indices outside 0 to 127, counts outside 1 to 128, and any
        // entry beyond 128 queued entries.
        if (!this.prepared
                || rewardIndex < 0
                || rewardIndex >= 128
                || count < 1
                || count > MAX_ENTRY_COUNT
                || this.pending.size() >= MAX_ENTRIES) {
            throw new IllegalArgumentException("Invalid Gateway reward selection");
        }
        this.pending.addLast(new Pending(rewardIndex, count));
    }

    public boolean hasPending() {
        return !this.pending.isEmpty();
    }

    public int pendingItems() {
        return this.pending.stream().mapToInt(entry -> entry.remaining).sum();
    }

    /** Makes at most SPAWNS_PER_TICK delivery attempts per game tick. */
    public void drain(long gameTick, Delivery delivery) {
        // The draining flag stops a Delivery callback from re-entering drain.
        if (this.draining || this.pending.isEmpty()) return;
        if (this.budgetTick != gameTick) {
            this.budgetTick = gameTick;
            this.attempts = 0;
        }
        // The budget is reset before the retry check, so a tick spent waiting still starts a fresh
        // count.
        if (gameTick < this.retryAt) return;

        this.draining = true;
        try {
            while (!this.pending.isEmpty() && this.attempts < SPAWNS_PER_TICK) {
                Pending entry = this.pending.peekFirst();
                this.attempts++;
                int delivered = delivery.deliver(entry.rewardIndex, entry.remaining);
                if (delivered == 0) {
                    // A 0 result stops the whole queue until 20 ticks later, and the same head
                    // entry is retried first.
                    this.retryAt = gameTick + 20L;
                    return;
                }
                if (delivered < 0) {
                    this.pending.removeFirst();
                    continue;
                }
                // For example, a head with 12 remaining that receives 5 keeps 7, and the loop
                // retries it within the same budget. Receiving 13 throws, and finally still clears
                // draining.
                if (delivered > entry.remaining) {
                    throw new IllegalStateException("Invalid delivered reward count");
                }

                entry.remaining -= delivered;
                if (entry.remaining == 0) this.pending.removeFirst();
            }
        } finally {
            this.draining = false;
        }
    }

    public String toJson() {
        JsonObject root = new JsonObject();
        root.addProperty("prepared", this.prepared);
        JsonArray entries = new JsonArray();
        for (Pending entry : this.pending) {
            JsonObject value = new JsonObject();
            value.addProperty("reward", entry.rewardIndex);
            value.addProperty("remaining", entry.remaining);
            entries.add(value);
        }
        root.add("entries", entries);
        return root.toString();
    }

    public void restore(String json) {
        // Restoring from inside a Delivery callback would swap the queue the running drain is
        // reading, so it is refused.
        if (this.draining) throw new IllegalStateException("Cannot restore rewards during delivery");
        if (json.length() > 32768) throw new IllegalArgumentException("Gateway reward queue is too large");
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        boolean restoredPrepared = root.has("prepared") && root.get("prepared").getAsBoolean();
        JsonArray entries = root.has("entries") ? root.getAsJsonArray("entries") : new JsonArray();
        // More than 128 entries, or any entries saved without the prepared flag, make the whole
        // save invalid.
        if (entries.size() > MAX_ENTRIES || !restoredPrepared && !entries.isEmpty()) {
            throw new IllegalArgumentException("Invalid Gateway reward queue");
        }

        ArrayDeque<Pending> restored = new ArrayDeque<>();
        for (JsonElement element : entries) {
            JsonObject value = element.getAsJsonObject();
            // intValueExact throws for fractions or values outside int range, so such a save is
            // rejected before anything is replaced.
            int index = value.get("reward").getAsBigDecimal().intValueExact();
            int count = value.get("remaining").getAsBigDecimal().intValueExact();
            if (index < 0 || index >= 128 || count < 1 || count > MAX_ENTRY_COUNT) {
                throw new IllegalArgumentException("Invalid saved Gateway reward selection");
            }
            restored.addLast(new Pending(index, count));
        }

        // The queue is replaced only after every entry has passed validation. Timers are reset so
        // the restored queue can drain on the next tick.
        this.pending.clear();
        this.pending.addAll(restored);
        this.prepared = restoredPrepared;
        this.budgetTick = Long.MIN_VALUE;
        this.retryAt = Long.MIN_VALUE;
        this.attempts = 0;
    }
}
