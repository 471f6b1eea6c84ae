/*
 * A straight-flying projectile fired on behalf of an owner. It damages only living targets that
 * KoboldEntity.isEnemy accepts for that owner, and on any hit that is not a miss it splashes and
 * removes itself. On the server it also removes itself after 60 ticks, or once its owner is gone.
 * Damage always passes through the clamping setter, both when set directly and when loaded from
 * the WaterDamage save key.
 */
package de.selrivik.gateway_of_doom.entity;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

public final class KoboldWaterBoltEntity extends ThrowableItemProjectile {
    private float damage = 4.0F;

    public KoboldWaterBoltEntity(EntityType<? extends ThrowableItemProjectile> entityType, Level level) {
        super(entityType, level);
        this.setNoGravity(true);
    }

    @Override
    protected Item getDefaultItem() {
        return Items.PRISMARINE_CRYSTALS;
    }

    public void setDamage(float damage) {
        // Non-finite input such as NaN or infinity falls back to the 4.0 default. Other values are
        // clamped to 0–2048, so 5000 becomes 2048 and -3 becomes 0.
        this.damage = Float.isFinite(damage) ? Math.max(0.0F, Math.min(2048.0F, damage)) : 4.0F;
    }

    @Override
    protected boolean canHitEntity(Entity target) {
        // Adds the owner-relative enemy test on top of the vanilla checks, so targets that are not
        // enemies are excluded from hits.
        return super.canHitEntity(target) && KoboldEntity.isEnemy(this.getOwner(), target);
    }

    @Override
    public void tick() {
        // Expiry is decided only on the server. The bolt lives at most 60 ticks (three seconds at
        // 20 ticks per second) and is dropped as soon as the owner is not a living entity, is
        // dead, or is removed.
        if (!this.level().isClientSide() && (this.tickCount >= 60 || !(this.getOwner() instanceof LivingEntity owner)
                || !owner.isAlive() || owner.isRemoved())) {
            this.discard();
            return;
        }
        super.tick();
        // The removal check skips the trail particle when super.tick has just processed a hit and
        // discarded the bolt.
        if (this.level().isClientSide() && !this.isRemoved()) {
            this.level().addParticle(ParticleTypes.SPLASH, this.getX(), this.getY(), this.getZ(), 0.0D, 0.01D, 0.0D);
        }
    }

    @Override
    protected void onHit(HitResult hitResult) {
        if (!(this.level() instanceof ServerLevel level) || this.isRemoved()
                || hitResult.getType() == HitResult.Type.MISS) {
            return;
        }

        // The enemy test is repeated here before damage. The hit is credited as thrown by this
        // bolt, with the owner as the causer.
        if (hitResult instanceof EntityHitResult entityHit && this.canHitEntity(entityHit.getEntity())
                && entityHit.getEntity() instanceof LivingEntity living) {
            living.hurtServer(level, this.damageSources().thrown(this, this.getOwner()), this.damage);
        }
        // Splash particles and sound play for block hits as well as entity hits.
        level.sendParticles(ParticleTypes.SPLASH, this.getX(), this.getY(), this.getZ(), 12, 0.15D, 0.15D, 0.15D, 0.05D);
        this.playSound(SoundEvents.GENERIC_SPLASH, 0.5F, 1.4F);
        this.discard();
    }

    @Override
    public void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putFloat("WaterDamage", this.damage);
    }

    @Override
    public void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        this.setDamage(input.getFloatOr("WaterDamage", 4.0F));
        // The no-gravity flag is set again after loading, so a reloaded bolt still flies straight.
        this.setNoGravity(true);
    }
}
