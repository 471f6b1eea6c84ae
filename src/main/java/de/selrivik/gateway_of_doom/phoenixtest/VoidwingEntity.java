/*
 * Runs a boss monster whose attacks are timed states: the server stores an action id and the game
 * time it began in synced data, and every later step reads the elapsed ticks from those two
 * values. The server tick applies health-phase changes, ticks the focus and flight helpers, counts
 * down cooldowns and then steps the running action. When no action runs, CombatGoal chooses the
 * next one, and queued combo steps run once the shared cooldown reaches zero. Clients use the
 * synced values only to ease flight and exposure blends and to draw the beam. Death is a separate
 * timed sequence that ends in a blast.
 */
package de.selrivik.gateway_of_doom.phoenixtest;

import de.selrivik.gateway_of_doom.entity.BossCombatTarget;
import de.selrivik.gateway_of_doom.mixin.BossDamageSourceAccessor;

import java.util.ArrayDeque;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.PowerParticleOption;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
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
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The boss entity. One action runs at a time, chosen through startAttack and always ended through
 * finishAttack, and combat cannot begin while the flight helper reports exposure.
 */
public final class VoidwingEntity extends Monster implements BossCombatTarget {
    /**
     * Action ids stored in ACTION. IDLE (0) means no action runs, and RIGHT/LEFT are single claw
     * swings.
     */
    public static final int IDLE = 0;
public static final int RIGHT = 1;
public static final int LEFT = 2;
/**
 * Tick offsets from START for a claw swing: strike() runs once on the first tick at or past 13,
 * and the action ends at 28.
 */
public static final int HIT_TICK = 13;
public static final int END_TICK = 28;
public static final float DAMAGE = 10.0F;
public static final double REACH = 4.2D;
/**
 * More action ids. startAttack only accepts ids RIGHT..SLAM (1..8), so AWAKEN (9) can only be set
 * by updatePhase.
 */
public static final int NOVA = 3;
public static final int VOLLEY = 4;
public static final int LANCE = 5;
/**
 * Nova timeline: warning rings until tick 38, the blast at 38, expanding rings until 49, and the
 * end at 64.
 */
public static final int NOVA_HIT = 38;
public static final int NOVA_END = 64;
/**
 * Volley shot n fires at tick 34 + 10n for n = 0..4, so at 34, 44, 54, 64 and 74, and the action
 * ends at 90.
 */
public static final int VOLLEY_FIRST = 34;
public static final int VOLLEY_SPACING = 10;
public static final int VOLLEY_COUNT = 5;
public static final int VOLLEY_END = 90;
    /**
     * Offsets for a ground lance. The charge actually used comes from lanceStart(), and stop and
     * end stay 60 and 78 ticks after it.
     */
    public static final int LANCE_START = 44;
    public static final int LANCE_STOP = 104;
    public static final int LANCE_END = 122;
    /**
     * Base damage values. Beam, nova and slam damage is multiplied by ATTACK_DAMAGE / 10, so the
     * default attribute of 10 gives exactly these numbers.
     */
    public static final float NOVA_DAMAGE = 16.0F;
    public static final float PULSE_DAMAGE = 2.0F;
    public static final float LANCE_DAMAGE = 3.0F;
    /**
     * Also the ring radius drawn before the blast. nova() compares squared distance against 36,
     * which is this value squared.
     */
    public static final double NOVA_RADIUS = 6.0D;
    public static final double BEAM_RANGE = 32.0D;
    /**
     * Upper limit in degrees per tick on beam yaw turning while the lance fires, and the beam's
     * target sweep speed in blocks per tick.
     */
    public static final float LANCE_TURN = 0.7F;
    public static final double LANCE_TRACK_SPEED = 0.09D;
    public static final int DIVE = 6;
    public static final int RETREAT = 7;
    public static final int SLAM = 8;
    public static final int AWAKEN = 9;
    public static final int AWAKEN_END = 50;
    /**
     * Distinct player arrows needed during an airborne lance charge to force a landing.
     */
    public static final int ARROWS_TO_INTERRUPT = 3;
    /**
     * Charge length that replaces LANCE_START when the lance starts while flying.
     */
    public static final int AIR_LANCE_CHARGE = 70;
    /**
     * Synced keys created in the static block. Each must also get a default in defineSynchedData.
     */
    private static final EntityDataAccessor<Integer> PHASE;
    private static final EntityDataAccessor<Boolean> FLYING;
    private static final EntityDataAccessor<Integer> EXPOSED;
    private static final EntityDataAccessor<Integer> CHARGE;
    private static final EntityDataAccessor<Integer> ARROW_HITS;
    private static final EntityDataAccessor<Integer> ACTION;
    /**
     * START holds the game time the current action began, and -1 while idle.
     */
    private static final EntityDataAccessor<Long> START;
    private static final EntityDataAccessor<Float> YAW;
    private static final EntityDataAccessor<Float> PITCH;
    /**
     * BEAM_UNTIL is the game time the beam stays visible until. BEAM_X/Y/Z hold the impact point
     * as an offset from the entity's position.
     */
    private static final EntityDataAccessor<Long> BEAM_UNTIL;
    private static final EntityDataAccessor<Float> BEAM_X;
    private static final EntityDataAccessor<Float> BEAM_Y;
    private static final EntityDataAccessor<Float> BEAM_Z;
    private final ServerBossEvent bossBar;
    /**
     * Shared delay between actions. The per-attack cooldowns below gate each attack type on its
     * own, and every one of them counts down once per server tick.
     */
    private int cooldown;
    private int novaCooldown;
    private int volleyCooldown;
    private int lanceCooldown;
    private int slamCooldown;
    /**
     * Count of volley shots already fired in the current action, reset by startAttack.
     */
    private int shotsFired;
    /**
     * Set once an action's damage step has run, so that step happens only once per action.
     */
    private boolean hit;
    /**
     * The target of the running action, set by startAttack and cleared by finishAttack.
     */
    private LivingEntity attackTarget;
    private final VoidwingFlight flight;
    private final VoidwingFocus focus;
    /**
     * Queued follow-up action ids for a combo, consumed from the front in tick() against
     * comboTarget.
     */
    private final ArrayDeque<Integer> combo;
    /**
     * UUIDs of arrows that counted toward interrupting the air lance, so one arrow hitting twice
     * counts once.
     */
    private final HashSet<UUID> interruptArrows;
    private LivingEntity comboTarget;
    /**
     * Last airborne attack chosen. After a volley, the next air lance is no longer left to chance.
     */
    private int lastAirAttack;
    /**
     * Client-side blend values between 0 and 1, with the previous tick's value kept for
     * interpolation.
     */
    private float flightBlend;
    private float oldFlightBlend;
    private float exposedBlend;
    private float oldExposedBlend;
    /**
     * Slam hits on tick 24 and ends at 48, and the death blast fires when deathTime reaches 80.
     */
    public static final int SLAM_HIT = 24;
    public static final int SLAM_END = 48;
    public static final int DEATH_BLAST_TICK = 80;
    public static final int DEATH_END = 88;
    public static final float SLAM_DAMAGE = 12.0F;
    public static final float DEATH_DAMAGE = 18.0F;
    public static final double SLAM_REACH = 4.5D;
    public static final double DEATH_RADIUS = 7.0D;
    /**
     * Captured on the first death tick so the death sequence holds its position, facing and ground
     * level fixed.
     */
    private Vec3 deathOrigin;
    private Vec3 deathGround;
    private LivingEntity deathTarget;
    private float deathYaw;

    /**
     * Interpolates between last tick's and this tick's blend by partialTick, so it changes
     * smoothly between ticks.
     */
    public float flightBlend(float partialTick) {
        return Mth.lerp(partialTick, this.oldFlightBlend, this.flightBlend);
    }

