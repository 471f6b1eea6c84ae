/*
 * An immutable description of a request to spawn a gateway at an anchor point in a server level,
 * put together through the nested Builder. The builder takes the level, the anchor and the profile
 * id up front and defaults the rest: SAFE_GROUND placement, API source, an empty source id, every
 * respect flag true, no owner and no snapshot. build() hands the builder to the private
 * constructor, which null-checks the required values and normalises the strings.
 */
package de.selrivik.gateway_of_doom.api;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public final class GatewaySpawnRequest {
    public enum Placement { SAFE_GROUND, EXACT }
    public enum Source { DEVIL_EYE, COMMAND, AUTOMATIC, API }

    private final ServerLevel level;
    private final Vec3 anchor;
    private final String profileId;
    private final UUID ownerId;
    private final Placement placement;
    private final Source source;
    private final String sourceId;
    private final boolean respectDimensionRules;
    private final boolean respectBiomeRules;
    private final boolean respectCoordinateBounds;
    private final boolean respectNightRule;
    private final boolean respectPortalLimits;
    private final String profileSnapshotJson;

    /**
     * Throws NullPointerException naming the field when level, anchor, profileId, placement or
     * source is null; ownerId and profileSnapshotJson may stay null.
     */
    private GatewaySpawnRequest(Builder builder) {
        this.level = Objects.requireNonNull(builder.level, "level");
        this.anchor = Objects.requireNonNull(builder.anchor, "anchor");
        // The profile id is trimmed, so " abc " is stored as "abc"; a blank id becomes empty
        // rather than being rejected.
        this.profileId = Objects.requireNonNull(builder.profileId, "profileId").trim();
        this.ownerId = builder.ownerId;
        this.placement = Objects.requireNonNull(builder.placement, "placement");
        this.source = Objects.requireNonNull(builder.source, "source");
        // A null source id becomes empty, and the trimmed value is then cut to 128 characters, so
        // a 200-character id keeps characters 0 to 127.
        String rawSourceId = builder.sourceId == null ? "" : builder.sourceId.trim();
        this.sourceId = rawSourceId.length() > 128 ? rawSourceId.substring(0, 128) : rawSourceId;
        this.respectDimensionRules = builder.respectDimensionRules;
        this.respectBiomeRules = builder.respectBiomeRules;
        this.respectCoordinateBounds = builder.respectCoordinateBounds;
        this.respectNightRule = builder.respectNightRule;
        this.respectPortalLimits = builder.respectPortalLimits;
        // The snapshot JSON is stored exactly as given, with no trimming or parsing.
        this.profileSnapshotJson = builder.profileSnapshotJson;
    }

    public static Builder builder(ServerLevel level, Vec3 anchor, String profileId) { return new Builder(level, anchor, profileId); }
    public ServerLevel level() { return level; }
    public Vec3 anchor() { return anchor; }
    public String profileId() { return profileId; }
    public UUID ownerId() { return ownerId; }
    public Placement placement() { return placement; }
    public Source source() { return source; }
    public String sourceId() { return sourceId; }
    public boolean respectDimensionRules() { return respectDimensionRules; }
    public boolean respectBiomeRules() { return respectBiomeRules; }
    public boolean respectCoordinateBounds() { return respectCoordinateBounds; }
    public boolean respectNightRule() { return respectNightRule; }
    public boolean respectPortalLimits() { return respectPortalLimits; }
    public String profileSnapshotJson() { return profileSnapshotJson; }

    /**
     * Setters overwrite earlier values and return the builder for chaining. build() can be called
     * more than once, and each call makes a new request from the current values.
     */
    public static final class Builder {
        private final ServerLevel level;
        private final Vec3 anchor;
        private final String profileId;
        private UUID ownerId;
        /**
         * These defaults apply when a setter is not called; setting placement or source to null
         * makes build() throw.
         */
        private Placement placement = Placement.SAFE_GROUND;
        private Source source = Source.API;
        private String sourceId = "";
        private boolean respectDimensionRules = true;
        private boolean respectBiomeRules = true;
        private boolean respectCoordinateBounds = true;
        private boolean respectNightRule = true;
        private boolean respectPortalLimits = true;
        private String profileSnapshotJson;

        /**
         * Stores the three required values without checks; the null checks happen only when
         * build() runs.
         */
        private Builder(ServerLevel level, Vec3 anchor, String profileId) {
            this.level = level;
            this.anchor = anchor;
            this.profileId = profileId;
        }

        /**
         * Passing null clears the owner, which the request allows.
         */
        public Builder owner(UUID ownerId) { this.ownerId = ownerId; return this; }
        public Builder placement(Placement placement) { this.placement = placement; return this; }
        public Builder source(Source source) { this.source = source; return this; }
        /**
         * A null value is accepted here and turned into an empty string by the request
         * constructor.
         */
        public Builder sourceId(String sourceId) { this.sourceId = sourceId; return this; }
        public Builder respectDimensionRules(boolean value) { this.respectDimensionRules = value; return this; }
        public Builder respectBiomeRules(boolean value) { this.respectBiomeRules = value; return this; }
        public Builder respectCoordinateBounds(boolean value) { this.respectCoordinateBounds = value; return this; }
        public Builder respectNightRule(boolean value) { this.respectNightRule = value; return this; }
        public Builder respectPortalLimits(boolean value) { this.respectPortalLimits = value; return this; }
        public Builder profileSnapshot(String json) { this.profileSnapshotJson = json; return this; }
        public GatewaySpawnRequest build() { return new GatewaySpawnRequest(this); }
    }
}
