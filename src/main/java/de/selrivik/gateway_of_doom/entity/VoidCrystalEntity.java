/*
 * Swaps two hooks of GhastHeadEntity: the default item becomes the vanilla end crystal, and
 * addTrail emits one portal particle 0.25 above the entity with a slow upward drift of 0.01 and no
 * sideways motion. Everything else is inherited.
 */
package de.selrivik.gateway_of_doom.entity;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/** End-Kristallwurf des Void-Zombies mit Portalpartikel-Spur. */
public final class VoidCrystalEntity extends GhastHeadEntity {
    public VoidCrystalEntity(final EntityType<? extends ThrowableItemProjectile> type, final Level level) {
        super(type, level);
    }

    @Override protected Item getDefaultItem() { return Items.END_CRYSTAL; }
    @Override protected void addTrail() {
        level().addParticle(ParticleTypes.PORTAL, getX(), getY() + .25D, getZ(), 0.0D, .01D, 0.0D);
    }
}