    public float exposedBlend(float partialTick) {
        return Mth.lerp(partialTick, this.oldExposedBlend, this.exposedBlend);
    }

    public int phase() {
        return this.entityData.get(PHASE);
    }

    public boolean flying() {
        return this.entityData.get(FLYING);
    }

    void setFlying(boolean flight) {
        this.entityData.set(FLYING, flight);
    }

    void setExposure(int ticks) {
        this.entityData.set(EXPOSED, ticks);
    }

    public int exposedTicks() {
        return this.entityData.get(EXPOSED);
    }

    public int arrowHits() {
        return this.entityData.get(ARROW_HITS);
    }

    /**
     * Reads the charge length from CHARGE: 44 when the lance started on the ground, 70 when it
     * started in the air.
     */
    public int lanceStart() {
        return this.entityData.get(CHARGE);
    }

    /**
     * The firing window stays 60 ticks long. With a charge of 70, firing runs while the tick is
     * below 130, and the action ends at 148.
     */
    public int lanceStop() {
        return this.lanceStart() + LANCE_STOP - LANCE_START;
    }

    public int lanceEnd() {
        return this.lanceStart() + LANCE_END - LANCE_START;
    }

    public int airTicks() {
        return this.flight.elapsed();
    }

    /**
     * Take-off is only attempted for a valid target, and the flight helper decides whether it
     * happens.
     */
    public boolean tryTakeOff(LivingEntity target) {
        return this.valid(target) && this.flight.takeOff(target);
    }

    /**
     * Priority: the running attack's target, then the combo target, then the AI target. The last
     * one is returned unchecked, so callers test it with valid().
     */
    private LivingEntity flightTarget() {
        return this.valid(this.attackTarget) ? this.attackTarget : (this.valid(this.comboTarget) ? this.comboTarget : this.getTarget());
    }

    /**
     * True while an action runs or combo steps are queued. It blocks retargeting and makes
     * committedFocus report the current target.
     */
    boolean focusLocked() {
        return this.action() != IDLE || !this.combo.isEmpty();
    }

    boolean focusVictim(Player player) {
        return this.valid(player);
    }

    /**
     * 1600 is 40 squared, the follow range. A new target is only looked for when not locked and
     * the current one is invalid or farther than 40 blocks.
     */
    private boolean needsCombatTarget() {
        return !this.focusLocked() && (!this.valid(this.getTarget()) || this.distanceToSqr(this.getTarget()) > 1600.0);
    }

    public void reviewCombatTarget() {
        if (this.level() instanceof ServerLevel level) {
            this.focus.tick(level);
        }

    }

    LivingEntity committedFocus() {
        return this.focusLocked() ? this.flightTarget() : null;
    }

    /**
     * While flying, normal movement input is ignored and velocity is zeroed every travel call.
     */
    public void travel(Vec3 input) {
        if (this.flying()) {
            this.setDeltaMovement(Vec3.ZERO);
        } else {
            super.travel(input);
        }

    }

    public boolean causeFallDamage(double distance, float multiplier, DamageSource damageSource) {
        return false;
    }

