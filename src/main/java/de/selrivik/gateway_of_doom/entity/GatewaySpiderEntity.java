/*
 * A spider mob that, on the server each tick, counts down a web cooldown and fires a web shot
 * projectile at its current target. It only fires when the target is alive, visible, hostile, not
 * riding, not creative, not already trapped, and between 3 and 16 blocks away. The shot is fiery
 * only for the ember spider type and leads the target by its velocity. The cooldown resets only
 * when the world accepts the spawned shot.
 */
package de.selrivik.gateway_of_doom.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.spider.Spider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class GatewaySpiderEntity extends Spider {

    public static final int WEB_COOLDOWN = 140;

    /**
     * Starts at 60 rather than WEB_COOLDOWN, so a fresh spider waits 60 ticks for its first shot
     * instead of 140.
     */
    private int webCooldown = 60;

    public GatewaySpiderEntity(EntityType<? extends Spider> type, Level level) {
        super(type, level);
    }

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel server) || !isAlive() || isNoAi()) return;

        if (webCooldown > 0) webCooldown--;

        LivingEntity target = getTarget();
        if (webCooldown > 0
                || target == null
                || !target.isAlive()
                || target.level() != server
                || target.isSpectator()
                || target.isPassenger()
                || isAlliedTo(target)
                || !hasLineOfSight(target)
                || (target instanceof Player player && player.isCreative())
                || SpiderWebEntity.isTrapped(server, target)) return;

        double distance = position().distanceToSqr(target.position());
        // Squared distances: 9 and 256 bound the range to 3 through 16 blocks.
        if (distance < 9.0D || distance > 256.0D) return;

        SpiderWebShotEntity webShot = new SpiderWebShotEntity(ModEntities.SPIDER_WEB_SHOT, server);
        webShot.setOwner(this);
        webShot.setFiery(getType() == ModEntities.EMBER_SPIDER);
        webShot.setPos(getX(), getY() + getBbHeight() * 0.7D, getZ());

        Vec3 aim = target.getBoundingBox().getCenter()
                .add(target.getDeltaMovement().scale(Math.sqrt(distance) / 1.1D));
        Vec3 direction = aim.subtract(webShot.position());
        webShot.shoot(direction.x, direction.y, direction.z, 1.1F, 0.5F);

        // If the spawn is rejected, neither cooldown nor sound is applied, so the spider tries
        // again next tick.
        if (server.addFreshEntity(webShot)) {
            webCooldown = WEB_COOLDOWN;
            playSound(SoundEvents.SPIDER_AMBIENT, 0.7F, 1.55F);
        }
    }
}
