/*
 * A cobweb projectile that flies without gravity and, on the server, turns an entity hit into a
 * SpiderWebEntity trap carrying the same fiery flag. The flag is synced so clients can trail flame
 * particles, and it is saved with the projectile. The shot discards itself on any hit, and on the
 * server after 80 ticks if it never hits anything.
 */
package de.selrivik.gateway_of_doom.entity;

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
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * Netzschuss: ein geworfenes Spinnennetz, das
 * bei einem Treffer ein Opfer einspinnt (siehe {@link SpiderWebEntity}).
 */
public final class SpiderWebShotEntity extends ThrowableItemProjectile {
    /**
     * Synced so the client knows whether to draw flames behind the shot.
     */
    private static final EntityDataAccessor<Boolean> FIERY =
            SynchedEntityData.defineId(SpiderWebShotEntity.class, EntityDataSerializers.BOOLEAN);

    public SpiderWebShotEntity(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
        this.setNoGravity(true);
    }

    @Override
    protected Item getDefaultItem() {
        return Items.COBWEB;
    }

    public void setFiery(boolean fiery) {
        this.entityData.set(FIERY, fiery);
    }

    public boolean isFiery() {
        return this.entityData.get(FIERY);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // The parent class defines its own synced data, which must be registered before FIERY.
        super.defineSynchedData(builder);
        builder.define(FIERY, false);
    }

    @Override
    public void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        this.setFiery(input.getBooleanOr("Fiery", false));
    }

    @Override
    public void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putBoolean("Fiery", this.isFiery());
    }

    @Override
    public void tick() {
        super.tick();
        // Fliegt ohne Treffer ins Nirgendwo: nach ~4 Sekunden aufraeumen.
        if (!this.level().isClientSide() && this.tickCount > 80) {
            this.discard();
        }
        if (this.level().isClientSide() && this.isFiery() && !this.isRemoved()) {
            this.level().addParticle(ParticleTypes.FLAME, this.getX(), this.getY(), this.getZ(), 0.0, 0.0, 0.0);
        }
    }

    @Override
    protected void onHit(HitResult hit) {
        // On the client the hit is ignored, and only the server discards the shot.
        if (!(this.level() instanceof ServerLevel level)) {
            return;
        }
        // A shot with no living owner never traps anything. The owner itself, its allies, dead
        // targets, spectators and creative players are also skipped.
        if (hit instanceof EntityHitResult entityHit
                && entityHit.getEntity() instanceof LivingEntity victim
                && this.getOwner() instanceof LivingEntity owner
                && victim != owner && victim.isAlive()
                && !owner.isAlliedTo(victim)
                && !victim.isSpectator()
                && !(victim instanceof Player p && p.isCreative())) {
            // The result of trap is ignored, so a shot that hits an already trapped victim is
            // simply used up.
            SpiderWebEntity.trap(level, victim, this.isFiery());
        }
        // Block hits and rejected entity hits end the shot the same way.
        this.discard();
    }
}