    /**
     * Damage is refused during the first 50 ticks of AWAKEN and while the lance beam fires, unless
     * the source bypasses invulnerability.
     */
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (this.action() == AWAKEN && this.actionTick(0.0F) < AWAKEN_END && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return false;
        } else if (this.action() == LANCE && this.actionTick(0.0F) >= this.lanceStart() && this.actionTick(0.0F) < this.lanceStop() && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return false;
        } else {
            // Arrow hits are halved before the base handling, so an arrow dealing 8 applies 4.
            if (source.getDirectEntity() instanceof AbstractArrow) {
                amount *= 0.5F;
            }

            boolean accepted = super.hurtServer(level, source, amount);
            if (accepted) {
                // Only damage that was accepted is reported to the focus helper.
                this.focus.hurtBy(source, amount);
            }

            // Distinct player arrows during the airborne lance charge count towards knocking it out of the sky.
            if (accepted && this.isAlive() && this.flying() && this.action() == LANCE && this.actionTick(0.0F) < this.lanceStart() && source.getDirectEntity() instanceof AbstractArrow arrow && source.getEntity() instanceof Player && this.interruptArrows.add(arrow.getUUID())) {
                // The set size is the hit count. Pitch rises 0.15 per hit, so the third arrow
                // plays at 1.75, reaches the threshold and forces an interrupted landing.
                int hits = this.interruptArrows.size();
                this.entityData.set(ARROW_HITS, hits);
                this.playSound(SoundEvents.AMETHYST_BLOCK_HIT, 1.0F, 1.3F + hits * 0.15F);
                level.sendParticles(ParticleTypes.REVERSE_PORTAL, this.getX(), this.getY() + 3.0, this.getZ(), 20, 0.6, 0.6, 0.6, 0.08);
                if (hits >= ARROWS_TO_INTERRUPT) {
                    this.flight.land(this.flightTarget(), true);
                    this.playSound(SoundEvents.GLASS_BREAK, 1.2F, 0.65F);
                }
            }

            return accepted;
        }
    }

    /**
     * Health sets the phase: with 300 max health, phase 2 starts at 195 or less and phase 3 at 90
     * or less. The phase only rises, so healing never returns to an earlier phase.
     */
    private void updatePhase(ServerLevel level) {
        int next = this.getHealth() <= this.getMaxHealth() * 0.3F ? 3 : (this.getHealth() <= this.getMaxHealth() * 0.65F ? 2 : 1);
        if (next != this.phase() && next > this.phase()) {
            // A transition drops the combo and the current attack, then starts AWAKEN at the
            // present time and facing.
            this.combo.clear();
            this.finishAttack();
            this.entityData.set(PHASE, next);
            this.flight.phaseChanged();
            this.entityData.set(ACTION, AWAKEN);
            this.entityData.set(START, this.level().getGameTime());
            this.entityData.set(YAW, this.getYRot());
            this.playSound(SoundEvents.AMETHYST_BLOCK_RESONATE, 0.8F, 0.6F);
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, this.getX(), this.getY() + 2.0, this.getZ(), 70, 1.0, 1.4, 1.0, 0.08);
            this.bossBar.setName(Component.translatable("entity.gateway_of_doom.voidwing"));
        }
    }

    /**
     * lastAirAttack starts as VOLLEY, so the first airborne decision is not limited by the 35%
     * lance chance.
     */
    public VoidwingEntity(EntityType<? extends VoidwingEntity> type, Level level) {
        super(type, level);
        this.bossBar = new ServerBossEvent(UUID.randomUUID(), Component.translatable("entity.gateway_of_doom.voidwing"), BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS);
        this.cooldown = 0;
        this.novaCooldown = 0;
        this.volleyCooldown = 0;
        this.lanceCooldown = 0;
        this.slamCooldown = 0;
        this.shotsFired = 0;
        this.hit = false;
        this.flight = new VoidwingFlight(this);
        this.focus = new VoidwingFocus(this);
        this.combo = new ArrayDeque<>();
        this.interruptArrows = new HashSet<>();
        this.lastAirAttack = VOLLEY;
        this.xpReward = 0;
        this.setPersistenceRequired();
    }

    /**
     * Base stats. ATTACK_DAMAGE 10 is the divisor baseline for scaled attacks, and FOLLOW_RANGE 40
     * matches the 1600 squared-distance check.
     */
    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes().add(Attributes.MAX_HEALTH, 300.0).add(Attributes.MOVEMENT_SPEED, 0.26).add(Attributes.ATTACK_DAMAGE, 10.0).add(Attributes.ARMOR, 8.0).add(Attributes.KNOCKBACK_RESISTANCE, 0.8).add(Attributes.FOLLOW_RANGE, 40.0).add(Attributes.STEP_HEIGHT, 1.0);
    }

    /**
     * Defaults: no action (START -1), phase 1, grounded, ground lance charge, and a hidden beam
     * (BEAM_UNTIL -1).
     */
    protected void defineSynchedData(SynchedEntityData.Builder data) {
        super.defineSynchedData(data);
        data.define(ACTION, IDLE);
        data.define(START, -1L);
        data.define(YAW, 0.0F);
        data.define(PITCH, 0.0F);
        data.define(PHASE, 1);
        data.define(FLYING, false);
        data.define(EXPOSED, 0);
        data.define(CHARGE, LANCE_START);
        data.define(ARROW_HITS, 0);
        data.define(BEAM_UNTIL, -1L);
        data.define(BEAM_X, 0.0F);
        data.define(BEAM_Y, 0.0F);
        data.define(BEAM_Z, 0.0F);
    }

    /**
     * CombatGoal at priority 1 holds the MOVE and LOOK flags, so the stroll and look goals only
     * run when it cannot be used.
     */
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new CombatGoal());
        this.goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.6));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 16.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        // Both target goals are gated by needsCombatTarget, so the target never changes during an
        // action or a queued combo.
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this, new Class[0]) {
            public boolean canUse() {
                return VoidwingEntity.this.needsCombatTarget() && super.canUse();
            }
        });
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<Player>(this, Player.class, true) {
            public boolean canUse() {
                return VoidwingEntity.this.needsCombatTarget() && super.canUse();
            }
        });
    }

    public int action() {
        return this.entityData.get(ACTION);
    }

    public float actionYaw() {
        return this.entityData.get(YAW);
    }

    public float aimPitch() {
        return this.entityData.get(PITCH);
    }

    public int shotsFired() {
        return this.shotsFired;
    }

    /**
     * The beam shows while game time is before BEAM_UNTIL. The value -1 hides it at once.
     */
    public boolean beamVisible() {
        return this.isAlive() && this.level().getGameTime() < this.entityData.get(BEAM_UNTIL);
    }

    public Vec3 beamEndOffset() {
        return new Vec3(this.entityData.get(BEAM_X), this.entityData.get(BEAM_Y), this.entityData.get(BEAM_Z));
    }

    /**
     * The beam starts 0.53 blocks ahead along the action yaw and 3.01875 blocks up, both scaled by
     * the entity's scale.
     */
    public Vec3 beamOrigin() {
        return this.position().add(direction(this.actionYaw()).scale(0.53 * this.getScale())).add(0.0, 3.01875 * this.getScale(), 0.0);
    }

    /**
     * Returns -1 while idle, otherwise the ticks since START plus the partial tick. Example: START
     * 1000 at game time 1013 gives 13, the claw hit tick.
     */
    public float actionTick(float partial) {
        return this.action() == IDLE ? -1.0F : (float)(this.level().getGameTime() - this.entityData.get(START)) + partial;
    }

    /**
     * Rejects null, self, dead, removed, other-level, spectator, allied and creative-mode
     * entities, and any other VoidwingEntity.
     */
    private boolean valid(LivingEntity entity) {
        return entity != null && entity != this && entity.isAlive() && !entity.isRemoved() && entity.level() == this.level() && !entity.isSpectator() && !this.isAlliedTo(entity) && !(entity instanceof VoidwingEntity) && (!(entity instanceof Player) || !((Player)entity).isCreative());
    }

    /**
     * Area attacks hit any valid player, but a non-player only if it is the current attack target
     * or AI target.
     */
    private boolean combatVictim(LivingEntity entity) {
        return this.valid(entity) && (entity instanceof Player || entity == this.attackTarget || entity == this.getTarget());
    }

    /**
     * All conditions must hold: alive, idle, zero shared cooldown, valid target, an id from 1 to
     * 8, not riding or ridden, and not exposed. In the air only VOLLEY, LANCE or DIVE are allowed,
     * and each type's own cooldown must be zero.
     */
    public boolean startAttack(int type, LivingEntity target) {
        if (!(this.level() instanceof ServerLevel)) {
            return false;
        } else if (this.isAlive() && this.action() == IDLE && this.cooldown <= 0 && this.valid(target) && type >= RIGHT && type <= SLAM && !this.isPassenger() && !this.isVehicle() && this.flight.exposed() <= 0 && (!this.flying() || type == VOLLEY || type == LANCE || type == DIVE) && (type != DIVE || this.flight.orbiting() && this.flight.dive(target)) && (type != SLAM || this.slamCooldown <= 0) && (type != NOVA || this.novaCooldown <= 0) && (type != VOLLEY || this.volleyCooldown <= 0) && (type != LANCE || this.lanceCooldown <= 0)) {
            this.attackTarget = target;
            this.hit = false;
            this.interruptArrows.clear();
            this.entityData.set(ARROW_HITS, 0);
            // The charge length is fixed at start, so landing mid-lance does not change the
            // timeline already running.
            this.entityData.set(CHARGE, this.flying() ? AIR_LANCE_CHARGE : LANCE_START);
            this.entityData.set(ACTION, type);
            this.entityData.set(START, this.level().getGameTime());
            Vec3 delta = target.position().subtract(this.position());
            // atan2(-dx, dz) is the inverse of direction(). A target straight along -x gives yaw
            // 90, and direction(90) is (-1, 0, 0).
            this.entityData.set(YAW, (float)Math.toDegrees(Math.atan2(-delta.x, delta.z)));
            // Steps of 360 and 180 degrees turn the aim onto the target at once.
            this.aimAtTarget(360.0F, 180.0F);
            this.shotsFired = 0;
            this.entityData.set(BEAM_UNTIL, -1L);
            if (type == SLAM) {
                // nextInt(81) gives 0..80, so slam waits 188..268 ticks. Nova waits 204..264 and
                // volley 180..240.
                this.slamCooldown = 188 + this.random.nextInt(81);
            }

            if (type == NOVA) {
                this.novaCooldown = 204 + this.random.nextInt(61);
            }

            if (type == VOLLEY) {
                this.volleyCooldown = 180 + this.random.nextInt(61);
            }

            if (type == LANCE) {
                // The lance cooldown includes the attack's own length because it counts down while
                // the lance runs. A ground lance gives 122 + 220..340 = 342..462.
                this.lanceCooldown = this.lanceEnd() + 220 + this.random.nextInt(121);
            }

            this.getNavigation().stop();
            this.playSound(SoundEvents.BEACON_POWER_SELECT, 0.35F, 0.8F);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Vanilla melee only starts a random claw swing and returns false. The actual damage comes
     * later from strike() at HIT_TICK.
     */
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        if (target instanceof LivingEntity living) {
            this.startAttack(this.random.nextBoolean() ? RIGHT : LEFT, living);
        }

        return false;
    }

    /**
     * Converts a yaw in degrees to a horizontal unit vector: 0 points to +z and 90 to -x.
     */
    private static Vec3 direction(float yaw) {
        double radians = Math.toRadians(yaw);
        return new Vec3(-Math.sin(radians), 0.0, Math.cos(radians));
    }

    /**
     * Five dust points 3 blocks ahead, spaced 0.45 across the facing direction, marking a strip
     * about 1.8 blocks wide.
     */
    private void slamWarning(ServerLevel level) {
        Vec3 forward = direction(this.actionYaw());

        for(int i = -2; i <= 2; ++i) {
            Vec3 point = this.position().add(forward.scale(3.0)).add(i * 0.45 * forward.z, 0.2, -(i * 0.45 * forward.x));
            level.sendParticles(new DustParticleOptions(11691253, 1.15F), point.x, point.y, point.z, 1, 0.0, 0.0, 0.0, 0.0);
        }

    }

    /**
     * Hits victims up to 4.5 blocks away horizontally and within 2.5 vertically, in sight and
     * inside a front cone where the dot product is at least 0.5 (60 degrees to either side). A
     * victim within 0.1 blocks skips the cone test.
     */
    private void clawSlam(ServerLevel level) {
        Vec3 forward = direction(this.actionYaw());

        for(LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, this.getBoundingBox().inflate(SLAM_REACH, 1.0, SLAM_REACH), this::combatVictim)) {
            Vec3 delta = victim.position().subtract(this.position());
            double horizontal = delta.horizontalDistance();
            if (!(horizontal > SLAM_REACH) && !(Math.abs(delta.y) > 2.5) && this.hasLineOfSight(victim) && (!(horizontal > 0.1) || !(forward.dot((new Vec3(delta.x, 0.0, delta.z)).normalize()) < 0.5))) {
                // Damage is 12 × ATTACK_DAMAGE / 10, and knockback is applied only when the hit is
                // accepted.
                if (victim.hurtServer(level, this.damageSources().mobAttack(this), SLAM_DAMAGE * (float)this.getAttributeValue(Attributes.ATTACK_DAMAGE) / 10.0F)) {
                    victim.knockback(0.85, -delta.x, -delta.z, this.damageSources().mobAttack(this), SLAM_DAMAGE);
                }
            }
        }

        Vec3 point = this.position().add(forward.scale(2.7));
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, point.x, point.y + 0.3, point.z, 45, 1.2, 0.3, 1.2, 0.08);
        this.playSound(SoundEvents.PLAYER_ATTACK_STRONG, 1.0F, 0.65F);
        this.playSound(SoundEvents.AMETHYST_BLOCK_BREAK, 0.9F, 0.65F);
    }

    /**
     * Replaces the vanilla death handling with an 88-tick sequence: hover and rise, warning ring,
     * blast at tick 80, then removal.
     */
    protected void tickDeath() {
        ++this.deathTime;
        this.setDeltaMovement(Vec3.ZERO);
        this.setNoGravity(true);
        this.fallDistance = 0.0;
        if (this.level() instanceof ServerLevel level) {
            // On the first death tick, the state is captured once and the AI and combat are shut
            // down so that no action runs during the sequence.
            if (this.deathOrigin == null) {
                Vec3 floor;
                {
                    this.deathOrigin = this.position();
                    this.deathYaw = this.getYRot();
                    this.deathTarget = this.valid(this.attackTarget) ? this.attackTarget : this.getTarget();
                    // Casts 48 blocks down for the floor. If no block is hit, the clip location is
                    // the end of the ray, so the ground is taken 48 blocks down.
                    floor = level.clip(new ClipContext(this.position().add(0.0, 0.2, 0.0), this.position().add(0.0, -48.0, 0.0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getLocation();
                    this.deathGround = new Vec3(this.getX(), floor.y + 0.08, this.getZ());
                    this.combo.clear();
                    this.finishAttack();
                    this.setFlying(false);
                    this.setExposure(0);
                    this.setTarget(null);
                    this.setNoAi(true);
                    this.bossBar.setVisible(false);
                }
            }

            // Smoothstep rise over the death animation.
            float t = Mth.clamp((this.deathTime - 8) / 60.0F, 0.0F, 1.0F);
            // Smoothstep of t, which runs from 0 at deathTime 8 to 1 at 68. At deathTime 38, t is
            // 0.5 and the boss has risen 1.6 of its 3.2 blocks.
            t = t * t * (3.0F - 2.0F * t);
            this.setPos(this.deathOrigin.add(0.0, t * 3.2, 0.0));
            this.setYRot(this.deathYaw);
            this.setYBodyRot(this.deathYaw);
            this.setYHeadRot(this.deathYaw);
            if (this.deathTime < DEATH_BLAST_TICK) {
                double x;
                // Every 4 ticks, 48 dust points (7.5 degrees apart) mark the blast radius. Each is
                // dropped onto the surface by a ray from 3 blocks above to 4 below the ground
                // level.
                if (this.deathTime % 4 == 0) {
                    for(int i = 0; i < 48; ++i) {
                        double angle = i * Math.PI / 24.0;
                        x = this.deathGround.x + Math.cos(angle) * DEATH_RADIUS;
                        double z = this.deathGround.z + Math.sin(angle) * DEATH_RADIUS;
                        Vec3 surface = level.clip(new ClipContext(new Vec3(x, this.deathGround.y + 3.0, z), new Vec3(x, this.deathGround.y - 4.0, z), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getLocation();
                        level.sendParticles(new DustParticleOptions(13460991, 1.7F), x, surface.y + 0.12, z, 1, 0.0, 0.0, 0.0, 0.0);
                    }
                }

                if (this.deathTime % 3 == 0) {
                    level.sendParticles(ParticleTypes.REVERSE_PORTAL, this.getX(), this.getY() + 2.0, this.getZ(), 12, 0.9, 1.2, 0.9, 0.06);
                }

                if (this.deathTime % 16 == 0) {
                    this.playSound(SoundEvents.BEACON_POWER_SELECT, 0.7F, 0.6F + this.deathTime * 0.008F);
                }
            }

            // deathTime grows by one per call, so the blast fires exactly once.
            if (this.deathTime == DEATH_BLAST_TICK) {
                this.deathBlast(level);
            }

            if (this.deathTime >= DEATH_END) {
                this.remove(RemovalReason.KILLED);
            }

        }
    }

    /**
     * Hits players and the captured death target within 7 blocks horizontally of a point 1 block
     * above the ground, unless a block lies between that point and the victim's box center.
     */
    private void deathBlast(ServerLevel level) {
        Vec3 center = this.deathGround.add(0.0, 1.0, 0.0);
        AABB area = new AABB(center.x - DEATH_RADIUS, center.y - 2.0, center.z - DEATH_RADIUS, center.x + DEATH_RADIUS, this.getY() + 5.0, center.z + DEATH_RADIUS);

        for(LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, area, (entity) -> this.valid(entity) && (entity instanceof Player || entity == this.deathTarget))) {
            Vec3 delta = victim.position().subtract(center);
            double horizontal = delta.horizontalDistance();
            if (!(horizontal > DEATH_RADIUS)) {
                BlockHitResult wall = level.clip(new ClipContext(center, victim.getBoundingBox().getCenter(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
                if (wall.getType() == HitResult.Type.MISS) {
                    // Falls off linearly from 18 at the center to 10 at the edge. A victim 3.5
                    // blocks out takes 14.
                    float damage = (float)Mth.lerp(horizontal / DEATH_RADIUS, DEATH_DAMAGE, 10.0);
                    if (victim.hurtServer(level, this.damageSources().explosion(this, this), damage)) {
                        victim.knockback(1.1, -delta.x, -delta.z, this.damageSources().explosion(this, this), damage);
                    }
                }
            }
        }

        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, this.getX(), this.getY() + 2.0, this.getZ(), 1, 0.0, 0.0, 0.0, 0.0);
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, this.getX(), this.getY() + 2.0, this.getZ(), 220, 3.0, 2.0, 3.0, 0.35);
        level.sendParticles(ParticleTypes.END_ROD, this.getX(), this.getY() + 2.0, this.getZ(), 100, 2.0, 2.0, 2.0, 0.25);
        level.sendParticles(ParticleTypes.EXPLOSION, center.x, center.y, center.z, 12, 4.0, 0.7, 4.0, 0.0);
        this.playSound(SoundEvents.GENERIC_EXPLODE.value(), 3.0F, 0.6F);
        this.playSound(SoundEvents.GLASS_BREAK, 2.0F, 0.5F);
    }

    /**
     * Clients ease flightBlend by 0.075 per tick (about 14 ticks to fully change) and exposedBlend
     * by 0.09. Exposure only counts once more than 10 ticks remain.
     */
    public void tick() {
        super.tick();
        if (this.level().isClientSide()) {
            this.oldFlightBlend = this.flightBlend;
            this.flightBlend = Mth.approach(this.flightBlend, this.flying() ? 1.0F : 0.0F, 0.075F);
            this.oldExposedBlend = this.exposedBlend;
            this.exposedBlend = Mth.approach(this.exposedBlend, this.exposedTicks() > 10 ? 1.0F : 0.0F, 0.09F);
        } else if (this.level() instanceof ServerLevel level) {
            if (!this.isAlive()) {
                this.bossBar.setVisible(false);
                return;
            }

            // The phase is updated before the flight tick, so an AWAKEN started this tick already
            // skips the flight tick below.
            this.updatePhase(level);
            if (this.isAlive() && !this.isNoAi()) {
                this.focus.tick(level);
            }

            if (this.action() != AWAKEN) {
                this.flight.tick(level, this.valid(this.flightTarget()) ? this.flightTarget() : null);
            }

            this.bossBar.setProgress(Math.max(0.0F, this.getHealth() / this.getMaxHealth()));
            // The bar is hidden for entities carrying either gateway tag, and startSeenByPlayer
            // never adds viewers for them.
            this.bossBar.setVisible(this.isAlive() && !this.entityTags().contains("gateway_of_doom_mob") && !this.entityTags().contains("gateway_voidwing_portal"));
            if (this.cooldown > 0) {
                --this.cooldown;
            }

            if (this.novaCooldown > 0) {
                --this.novaCooldown;
            }

            if (this.volleyCooldown > 0) {
                --this.volleyCooldown;
            }

            if (this.lanceCooldown > 0) {
                --this.lanceCooldown;
            }

            if (this.slamCooldown > 0) {
                --this.slamCooldown;
            }

            if (this.tickCount % 10 == 0) {
                level.sendParticles(ParticleTypes.PORTAL, this.getX(), this.getY() + 1.6, this.getZ(), 3, 0.6, 0.8, 0.6, 0.035);
            }

            // AWAKEN holds the boss still on its saved facing. Vertical motion is kept only when
            // grounded, and the action ends after 50 ticks.
            if (this.action() == AWAKEN) {
                this.getNavigation().stop();
                this.setDeltaMovement(0.0, this.flying() ? 0.0 : this.getDeltaMovement().y, 0.0);
                this.setYRot(this.actionYaw());
                this.setYBodyRot(this.actionYaw());
                this.setYHeadRot(this.actionYaw());
                if (this.tickCount % 5 == 0) {
                    level.sendParticles(ParticleTypes.REVERSE_PORTAL, this.getX(), this.getY() + 2.0, this.getZ(), 8, 1.0, 1.3, 1.0, 0.035);
                }

                if (this.actionTick(0.0F) >= AWAKEN_END) {
                    this.finishAttack();
                }

            } else if (this.action() == IDLE) {
                // Queued combo steps start only when idle and the cooldown is exactly 0.
                // finishAttack sets 8 while steps remain, so steps come about 8 ticks apart.
                if (this.cooldown == 0 && !this.combo.isEmpty()) {
                    if (!this.valid(this.comboTarget)) {
                        this.combo.clear();
                        this.comboTarget = null;
                    } else {
                        int next = this.combo.removeFirst();
                        // The volley cooldown is cleared first so that a queued volley isn't
                        // refused by its own cooldown.
                        if (next == VOLLEY) {
                            this.volleyCooldown = 0;
                        }

                        // If a queued step cannot start, the rest of the combo is dropped and a
                        // 40-tick pause follows.
                        if (!this.startAttack(next, this.comboTarget)) {
                            this.combo.clear();
                            this.comboTarget = null;
                            this.cooldown = 40;
                        }
                    }
                }

            } else if (valid(this.attackTarget) && !this.isPassenger() && !this.isVehicle()) {
                int tick = (int)this.actionTick(0.0F);
                this.getNavigation().stop();
                this.setDeltaMovement(0.0, this.getDeltaMovement().y, 0.0);
                // Volley aim follows the target at up to 4 degrees of yaw and 3 of pitch per tick,
                // until tick 74, the last shot.
                if (this.action() == VOLLEY && tick <= 74) {
                    this.aimAtTarget(4.0F, 3.0F);
                }

                // During the lance charge the aim turns slowly (2 and 1.5 degrees per tick). While
                // firing, aimChargedBeam limits the sweep speed.
                if (this.action() == LANCE && tick < this.lanceStop()) {
                    if (tick < this.lanceStart()) {
                        this.aimAtTarget(2.0F, 1.5F);
                    } else {
                        this.aimChargedBeam();
                    }
                }

                this.setYRot(this.actionYaw());
                this.setYBodyRot(this.actionYaw());
                this.setYHeadRot(this.actionYaw());
                if (this.action() != RIGHT && this.action() != LEFT) {
                    if (this.action() == SLAM) {
                        if (tick < SLAM_HIT && tick % 4 == 0) {
                            this.slamWarning(level);
                        }

                        if (tick >= SLAM_HIT && !this.hit) {
                            this.hit = true;
                            this.clawSlam(level);
                        }

                        if (tick >= SLAM_END) {
                            this.finishAttack();
                        }
                    } else if (this.action() == NOVA) {
                        // Every third tick until 38 a warning ring is drawn at full radius. After
                        // the blast the ring grows by 0.5 per tick, from 0.5 at tick 38 to 6.0 at
                        // tick 49.
                        if (tick < NOVA_HIT && tick % 3 == 0) {
                            this.novaRing(level, NOVA_RADIUS, 0.1, 1);
                        }

                        if (tick >= NOVA_HIT && !this.hit) {
                            this.hit = true;
                            this.nova(level);
                        }

                        if (tick >= NOVA_HIT && tick < 50) {
                            this.novaRing(level, (tick - NOVA_HIT + 1) * 0.5, 0.4, 2);
                        }

                        if (tick >= NOVA_END) {
                            this.finishAttack();
                        }
                    } else if (this.action() == VOLLEY) {
                        if (tick < VOLLEY_FIRST) {
                            this.chargeParticles(level, (float)tick / VOLLEY_FIRST);
                        }

                        // Shot n fires once the tick reaches 34 + 10n. Only one shot fires per
                        // tick, and each keeps the beam visible for 3 ticks.
                        if (this.shotsFired < VOLLEY_COUNT && tick >= VOLLEY_FIRST + this.shotsFired * VOLLEY_SPACING) {
                            this.fireBeam(level, PULSE_DAMAGE, 0.2);
                            ++this.shotsFired;
                            this.entityData.set(BEAM_UNTIL, this.level().getGameTime() + 3L);
                            this.playSound(SoundEvents.SHULKER_SHOOT, 0.8F, 1.5F);
                        }

                        if (tick >= VOLLEY_END) {
                            this.finishAttack();
                        }
                    } else if (this.action() == LANCE) {
                        if (tick < this.lanceStart()) {
                            this.chargeParticles(level, (float)tick / this.lanceStart());
                        }

                        if (tick >= this.lanceStart() && tick < this.lanceStop()) {
                            // Damage lands on firing offsets 0, 8, …, 56, which is 8 hits of 3
                            // each (24 base). On other ticks the trace runs with 0 damage only to
                            // update the beam end, and BEAM_UNTIL is refreshed every tick to keep
                            // the beam shown.
                            this.fireBeam(level, (tick - this.lanceStart()) % 8 == 0 ? LANCE_DAMAGE : 0.0F, 0.42);
                            this.entityData.set(BEAM_UNTIL, this.level().getGameTime() + 2L);
                            if ((tick - this.lanceStart()) % 12 == 0) {
                                this.playSound(SoundEvents.BEACON_AMBIENT, 0.8F, 0.65F);
                            }
                        }

                        if (tick >= this.lanceEnd()) {
                            this.finishAttack();
                        }
                    } else if (this.action() == RETREAT) {
                        // For 24 ticks the boss backs off 0.12 blocks per tick (at most 2.88
                        // blocks). It moves only if the block below the next cell behind is not
                        // air, so it never steps off a ledge.
                        if (tick < 24) {
                            Vec3 backwards = direction(this.actionYaw()).scale(-0.12);
                            BlockPos check = this.blockPosition().offset((int)Math.signum(backwards.x), -1, (int)Math.signum(backwards.z));
                            if (!this.level().getBlockState(check).isAir()) {
                                this.move(MoverType.SELF, backwards);
                            }
                        }

                        if (tick >= 32) {
                            this.finishAttack();
                        }
                    }
                } else {
                    if (tick >= HIT_TICK && !this.hit) {
                        this.hit = true;
                        this.strike(level);
                    }

                    if (tick >= END_TICK) {
                        this.finishAttack();
                    }
                }

            } else {
                this.combo.clear();
                this.finishAttack();
            }
        }
    }

    /**
     * Cooldown after an action: 8 if combo steps remain, 40..60 in phase 3, or 22..38 otherwise.
     * Nothing is set when already idle.
     */
    private void finishAttack() {
        int old = this.action();
        if (old != 0) {
            this.cooldown = !this.combo.isEmpty() ? 8 : (this.phase() == 3 ? 40 + this.random.nextInt(21) : 22 + this.random.nextInt(17));
        }

        // A grounded nova ends with 60 ticks of exposure and at least 60 ticks of cooldown.
        if (old == NOVA && !this.flying()) {
            this.flight.expose(60);
            this.cooldown = Math.max(this.cooldown, 60);
        }

        this.entityData.set(ACTION, IDLE);
        this.entityData.set(START, -1L);
        this.entityData.set(BEAM_UNTIL, -1L);
        this.attackTarget = null;
        this.getNavigation().stop();
        // comboTarget is kept while steps remain, because the idle branch of tick() still needs
        // it.
        if (this.combo.isEmpty()) {
            this.comboTarget = null;
        }

    }

    /**
     * Clears everything like finishAttack, then overrides its cooldown with 0 so the caller can
     * set its own.
     */
    void cancelForLanding() {
        this.combo.clear();
        this.finishAttack();
        this.cooldown = 0;
    }

    void finishLanding(boolean interrupted) {
        this.cancelForLanding();
        // An arrow-interrupted landing waits 80 ticks, a normal one 26..50.
        this.cooldown = interrupted ? 80 : 26 + this.random.nextInt(25);
    }

    /**
     * A finished dive becomes a nova already at its hit: START is moved back 38 ticks so
     * actionTick reads 38 at once, and hit is set so tick() won't blast again. The ring and the
     * end at 64 follow as usual.
     */
    void finishDive(LivingEntity target) {
        if (this.action() == DIVE && this.valid(target) && this.level() instanceof ServerLevel level) {
            this.entityData.set(ACTION, NOVA);
            this.entityData.set(START, this.level().getGameTime() - NOVA_HIT);
            this.attackTarget = target;
            this.hit = true;
            this.nova(level);
            this.novaCooldown = 180;
        } else {
            this.finishAttack();
            this.cooldown = 60;
        }

    }

    /**
     * Starts a random claw and queues the other one. In phase 3 RETREAT and VOLLEY are queued
     * after it, so RIGHT gives a queue of LEFT, RETREAT, VOLLEY.
     */
    private boolean startCombo(LivingEntity target) {
        int first = this.random.nextBoolean() ? RIGHT : LEFT;
        if (!this.startAttack(first, target)) {
            return false;
        } else {
            this.comboTarget = target;
            this.combo.add(first == RIGHT ? LEFT : RIGHT);
            if (this.phase() == 3) {
                this.combo.add(RETREAT);
                this.combo.add(VOLLEY);
            }

            return true;
        }
    }

    /**
     * Aims from the beam origin at the target's box center. Pitch is stored as the negative of the
     * elevation, which fireBeam turns back with -sin(pitch).
     */
    private void aimAtTarget(float yawStep, float pitchStep) {
        Vec3 delta = this.attackTarget.getBoundingBox().getCenter().subtract(this.beamOrigin());
        float desiredYaw = (float)Math.toDegrees(Math.atan2(-delta.x, delta.z));
        float desiredPitch = (float)(-Math.toDegrees(Math.atan2(delta.y, Math.hypot(delta.x, delta.z))));
        this.entityData.set(YAW, Mth.approachDegrees(this.actionYaw(), desiredYaw, yawStep));
        this.entityData.set(PITCH, Mth.approachDegrees(this.aimPitch(), desiredPitch, pitchStep));
    }

    /**
     * The yaw step is the angle that 0.09 blocks covers at the target's horizontal distance, at
     * most 0.7 degrees. At 10 blocks that is about 0.52 degrees. At 5 blocks it would be about
     * 1.03, so the limit applies. Distances below 1 count as 1.
     */
    private void aimChargedBeam() {
        Vec3 delta = this.attackTarget.getBoundingBox().getCenter().subtract(this.beamOrigin());
        double horizontal = Math.max(1.0, Math.hypot(delta.x, delta.z));
        float yawStep = (float)Math.min(LANCE_TURN, Math.toDegrees(Math.atan2(LANCE_TRACK_SPEED, horizontal)));
        float pitchStep = (float)Math.min(0.45, Math.toDegrees(Math.atan2(LANCE_TRACK_SPEED, Math.max(1.0, delta.length()))));
        this.aimAtTarget(yawStep, pitchStep);
    }

    /**
     * Six dust points circle the beam origin in the XY plane. The radius shrinks from 0.77 at
     * progress 0 to 0.12 at progress 1.
     */
    private void chargeParticles(ServerLevel level, float progress) {
        Vec3 eye = this.beamOrigin();
        double radius = 0.65 * (1.0F - progress) + 0.12;

        for(int i = 0; i < 6; ++i) {
            double angle = this.tickCount * 0.2 + i * Math.PI / 3.0;
            Vec3 point = eye.add(Math.cos(angle) * radius, Math.sin(angle) * radius, 0.0);
            level.sendParticles(new DustParticleOptions(12531711, 1.1F + progress), point.x, point.y, point.z, 1, 0.0, 0.0, 0.0, 0.0);
        }

        if (this.tickCount % 12 == 0) {
            this.playSound(SoundEvents.BEACON_POWER_SELECT, 0.45F, 0.6F + progress);
        }

    }

    /**
     * Traces up to 32 blocks along the aim, cut short at the first block. Only the nearest combat
     * victim whose box, widened by width, meets the segment is hit, so the beam does not pass
     * through targets.
     */
    private void fireBeam(ServerLevel level, float maxDamage, double width) {
        Vec3 start = this.beamOrigin();
        double pitch = Math.toRadians(this.aimPitch());
        Vec3 ray = direction(this.actionYaw()).scale(Math.cos(pitch)).add(0.0, -Math.sin(pitch), 0.0);
        Vec3 end = start.add(ray.scale(BEAM_RANGE));
        BlockHitResult block = level.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        end = block.getLocation();
        LivingEntity victim = null;
        double nearest = start.distanceToSqr(end);
        Vec3 impact = end;

        for(LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, (new AABB(start, end)).inflate(width), this::combatVictim)) {
            AABB box = entity.getBoundingBox().inflate(width);
            Optional<Vec3> contact = box.clip(start, end);
            // A beam that starts inside a victim's widened box counts as a hit at distance 0.
            Vec3 point = box.contains(start) ? start : contact.orElse(null);
            if (point != null) {
                double distance = start.distanceToSqr(point);
                if (distance < nearest) {
                    nearest = distance;
                    victim = entity;
                    impact = point;
                }
            }
        }

        if (victim != null && maxDamage > 0.0F) {
            // Volley shots use the PULSE damage type and lance ticks use BEAM. The source is built
            // with this boss and the beam start.
            ResourceKey<DamageType> type = this.action() == VOLLEY ? VoidwingTest.PULSE : VoidwingTest.BEAM;
            DamageSource source = BossDamageSourceAccessor.create(level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(type), this, this, start);
            float multiplier = (float)(this.getAttributeValue(Attributes.ATTACK_DAMAGE) / 10.0);
            victim.hurtServer(level, source, maxDamage * multiplier);
        }

        // The impact is stored relative to the entity's position, and the beam end is shown at
        // this point even when nothing was hit.
        Vec3 offset = impact.subtract(this.position());
        this.entityData.set(BEAM_X, (float)offset.x);
        this.entityData.set(BEAM_Y, (float)offset.y);
        this.entityData.set(BEAM_Z, (float)offset.z);
        if (maxDamage > 0.0F) {
            level.sendParticles(PowerParticleOption.create(ParticleTypes.DRAGON_BREATH, 1.0F), impact.x, impact.y, impact.z, 7, 0.12, 0.12, 0.12, 0.03);
        }

    }

    /**
     * Damage is 16 × ATTACK_DAMAGE / 10. A victim is hit if it is within 6 blocks horizontally,
     * its feet are at most 3.2 above the boss's, its box top is not below the boss's feet, and it
     * is in sight.
     */
    private void nova(ServerLevel level) {
        float damage = NOVA_DAMAGE * (float)(this.getAttributeValue(Attributes.ATTACK_DAMAGE) / 10.0);

        for(LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, this.getBoundingBox().inflate(NOVA_RADIUS, 1.0, NOVA_RADIUS), this::combatVictim)) {
            Vec3 delta = victim.position().subtract(this.position()).multiply(1.0, 0.0, 1.0);
            if (!(delta.lengthSqr() > 36.0) && !(victim.getY() > this.getY() + 3.2) && !(victim.getBoundingBox().maxY < this.getY()) && this.hasLineOfSight(victim)) {
                DamageSource source = this.damageSources().mobAttack(this);
                if (victim.hurtServer(level, source, damage)) {
                    victim.knockback(0.95, -delta.x, -delta.z, source, damage);
                }
            }
        }

        this.playSound(SoundEvents.GENERIC_EXPLODE.value(), 1.4F, 0.65F);
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, this.getX(), this.getY() + 1.7, this.getZ(), 100, 1.3, 1.1, 1.3, 0.12);
    }

    /**
     * 48 points 7.5 degrees apart. count sets how many particles each point sends.
     */
    private void novaRing(ServerLevel level, double radius, double height, int count) {
        for(int i = 0; i < 48; ++i) {
            double angle = i * Math.PI / 24.0;
            level.sendParticles(new DustParticleOptions(12009727, 1.6F), this.getX() + Math.cos(angle) * radius, this.getY() + height, this.getZ() + Math.sin(angle) * radius, count, 0.03, 0.04, 0.03, 0.0);
        }

    }

    /**
     * Deals the full ATTACK_DAMAGE to victims within 4.2 blocks plus half their width, inside a
     * 65-degree half-angle cone (cosine about 0.423), and in the same height band as nova.
     */
    private void strike(ServerLevel level) {
        Vec3 forward = direction(this.actionYaw());
        float damage = (float)this.getAttributeValue(Attributes.ATTACK_DAMAGE);

        for(LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, this.getBoundingBox().inflate(REACH, 0.3, REACH), this::combatVictim)) {
            Vec3 delta = target.position().subtract(this.position()).multiply(1.0, 0.0, 1.0);
            double distance = delta.length();
            if (!(distance > REACH + target.getBbWidth() / 2.0F) && !(target.getY() > this.getY() + 3.2) && !(target.getBoundingBox().maxY < this.getY()) && this.hasLineOfSight(target) && (!(distance > 0.01) || !(delta.normalize().dot(forward) < Math.cos(Math.toRadians(65.0))))) {
                DamageSource source = this.damageSources().mobAttack(this);
                if (target.hurtServer(level, source, damage)) {
                    target.knockback(0.55, -delta.x, -delta.z, source, damage);
                }
            }
        }

        this.playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 1.2F, 0.65F);

        // Eleven puffs 13 degrees apart, spanning ±65 degrees at 3.2 blocks out, match the strike
        // cone.
        for(int i = -5; i <= 5; ++i) {
            Vec3 point = this.position().add(direction(this.actionYaw() + i * 13.0F).scale(3.2)).add(0.0, 1.3, 0.0);
            level.sendParticles(PowerParticleOption.create(ParticleTypes.DRAGON_BREATH, 1.0F), point.x, point.y, point.z, 2, 0.07, 0.12, 0.07, 0.01);
        }

    }

    /**
     * Only untagged bosses add viewers to the bar. Removal below is unconditional, so the two stay
     * balanced.
     */
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        if (!this.entityTags().contains("gateway_of_doom_mob") && !this.entityTags().contains("gateway_voidwing_portal")) {
            this.bossBar.addPlayer(player);
        }

    }

    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        this.bossBar.removePlayer(player);
    }

    /**
     * Clears all bar viewers before removal, including the removal that ends the death sequence.
     */
    public void remove(RemovalReason reason) {
        this.bossBar.removeAllPlayers();
        super.remove(reason);
    }

    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.AMETHYST_CLUSTER_HIT;
    }

    /**
     * Plays two layered sounds, each with its own random pitch.
     */
    protected void playHurtSound(DamageSource source) {
        this.playSound(this.getHurtSound(source), 1.05F, 0.8F + this.random.nextFloat() * 0.15F);
        this.playSound(SoundEvents.DEEPSLATE_HIT, 0.65F, 0.75F + this.random.nextFloat() * 0.12F);
    }

    protected SoundEvent getDeathSound() {
        return SoundEvents.BEACON_DEACTIVATE;
    }

    protected Component getTypeName() {
        return Component.translatable("entity.gateway_of_doom.voidwing");
    }

    static {
        // Keys are registered in this order for this class. defineSynchedData gives each its
        // default.
        PHASE = SynchedEntityData.defineId(VoidwingEntity.class, EntityDataSerializers.INT);
        FLYING = SynchedEntityData.defineId(VoidwingEntity.class, EntityDataSerializers.BOOLEAN);
        EXPOSED = SynchedEntityData.defineId(VoidwingEntity.class, EntityDataSerializers.INT);
        CHARGE = SynchedEntityData.defineId(VoidwingEntity.class, EntityDataSerializers.INT);
        ARROW_HITS = SynchedEntityData.defineId(VoidwingEntity.class, EntityDataSerializers.INT);
        ACTION = SynchedEntityData.defineId(VoidwingEntity.class, EntityDataSerializers.INT);
        START = SynchedEntityData.defineId(VoidwingEntity.class, EntityDataSerializers.LONG);
        YAW = SynchedEntityData.defineId(VoidwingEntity.class, EntityDataSerializers.FLOAT);
        PITCH = SynchedEntityData.defineId(VoidwingEntity.class, EntityDataSerializers.FLOAT);
        BEAM_UNTIL = SynchedEntityData.defineId(VoidwingEntity.class, EntityDataSerializers.LONG);
        BEAM_X = SynchedEntityData.defineId(VoidwingEntity.class, EntityDataSerializers.FLOAT);
        BEAM_Y = SynchedEntityData.defineId(VoidwingEntity.class, EntityDataSerializers.FLOAT);
        BEAM_Z = SynchedEntityData.defineId(VoidwingEntity.class, EntityDataSerializers.FLOAT);
    }

    /**
     * Chooses new actions and handles walking when no action runs. It holds the MOVE and LOOK
     * flags.
     */
    private final class CombatGoal extends Goal {
        private int pathRefresh;

        CombatGoal() {
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        /**
         * Stays active while an action runs, even if the target is lost, so walking and looking
         * aren't handed to lower-priority goals.
         */
        public boolean canUse() {
            return VoidwingEntity.this.action() != IDLE || VoidwingEntity.this.valid(VoidwingEntity.this.getTarget());
        }

        public boolean canContinueToUse() {
            return this.canUse();
        }

        /**
         * Runs every tick so that chance rolls and path refresh counts stay per tick.
         */
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        public void stop() {
            VoidwingEntity.this.getNavigation().stop();
        }

        public void tick() {
            // Decisions happen only when idle with no queued combo. Otherwise tick() in the entity
            // drives everything.
            if (VoidwingEntity.this.action() == IDLE && VoidwingEntity.this.combo.isEmpty()) {
                LivingEntity target = VoidwingEntity.this.getTarget();
                if (!VoidwingEntity.this.valid(target)) {
                    return;
                }

                // While exposed, the boss stands still and takes no action.
                if (VoidwingEntity.this.flight.exposed() > 0) {
                    VoidwingEntity.this.getNavigation().stop();
                    return;
                }

                if (VoidwingEntity.this.flying()) {
                    if (!VoidwingEntity.this.flight.orbiting() || VoidwingEntity.this.cooldown > 0) {
                        return;
                    }

                    // Air choices depend on the flight time left: below 95, only a dive between 66
                    // and 94; above 168, a possible lance; otherwise a volley, with a dive when
                    // below 150.
                    int remaining = VoidwingEntity.this.flight.remaining();
                    if (remaining < 95) {
                        if (remaining > 65 && VoidwingEntity.this.startAttack(DIVE, target)) {
                            return;
                        }

                        return;
                    }

                    // A lance is forced after a volley or in phase 3, and otherwise has a 35%
                    // chance.
                    if (remaining > 168 && VoidwingEntity.this.hasLineOfSight(target) && (VoidwingEntity.this.lastAirAttack == VOLLEY || VoidwingEntity.this.phase() == 3 || VoidwingEntity.this.random.nextFloat() < 0.35F) && VoidwingEntity.this.lanceCooldown == 0 && VoidwingEntity.this.startAttack(LANCE, target)) {
                        VoidwingEntity.this.lastAirAttack = LANCE;
                        return;
                    }

                    if (VoidwingEntity.this.hasLineOfSight(target) && VoidwingEntity.this.startAttack(VOLLEY, target)) {
                        VoidwingEntity.this.lastAirAttack = VOLLEY;
                        return;
                    }

                    if (remaining < 150) {
                        VoidwingEntity.this.startAttack(DIVE, target);
                    }

                    return;
                }

                // On the ground, taking off is tried first once the cooldown is zero.
                if (VoidwingEntity.this.cooldown == 0 && VoidwingEntity.this.tryTakeOff(target)) {
                    return;
                }

                VoidwingEntity.this.getLookControl().setLookAt(target, 20.0F, 20.0F);
                double distance = VoidwingEntity.this.distanceTo(target);
                // Ground order: nova (18%, 6 blocks or less), slam (28%, 4.5 or less), melee
                // within 4.2 (combo always in phase 3, else 30%, then a single claw), lance from
                // phase 2 (25%, 7 to 32 blocks), then volley beyond reach.
                if (VoidwingEntity.this.cooldown == 0 && VoidwingEntity.this.hasLineOfSight(target)) {
                    if (distance <= NOVA_RADIUS && VoidwingEntity.this.novaCooldown == 0 && VoidwingEntity.this.random.nextFloat() < 0.18F && VoidwingEntity.this.startAttack(NOVA, target)) {
                        return;
                    }

                    if (distance <= SLAM_REACH && VoidwingEntity.this.slamCooldown == 0 && VoidwingEntity.this.random.nextFloat() < 0.28F && VoidwingEntity.this.startAttack(SLAM, target)) {
                        return;
                    }

                    if (distance <= REACH) {
                        if ((VoidwingEntity.this.phase() == 3 || VoidwingEntity.this.random.nextFloat() < 0.3F) && VoidwingEntity.this.startCombo(target)) {
                            return;
                        }

                        if (VoidwingEntity.this.startAttack(VoidwingEntity.this.random.nextBoolean() ? RIGHT : LEFT, target)) {
                            return;
                        }
                    }

                    if (VoidwingEntity.this.phase() > 1 && distance > 7.0 && distance <= BEAM_RANGE && VoidwingEntity.this.lanceCooldown == 0 && VoidwingEntity.this.random.nextFloat() < 0.25F && VoidwingEntity.this.startAttack(LANCE, target)) {
                        return;
                    }

                    if (distance > REACH && distance <= BEAM_RANGE && VoidwingEntity.this.startAttack(VOLLEY, target)) {
                        return;
                    }
                }

                // Stops within 2.8 blocks, otherwise recomputes the path every 10 ticks.
                if (distance <= 2.8) {
                    VoidwingEntity.this.getNavigation().stop();
                } else if (--this.pathRefresh <= 0) {
                    VoidwingEntity.this.getNavigation().moveTo(target, 1.0);
                    this.pathRefresh = 10;
                }

            }
        }
    }

    /**
     * Saves the cooldowns, the air-attack memory, the phase, the flight ground delay and exposure,
     * and whether it was flying.
     */
    public void addAdditionalSaveData(ValueOutput nbt) {
        super.addAdditionalSaveData(nbt);
        nbt.putInt("GatewayBossStateVersion", 1);
        nbt.putInt("GatewayBoss_cooldown", this.cooldown);
        nbt.putInt("GatewayBoss_novaCooldown", this.novaCooldown);
        nbt.putInt("GatewayBoss_volleyCooldown", this.volleyCooldown);
        nbt.putInt("GatewayBoss_lanceCooldown", this.lanceCooldown);
        nbt.putInt("GatewayBoss_slamCooldown", this.slamCooldown);
        nbt.putInt("GatewayBoss_lastAirAttack", this.lastAirAttack);
        nbt.putInt("GatewayBossPhase", this.phase());
        nbt.putInt("GatewayBossGroundDelay", this.flight.groundDelay());
        nbt.putInt("GatewayBossExposed", this.flight.exposed());
        nbt.putBoolean("GatewayBossTransientGravity", this.flying());
    }

    public void readAdditionalSaveData(ValueInput nbt) {
        super.readAdditionalSaveData(nbt);
        // Each stored cooldown is clamped to 0..72000. A missing key keeps the current value.
        this.cooldown = Math.max(0, Math.min(72000, nbt.getIntOr("GatewayBoss_cooldown", this.cooldown)));
        this.novaCooldown = Math.max(0, Math.min(72000, nbt.getIntOr("GatewayBoss_novaCooldown", this.novaCooldown)));
        this.volleyCooldown = Math.max(0, Math.min(72000, nbt.getIntOr("GatewayBoss_volleyCooldown", this.volleyCooldown)));
        this.lanceCooldown = Math.max(0, Math.min(72000, nbt.getIntOr("GatewayBoss_lanceCooldown", this.lanceCooldown)));
        this.slamCooldown = Math.max(0, Math.min(72000, nbt.getIntOr("GatewayBoss_slamCooldown", this.slamCooldown)));
        this.lastAirAttack = Math.max(0, Math.min(72000, nbt.getIntOr("GatewayBoss_lastAirAttack", this.lastAirAttack)));
        // The phase defaults to 1 and is clamped to 1..3. The flight helper gets a ground delay of
        // 120 and exposure of 0 when those keys are missing.
        this.entityData.set(PHASE, Math.max(1, Math.min(3, nbt.getIntOr("GatewayBossPhase", 1))));
        this.flight.restoreGround(nbt.getIntOr("GatewayBossGroundDelay", 120), nbt.getIntOr("GatewayBossExposed", 0));
        // If it was flying when saved, only gravity is switched back on. FLYING is not set here.
        if (nbt.getBooleanOr("GatewayBossTransientGravity", false)) {
            this.setNoGravity(false);
        }

    }
}
