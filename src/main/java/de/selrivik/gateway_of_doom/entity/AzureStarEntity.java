/*
 * A gravity-free thrown projectile that only hits entities GolemStoneEntity.isEnemy counts as its
 * owner's enemies, and never an AzureBladeEntity. On the server it removes itself by age or when
 * its owner check fails. Any non-miss hit spawns crit particles, plays a sound and discards it.
 * Its damage is clamped when set, saved, and restored on load with gravity turned off again.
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

/** Short-lived star projectile that despawns after 80 ticks or once its living owner is gone. */
public final class AzureStarEntity extends ThrowableItemProjectile {
    /**
     * Default damage. The value 4 is also used for non-finite input and when a save has no stored
     * value.
     */
    private float damage = 4.0F;

    public AzureStarEntity(EntityType<? extends ThrowableItemProjectile> type, Level level) { super(type, level); setNoGravity(true); }
    protected Item getDefaultItem() { return Items.IRON_NUGGET; }
    /**
     * Clamps to 0 to 2048, so 5000 becomes 2048 and -3 becomes 0. NaN or infinity falls back to 4.
     */
    public void setDamage(float value) { damage = Float.isFinite(value) ? Math.max(0f, Math.min(2048f, value)) : 4f; }
    @Override protected boolean canHitEntity(Entity entity) { return super.canHitEntity(entity) && !(entity instanceof AzureBladeEntity) && GolemStoneEntity.isEnemy(getOwner(), entity); }

    @Override public void tick() {
        // A null or non-living owner also fails the pattern, so such stars are discarded on their
        // first server tick.
        if (!level().isClientSide() && (tickCount >= 80 || !(getOwner() instanceof LivingEntity owner && owner.isAlive() && !owner.isRemoved()))) { discard(); return; }
        super.tick();
    }

    protected void onHit(HitResult hit) {
        // Clients, already-removed stars and misses do nothing. Only the server applies damage and
        // sends particles.
        if (!(level() instanceof ServerLevel server) || isRemoved() || hit.getType() == HitResult.Type.MISS) return;
        // Block hits, and hits on entities rejected by canHitEntity, deal no damage but still
        // produce the effects and discard.
        if (hit instanceof EntityHitResult impact && canHitEntity(impact.getEntity()) && impact.getEntity() instanceof LivingEntity victim) victim.hurtServer(server, damageSources().thrown(this, getOwner()), damage);
        server.sendParticles(ParticleTypes.CRIT, getX(), getY(), getZ(), 5, .1, .1, .1, .01);
        playSound(SoundEvents.ARROW_HIT, .5F, 1.4F);
        discard();
    }

    @Override public void addAdditionalSaveData(ValueOutput output) { super.addAdditionalSaveData(output); output.putFloat("StarDamage", damage); }
    /**
     * The saved value passes through setDamage again, and no-gravity is set again after loading.
     */
    @Override public void readAdditionalSaveData(ValueInput input) { super.readAdditionalSaveData(input); setDamage(input.getFloatOr("StarDamage", 4f)); setNoGravity(true); }
}
