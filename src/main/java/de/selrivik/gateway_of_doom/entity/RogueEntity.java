/*
 * A hostile mob runs its fighting as a small state machine kept in synced entity data: the action
 * code, the game tick it began, a locked facing yaw and a vanished flag, which clients can read
 * through action(), actionTick() and animationSeconds(). On the server, CombatGoal closes in and
 * calls startAttack, and tick() then plays out the wind-up, a single hit on a fixed tick and the
 * end, alternating two normal swings with a stronger poison strike every third attack. Taking
 * damage, or the player returned by RogueThreats.aimingPlayer, can trigger a shadow step that
 * hides the mob and teleports it behind its foe through RogueShadowStep, and melee hits from
 * nearby players may be sidestepped entirely. Each action returns to IDLE through finishAttack or
 * finishShadowStep, which also set the short cooldown that gates the next attack.
 */
package de.selrivik.gateway_of_doom.entity;

import java.util.EnumSet;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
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

public final class RogueEntity extends Monster {
    /**
     * Action codes stored in ACTION; while it is IDLE no action is running and actionTick()
     * reports -1.
     */
    public static final int IDLE = 0, ATTACK_1 = 1, ATTACK_2 = 2, POISON_ATTACK = 3, SHADOW_STEP = 4, DODGE = 5;
    /**
     * Timings in ticks counted from START: a normal swing hits on tick 4 and ends on tick 10; a
     * dodge moves until tick 6 and ends on tick 10.
     */
    public static final int HIT_TICK = 4, ATTACK_END = 10, DODGE_MOVE_END = 6, DODGE_END = 10;
    public static final float SIDESTEP_CHANCE = 0.40F;
    public static final int POISON_HIT_TICK = 16, POISON_ATTACK_END = 27, POISON_TICKS = 100;
    public static final float NORMAL_ANIMATION_SPEED = 1.25F, POISON_ANIMATION_SPEED = 1.50F;
    /**
     * The shadow step keeps the mob hidden from tick 0, teleports on tick 8 and reappears on tick
     * 20; SHADOW_COOLDOWN ticks must pass before another can start.
     */
    public static final int SHADOW_HIDE_TICK = 0, SHADOW_MOVE_TICK = 8, SHADOW_END_TICK = 20, SHADOW_COOLDOWN = 60;
    /**
     * A hit that leaves health at or below 35% of maximum, or that removes at least 20% of it,
     * makes hurtServer attempt a shadow step; with 26 max health that is 9.1 and 5.2, and other
     * hits attempt one 25% of the time.
     */
    public static final float MELEE_DODGE_CHANCE = 0.25F, LOW_HEALTH_DODGE_THRESHOLD = 0.35F, HEAVY_HIT_DODGE_THRESHOLD = 0.20F;
    private static final Identifier POISON_DAMAGE_ID = Identifier.fromNamespaceAndPath("gateway_of_doom", "rogue_poison_strike");
    /**
     * Synced to clients: the running action, the game time it started (-1 when idle), the yaw
     * locked for its duration and whether the mob is hidden.
     */
    private static final EntityDataAccessor<Integer> ACTION = SynchedEntityData.defineId(RogueEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Long> START = SynchedEntityData.defineId(RogueEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Float> YAW = SynchedEntityData.defineId(RogueEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Boolean> VANISHED = SynchedEntityData.defineId(RogueEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Server-only state: the foe the current swing aims at, the foe a shadow step lands behind,
     * and the sidestep direction.
     */
    private LivingEntity attackTarget, shadowTarget;
    private Vec3 dodgeDirection = Vec3.ZERO;
    /**
     * nextAttack alternates ATTACK_1 and ATTACK_2; attacksSincePoison counts started attacks so
     * that every third becomes POISON_ATTACK; the cooldowns are counted down in tick().
     */
    private int cooldown, nextAttack = ATTACK_1, attacksSincePoison, shadowCooldown, aimScanCooldown, dodgeCooldown;
    /**
     * hit stops a swing from striking twice; shadowTeleported stops a second teleport within one
     * shadow step.
     */
    private boolean hit, shadowTeleported;

    public RogueEntity(EntityType<? extends RogueEntity> type, Level level) {
        super(type, level);
        xpReward = 5;
    }
    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes().add(Attributes.MAX_HEALTH, 26).add(Attributes.MOVEMENT_SPEED, 0.36)
                .add(Attributes.ATTACK_DAMAGE, 4).add(Attributes.ARMOR, 2).add(Attributes.FOLLOW_RANGE, 32);
    }
    @Override protected void defineSynchedData(SynchedEntityData.Builder data) {
        super.defineSynchedData(data);
        data.define(ACTION, IDLE); data.define(START, -1L); data.define(YAW, 0F); data.define(VANISHED, false);
    }
    /**
     * CombatGoal at priority 1 takes the MOVE and LOOK flags, so strolling and looking around only
     * run while it is inactive.
     */
    @Override protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new CombatGoal());
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.80));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }
    public int action() { return entityData.get(ACTION); }
    public float actionYaw() { return entityData.get(YAW); }
    /**
     * Ticks elapsed since the action began, plus partialTick for smooth rendering; START 1000 at
     * game time 1004 with partialTick 0.5 gives 4.5.
     */
    public float actionTick(float partialTick) {
        return action() == IDLE ? -1F : level().getGameTime() - entityData.get(START) + partialTick;
    }
    public boolean isVanished() { return entityData.get(VANISHED); }
    @Override public boolean isInvisible() { return isVanished() || super.isInvisible(); }
    /**
     * Poison plays at 1.5x, shadow step and dodge at 1x, the rest at 1.25x, so the poison hit tick
     * 16 maps to 16 / 20 * 1.5 = 1.2 seconds.
     */
    public static float animationSeconds(int action, float tick) {
        float speed = action == POISON_ATTACK ? POISON_ANIMATION_SPEED : action == SHADOW_STEP || action == DODGE ? 1F : NORMAL_ANIMATION_SPEED;
        return tick / 20F * speed;
    }
    /**
     * A usable foe is alive, in the same level, not a spectator or ally, and not a creative-mode
     * player.
     */
    private boolean valid(LivingEntity target) {
        return target != null && target != this && target.isAlive() && !target.isRemoved()
                && target.level() == level() && !target.isSpectator() && !isAlliedTo(target)
                && (!(target instanceof Player player) || !player.isCreative());
    }
    /**
     * Reach radius is 1.2 plus half the summed widths, e.g. 1.2 + (0.6 + 0.6) * 0.5 = 1.8;
     * vertical spans must overlap within 0.25 and the target must be visible.
     */
    private boolean inReach(LivingEntity target) {
        double r = 1.2 + (getBbWidth() + target.getBbWidth()) * 0.5, dx = target.getX() - getX(), dz = target.getZ() - getZ();
        return dx * dx + dz * dz <= r * r && target.getBoundingBox().maxY >= getY() - 0.25
                && target.getY() <= getBoundingBox().maxY + 0.25 && hasLineOfSight(target);
    }
    /**
     * Starts only on the server, from IDLE with cooldown at zero; a true result tells CombatGoal
     * to stop pathing.
     */
    private boolean startAttack(LivingEntity target) {
        if (!(level() instanceof ServerLevel) || !isAlive() || isNoAi() || action() != IDLE || cooldown > 0
                || !valid(target) || !inReach(target) || isPassenger()) return false;
        attackTarget = target; hit = false;
        Vec3 delta = target.position().subtract(position());
        // atan2(-dx, dz) follows the game's yaw convention: a target along +z gives 0 degrees, one
        // along +x gives -90.
        entityData.set(YAW, (float) Math.toDegrees(Math.atan2(-delta.x, delta.z)));
        // The counter rises before the test, so attacks run normal, normal, poison and repeat; a
        // poison strike leaves nextAttack unchanged.
        int action = ++attacksSincePoison >= 3 ? POISON_ATTACK : nextAttack;
        entityData.set(START, level().getGameTime()); entityData.set(ACTION, action);
        if (action == POISON_ATTACK) { attacksSincePoison = 0; playSound(SoundEvents.SKELETON_AMBIENT, 0.65F, 0.55F); }
        else nextAttack = nextAttack == ATTACK_1 ? ATTACK_2 : ATTACK_1;
        getNavigation().stop(); return true;
    }
    /**
     * Unlike startAttack this can replace a running swing, but never another shadow step or a
     * dodge.
     */
    private boolean startShadowStep(LivingEntity target) {
        if (!(level() instanceof ServerLevel server) || !isAlive() || isNoAi() || isPassenger()
                || action() == SHADOW_STEP || action() == DODGE || shadowCooldown > 0 || !valid(target)
                || position().distanceToSqr(target.position()) > 32 * 32 || !hasLineOfSight(target)) return false;
        // The cooldown starts now, so the 60 ticks include the step itself.
        shadowTarget = target; attackTarget = null; shadowTeleported = false; shadowCooldown = SHADOW_COOLDOWN;
        smokeCloud(server, 1F); entityData.set(VANISHED, true);
        if (shadowTarget == null) entityData.set(YAW, getYRot());
        else { Vec3 delta = target.position().subtract(position()); entityData.set(YAW, (float) Math.toDegrees(Math.atan2(-delta.x, delta.z))); }
        entityData.set(START, level().getGameTime()); entityData.set(ACTION, SHADOW_STEP);
        getNavigation().stop(); playSound(SoundEvents.ENDERMAN_TELEPORT, 0.45F, 1.4F); return true;
    }
    /**
     * Particle counts scale with intensity: 1 gives 48, 24 and 12, while 0.35 gives 16, 8 and 4
     * after truncation.
     */
    private void smokeCloud(ServerLevel level, float intensity) {
        double middle = getY() + getBbHeight() * 0.5;
        level.sendParticles(ParticleTypes.SMOKE, getX(), middle, getZ(), (int) (48 * intensity), 0.48, 0.65, 0.48, 0.018);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), middle, getZ(), (int) (24 * intensity), 0.45, 0.60, 0.45, 0.025);
        level.sendParticles(ParticleTypes.CLOUD, getX(), middle, getZ(), (int) (12 * intensity), 0.40, 0.50, 0.40, 0.012);
    }
    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // A successful sidestep returns before the superclass runs, so the hit has no effect at
        // all.
        if (amount > 0 && tryDodge(level, source)) return false;
        // Health plus absorption is sampled around the superclass call so damage counts what was
        // really lost; a fully blocked hit gives 0 and triggers nothing.
        float before = getHealth() + getAbsorptionAmount();
        boolean result = super.hurtServer(level, source, amount);
        float damage = before - getHealth() - getAbsorptionAmount();
        if (result && damage > 0 && isAlive() && !isNoAi() && !isPassenger() && action() != SHADOW_STEP && shadowCooldown == 0) {
            // A hit without a living source falls back to the current target as the one to step
            // behind.
            LivingEntity attacker = source.getEntity() instanceof LivingEntity living ? living : getTarget();
            if (valid(attacker) && hasLineOfSight(attacker) && position().distanceToSqr(attacker.position()) <= 32 * 32) {
                boolean threat = source.is(DamageTypeTags.IS_PROJECTILE) || getHealth() <= getMaxHealth() * LOW_HEALTH_DODGE_THRESHOLD
                        || damage >= getMaxHealth() * HEAVY_HIT_DODGE_THRESHOLD;
                if (threat || random.nextFloat() < MELEE_DODGE_CHANCE) startShadowStep(attacker);
            }
        }
        return result;
    }
    /**
     * A sidestep needs an idle, grounded mob off dodge cooldown and a direct melee hit from a
     * visible player within 4 blocks, then a 40% roll; projectiles and invulnerability-bypassing
     * damage never qualify.
     */
    private boolean tryDodge(ServerLevel level, DamageSource source) {
        if (action() != IDLE || dodgeCooldown > 0 || !isAlive() || isRemoved() || isNoAi() || isPassenger()
                || GolemStun.isStunned(this) || !(source.getDirectEntity() instanceof Player player)
                || source.getEntity() != player || source.is(DamageTypeTags.IS_PROJECTILE)
                || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY) || !valid(player)
                || distanceToSqr(player) > 4 * 4 || !hasLineOfSight(player) || !onGround()
                || random.nextFloat() >= SIDESTEP_CHANCE) return false;
        Vec3 delta = player.position().subtract(position());
        // Turning the offset to the player by 90 degrees gives a sideways direction; a random sign
        // picks the side, and the other side is tried if BossMovement.step refuses the first.
        Vec3 side = new Vec3(delta.z, 0, -delta.x).normalize();
        if (random.nextBoolean()) side = side.scale(-1);
        if (!BossMovement.step(this, side, 0.22)) {
            side = side.scale(-1);
            // If neither side works, the dodge fails and the hit lands normally.
            if (!BossMovement.step(this, side, 0.22)) return false;
        }
        // Dodge cooldown is 28 to 44 ticks; the attacker becomes the target so combat resumes
        // against it.
        dodgeDirection = side; dodgeCooldown = 28 + random.nextInt(17);
        attackTarget = null; setTarget(player); setLastHurtByMob(player);
        entityData.set(YAW, (float) Math.toDegrees(Math.atan2(-delta.x, delta.z)));
        entityData.set(START, level().getGameTime()); entityData.set(ACTION, DODGE);
        getNavigation().stop();
        level.sendParticles(ParticleTypes.CLOUD, getX(), getY() + 0.6, getZ(), 6, 0.25, 0.20, 0.25, 0.02);
        return true;
    }
    /**
     * Damage is not dealt here: the call only starts a wind-up, strike applies damage later at the
     * hit tick, and this always reports no hit.
     */
    @Override public boolean doHurtTarget(ServerLevel level, Entity target) {
        if (target instanceof LivingEntity living) startAttack(living);
        return false;
    }

    /**
     * While any action runs this goal stays active but idle, leaving tick() in control of movement
     * and facing.
     */
    private final class CombatGoal extends Goal {
        private int pathRefresh;
        CombatGoal() { setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK)); }
        @Override public boolean canUse() { return action() != IDLE || valid(getTarget()); }
        @Override public boolean canContinueToUse() { return canUse(); }
        @Override public boolean requiresUpdateEveryTick() { return true; }
        @Override public void stop() { getNavigation().stop(); }
        @Override public void tick() {
            if (action() != IDLE) return;
            LivingEntity target = getTarget();
            if (!valid(target)) return;
            getLookControl().setLookAt(target, 30F, 30F);
            if (startAttack(target)) return;
            // Paths are recomputed every 8 ticks rather than every tick.
            if (--pathRefresh <= 0) { pathRefresh = 8; getNavigation().moveTo(target, 1.0); }
        }
    }

    /**
     * On the server, counts down every cooldown, scans for an aiming player every 4 ticks, then
     * advances whichever action is running.
     */
    @Override public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel server)) return;
        if (cooldown > 0) cooldown--;
        if (shadowCooldown > 0) shadowCooldown--;
        if (aimScanCooldown > 0) aimScanCooldown--;
        if (dodgeCooldown > 0) dodgeCooldown--;
        // A player returned by the scan starts a shadow step even during a normal or poison swing.
        if (action() != SHADOW_STEP && action() != DODGE && shadowCooldown == 0 && aimScanCooldown == 0 && isAlive() && !isNoAi()) {
            aimScanCooldown = 4;
            Player aimer = RogueThreats.aimingPlayer(server, this);
            if (aimer != null) startShadowStep(aimer);
        }
        if (action() == IDLE) return;
        if (action() == DODGE) {
            getNavigation().stop();
            setYRot(actionYaw()); setYBodyRot(actionYaw()); setYHeadRot(actionYaw());
            int tick = (int) actionTick(0);
            // A dodge ends at tick 10, or earlier if the mob dies, loses AI, rides something or is
            // stunned, with horizontal drift cleared.
            if (!isAlive() || isNoAi() || isPassenger() || GolemStun.isStunned(this) || tick >= DODGE_END) {
                setDeltaMovement(0, getDeltaMovement().y, 0); finishAttack(); return;
            }
            // The sidestep moves only on ticks 0 to 5; afterwards, or when blocked, horizontal
            // velocity is zeroed.
            if (tick >= DODGE_MOVE_END || !BossMovement.step(this, dodgeDirection, 0.22))
                setDeltaMovement(0, getDeltaMovement().y, 0);
            return;
        }
        // A swing whose target became invalid ends at once; a shadow step checks its own target
        // below since it runs without an attack target.
        if (!isAlive() || isNoAi() || isPassenger() || action() != SHADOW_STEP && !valid(attackTarget)) {
            if (action() == SHADOW_STEP) finishShadowStep(); else finishAttack(); return;
        }
        getNavigation().stop(); setDeltaMovement(0, getDeltaMovement().y, 0);
        setYRot(actionYaw()); setYBodyRot(actionYaw()); setYHeadRot(actionYaw());
        int tick = (int) actionTick(0);
        if (action() == SHADOW_STEP) {
            if (shadowTarget != null && !valid(shadowTarget)) { finishShadowStep(); return; }
            // Re-setting VANISHED each tick keeps the mob hidden for the whole step.
            if (tick >= SHADOW_HIDE_TICK) entityData.set(VANISHED, true);
            if (tick >= SHADOW_MOVE_TICK && !shadowTeleported) {
                shadowTeleported = true;
                // The teleport is tried once, on tick 8; with no landing spot or a target beyond
                // 32 blocks the mob stays put but hidden until tick 20.
                Vec3 landing = shadowTarget == null || position().distanceToSqr(shadowTarget.position()) > 32 * 32 ? null
                        : RogueShadowStep.findLanding(server, this, shadowTarget);
                if (landing != null) {
                    // Velocity and fall distance are cleared so nothing carries over from the old
                    // spot; the yaw then turns to face the target from the new one.
                    teleportTo(landing.x, landing.y, landing.z); setDeltaMovement(0, 0, 0); fallDistance = 0;
                    smokeCloud(server, 0.65F);
                    Vec3 delta = shadowTarget.position().subtract(position());
                    entityData.set(YAW, (float) Math.toDegrees(Math.atan2(-delta.x, delta.z)));
                    setYRot(actionYaw()); setYBodyRot(actionYaw()); setYHeadRot(actionYaw());
                }
            }
            if (tick >= SHADOW_END_TICK) { smokeCloud(server, 0.35F); playSound(SoundEvents.ENDERMAN_TELEPORT, 0.55F, 1.15F); finishShadowStep(); }
            return;
        }
        boolean poison = action() == POISON_ATTACK;
        if (tick >= (poison ? POISON_HIT_TICK : HIT_TICK) && !hit) {
            hit = true; playSound(SoundEvents.PLAYER_ATTACK_SWEEP, poison ? 1F : 0.65F, poison ? 0.75F : 1.35F);
            Vec3 delta = attackTarget.position().subtract(position());
            double yaw = Math.toRadians(actionYaw());
            // forward projects the offset onto the facing (-sin yaw, cos yaw); divided by
            // horizontal distance it is the cosine of the angle off facing, so 0.42 accepts
            // targets within about 65 degrees either side.
            double forward = -Math.sin(yaw) * delta.x + Math.cos(yaw) * delta.z;
            double horizontal = Math.hypot(delta.x, delta.z);
            // Reach is checked again at the hit tick, so a target that backs off during the
            // wind-up is missed.
            if (inReach(attackTarget) && (horizontal < 0.01 || forward / horizontal >= 0.42)) strike(server, attackTarget, poison);
        }
        // Normal swings end on tick 10, poison strikes on tick 27.
        if (tick >= (poison ? POISON_ATTACK_END : ATTACK_END)) finishAttack();
    }
    private void strike(ServerLevel level, LivingEntity victim, boolean poison) {
        AttributeInstance damage = getAttribute(Attributes.ATTACK_DAMAGE); boolean hitLanded;
        if (poison && damage != null) {
            // ADD_MULTIPLIED_TOTAL with 0.50 scales final attack damage by 1.5, so base 4 becomes
            // 6 without other modifiers; the finally block removes it even if the hurt call
            // throws.
            damage.addTransientModifier(new AttributeModifier(POISON_DAMAGE_ID, 0.50, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            try { hitLanded = super.doHurtTarget(level, victim); }
            finally { damage.removeModifier(POISON_DAMAGE_ID); }
        } else hitLanded = super.doHurtTarget(level, victim);
        // The extra effect applies only to living players actually hit: fire for 5 seconds,
        // INFESTED, or POISON, chosen by entity type, the latter two for 100 ticks.
        if (hitLanded && poison && victim instanceof Player && victim.isAlive()) {
            if (getType() == ModEntities.EMBER_ROGUE) {
                victim.igniteForSeconds(5F);
            } else if (getType() == ModEntities.VOID_ROGUE) {
                victim.addEffect(new MobEffectInstance(MobEffects.INFESTED, POISON_TICKS, 0), this);
            } else {
                victim.addEffect(new MobEffectInstance(MobEffects.POISON, POISON_TICKS, 0), this);
            }
        }
    }
    /**
     * Poison strikes leave a 12-tick pause before the next attack, everything else 4; dodges also
     * end here.
     */
    private void finishAttack() {
        cooldown = action() == POISON_ATTACK ? 12 : 4; entityData.set(ACTION, IDLE);
        entityData.set(START, -1L); attackTarget = null;
    }
    /**
     * Clears the hidden flag and sets an 8-tick attack cooldown, while shadowCooldown keeps
     * running from the step's start.
     */
    private void finishShadowStep() {
        entityData.set(VANISHED, false); entityData.set(ACTION, IDLE); entityData.set(START, -1L);
        attackTarget = null; shadowTarget = null; cooldown = 8;
    }
    @Override protected SoundEvent getAmbientSound() { return SoundEvents.SKELETON_AMBIENT; }
    @Override protected SoundEvent getHurtSound(DamageSource source) { return SoundEvents.SKELETON_HURT; }
    @Override protected SoundEvent getDeathSound() { return SoundEvents.SKELETON_DEATH; }
}
