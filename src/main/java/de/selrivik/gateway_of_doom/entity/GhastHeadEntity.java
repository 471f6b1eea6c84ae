package de.selrivik.gateway_of_doom.entity;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

/** The ashwalker's thrown ghast head: a grenade that bursts where it lands. */
public class GhastHeadEntity extends ThrowableItemProjectile {
    private static final float BLAST_RADIUS = 1.5F;

    public GhastHeadEntity(final EntityType<? extends ThrowableItemProjectile> type, final Level level) {
        super(type, level);
    }

    @Override protected Item getDefaultItem() { return Items.FIRE_CHARGE; }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide() && !isRemoved()) addTrail();
    }

    /** One smoke puff per tick behind the flying head. */
    protected void addTrail() {
        level().addParticle(ParticleTypes.SMOKE, getX(), getY() + .2D, getZ(), 0.0D, 0.0D, 0.0D);
    }

    @Override
    protected void onHit(HitResult hitResult) {
        super.onHit(hitResult);
        // The server bursts the head once; mob griefing decides whether blocks break.
        if (level() instanceof ServerLevel server && !isRemoved()) {
            server.explode(this, getX(), getY(), getZ(), BLAST_RADIUS, Level.ExplosionInteraction.MOB);
            discard();
        }
    }
}
