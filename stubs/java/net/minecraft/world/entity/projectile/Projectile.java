// Stand-in for Minecraft's Projectile: owner, shooting, and a straight flight that hits entities and solid blocks.
package net.minecraft.world.entity.projectile;

import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Projectile extends Entity {
    private Entity owner;
    private UUID ownerId;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    public Entity getOwner() {
        if (owner == null && ownerId != null && level() instanceof ServerLevel server) owner = server.getEntity(ownerId);
        return owner;
    }

    public void setOwner(Entity owner) {
        this.owner = owner;
        this.ownerId = owner != null ? owner.getUUID() : null;
    }

    public Entity getEffectSource() { return getOwner() != null ? getOwner() : this; }

    public void shootFromRotation(Entity shooter, float xRot, float yRot, float roll, float velocity, float inaccuracy) {
        double p = Math.toRadians(xRot), y = Math.toRadians(yRot), r = Math.toRadians(xRot + roll);
        shoot(-Math.sin(y) * Math.cos(p), -Math.sin(r), Math.cos(y) * Math.cos(p), velocity, inaccuracy);
        Vec3 v = shooter.getDeltaMovement();
        setDeltaMovement(getDeltaMovement().add(v.x, shooter.onGround() ? 0 : v.y, v.z));
    }

    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        Vec3 v = new Vec3(x, y, z).normalize().add(random.nextGaussian() * 0.0075 * inaccuracy,
                random.nextGaussian() * 0.0075 * inaccuracy, random.nextGaussian() * 0.0075 * inaccuracy).scale(velocity);
        setDeltaMovement(v);
        ProjectileUtil.rotateTowardsMovement(this, 1);
    }

    protected boolean canHitEntity(Entity target) {
        // Never lets a projectile hit its owner; Minecraft lets it once the projectile has left
        // the owner, and also rejects targets that cannot be hit by projectiles.
        return target != getOwner() && target.isAlive() && target.isPickable() && !target.isSpectator();
    }

    protected void onHit(HitResult result) {
    }

    protected void tickFlight(double gravity) {
        Vec3 v = getDeltaMovement(), to = position().add(v);
        HitResult hit = level().isClientSide() ? null : ProjectileUtil.getEntityHitResult(level(), this, position(), to,
                getBoundingBox().expandTowards(v).inflate(1), this::canHitEntity);
        // Only the block containing the end point is tested, any non-air state counts and the face
        // is always UP; Minecraft clips the whole step against collision shapes.
        if (hit == null && !level().getBlockState(BlockPos.containing(to)).isAir())
            hit = new BlockHitResult(to, Direction.UP, BlockPos.containing(to), false);
        if (hit != null) {
            onHit(hit);
            if (isRemoved()) return;
        }
        setPos(to);
        if (!isNoGravity()) v = v.add(0, -gravity, 0);
        setDeltaMovement(v.scale(0.99));
        ProjectileUtil.rotateTowardsMovement(this, 0.2f);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        if (ownerId != null) output.putString("Owner", ownerId.toString());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        input.getString("Owner").ifPresent(s -> ownerId = UUID.fromString(s));
    }
}
