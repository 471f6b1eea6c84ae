/*
 * Lets a zombie throw ghast heads, with all the logic running on the server in tick. Each tick it
 * counts down a throw cooldown and checks the target: it must be valid, visible and between 8 and
 * 18 blocks away. Once the cooldown reaches zero it starts a wind-up held in synced entity data,
 * so clients can read isPreparingThrow. When the wind-up runs out, a ghast head from
 * createProjectile is placed at the throwing hand and launched at the target. The cooldown is
 * reset only if the head actually spawns.
 */
package de.selrivik.gateway_of_doom.entity;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A zombie that winds up and throws ghast heads at targets within throwing range.
 */
public class AshenZombieEntity extends Zombie {
    public static final int THROW_COOLDOWN = 100;
    public static final int THROW_COOLDOWN_VARIATION = 60;
    public static final int THROW_PREPARATION = 10;
    public static final double MIN_THROW_DISTANCE = 8.0;
    public static final double MAX_THROW_DISTANCE = 18.0;
    /**
     * Number of wind-up ticks left. Zero means no throw is being prepared. It is synced entity
     * data, so clients see the same value the server writes.
     */
    private static final EntityDataAccessor<Integer> WINDUP =
            SynchedEntityData.defineId(AshenZombieEntity.class, EntityDataSerializers.INT);

    /**
     * Ticks before a new wind-up may start. It only counts down while the zombie is alive and has
     * AI, but it does so even when there is no valid target.
     */
    private int throwCooldown = nextThrowCooldown();

    public AshenZombieEntity(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
    }

    private int nextThrowCooldown() {
        // nextInt(61) yields 0 to 60, so each gap between throws is 100 to 160 ticks.
        return THROW_COOLDOWN + this.getRandom().nextInt(THROW_COOLDOWN_VARIATION + 1);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder data) {
        super.defineSynchedData(data);
        // Registered after super so the zombie's own synced fields still exist. The default 0
        // means a newly created zombie is not winding up.
        data.define(WINDUP, 0);
    }

    public boolean isPreparingThrow() {
        return this.entityData.get(WINDUP) > 0;
    }

    public HumanoidArm grenadeArm() {
        // A held main-hand item pushes the throw to the other arm; with an empty main hand the
        // main arm throws.
        return this.getMainHandItem().isEmpty() ? this.getMainArm() : this.getMainArm().getOpposite();
    }

    protected GhastHeadEntity createProjectile(ServerLevel server) {
        return new GhastHeadEntity(ModEntities.GHAST_HEAD, server);
    }

    @Override
    public void tick() {
        super.tick();
        // Clients only run the normal zombie tick. WINDUP changes made here reach them through the
        // data sync.
        if (!(this.level() instanceof ServerLevel server)) return;
        if (!this.isAlive() || this.isNoAi()) {
            this.entityData.set(WINDUP, 0);
            return;
        }
        if (this.throwCooldown > 0) this.throwCooldown--;

        LivingEntity target = this.getTarget();
        // Any unsuitable target cancels the wind-up. The cooldown has already been decremented
        // above, so it can still expire while the zombie waits.
        if (target == null || !target.isAlive() || target.level() != server || target.isSpectator()
                || this.isAlliedTo(target) || !this.hasLineOfSight(target)
                || target instanceof Player player && player.isCreative()) {
            this.entityData.set(WINDUP, 0);
            return;
        }

        // Squared distances are compared with squared bounds; for example, 10 blocks gives 100,
        // which lies within 64 to 324.
        double distance = this.position().distanceToSqr(target.position());
        if (distance < MIN_THROW_DISTANCE * MIN_THROW_DISTANCE
                || distance > MAX_THROW_DISTANCE * MAX_THROW_DISTANCE) {
            // Outside throwing range: cancel any wind-up.
            this.entityData.set(WINDUP, 0);
            return;
        }

        // The wind-up starts here and is first decremented on the next tick. Starting at 10, it
        // counts 9 down to 0 over ten ticks, and the throw happens on the tenth.
        if (!this.isPreparingThrow()) {
            if (this.throwCooldown <= 0) this.entityData.set(WINDUP, THROW_PREPARATION);
            return;
        }
        this.getLookControl().setLookAt(target, 30.0f, 30.0f);
        int remaining = this.entityData.get(WINDUP) - 1;
        this.entityData.set(WINDUP, remaining);
        if (remaining > 0) return;

        GhastHeadEntity head = this.createProjectile(server);
        // The look direction is flattened to a horizontal unit vector. The vector (-z, 0, x) is
        // perpendicular to it and is used as the zombie's right side.
        Vec3 forward = this.getLookAngle().multiply(1.0, 0.0, 1.0).normalize();
        Vec3 right = new Vec3(-forward.z, 0.0, forward.x);
        // The palm sits 0.65 forward and 0.31 toward the throwing arm, at 72% of body height. Half
        // the head's height is subtracted so the head is centred at that point.
        Vec3 palm = this.position()
                .add(forward.scale(0.65))
                .add(right.scale(this.grenadeArm() == HumanoidArm.RIGHT ? 0.31 : -0.31))
                .add(0.0, this.getBbHeight() * 0.72 - head.getBbHeight() / 2.0f, 0.0);
        head.setOwner(this);
        head.setPos(palm);
        double dx = target.getX() - head.getX();
        double dz = target.getZ() - head.getZ();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        // Aims at the target's mid-height and raises dy by 15% of the horizontal distance to loft
        // the throw; at 10 blocks this adds 1.5.
        double dy = target.getY() + target.getBbHeight() * 0.5 - head.getY();
        head.shoot(dx, dy + horizontal * 0.15, dz, 1.35f, 1.0f);
        // If spawning fails, WINDUP is already 0 and the cooldown is still 0, so a new wind-up
        // starts on the next valid tick.
        if (server.addFreshEntity(head)) {
            this.throwCooldown = this.nextThrowCooldown();
            this.getLookControl().setLookAt(target, 30.0f, 30.0f);
            // The swing uses whichever hand matches the throwing arm: the main hand when that arm
            // is the main arm, otherwise the off hand.
            this.swing(this.grenadeArm() == this.getMainArm()
                    ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND, SwingAnimation.DEFAULT);
            this.playSound(SoundEvents.SNOWBALL_THROW, 0.9f, 0.75f + this.getRandom().nextFloat() * 0.2f);
        }
    }
}
