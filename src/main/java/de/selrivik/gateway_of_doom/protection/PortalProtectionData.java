/*
 * Stores the portal wards of one dimension as saved game data: each ward has a packed block
 * position, a size from 1 to 5 and an optional owner UUID, and derived indexes are kept beside
 * them for fast lookups. Adding and removing wards updates a chunk coverage count, so isProtected
 * needs one map lookup; the coverage rectangle comes from PortalProtectionManager.bounds. Touch
 * calls refresh owner last-seen times, and expireOwnersInactiveSince moves wards of stale owners
 * into a pending-removal set indexed by chunk. Callers then drain a chunk with
 * pendingRemovalsInChunk and finishPendingRemoval. Each change calls setDirty so the codec writes
 * wards, owners and pending removals.
 */
package de.selrivik.gateway_of_doom.protection;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

final class PortalProtectionData extends SavedData {
    /**
     * The cap counts live wards and pending removals together, in canRegister, register and the
     * loading constructor.
     */
    static final int MAX_WARDS_PER_DIMENSION = 8192;

    /**
     * A null owner means an unowned ward. serializedOwner writes an empty string for it, and
     * decodeWard reads a blank string back as null, so unowned wards survive a save and load.
     */
    private record WardEntry(long position, int size, UUID owner) {
        private String serializedOwner() {
            return this.owner == null ? "" : this.owner.toString();
        }
    }

