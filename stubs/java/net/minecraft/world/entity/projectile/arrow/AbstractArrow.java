// Stand-in for Minecraft's AbstractArrow: flies with gravity 0.05 and hurts the entity it hits by speed times base damage.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

public abstract class AbstractArrow extends Projectile {
    public Pickup pickup = Pickup.DISALLOWED;
    private double baseDamage = 2;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    public void setBaseDamage(double damage) { baseDamage = damage; }

    @Override
    public void tick() {
        super.tick();
        tickFlight(0.05);
    }

    @Override
    protected void onHit(HitResult result) {
        if (result instanceof EntityHitResult hit && level() instanceof ServerLevel server) {
            float damage = (float) Math.ceil(getDeltaMovement().length() * baseDamage);
            hit.getEntity().hurtServer(server, damageSources().thrown(this, getOwner()), damage);
        }
        // Discards the arrow on every hit, blocks included; Minecraft arrows stay lodged in the
        // block they strike.
        discard();
    }

    public enum Pickup { DISALLOWED }
}
