/*
 * Flying key projectile that opens a gateway in the air or, if that fails, gives back the key
 * consumed to throw it. In normal flight tick() runs vanilla projectile physics and caps the
 * climb. On the server it calls triggerAirPortal once far enough from the thrower or after a
 * timeout, and onHit does the same or refunds when the hit is too close. guideTo switches to a
 * gravity-free steering mode run by tickGuidance, which refunds by dropping the key after 80
 * ticks. Every refund goes through refundOrWait, which freezes the entity and retries through
 * tick() until GatewayKeyRefund succeeds, then discards it; profile id, color and style are synced
 * to clients, while the snapshot and refund flags are saved so a reload resumes the same step.
 */
package de.selrivik.gateway_of_doom.entity;

import de.selrivik.gateway_of_doom.GatewayDifficulty;
import de.selrivik.gateway_of_doom.Gateway_of_doom;
import de.selrivik.gateway_of_doom.api.GatewayApi;
import de.selrivik.gateway_of_doom.api.GatewaySpawnRequest;
import de.selrivik.gateway_of_doom.config.GatewayConfig;
import de.selrivik.gateway_of_doom.gateway.GatewayKeyRefund;
import de.selrivik.gateway_of_doom.item.GatewayKeyActivationMessages;
import de.selrivik.gateway_of_doom.item.ModItems;
import de.selrivik.gateway_of_doom.persistence.GatewaySavedText;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class ThrownGatewayEntity extends ThrowableItemProjectile {
    /**
     * Climb limit: once Y exceeds the throw start by this many blocks, tick() zeroes upward
     * velocity, so an eye thrown from Y 64 stops rising above 69.
     */
    private static final double MAX_HEIGHT_ABOVE_START = 5.0D;
    /**
     * Thrower's position at throw time. Horizontal distance from it decides the too-close refund
     * in onHit and the 8-block portal trigger in tick(); it is null for entities built with the
     * type-only constructor until save data supplies it.
     */
    private Vec3 startPos;
    /**
     * Ticks counted in the current mode. guideTo resets it so the 80-tick guidance timeout starts
     * fresh; in normal flight it drives the 200- and 600-tick portal fallbacks.
     */
    private int lifecycleTicks;
    private Vec3 guidanceTarget;
    /**
     * Set once a portal attempt or refund has begun; it blocks a second triggerAirPortal and the
     * distance checks in tick().
     */
    private boolean hasTriggeredAirPortal;
    /**
     * True while the thrown key is still owed: cleared when a portal records it or a refund
     * succeeds.
     */
    private boolean keyConsumed;
    /**
     * refundPending makes tick() do nothing but retry, refundInProgress guards retryRefund against
     * re-entry, and guidedRefund selects dropping the key at the entity instead of returning it to
     * the owner.
     */
    private boolean refundPending;
    private boolean refundInProgress;
    private boolean guidedRefund;
    private int refundRetryTicks;
    private static final int REFUND_RETRY_TICKS = 20;
    private UUID keyOwnerId;
    /**
     * Profile data serialized at throw time and saved with the entity; runtimeProfile is its
     * parsed form, rebuilt lazily by profileConfig().
     */
    private String profileSnapshotJson;
    private GatewayConfig.DifficultyConfig runtimeProfile;

    public boolean isGuiding() { return entityData.get(GUIDING); }
    /**
     * The target is clamped to 12 blocks horizontally: for a point 24 blocks away the ratio is
     * 0.5, so the target lies 12 blocks along the same line and 8 blocks above the current height
     * instead of at the requested Y. Motion is zeroed and gravity is off, so tickGuidance starts
     * from rest.
     */
    public void guideTo(double x, double y, double z) {
        double horizontal = Math.hypot(x - getX(), z - getZ());
        double ratio = horizontal > 12.0D ? 12.0D / horizontal : 1.0D;
        guidanceTarget = new Vec3(getX() + (x - getX()) * ratio, horizontal > 12.0D ? getY() + 8.0D : y, getZ() + (z - getZ()) * ratio);
        entityData.set(GUIDING, true);
        lifecycleTicks = 0;
        setNoGravity(true);
        setDeltaMovement(Vec3.ZERO);
    }

    /**
     * Moves by the current velocity directly instead of through projectile collision, then steers
     * on the server for the next tick. Horizontal speed eases toward the remaining distance by
     * 0.25% per tick (from rest, 10 blocks away gives 0.025), both components damp by 0.8 within
     * one block, and vertical velocity eases 1.5% per tick toward +1 or -1, depending on whether
     * the entity is below the target.
     */
    private void tickGuidance() {
        baseTick();
        Vec3 next = position().add(getDeltaMovement());
        if (!level().isClientSide() && guidanceTarget != null) {
            Vec3 velocity = getDeltaMovement();
            double dx = guidanceTarget.x - next.x;
            double dz = guidanceTarget.z - next.z;
            double horizontal = Math.hypot(dx, dz);
            double speed = Math.hypot(velocity.x, velocity.z);
            speed += (horizontal - speed) * 0.0025D;
            double y = velocity.y;
            if (horizontal < 1.0D) {
                speed *= 0.8D;
                y *= 0.8D;
            }
            y += ((next.y < guidanceTarget.y ? 1.0D : -1.0D) - y) * 0.015D;
            // Below 1e-9 there is no usable direction, so only vertical motion is kept instead of
            // dividing by zero.
            setDeltaMovement(horizontal > 1.0E-9D ? new Vec3(dx / horizontal * speed, y, dz / horizontal * speed) : new Vec3(0, y, 0));
        }
        setPos(next.x, next.y, next.z);
        if (level().isClientSide()) {
            level().addParticle(ParticleTypes.PORTAL, getX() - getDeltaMovement().x * .25D, getY() - .5D, getZ() - getDeltaMovement().z * .25D, getDeltaMovement().x, getDeltaMovement().y, getDeltaMovement().z);
            return;
        }
        // Guidance times out after 80 server ticks: the thrower sees the biome requirements and
        // the key is dropped at the entity's position.
        if (++lifecycleTicks > 80) {
            if (getOwner() instanceof Player player) GatewayKeyActivationMessages.biomeRequirements(profileConfig()).ifPresent(player::sendSystemMessage);
            guidedRefund = true;
            refundOrWait();
        }
    }

    /**
     * The owner UUID is what retryRefund passes to returnKey and what triggerAirPortal falls back
     * to when getOwner() is not a player.
     */
    public void setConsumedKey(boolean consumed, UUID owner) { keyConsumed = consumed; keyOwnerId = owner; }

    /**
     * Synced to clients; the defaults are registered in defineSynchedData.
     */
    private final static EntityDataAccessor<Boolean> GUIDING = SynchedEntityData.defineId(ThrownGatewayEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<String> PROFILE_ID = SynchedEntityData.defineId(ThrownGatewayEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Integer> COLOR = SynchedEntityData.defineId(ThrownGatewayEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<String> PORTAL_STYLE = SynchedEntityData.defineId(ThrownGatewayEntity.class, EntityDataSerializers.STRING);

    public ThrownGatewayEntity(EntityType<? extends ThrowableItemProjectile> entityType, Level world) {
        super(entityType, world);
    }

    public ThrownGatewayEntity(Level world, LivingEntity owner, String profileId, int color) {
        this(world, owner, profileId, color, "ritual");
    }

    /**
     * Captures the profile as a snapshot string right away, so later profile reads go through that
     * snapshot rather than the live config entry.
     */
    public ThrownGatewayEntity(Level world, LivingEntity owner, String profileId, int color, String portalStyle) {
        super(ModEntities.THROWN_GATEWAY, owner, world, new ItemStack(ModItems.DEVIL_EYE));
        setNoGravity(true);
        this.startPos = owner.position();
        setProfile(profileId, color, portalStyle);
        this.profileSnapshotJson = GatewayConfig.getInstance().exportProfileSnapshot(profileId);
        this.runtimeProfile = GatewayConfig.getInstance().parseProfileSnapshot(profileSnapshotJson);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(GUIDING, false);
        builder.define(PROFILE_ID, "easy");
        builder.define(COLOR, 0xFFFFFF);
        builder.define(PORTAL_STYLE, "ritual");
    }

    @Override
    protected void readAdditionalSaveData(ValueInput nbt) {
        super.readAdditionalSaveData(nbt);
        // A ProfileId string wins. Otherwise an integer Difficulty is mapped through
        // GatewayDifficulty, taking color and style from the config profile, or white and ritual
        // if that profile is missing.
        java.util.Optional<String> profileId = nbt.getString("ProfileId");
        if (profileId.isPresent()) {
            setProfile(profileId.get(), nbt.getIntOr("Color", 0xFFFFFF), nbt.getString("PortalStyle").orElse("ritual"));
        } else {
            nbt.getInt("Difficulty").ifPresent(id -> {
                GatewayDifficulty difficulty = GatewayDifficulty.fromId(id);
                var profile = GatewayConfig.getInstance().getProfile(difficulty.asString());
                setProfile(difficulty.asString(), profile != null ? profile.getColorRGB() : 0xFFFFFF, profile != null ? profile.getPortalStyle() : "ritual");
            });
        }
        // Missing coordinates fall back to the current position.
        startPos = new Vec3(nbt.getDoubleOr("StartX", getX()), nbt.getDoubleOr("StartY", getY()), nbt.getDoubleOr("StartZ", getZ()));
        lifecycleTicks = Math.max(0, nbt.getIntOr("LifecycleTicks", 0));
        if (nbt.getBooleanOr("Guiding", false)) {
            guidanceTarget = new Vec3(nbt.getDoubleOr("GuideX", getX()), nbt.getDoubleOr("GuideY", getY()), nbt.getDoubleOr("GuideZ", getZ()));
            // A non-finite saved target is dropped, and GUIDING follows whether a target survived,
            // so a guiding entity has a target to steer to.
            if (!Double.isFinite(guidanceTarget.x) || !Double.isFinite(guidanceTarget.y) || !Double.isFinite(guidanceTarget.z)) guidanceTarget = null;
        }
        entityData.set(GUIDING, guidanceTarget != null);
        if (isGuiding()) setNoGravity(true);
        hasTriggeredAirPortal = nbt.getBooleanOr("Triggered", false);
        keyConsumed = nbt.getBooleanOr("KeyConsumed", false);
        // When the flags are absent they are inferred: a guided entity past 80 ticks refunds by
        // drop, and a triggered one is pending. Neither applies unless the key is still consumed.
        guidedRefund = keyConsumed && nbt.getBooleanOr("GuidedRefund", isGuiding() && lifecycleTicks > 80);
        refundPending = keyConsumed && (guidedRefund || nbt.getBooleanOr("RefundPending", hasTriggeredAirPortal && keyConsumed));
        // Zero makes the first tick after loading retry the refund at once, since the decrement
        // reaches -1.
        refundRetryTicks = 0;
        if (refundPending) {
            hasTriggeredAirPortal = true;
            setNoGravity(true);
            setDeltaMovement(Vec3.ZERO);
        }
        // A malformed UUID is ignored, leaving keyOwnerId as it was.
        nbt.getString("KeyOwnerId").ifPresent(raw -> { try { keyOwnerId = UUID.fromString(raw); } catch (IllegalArgumentException ignored) { } });
        GatewaySavedText.read(nbt, "ProfileSnapshot").ifPresent(snapshot -> {
            try {
                profileSnapshotJson = snapshot;
                runtimeProfile = GatewayConfig.getInstance().parseProfileSnapshot(snapshot);
            } catch (final Exception error) {
                Gateway_of_doom.LOGGER.error("Profil-Snapshot eines geworfenen Auges ist ungültig; verwende sicheren Fallback.", error);
                profileSnapshotJson = null;
                runtimeProfile = null;
            }
        });
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput nbt) {
        super.addAdditionalSaveData(nbt);
        nbt.putString("ProfileId", getProfileId());
        nbt.putInt("Color", getColor());
        nbt.putString("PortalStyle", getPortalStyle());
        if (startPos != null) {
            nbt.putDouble("StartX", startPos.x);
            nbt.putDouble("StartY", startPos.y);
            nbt.putDouble("StartZ", startPos.z);
        }
        nbt.putInt("LifecycleTicks", lifecycleTicks);
        nbt.putBoolean("Guiding", isGuiding());
        // GUIDING is only true alongside a non-null target, so there is a target to read here.
        if (isGuiding()) {
            nbt.putDouble("GuideX", guidanceTarget.x);
            nbt.putDouble("GuideY", guidanceTarget.y);
            nbt.putDouble("GuideZ", guidanceTarget.z);
        }
        nbt.putBoolean("Triggered", hasTriggeredAirPortal);
        nbt.putBoolean("KeyConsumed", keyConsumed);
        nbt.putBoolean("RefundPending", refundPending);
        nbt.putBoolean("GuidedRefund", guidedRefund);
        if (keyOwnerId != null) nbt.putString("KeyOwnerId", keyOwnerId.toString());
        // Exports a snapshot from the current config when none exists, for example after a failed
        // parse on load.
        if (profileSnapshotJson == null) profileSnapshotJson = GatewayConfig.getInstance().exportProfileSnapshot(getProfileId());
        GatewaySavedText.write(nbt, "ProfileSnapshot", profileSnapshotJson);
    }

    public void setProfile(String profileId, int color) { setProfile(profileId, color, entityData.get(PORTAL_STYLE)); }
    public void setProfile(String profileId, int color, String portalStyle) {
        entityData.set(PROFILE_ID, profileId);
        entityData.set(COLOR, color);
        // A null or empty style falls back to ritual.
        entityData.set(PORTAL_STYLE, portalStyle == null || portalStyle.isEmpty() ? "ritual" : portalStyle);
    }
    /**
     * These getters return defaults while entityData is not yet assigned.
     */
    public String getProfileId() { return entityData == null ? "easy" : entityData.get(PROFILE_ID); }
    public int getColor() { return entityData == null ? 0xFFFFFF : entityData.get(COLOR); }
    public String getPortalStyle() { return entityData == null ? "ritual" : entityData.get(PORTAL_STYLE); }

    /**
     * Lazily parses the snapshot, first exporting one from the live config by profile id if
     * needed.
     */
    private GatewayConfig.DifficultyConfig profileConfig() {
        if (runtimeProfile == null) {
            if (profileSnapshotJson == null) profileSnapshotJson = GatewayConfig.getInstance().exportProfileSnapshot(getProfileId());
            runtimeProfile = GatewayConfig.getInstance().parseProfileSnapshot(profileSnapshotJson);
        }
        return runtimeProfile;
    }

    @Override
    protected Item getDefaultItem() {
        return ModItems.DEVIL_EYE;
    }

    @Override
    public void tick() {
        if (isRemoved()) return;
        // Order matters: a pending refund freezes everything else, guidance replaces normal
        // flight, and only then does projectile physics run.
        if (refundPending) {
            // Retries only on the server, once every REFUND_RETRY_TICKS ticks, and never while a
            // retry is running.
            if (level() instanceof ServerLevel && !refundInProgress && --refundRetryTicks <= 0) {
                refundRetryTicks = REFUND_RETRY_TICKS;
                retryRefund();
            }
            return;
        }
        if (isGuiding()) { tickGuidance(); return; }
        super.tick();
        lifecycleTicks++;

        if (startPos != null && getY() > startPos.y + MAX_HEIGHT_ABOVE_START) {
            Vec3 velocity = getDeltaMovement();
            if (velocity.y > 0.0D) setDeltaMovement(velocity.x, 0.0D, velocity.z);
        }

        if (level().isClientSide()) {
            level().addParticle(ParticleTypes.PORTAL, getX(), getY() - 0.1, getZ(), (random.nextDouble() - 0.5) * 0.2, -getDeltaMovement().y, (random.nextDouble() - 0.5) * 0.2);
        }

        // Opens a portal at least 8 blocks horizontally from the thrower once the 3x3x3 space
        // around it is clear, or after 200 ticks even if it is not. After 600 ticks it opens
        // regardless of distance.
        if (!level().isClientSide() && startPos != null && !hasTriggeredAirPortal) {
            double distance = Math.hypot(getX() - startPos.x, getZ() - startPos.z);
            if (distance >= 8.0D && (hasFreeSpace(1) || lifecycleTicks > 200)) {
                triggerAirPortal();
            }
            if (lifecycleTicks > 600 && !hasTriggeredAirPortal) {
                triggerAirPortal();
            }
        }
    }

    /**
     * Checks the cube of side 2*radius+1 centred on the entity's block; with radius 1, all 27
     * blocks must be replaceable.
     */
    private boolean hasFreeSpace(int radius) {
        var center = this.blockPosition();
        for (int x = -radius; x <= radius; x++)
            for (int y = -radius; y <= radius; y++)
                for (int z = -radius; z <= radius; z++)
                    if (!level().getBlockState(center.offset(x, y, z)).canBeReplaced())
                        return false;
        return true;
    }

    /**
     * Marking the entity triggered stops further portal attempts. It is frozen in place and tries
     * a refund now, leaving later attempts to tick().
     */
    private void refundOrWait() {
        if (refundInProgress) return;
        hasTriggeredAirPortal = true;
        refundPending = true;
        refundRetryTicks = REFUND_RETRY_TICKS;
        setNoGravity(true);
        setDeltaMovement(Vec3.ZERO);
        retryRefund();
    }

    // Gibt den verbrauchten Schlüssel zurück; schlägt das fehl, wird es in tick() erneut versucht.
    private void retryRefund() {
        if (refundInProgress || !(level() instanceof ServerLevel s)) return;
        // With no consumed key there is nothing to give back, so the entity is just removed.
        if (!keyConsumed) { refundPending = false; discard(); return; }
        refundInProgress = true;
        try {
            // Guided refunds drop the key at the entity; all others go to the recorded owner.
            boolean restored = guidedRefund
                ? GatewayKeyRefund.dropGuidedKey(s, getItem(), position())
                : GatewayKeyRefund.returnKey(s, keyOwnerId, getItem(), position());
            // On failure refundPending stays set, so tick() tries again. The finally block clears
            // the guard even if the refund throws.
            if (restored) { keyConsumed = false; refundPending = false; discard(); }
        } finally { refundInProgress = false; }
    }

    private void triggerAirPortal() {
        if (isGuiding()) return;
        if (hasTriggeredAirPortal) return;
        hasTriggeredAirPortal = true;
        if (level() instanceof ServerLevel serverLevel) {
            Player owner = getOwner() instanceof Player player ? player : null;
            // The spawn owner is the live player if there is one, else the stored key owner UUID.
            var request = GatewaySpawnRequest.builder(serverLevel, position(), getProfileId())
                .owner(owner == null ? keyOwnerId : owner.getUUID()).source(GatewaySpawnRequest.Source.DEVIL_EYE)
                .profileSnapshot(profileSnapshotJson).build();
            var result = GatewayApi.open(request);
            // On success the portal takes over the key, and clearing keyConsumed means no refund
            // is owed for it.
            if (result.succeeded() && keyConsumed) { result.portal().recordConsumedKey(getItem()); keyConsumed = false; }
            if (!result.succeeded() && owner != null) owner.sendSystemMessage(
                GatewayKeyActivationMessages.failure(profileConfig(), result.failure(), keyConsumed));
            if (result.succeeded() && owner != null) GatewayKeyActivationMessages.biomeRequirements(profileConfig())
                .ifPresent(owner::sendSystemMessage);
            // A failed attempt keeps the entity alive until the key is refunded; a successful one
            // removes it.
            if (!result.succeeded()) { refundOrWait(); } else discard();
            return;
        }
        // Reached only off a ServerLevel, since both callers run this method on the server side.
        discard();
    }

    @Override
    protected void onHit(HitResult hitResult) {
        if (isGuiding()) return;
        if (!level().isClientSide() && !hasTriggeredAirPortal) {
            // A hit within 3 blocks of the thrower refunds. Any other hit opens the portal, so a
            // hit at 5 blocks opens one even though tick() needs 8.
            if (startPos != null && Math.hypot(getX() - startPos.x, getZ() - startPos.z) < 3.0) {
                if (getOwner() instanceof Player player) {
                    player.sendSystemMessage(GatewayKeyActivationMessages.throwTooClose(profileConfig(), keyConsumed));
                }
                refundOrWait();
                return;
            }
            triggerAirPortal();
        }
    }
}