    /**
     * Sizes outside 1 to 5 are rejected by the codec itself, before decodeWard sees them.
     */
    private static final Codec<WardEntry> WARD_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.LONG.fieldOf("pos").forGetter(WardEntry::position),
            Codec.intRange(1, 5).fieldOf("size").forGetter(WardEntry::size),
            Codec.STRING.optionalFieldOf("owner", "").forGetter(WardEntry::serializedOwner)
    ).apply(instance, PortalProtectionData::decodeWard));
    private record OwnerSeenEntry(String owner, long lastSeen) {
    }
    private static final Codec<OwnerSeenEntry> OWNER_SEEN_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("owner").forGetter(OwnerSeenEntry::owner),
            Codec.LONG.fieldOf("last_seen").forGetter(OwnerSeenEntry::lastSeen)
    ).apply(instance, OwnerSeenEntry::new));
    /**
     * Every list is optional and defaults to empty, so data with a missing key still loads.
     */
    private static final Codec<PortalProtectionData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            WARD_CODEC.listOf().optionalFieldOf("wards", List.of()).forGetter(PortalProtectionData::serializedWards),
            OWNER_SEEN_CODEC.listOf().optionalFieldOf("owners", List.of()).forGetter(PortalProtectionData::serializedOwners),
            Codec.LONG.listOf().optionalFieldOf("pending_removals", List.of()).forGetter(PortalProtectionData::serializedPendingRemovals)
    ).apply(instance, PortalProtectionData::new));

    static final SavedDataType<PortalProtectionData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("gateway_of_doom", "portal_wards"),
            PortalProtectionData::new,
            CODEC,
            DataFixTypes.SAVED_DATA_COMMAND_STORAGE
    );

    /**
     * Insertion order is kept, so wards are saved in the order they were added, and the cap keeps
     * the earliest ones on reload.
     */
    private final Map<Long, WardEntry> wards = new LinkedHashMap<>();
    /**
     * Maps a packed chunk to the number of wards whose bounds cover it. Keys are removed when the
     * count drops to zero, so containsKey alone means at least one ward covers the chunk.
     */
    private final Map<Long, Integer> protectedChunks = new HashMap<>();
    /**
     * Holds only owners of live wards, because removeUnusedOwnerTimestamps prunes every other
     * owner.
     */
    private final Map<UUID, Long> ownerLastSeen = new HashMap<>();
    private final Set<Long> pendingRemovals = new HashSet<>();
    /**
     * Groups pendingRemovals by the chunk of each block position; only addPendingRemoval and
     * removePendingRemoval change it, which keeps both structures in step.
     */
    private final Map<Long, Set<Long>> pendingRemovalsByChunk = new HashMap<>();

    PortalProtectionData() {
    }

    private PortalProtectionData(List<WardEntry> savedWards, List<OwnerSeenEntry> savedOwners, List<Long> savedPendingRemovals) {
        int acceptedWards = 0;
        for (WardEntry saved : savedWards) {
            // Wards past the cap are dropped. Duplicate positions are not counted, because the
            // counter grows only when putIfAbsent inserts.
            if (acceptedWards >= MAX_WARDS_PER_DIMENSION) {
                break;
            }
            int size = Math.clamp(saved.size(), 1, 5);
            WardEntry entry = new WardEntry(saved.position(), size, saved.owner());
            if (this.wards.putIfAbsent(entry.position(), entry) == null) {
                acceptedWards++;
            }
        }
        for (OwnerSeenEntry savedOwner : savedOwners) {
            try {
                UUID owner = UUID.fromString(savedOwner.owner());
                // An owner listed twice keeps its latest time, and negative times become 0.
                // Strings that are not valid UUIDs are skipped.
                this.ownerLastSeen.merge(owner, Math.max(0L, savedOwner.lastSeen()), Math::max);
            } catch (IllegalArgumentException ignored) {
            }
        }
        // An owner with a ward but no saved time gets the load time as a starting point. Otherwise
        // expireOwnersInactiveSince would treat the owner as never inactive, since a missing entry
        // reads as Long.MAX_VALUE.
        long migrationStart = System.currentTimeMillis();
        for (WardEntry ward : this.wards.values()) {
            if (ward.owner() != null) {
                this.ownerLastSeen.putIfAbsent(ward.owner(), migrationStart);
            }
        }
        // Pending removals get only the slots that wards leave free. With 8190 wards loaded, the
        // first two listed positions are kept and the loop stops on the third.
        int acceptedPending = this.wards.size();
        for (long position : savedPendingRemovals) {
            if (acceptedPending++ >= MAX_WARDS_PER_DIMENSION) {
                break;
            }
            addPendingRemoval(position);
        }
        // Owner pruning and the coverage rebuild run last, when the ward set is final.
        removeUnusedOwnerTimestamps();
        rebuildChunkIndex();
    }

    /**
     * Replacing a ward at an existing position is always allowed; a new position needs a free slot
     * under the shared cap.
     */
    boolean canRegister(long position) {
        return this.wards.containsKey(position) || this.wards.size() + this.pendingRemovals.size() < MAX_WARDS_PER_DIMENSION;
    }

    boolean register(long position, int size, UUID owner) {
        size = Math.clamp(size, 1, 5);
        WardEntry old = this.wards.get(position);
        // Registering the same position, size and owner again changes nothing and does not mark
        // the data dirty.
        if (old != null && old.size() == size && Objects.equals(old.owner(), owner)) {
            return true;
        }
        // Returns false only for a new position once the shared cap is full.
        if (old == null && this.wards.size() + this.pendingRemovals.size() >= MAX_WARDS_PER_DIMENSION) {
            return false;
        }
        // Coverage depends on position and size alone, so a change of owner alone leaves the chunk
        // counts untouched.
        if (old != null && old.size() != size) {
            changeCoverage(old, -1);
        }
        WardEntry entry = new WardEntry(position, size, owner);
        this.wards.put(position, entry);
        // A position that was waiting for removal is registered again, so its pending removal is
        // cancelled.
        removePendingRemoval(position);
        if (owner != null) {
            // putIfAbsent keeps the last-seen time of an owner who is already known.
            this.ownerLastSeen.putIfAbsent(owner, System.currentTimeMillis());
        }
        if (old == null || old.size() != size) {
            changeCoverage(entry, 1);
        }
        // The replaced owner may own nothing else now, so their timestamp may need to go.
        if (old != null && !Objects.equals(old.owner(), owner)) {
            removeUnusedOwnerTimestamps();
        }
        this.setDirty();
        return true;
    }

    UUID owner(long position) {
        WardEntry entry = this.wards.get(position);
        return entry == null ? null : entry.owner();
    }

    /**
     * Clears both the live ward and any pending removal at the position, and marks the data dirty
     * only if one of them existed.
     */
    void unregister(long position) {
        WardEntry removed = this.wards.remove(position);
        boolean pendingRemoved = removePendingRemoval(position);
        if (removed != null) {
            changeCoverage(removed, -1);
            removeUnusedOwnerTimestamps();
        }
        if (removed != null || pendingRemoved) {
            this.setDirty();
        }
    }

    boolean isProtected(int chunkX, int chunkZ) {
        return this.protectedChunks.containsKey(ChunkPos.pack(chunkX, chunkZ));
    }

    private List<WardEntry> serializedWards() {
        return new ArrayList<>(this.wards.values());
    }

    private List<OwnerSeenEntry> serializedOwners() {
        List<OwnerSeenEntry> owners = new ArrayList<>(this.ownerLastSeen.size());
        this.ownerLastSeen.forEach((owner, lastSeen) -> owners.add(new OwnerSeenEntry(owner.toString(), lastSeen)));
        return owners;
    }

    private List<Long> serializedPendingRemovals() {
        return new ArrayList<>(this.pendingRemovals);
    }

    void touchOwner(UUID owner, long now) {
        // Only owners of live wards are tracked, and their times only move forward.
        if (owner != null && this.ownerLastSeen.containsKey(owner)) {
            long previous = this.ownerLastSeen.get(owner);
            if (now > previous) {
                this.ownerLastSeen.put(owner, now);
                this.setDirty();
            }
        }
    }

    /**
     * Updates all matching owners in one pass and calls setDirty once at most.
     */
    void touchOnlineOwners(Set<UUID> onlineOwners, long now) {
        boolean changed = false;
        for (Map.Entry<UUID, Long> entry : this.ownerLastSeen.entrySet()) {
            if (onlineOwners.contains(entry.getKey()) && now > entry.getValue()) {
                entry.setValue(now);
                changed = true;
            }
        }
        if (changed) {
            this.setDirty();
        }
    }

    List<Long> expireOwnersInactiveSince(long inactiveBefore) {
        List<Long> expired = new ArrayList<>();
        Iterator<Map.Entry<Long, WardEntry>> iterator = this.wards.entrySet().iterator();
        while (iterator.hasNext()) {
            WardEntry ward = iterator.next().getValue();
            // A ward expires when its owner was last seen at or before the cutoff. With a cutoff
            // of 1000, a time of 1000 expires and 1001 does not; unowned wards never expire.
            if (ward.owner() != null && this.ownerLastSeen.getOrDefault(ward.owner(), Long.MAX_VALUE) <= inactiveBefore) {
                // Removing through the iterator avoids a concurrent modification error while
                // looping over the map.
                iterator.remove();
                changeCoverage(ward, -1);
                // Expired wards stay pending and keep counting toward the cap until
                // finishPendingRemoval or unregister clears them.
                addPendingRemoval(ward.position());
                expired.add(ward.position());
            }
        }
        if (!expired.isEmpty()) {
            removeUnusedOwnerTimestamps();
            this.setDirty();
        }
        return expired;
    }

    List<Long> pendingRemovalsInChunk(int chunkX, int chunkZ) {
        Set<Long> positions = this.pendingRemovalsByChunk.get(ChunkPos.pack(chunkX, chunkZ));
        // Returns a copy, so the caller can call finishPendingRemoval while looping over the
        // result.
        return positions == null ? List.of() : List.copyOf(positions);
    }

    void finishPendingRemoval(long position) {
        if (removePendingRemoval(position)) {
            this.setDirty();
        }
    }

    private void rebuildChunkIndex() {
        this.protectedChunks.clear();
        for (WardEntry ward : this.wards.values()) {
            changeCoverage(ward, 1);
        }
    }

    /**
     * delta is +1 or -1. Removing the key at zero or below keeps the map free of empty counts.
     */
    private void changeCoverage(WardEntry ward, int delta) {
        PortalProtectionManager.Bounds bounds = PortalProtectionManager.bounds(ward.position(), ward.size());
        for (int chunkX = bounds.minChunkX(); chunkX <= bounds.maxChunkX(); chunkX++) {
            for (int chunkZ = bounds.minChunkZ(); chunkZ <= bounds.maxChunkZ(); chunkZ++) {
                long key = ChunkPos.pack(chunkX, chunkZ);
                int next = this.protectedChunks.getOrDefault(key, 0) + delta;
                if (next <= 0) {
                    this.protectedChunks.remove(key);
                } else {
                    this.protectedChunks.put(key, next);
                }
            }
        }
    }

    private void addPendingRemoval(long position) {
        // A position that is already pending is ignored, so the chunk index never holds it twice.
        if (!this.pendingRemovals.add(position)) {
            return;
        }
        BlockPos blockPos = BlockPos.of(position);
        // Shifting right by 4 floors the block coordinate divided by 16: x = -1 lands in chunk -1
        // and x = 17 in chunk 1.
        long chunkKey = ChunkPos.pack(blockPos.getX() >> 4, blockPos.getZ() >> 4);
        this.pendingRemovalsByChunk.computeIfAbsent(chunkKey, ignored -> new HashSet<>()).add(position);
    }

    private boolean removePendingRemoval(long position) {
        if (!this.pendingRemovals.remove(position)) {
            return false;
        }
        BlockPos blockPos = BlockPos.of(position);
        long chunkKey = ChunkPos.pack(blockPos.getX() >> 4, blockPos.getZ() >> 4);
        Set<Long> positions = this.pendingRemovalsByChunk.get(chunkKey);
        if (positions != null) {
            positions.remove(position);
            if (positions.isEmpty()) {
                this.pendingRemovalsByChunk.remove(chunkKey);
            }
        }
        return true;
    }

    private void removeUnusedOwnerTimestamps() {
        Set<UUID> usedOwners = new HashSet<>();
        for (WardEntry ward : this.wards.values()) {
            if (ward.owner() != null) {
                usedOwners.add(ward.owner());
            }
        }
        this.ownerLastSeen.keySet().retainAll(usedOwners);
    }

    private static WardEntry decodeWard(long position, int size, String owner) {
        try {
            // A blank or unparsable owner string loads as an unowned ward instead of failing the
            // whole load.
            return new WardEntry(position, size, owner == null || owner.isBlank() ? null : UUID.fromString(owner));
        } catch (IllegalArgumentException ignored) {
            return new WardEntry(position, size, null);
        }
    }
}
