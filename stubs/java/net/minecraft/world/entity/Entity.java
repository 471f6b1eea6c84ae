// Stand-in for Minecraft's Entity: id, UUID, position, rotation, box, tags, synced data, save/load; plain movement.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Entity {
    private static final AtomicInteger IDS = new AtomicInteger();
    private final EntityType<?> type;
    private Level level;
    private int id = IDS.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot, xRot;
    private AABB bb;
    private EntityDimensions dimensions;
    private final Set<String> tags = new HashSet<>();
    private RemovalReason removalReason;
    private boolean noGravity, glowing, customNameVisible;
    private Component customName;
    protected boolean onGround;
    public boolean noPhysics, horizontalCollision, needsSync;
    public int tickCount;
    private int fireTicks;
    public double fallDistance;
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.getDimensions();
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder();
        defineSynchedData(builder);
        this.entityData = builder.build();
        setPos(0, 0, 0);
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected abstract void readAdditionalSaveData(ValueInput input);

    protected abstract void addAdditionalSaveData(ValueOutput output);

    public abstract boolean hurtServer(ServerLevel level, DamageSource source, float amount);

    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public int getId() { return id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public RandomSource getRandom() { return random; }

    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public Vec3 position() { return position; }
    public BlockPos blockPosition() { return BlockPos.containing(position); }
    public double getEyeY() { return position.y + dimensions.eyeHeight(); }
    public Vec3 getEyePosition() { return new Vec3(getX(), getEyeY(), getZ()); }
    public float getBbWidth() { return dimensions.width(); }
    public float getBbHeight() { return dimensions.height(); }
    public EntityDimensions getDimensions(Pose pose) { return type.getDimensions(); }
    public void refreshDimensions() { dimensions = getDimensions(Pose.STANDING); setPos(position); }
    public AABB getBoundingBox() { return bb; }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
        double w = dimensions.width() / 2;
        bb = new AABB(x - w, y, z - w, x + w, y + dimensions.height(), z + w);
    }

    public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }

    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }

    public float getYRot() { return yRot; }
    /**
     * The partial tick is ignored here, while Minecraft interpolates from the previous tick's
     * rotation.
     */
    public float getYRot(float partialTick) { return yRot; }
    public float getXRot(float partialTick) { return xRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public float getXRot() { return xRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }
    public Vec3 getLookAngle() { return Vec3.directionFromRotation(xRot, yRot); }
    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 v) { deltaMovement = v; }
    public void setDeltaMovement(double x, double y, double z) { deltaMovement = new Vec3(x, y, z); }
    public boolean onGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    public boolean isNoGravity() { return noGravity; }
    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }

    /**
     * Only lands on a non-air block below when moving down or not at all; walls and ceilings never
     * stop it, unlike Minecraft's collision. Example: from y 64.3 moving -0.5 over a solid block
     * at y 63, next y is 63.8, the block under 63.7999 is solid, so y snaps to 64.
     */
    public void move(MoverType type, Vec3 delta) {
        Vec3 next = position.add(delta);
        onGround = false;
        if (delta.y <= 0 && !level.getBlockState(BlockPos.containing(next.x, next.y - 1.0E-4, next.z)).isAir()) {
            next = new Vec3(next.x, Math.floor(next.y - 1.0E-4) + 1, next.z);
            onGround = true;
            fallDistance = 0;
        }
        setPos(next);
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = getX() - x, dy = getY() - y, dz = getZ() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Vec3 v) { return distanceToSqr(v.x, v.y, v.z); }
    public double distanceToSqr(Entity e) { return distanceToSqr(e.position()); }
    public float distanceTo(Entity e) { return (float) Math.sqrt(distanceToSqr(e)); }

    public Set<String> entityTags() { return tags; }
    /**
     * No cap here; Minecraft refuses a new tag once an entity already has 1024.
     */
    public boolean addTag(String tag) { return tags.add(tag); }

    public boolean isRemoved() { return removalReason != null; }
    public RemovalReason getRemovalReason() { return removalReason; }
    public void remove(RemovalReason reason) { removalReason = reason; }
    public void discard() { remove(RemovalReason.DISCARDED); }
    public boolean isAlive() { return !isRemoved(); }

    public void tick() { baseTick(); }

    public void baseTick() {
        tickCount++;
        if (fireTicks > 0 && --fireTicks % 20 == 0 && !type.fireImmune() && level instanceof ServerLevel server)
            hurtServer(server, damageSources().onFire(), 1);
    }

    public DamageSources damageSources() { return level.damageSources(); }
    /**
     * Plays nothing here, while Minecraft's Entity plays the sound in its level.
     */
    public void playSound(SoundEvent sound, float volume, float pitch) {}
    /**
     * Always false here; Minecraft checks the fluid around the entity.
     */
    public boolean isInWater() { return false; }
    public boolean isOnFire() { return fireTicks > 0; }
    public void igniteForSeconds(float seconds) { fireTicks = Math.max(fireTicks, (int) (seconds * 20)); }

    public boolean isPickable() { return false; }
    public boolean hurtClient(DamageSource source) { return false; }
    public void handleEntityEvent(byte event) {}
    public void recreateFromPacket(ClientboundAddEntityPacket packet) {}
    public boolean is(TagKey<EntityType<?>> tag) { return BuiltInRegistries.ENTITY_TYPE.wrapAsHolder(type).is(tag); }
    public boolean isAlliedTo(Entity other) { return false; }
    public boolean isVehicle() { return false; }
    public RegistryAccess registryAccess() { return level.registryAccess(); }
    public SoundSource getSoundSource() { return SoundSource.NEUTRAL; }
    public BlockState getBlockStateOn() { return level.getBlockState(blockPosition().below()); }
    public void teleportTo(double x, double y, double z) { snapTo(x, y, z, yRot, xRot); }
    public boolean isAttackable() { return true; }
    public boolean isInvisible() { return false; }
    public boolean isSpectator() { return false; }
    public boolean isPassenger() { return false; }
    public void stopRiding() {}
    public void startSeenByPlayer(ServerPlayer player) {}
    public void stopSeenByPlayer(ServerPlayer player) {}
    public void setGlowingTag(boolean glowing) { this.glowing = glowing; }
    public boolean hasGlowingTag() { return glowing; }

    public Component getCustomName() { return customName; }
    public void setCustomName(Component name) { customName = name; }
    public void setCustomNameVisible(boolean visible) { customNameVisible = visible; }
    protected Component getTypeName() { return type.getDescription(); }
    public Component getName() { return customName != null ? customName : getTypeName(); }
    public Component getDisplayName() { return getName(); }

    /**
     * The keys differ from Minecraft's save format, which stores Pos and Rotation as lists, UUID
     * as an int array and Tags as a list rather than one comma-joined string.
     */
    public void saveWithoutId(ValueOutput output) {
        output.putDouble("X", getX());
        output.putDouble("Y", getY());
        output.putDouble("Z", getZ());
        output.putFloat("YRot", yRot);
        output.putFloat("XRot", xRot);
        output.putString("UUID", uuid.toString());
        output.putString("Tags", String.join(",", tags));
        output.putBoolean("NoGravity", noGravity);
        addAdditionalSaveData(output);
    }

    /**
     * Always true here, even for a removed entity; Minecraft's save returns false for a passenger
     * or for an entity removed for a reason that is not to be saved.
     */
    public boolean save(ValueOutput output) {
        output.putString("id", EntityType.getKey(type).toString());
        saveWithoutId(output);
        return true;
    }

    public void load(ValueInput input) {
        snapTo(input.getDoubleOr("X", 0), input.getDoubleOr("Y", 0), input.getDoubleOr("Z", 0),
                input.getFloatOr("YRot", 0), input.getFloatOr("XRot", 0));
        input.getString("UUID").ifPresent(s -> uuid = UUID.fromString(s));
        tags.clear();
        for (String t : input.getStringOr("Tags", "").split(",")) if (!t.isEmpty()) tags.add(t);
        noGravity = input.getBooleanOr("NoGravity", false);
        readAdditionalSaveData(input);
    }

    public enum RemovalReason {
        KILLED, DISCARDED;

        public boolean shouldDestroy() { return this == KILLED || this == DISCARDED; }
    }
}
