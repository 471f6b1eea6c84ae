/*
 * Runs a melee monster whose attack is a timed state kept in synced entity data: the action, the
 * game tick the attack started and a facing yaw. Vanilla melee calls doHurtTarget, which only
 * starts the attack, or CombatGoal starts it once the target is in reach. The entity tick then
 * keeps the wraith facing the target and frozen in place, lands one blow at HIT_TICK and returns
 * to IDLE at ATTACK_END. finishAttack clears the state whenever the attack is cancelled. The
 * wraith itself cannot receive Wither, but a landed blow gives the target a 200-tick Wither
 * effect.
 */
package de.selrivik.gateway_of_doom.entity;

import java.util.EnumSet;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class CinderWraithEntity extends Monster {
    public static final int IDLE = 0;
    public static final int ATTACK = 1;
    /**
     * Offsets in ticks from the attack start as returned by actionTick. With START = 100, the blow
     * lands on game tick 109 and the attack ends on tick 120. DEATH_END instead counts against
     * deathTime.
     */
    public static final int HIT_TICK = 9;
    public static final int ATTACK_END = 20;
    public static final int DEATH_END = 42;
    public static final float ATTACK_ANIMATION_SPEED = 1.5F;

    /**
     * These three values are synced entity data, so action() and actionTick() return the same
     * state on every side. START is -1 while idle. YAW is the facing held during the swing.
     */
    private static final EntityDataAccessor<Integer> ACTION =
            SynchedEntityData.defineId(CinderWraithEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Long> START =
            SynchedEntityData.defineId(CinderWraithEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Float> YAW =
            SynchedEntityData.defineId(CinderWraithEntity.class, EntityDataSerializers.FLOAT);

    /**
     * Server-side only and not synced. hit guarantees one damage roll per attack, and attackTarget
     * is cleared by finishAttack.
     */
    private LivingEntity attackTarget;
    private boolean hit;
    /**
     * Counts down in CombatGoal.tick. It starts at 0, so the first chase tick paths at once, and
     * after that it repaths every 8 ticks.
     */
    private int pathRefresh;

    public CinderWraithEntity(EntityType<? extends CinderWraithEntity> type, Level level) {
        super(type, level);
        this.xpReward = 5;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.25)
                .add(Attributes.ATTACK_DAMAGE, 8.0)
                .add(Attributes.ARMOR, 0.0)
                .add(Attributes.FOLLOW_RANGE, 16.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder data) {
        super.defineSynchedData(data);
        data.define(ACTION, IDLE);
        data.define(START, -1L);
        data.define(YAW, 0.0F);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        // CombatGoal claims MOVE and LOOK at priority 1, so the stroll and look goals at 5 to 7
        // cannot run while it is active.
        this.goalSelector.addGoal(1, new CombatGoal());
        this.goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 1.0));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    public int action() { return this.entityData.get(ACTION); }
    public float actionYaw() { return this.entityData.get(YAW); }
    /**
     * Returns -1 while idle, otherwise the ticks elapsed plus the partial tick. For example, with
     * START 100, game time 105 and partial 0.5 it returns 5.5.
     */
    public float actionTick(float partial) {
        return action() == IDLE ? -1.0F : level().getGameTime() - this.entityData.get(START) + partial;
    }

    /**
     * Rejects a null target, self, dead or removed entities, another level, spectators, allies and
     * creative-mode players.
     */
    private boolean valid(LivingEntity target) {
        return target != null && target != this && target.isAlive() && !target.isRemoved()
                && target.level() == level() && !target.isSpectator() && !isAlliedTo(target)
                && (!(target instanceof Player player) || !player.isCreative());
    }

    private boolean inReach(LivingEntity target) {
        // Horizontal reach is one block past touching hitboxes. Two 0.6-wide boxes give 1.6, so a
        // squared distance up to 2.56 counts. The two Y checks require the boxes to overlap
        // vertically.
        double reach = 1.0 + (getBbWidth() + target.getBbWidth()) * 0.5;
        double dx = target.getX() - getX();
        double dz = target.getZ() - getZ();
        return dx * dx + dz * dz <= reach * reach
                && target.getBoundingBox().maxY >= getY()
                && target.getY() <= getBoundingBox().maxY
                && hasLineOfSight(target);
    }

    /**
     * Only starts on the server from IDLE with a valid target in reach. It records the target,
     * faces it, stamps the start tick and halts pathing so the swing plays in place.
     */
    private boolean startAttack(LivingEntity target) {
        if (!(level() instanceof ServerLevel) || !isAlive() || isNoAi() || action() != IDLE
                || !valid(target) || !inReach(target) || isPassenger()) return false;
        this.attackTarget = target;
        this.hit = false;
        Vec3 delta = target.position().subtract(position());
        // atan2(-dx, dz) in degrees gives the entity yaw convention: a target straight along +Z
        // gives 0 and one along +X gives -90.
        this.entityData.set(YAW, (float) Math.toDegrees(Math.atan2(-delta.x, delta.z)));
        this.entityData.set(START, level().getGameTime());
        this.entityData.set(ACTION, ATTACK);
        this.getNavigation().stop();
        return true;
    }

    @Override
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        // Vanilla melee lands here. It returns true only if an attack started, and the damage
        // itself is dealt later in tick through super.doHurtTarget.
        return target instanceof LivingEntity living && startAttack(living);
    }

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel server) || action() == IDLE) return;
        // Death, disabled AI, riding or GolemStun.isStunned returning true cancel a running attack
        // without a blow.
        if (!isAlive() || isNoAi() || isPassenger() || GolemStun.isStunned(this)) {
            finishAttack();
            return;
        }
        if (!valid(attackTarget)) {
            finishAttack();
            return;
        }

        float tick = actionTick(0.0F);
        // The yaw follows the target only until the blow. After HIT_TICK the facing stays fixed
        // for the rest of the swing.
        if (tick < HIT_TICK) {
            Vec3 delta = attackTarget.position().subtract(position());
            this.entityData.set(YAW, (float) Math.toDegrees(Math.atan2(-delta.x, delta.z)));
        }
        setYRot(actionYaw());
        setYBodyRot(actionYaw());
        setYHeadRot(actionYaw());
        // Repeated every tick so that no other goal can move the wraith mid-swing.
        getNavigation().stop();

        if (!hit && tick >= HIT_TICK) {
            hit = true;
            playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 0.7F, 0.8F);
            // Reach is checked again at the hit tick, so a target that stepped away after the
            // start takes no damage, though the sweep sound still plays.
            if (inReach(attackTarget) && super.doHurtTarget(server, attackTarget) && attackTarget.isAlive()) {
                attackTarget.addEffect(new MobEffectInstance(MobEffects.WITHER, 200, 0), this);
            }
        }
        // With HIT_TICK below ATTACK_END, the blow is always processed before the state resets.
        if (tick >= ATTACK_END) finishAttack();
    }

    private void finishAttack() {
        this.entityData.set(ACTION, IDLE);
        this.entityData.set(START, -1L);
        this.attackTarget = null;
    }

    @Override
    protected void tickDeath() {
        // Replaces the vanilla death handling: deathTime counts on both sides, but only the server
        // removes the entity, after 42 ticks.
        this.deathTime++;
        if (level() instanceof ServerLevel && this.deathTime >= DEATH_END) {
            remove(RemovalReason.KILLED);
        }
    }

    @Override
    public boolean canBeAffected(MobEffectInstance effect) {
        // Wither is refused before the other checks run, so the effect this mob inflicts cannot be
        // applied to it.
        return !effect.is(MobEffects.WITHER) && super.canBeAffected(effect);
    }

    @Override
    protected SoundEvent getAmbientSound() { return SoundEvents.WITHER_SKELETON_AMBIENT; }
    @Override
    protected SoundEvent getHurtSound(DamageSource source) { return SoundEvents.WITHER_SKELETON_HURT; }
    @Override
    protected SoundEvent getDeathSound() { return SoundEvents.WITHER_SKELETON_DEATH; }

    private final class CombatGoal extends Goal {
        CombatGoal() { setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK)); }

        @Override
        public boolean canUse() {
            // Stays active while an attack runs even without a target, so the goal selector does
            // not stop it and trigger finishAttack mid-swing.
            return action() != IDLE || valid(getTarget());
        }

        @Override
        public boolean canContinueToUse() {
            return canUse();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void stop() {
            getNavigation().stop();
            // Stopping the goal also cancels any attack in progress.
            finishAttack();
        }

        @Override
        public void tick() {
            // Does nothing while an attack runs. The entity tick drives it until IDLE returns.
            if (action() != IDLE || GolemStun.isStunned(CinderWraithEntity.this)) return;
            LivingEntity target = getTarget();
            if (!valid(target)) return;

            getLookControl().setLookAt(target, 30.0F, 30.0F);
            // When the target is in reach the attack starts and pathing is skipped; otherwise the
            // wraith closes in at 1.2 times its speed.
            if (startAttack(target)) return;
            if (--pathRefresh <= 0) {
                pathRefresh = 8;
                getNavigation().moveTo(target, 1.2);
            }
        }
    }
}
