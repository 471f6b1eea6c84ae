/*
 * Steers a homing skull projectile on the server toward one living target, blinding and slowing a
 * player it touches, and bursts it when the skull is struck, its target becomes invalid or it
 * outlives SoulCast.LIFETIME. aim and aimVolley launch it directly or along a curving side lane.
 * holdInRitual instead pins it to a ring slot around its SensenmannEntity owner until
 * releaseFromRitual sends it off along an arched detour that fades out before impact. The slot is
 * synced through RITUAL_SLOT so clients place held skulls the same way. A skull bound to a volley
 * reports its outcome, with any player hit, to the owner once on removal.
 */
package de.selrivik.gateway_of_doom.sensenmanntest;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class SoulSkullEntity extends Projectile {
    public static final double START_SPEED = 0.26D;
    public static final double MAX_SPEED = 0.50D;
    /**
     * -1 means not held; 0 or more is the ring slot index, synced so clients can place the skull
     * too.
     */
    private static final EntityDataAccessor<Integer> RITUAL_SLOT = SynchedEntityData.defineId(SoulSkullEntity.class, EntityDataSerializers.INT);
    /**
     * The only entity canHitEntity accepts; a null or dead target makes tick shatter the skull.
     */
    private LivingEntity target;
    /**
     * Horizontal unit vector perpendicular to forward, e.g. forward (1,0,0) gives (0,0,-1); lane
     * detours are offset along it.
     */
    private Vec3 flank = Vec3.ZERO;
    private Vec3 forward = Vec3.ZERO;
    /**
     * Offset added to the target's eyes after a ritual release, faded to zero from turnInTick on.
     */
    private Vec3 ritualRoute = Vec3.ZERO;
    /**
     * Volley index minus one, so indices 0,1,2 give lanes -1,0,1: lane 0 flies straight, negative
     * lanes take a short low detour and positive ones a long high one.
     */
    private int lane;
    /**
     * Flight tick at which the detour offset starts fading out.
     */
    private int turnInTick;
    private int flightTicks;
    /**
     * tickCount at ritual release, else 0, so the lifetime check counts from release rather than
     * from spawn.
     */
    private int flightStartTick;
    private boolean ritualFlight;
    private UUID soulVolley;
    private Player soulHit;
    /**
     * Ensures skullResolved is reported at most once even if remove runs again.
     */
    private boolean soulResolved;

    public SoulSkullEntity(EntityType<? extends SoulSkullEntity> type, Level level) {
        super(type, level);
        setNoGravity(true);
        noPhysics = true;
    }

    public void aim(LivingEntity owner, LivingEntity target) {
        setOwner(owner);
        this.target = target;
        // Starts at START_SPEED toward the eyes; tick later accelerates it.
        setDeltaMovement(target.getEyePosition().subtract(position()).normalize().scale(START_SPEED));
    }

    public void aimVolley(LivingEntity owner, LivingEntity target, int index) {
        this.aim(owner, target);
        this.lane = index - 1;
        Vec3 direction = target.position().subtract(this.position()).multiply(1.0D, 0.0D, 1.0D).normalize();
        this.forward = direction;
        this.flank = new Vec3(direction.z, 0.0D, -direction.x);
        // Ticks to cover the current distance at MAX_SPEED plus a margin of 4 for a negative lane
        // or 20 otherwise; at 10 blocks, 10/0.5 = 20 gives 24 or 40.
        this.turnInTick = (int)Math.ceil(this.distanceTo(target) / MAX_SPEED) + (this.lane < 0 ? 4 : 20);
        if (this.lane != 0) {
            // Side lanes get a sideways push of lane*0.22 and a small lift, renormalised to
            // START_SPEED, so they visibly peel away at launch.
            this.setDeltaMovement(this.getDeltaMovement().add(this.flank.scale(this.lane * 0.22D)).add(0.0D, 0.08D, 0.0D).normalize().scale(START_SPEED));
        }
    }

    public boolean heldInRitual() {
        return this.entityData.get(RITUAL_SLOT) >= 0;
    }

    public LivingEntity homingTarget() {
        return this.target;
    }

    public void holdInRitual(SensenmannEntity owner, LivingEntity target, int index) {
        this.setOwner(owner);
        this.target = target;
        this.entityData.set(RITUAL_SLOT, index);
        this.placeInRitual(owner);
    }

    private void placeInRitual(SensenmannEntity boss) {
        this.setPos(SoulRitual.ringPosition(boss.position(), this.entityData.get(RITUAL_SLOT), boss.soulRitualTick(0.0F)));
        // Velocity briefly points outward from the boss so rotateTowardsMovement faces the skull
        // away from it, then is zeroed so the move step in tick cannot drift it off the ring.
        this.setDeltaMovement(this.position().subtract(boss.position()).multiply(1.0D, 0.0D, 1.0D));
        ProjectileUtil.rotateTowardsMovement(this, 1.0F);
        this.setDeltaMovement(Vec3.ZERO);
    }

    public void releaseFromRitual(LivingEntity flightTarget) {
        // Ignored unless the skull is held and a target is given.
        if (!this.heldInRitual() || flightTarget == null) return;
        this.target = flightTarget;
        int slot = this.entityData.get(RITUAL_SLOT);
        Vec3 direction = this.target.position().subtract(this.position()).multiply(1.0D, 0.0D, 1.0D).normalize();
        Vec3 side = new Vec3(direction.z, 0.0D, -direction.x);
        double angle = slot * Math.PI * 2.0D / SoulRitual.SKULL_COUNT;
        // Sideways sin(angle)*3.5 and up 0.5 + (cos(angle)+1)*1.1; slot 0 (angle 0) gets no
        // sideways shift and 2.7 up, the slot at angle π gets 0.5 up.
        this.ritualRoute = side.scale(Math.sin(angle) * 3.5D).add(0.0D, 0.5D + (Math.cos(angle) + 1.0D) * 1.1D, 0.0D);
        // Staggers turn-in: slot 0 at tick 12, each later slot 2 ticks later.
        this.turnInTick = 12 + slot * 2;
        this.ritualFlight = true;
        this.flightTicks = 0;
        this.flightStartTick = this.tickCount;
        this.lane = 0;
        // Clearing the slot ends the held state on server and clients alike.
        this.entityData.set(RITUAL_SLOT, -1);
        this.setDeltaMovement(this.target.getEyePosition().add(this.ritualRoute).subtract(this.position()).normalize().scale(START_SPEED));
        this.needsSync = true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder data) {
        data.define(RITUAL_SLOT, -1);
    }

    @Override
    public boolean isPickable() {
        return this.isAlive();
    }

    @Override
    public boolean isAttackable() {
        return this.isAlive();
    }

    @Override
    public boolean hurtClient(DamageSource source) {
        return true;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
        if (!this.isAlive() || damage <= 0.0F) return false;
        Entity direct = source.getDirectEntity();
        // Melee counts only when a non-spectator player is both the direct and the causing entity.
        boolean melee = direct instanceof Player && !((Player) direct).isSpectator() && source.getEntity() == direct;
        // Only player melee or an arrow-tagged entity shatters the skull; any other damage is
        // refused and it keeps flying.
        if (melee || direct != null && direct.is(EntityTypeTags.ARROWS)) {
            this.shatter(level);
            return true;
        }
        return false;
    }

    @Override
    protected boolean canHitEntity(Entity entity) {
        // Only the skull's own target can be hit, and only while it is alive, not the owner, not a
        // boss, not a creative player and not allied to the owner.
        return entity == this.target
            && entity instanceof LivingEntity
            && entity.isAlive()
            && !entity.isSpectator()
            && entity != getOwner()
            && !(entity instanceof SensenmannEntity)
            && (!(entity instanceof Player) || !((Player) entity).isCreative())
            && (getOwner() == null || !getOwner().isAlliedTo(entity));
    }

    @Override
    public void tick() {
        super.tick();
        if (this.level() instanceof ServerLevel server) {
            this.flightTicks = this.tickCount - this.flightStartTick;
            // By precedence the lifetime limit applies only to released skulls, while the
            // remaining conditions, including a target over 48 blocks away, shatter held skulls
            // too.
            if (!this.heldInRitual() && this.flightTicks > SoulCast.LIFETIME || getOwner() == null || !getOwner().isAlive() || target == null || !target.isAlive()
                || target.isRemoved()
                || target.level() != server
                || target.isSpectator()
                || target instanceof Player player && player.isCreative()
                || !server.hasChunkAt(this.blockPosition()) || distanceToSqr(target) > 48.0D * 48.0D) {
                this.shatter(server);
                return;
            }
            // A held skull stays pinned only while its owner is a boss with an active ritual;
            // otherwise it shatters.
            if (this.heldInRitual()) {
                if (getOwner() instanceof SensenmannEntity boss && boss.soulRitualActive()) {
                    this.placeInRitual(boss);
                    this.needsSync = true;
                    return;
                }
                this.shatter(server);
                return;
            }
            // Aims 0.2 below the target's eyes.
            Vec3 destination = target.getEyePosition().add(0.0D, -0.2D, 0.0D);
            double progress = 0.0D;
            if (this.lane != 0 || this.ritualFlight) {
                // Smoothstep fade of the detour offset once the turn-in tick is reached
                double turn = Math.clamp((this.flightTicks - this.turnInTick) / 12.0D, 0.0D, 1.0D);
                // Smoothstep: progress is 1 until turnInTick, then falls to 0 over 12 ticks; 6
                // ticks past it, turn 0.5 gives 1 - 0.25*2 = 0.5.
                progress = 1.0D - turn * turn * (3.0D - 2.0D * turn);
                // Lane detours sit 4.5 blocks sideways per lane and 0.8 or 2.4 up, all scaled by
                // progress.
                destination = this.ritualFlight ? destination.add(this.ritualRoute.scale(progress))
                    : destination.add(this.flank.scale(this.lane * 4.5D * progress)).add(0.0D, (this.lane < 0 ? 0.8D : 2.4D) * progress, 0.0D);
            }
            Vec3 toDestination = destination.subtract(this.position());
            // Speed grows 0.012 per flight tick from 0.26 and reaches the 0.5 cap after 20 ticks.
            double speed = Math.min(MAX_SPEED, START_SPEED + this.flightTicks * 0.012D);
            // For the first 12 ticks a side lane ignores the destination and steers along a fixed
            // peel-off direction.
            if (this.lane != 0 && this.flightTicks <= 12) {
                toDestination = this.forward.scale(0.65D).add(this.flank.scale(this.lane * 0.85D)).add(0.0D, this.lane < 0 ? 0.08D : 0.25D, 0.0D);
            }
            // While the detour is still fully applied, speed is held to 40% of the remaining
            // distance so the skull slows near the detour point instead of overshooting.
            if (progress > 0.99D) speed = Math.min(speed, toDestination.length() * 0.4D);
            // Blending 20% toward the desired velocity each tick gives gradual turns.
            Vec3 velocity = this.getDeltaMovement().lerp(toDestination.normalize().scale(speed), 0.2D);
            this.setDeltaMovement(velocity);
            this.needsSync = true;
            // Sweeps this tick's path with the hitbox inflated by 1 block, filtered through
            // canHitEntity.
            EntityHitResult hit =
                ProjectileUtil.getEntityHitResult(server, this, this.position(), this.position().add(velocity), this.getBoundingBox().expandTowards(velocity).inflate(1.0D), this::canHitEntity);
            if (hit != null) {
                this.setPos(hit.getLocation());
                this.onHit(hit);
                // Stop if the hit shattered the skull.
                if (!this.isAlive()) return;
            }
        }
        // Clients place held skulls themselves from the synced slot.
        if (this.level().isClientSide() && this.heldInRitual() && getOwner() instanceof SensenmannEntity boss) {
            this.placeInRitual(boss);
        }
        // noPhysics is set, so the skull moves by adding its velocity here.
        this.setPos(this.position().add(this.getDeltaMovement()));
        ProjectileUtil.rotateTowardsMovement(this, 0.35F);
        if (this.level().isClientSide()) {
            this.level().addParticle(ParticleTypes.SOUL, this.getX(), this.getY() + 0.2D, this.getZ(), 0.0D, 0.015D, 0.0D);
            if (this.tickCount % 2 == 0) {
                this.level().addParticle(ParticleTypes.SCULK_SOUL, this.getX(), this.getY() + 0.3D, this.getZ(), 0.0D, 0.0D, 0.0D);
            }
        }
    }

    @Override
    protected void onHit(HitResult hit) {
        // Acts only on entity hits, on the server, while alive; a hit player not in creative or
        // spectator is recorded and given blindness and slowness, and any entity hit shatters the
        // skull.
        if (hit instanceof EntityHitResult) {
            if (this.level() instanceof ServerLevel server && this.isAlive()) {
                if (hit instanceof EntityHitResult entityHit && entityHit.getEntity() instanceof Player victim && !victim.isCreative() && !victim.isSpectator()) {
                    this.soulHit = victim;
                    victim.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, SoulCast.BLINDNESS_TICKS), this.getEffectSource());
                    victim.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, SoulCast.SLOWNESS_TICKS, 0), this.getEffectSource());
                }
                this.shatter(server);
            }
        }
    }

    private void shatter(ServerLevel server) {
        // Guard so repeated calls do not repeat particles and sound.
        if (!this.isAlive()) return;
        server.sendParticles(ParticleTypes.SOUL, this.getX(), this.getY() + 0.25D, this.getZ(), 16, 0.22D, 0.22D, 0.22D, 0.035D);
        server.sendParticles(ParticleTypes.SCULK_SOUL, this.getX(), this.getY() + 0.25D, this.getZ(), 8, 0.18D, 0.18D, 0.18D, 0.025D);
        this.playSound(SoundEvents.SOUL_ESCAPE.value(), 0.8F, 1.25F);
        this.discard();
    }

    @Override
    public void recreateFromPacket(ClientboundAddEntityPacket packet) {
        super.recreateFromPacket(packet);
        // Gives the client the spawn velocity from the packet so motion starts in step with the
        // server.
        this.setDeltaMovement(packet.getMovement());
    }

    public void bindSoulVolley(UUID group) {
        this.soulVolley = group;
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // Reported before super.remove, with soulHit null when no player was hit.
        if (!this.soulResolved && this.soulVolley != null && getOwner() instanceof SensenmannEntity boss) {
            this.soulResolved = true;
            boss.skullResolved(this.soulVolley, this.getUUID(), this.soulHit);
        }
        super.remove(reason);
    }
}
