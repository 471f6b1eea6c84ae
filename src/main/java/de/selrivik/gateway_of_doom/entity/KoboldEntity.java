/*
 * Defines a kobold monster whose three roles (fighter, hunter and mage, chosen by its entity type)
 * share one timed-action system. A server-side combat goal picks an action. startAttack checks it
 * and writes the action id, its start game time and a locked yaw into synced data. tick() then
 * counts the elapsed ticks, applies the effect once at the action's hit tick and returns to idle
 * after the action's duration. Clients read the same synced values through action(), actionTick()
 * and animationSeconds() to play a matching clip. Ranged roles retreat from nearby players before
 * firing, fighters can guard to cancel frontal hits, and hunters can leave a one-use snare that
 * outlives the attack that placed it.
 */
package de.selrivik.gateway_of_doom.entity;

import java.util.EnumSet;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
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
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class KoboldEntity extends Monster {
    /**
     * Action ids stored in the synced ACTION value; IDLE means nothing is running, and it makes
     * actionTick report -1.
     */
    public static final int IDLE = 0;
    public static final int MELEE = 1;
    public static final int SHOT = 2;
    public static final int SNARE = 3;
    public static final int WATER_BOLT = 4;
    public static final int GEYSER = 5;
    public static final int GUARD = 6;
    /**
     * Death ticks after which tickDeath removes the body on the server.
     */
    public static final int DEATH_END = 28;
    /**
     * ACTION, START and YAW are synced so clients can replay the current action: its id, the game
     * time it began (-1 when idle) and the yaw the body is held at while it plays.
     */
    private static final EntityDataAccessor<Integer> ACTION = SynchedEntityData.defineId(KoboldEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Long> START = SynchedEntityData.defineId(KoboldEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Float> YAW = SynchedEntityData.defineId(KoboldEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Server-only state of the running action: attackTarget is who it resolves against, castPoint
     * is where that target stood when it began (the geyser centre), and resolved makes sure the
     * hit is applied once.
     */
    private LivingEntity attackTarget;
    private Vec3 castPoint;
    /**
     * Position and remaining ticks of the hunter's snare; a null snarePoint means no snare is
     * active.
     */
    private Vec3 snarePoint;
    /**
     * Counters decremented once per server tick: cooldown blocks any new action, specialCooldown
     * gates snare and geyser, and guardCooldown gates a new guard; pathRefresh spaces path
     * requests 8 ticks apart.
     */
    private int cooldown;
    private int pathRefresh;
    private int specialCooldown;
    private int snareLife;
    private int guardCooldown;
    /**
     * Ranged-role retreat state: retreating is set when a threat comes within 5 blocks, and
     * retreatTicks counts how long the current retreat has lasted.
     */
    private int retreatTicks;
    private boolean resolved;
    private boolean retreating;

    public KoboldEntity(EntityType<? extends KoboldEntity> type, Level level) {
        super(type, level);
        this.xpReward = 5;
    }

    /**
     * Any type other than the hunter or mage type counts as FIGHTER.
     */
    public Role role() {
        return this.getType() == ModEntities.KOBOLD_HUNTER ? Role.HUNTER : this.getType() == ModEntities.KOBOLD_MAGE ? Role.MAGE : Role.FIGHTER;
    }

    /**
     * Stats per role, e.g. a hunter gets 22 health, 2 armor, 4 attack damage and 0.27 speed; the
     * fighter is the tankiest with 40 health and 6 armor.
     */
    public static AttributeSupplier.Builder attributes(Role role) {
        return Monster.createMonsterAttributes()
            .add(Attributes.MAX_HEALTH, role == Role.FIGHTER ? 40.0 : (role == Role.HUNTER ? 22.0 : 24.0))
            .add(Attributes.ARMOR, role == Role.FIGHTER ? 6.0 : 2.0)
            .add(Attributes.ATTACK_DAMAGE, role == Role.FIGHTER ? 6.0 : (role == Role.MAGE ? 2.0 : 4.0))
            .add(Attributes.MOVEMENT_SPEED, role == Role.FIGHTER ? 0.24 : (role == Role.HUNTER ? 0.27 : 0.23))
            .add(Attributes.FOLLOW_RANGE, 24.0);
    }

    protected void defineSynchedData(SynchedEntityData.Builder data) {
        super.defineSynchedData(data);
        data.define(ACTION, IDLE);
        data.define(START, -1L);
        data.define(YAW, 0.0F);
    }

    /**
     * CombatGoal at priority 1 claims MOVE and LOOK, so the stroll and look goals only run while
     * it is inactive; targets come first from whoever hurt the kobold, then from the nearest
     * player.
     */
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new CombatGoal());
        this.goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 1.0));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    public int action() {
        return this.entityData.get(ACTION);
    }

    public float actionYaw() {
        return this.entityData.get(YAW);
    }

    /**
     * Elapsed ticks since START plus the render fraction, e.g. an action started at game time 1000
     * read at 1013 with partial 0.5 gives 13.5.
     */
    public float actionTick(float partial) {
        return this.action() == IDLE ? -1.0F : this.level().getGameTime() - this.entityData.get(START) + partial;
    }

    /**
     * Total length of each action in ticks; after this many ticks tick() returns the kobold to
     * IDLE.
     */
    public static int duration(int action) {
        return switch (action) {
            case MELEE -> 29;
            case SHOT -> 35;
            case SNARE -> 46;
            case WATER_BOLT -> 27;
            case GEYSER -> 56;
            case GUARD -> 14;
            default -> 1;
        };
    }

    /**
     * Tick within the action at which resolve() applies its effect; each value is below the
     * matching duration, e.g. MELEE hits at 13 of 29.
     */
    public static int hitTick(int action) {
        return switch (action) {
            case MELEE -> 13;
            case SHOT -> 19;
            case SNARE -> 30;
            case WATER_BOLT -> 14;
            case GEYSER -> 37;
            default -> 0;
        };
    }

    /**
     * Clip names by action; every action other than SNARE and GEYSER shares "attack".
     */
    public static String clip(int action) {
        return action == SNARE ? "trap" : (action == GEYSER ? "spell" : "attack");
    }

    /**
     * Maps action ticks linearly onto the clip's length in seconds, e.g. MELEE at tick 13 gives 13
     * * 1.4583334 / 29 ≈ 0.654 s; negative ticks clamp to 0, and actions without a length (GUARD,
     * IDLE) always give 0.
     */
    public static float animationSeconds(int action, float tick) {
        float length = switch (action) {
            case MELEE -> 1.4583334F;
            case SHOT -> 1.75F;
            case SNARE -> 2.2916667F;
            case WATER_BOLT -> 1.3333334F;
            case GEYSER -> 2.7916667F;
            default -> 0.0F;
        };
        return Math.max(0.0F, tick) * length / duration(action);
    }

    /**
     * Other kobolds, spectators, creative players, dead or removed entities and allies of the
     * owner are never enemies; a null owner skips only the alliance check.
     */
    public static boolean isEnemy(Entity owner, Entity entity) {
        return owner != entity && entity instanceof LivingEntity living && living.isAlive() && !living.isRemoved()
            && !(living instanceof KoboldEntity) && !living.isSpectator() && (owner == null || !owner.isAlliedTo(living))
            && (!(living instanceof Player player) || !player.isCreative());
    }

    /**
     * Also rejects targets in another level, which a stored attackTarget can end up in.
     */
    private boolean valid(LivingEntity target) {
        return target != null && target.level() == this.level() && isEnemy(this, target);
    }

    /**
     * One block plus half of both widths, e.g. two entities 0.6 wide get 1.0 + 0.6 = 1.6 blocks.
     */
    private double meleeReach(LivingEntity target) {
        return 1.0 + (this.getBbWidth() + target.getBbWidth()) * 0.5;
    }

    /**
     * Horizontal distance must be within reach, the vertical extents of both boxes must overlap,
     * and sight must be clear.
     */
    private boolean inReach(LivingEntity target) {
        double reach = meleeReach(target);
        double dx = target.getX() - this.getX();
        double dz = target.getZ() - this.getZ();
        return dx * dx + dz * dz <= reach * reach && target.getBoundingBox().maxY >= this.getY()
            && target.getY() <= this.getBoundingBox().maxY && this.hasLineOfSight(target);
    }

    /**
     * Besides line of sight, fails when another living kobold sits on the eye-to-eye line, so
     * ranged kobolds do not fire through their own kind.
     */
    private boolean clearShot(LivingEntity target) {
        if (!this.hasLineOfSight(target)) {
            return false;
        }
        Vec3 from = this.getEyePosition();
        Vec3 line = target.getEyePosition().subtract(from);
        double length = line.lengthSqr();
        // Eyes almost at the same point leave no line to project onto, so the shot counts as
        // clear.
        if (length < 0.001) {
            return true;
        }
        // Searches only the box swept along the line, padded by 0.7, and tests each kobold found
        // exactly below.
        for (KoboldEntity ally : this.level().getEntitiesOfClass(KoboldEntity.class, this.getBoundingBox().expandTowards(line).inflate(0.7))) {
            if (ally != this && ally.isAlive()) {
                Vec3 center = ally.position().add(0.0, ally.getBbHeight() * 0.6, 0.0);
                double t = center.subtract(from).dot(line) / length;
                if (t > 0.05 && t < 0.95 && from.add(line.scale(t)).distanceToSqr(center) < 0.65 * 0.65) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Single gate for every attack: server only, able to act, idle, off cooldown, valid target
     * within 18 blocks (324 squared), plus reach for melee or a clear line for ranged actions.
     */
    private boolean startAttack(LivingEntity target, int action) {
        if (!(this.level() instanceof ServerLevel) || !this.isAlive() || this.isNoAi() || this.isPassenger() || GolemStun.isStunned(this)
            || this.action() != IDLE || this.cooldown > 0 || !this.valid(target) || this.distanceToSqr(target) > 324.0) {
            return false;
        }
        if (action == MELEE ? !this.inReach(target) : !this.clearShot(target)) {
            return false;
        }
        // Ranged roles will not start an attack within 5 blocks unless they have already retreated
        // for at least 24 ticks.
        if (this.role() != Role.FIGHTER && (this.retreating ? this.retreatTicks < 24 : this.distanceToSqr(target) < 25.0)) {
            return false;
        }
        this.attackTarget = target;
        // Fixed at start, so a geyser lands where the target stood even if it moves away.
        this.castPoint = target.position();
        this.resolved = false;
        this.face(target);
        this.entityData.set(START, this.level().getGameTime());
        this.entityData.set(ACTION, action);
        // Navigation stops so the kobold stands still while the action plays; only melee resumes
        // moving, in tick().
        this.getNavigation().stop();
        return true;
    }

    /**
     * Yaw uses the atan2(-dx, dz) convention, e.g. a target straight along +z gives 0 and one
     * along -x gives 90 degrees.
     */
    private void face(LivingEntity target) {
        Vec3 delta = target.position().subtract(this.position());
        this.entityData.set(YAW, (float) Math.toDegrees(Math.atan2(-delta.x, delta.z)));
    }

    /**
     * Does not deal damage itself: it only starts the role's basic action, and the hit lands later
     * in resolve() at the action's hit tick; it returns true only if the action started.
     */
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        return target instanceof LivingEntity living
            && this.startAttack(living, this.role() == Role.FIGHTER ? MELEE : (this.role() == Role.HUNTER ? SHOT : WATER_BOLT));
    }

    /**
     * A guardable hit is cancelled while GUARD runs, or starts a guard with a 35% chance when idle
     * and off guard cooldown; any other hit goes through normally.
     */
    public boolean hurtServer(ServerLevel server, DamageSource source, float amount) {
        if (amount > 0.0F && this.canGuard(source)
            && (this.action() == GUARD || (this.action() == IDLE && this.guardCooldown == 0 && this.random.nextFloat() < 0.35F))) {
            if (this.action() != GUARD) {
                // canGuard has already required the source entity to be a LivingEntity, so this
                // cast holds.
                this.attackTarget = (LivingEntity) source.getEntity();
                // resolved is set up front because GUARD has no hit tick and must never reach
                // resolve().
                this.resolved = true;
                this.castPoint = null;
                this.entityData.set(YAW, this.getYRot());
                this.entityData.set(START, this.level().getGameTime());
                this.entityData.set(ACTION, GUARD);
                // 60 to 80 ticks, counted from the guard's start, so it overlaps the 14-tick guard
                // itself.
                this.guardCooldown = 60 + this.random.nextInt(21);
                this.getNavigation().stop();
            }
            this.playSound(SoundEvents.SHIELD_BLOCK.value(), 0.8F, 1.1F);
            // Returning false reports the hit as not taken, so the damage is dropped.
            return false;
        }
        return super.hurtServer(server, source, amount);
    }

    /**
     * Only a living, unstunned, AI-driven fighter not riding anything can guard, and only against
     * a valid living attacker using damage that does not bypass shields or invulnerability.
     */
    private boolean canGuard(DamageSource source) {
        if (this.role() != Role.FIGHTER || !this.isAlive() || this.isNoAi() || this.isPassenger() || GolemStun.isStunned(this)
            || source.is(DamageTypeTags.BYPASSES_SHIELD) || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
            || !(source.getEntity() instanceof LivingEntity attacker) || !this.valid(attacker)) {
            return false;
        }
        Vec3 origin = source.getSourcePosition();
        if (origin == null) {
            return false;
        }
        Vec3 delta = new Vec3(origin.x - this.getX(), 0.0, origin.z - this.getZ());
        double yaw = Math.toRadians(this.getYRot());
        // Compares the flat direction to the source with the body's forward vector; a dot above
        // 0.25 means within about 75.5 degrees of facing, so only frontal hits are blocked, and a
        // source right on top of the kobold is not.
        return delta.lengthSqr() > 0.001 && delta.normalize().dot(new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw))) > 0.25;
    }

    /**
     * The server drives all action timing; clients only read the synced values.
     */
    public void tick() {
        super.tick();
        if (!(this.level() instanceof ServerLevel server)) {
            return;
        }
        if (this.cooldown > 0) {
            this.cooldown--;
        }
        if (this.specialCooldown > 0) {
            this.specialCooldown--;
        }
        if (this.guardCooldown > 0) {
            this.guardCooldown--;
        }
        // Any loss of the ability to act cancels a running action at once.
        if (!this.isAlive() || this.isNoAi() || this.isPassenger() || GolemStun.isStunned(this)) {
            this.finishAttack();
            return;
        }
        // Runs before the idle check so a placed snare keeps working between attacks.
        tickSnare(server);
        if (this.action() == IDLE) {
            return;
        }
        // A target that died, left or became an ally aborts the action and forces at least 12
        // ticks before the next one.
        if (!this.valid(this.attackTarget)) {
            this.finishAttack();
            this.cooldown = Math.max(this.cooldown, 12);
            return;
        }
        int action = this.action();
        float tick = this.actionTick(0.0F);
        // The kobold keeps turning toward the target until the hit tick, then holds that yaw so
        // the blow or shot follows the committed direction.
        if (tick < hitTick(action)) {
            this.face(this.attackTarget);
        }
        float yaw = this.actionYaw();
        this.setYRot(yaw);
        this.setYBodyRot(yaw);
        this.setYHeadRot(yaw);
        // A melee fighter stops chasing around the strike, e.g. with hit tick 13 it stands still
        // for ticks 10 through 16 and may follow the target before and after.
        boolean follow = action == MELEE && (tick < hitTick(action) - 3 || tick >= hitTick(action) + 4);
        if (follow && !this.inReach(this.attackTarget)) {
            this.pursueFighter(this.attackTarget);
        } else {
            this.getNavigation().stop();
        }
        if (action == GEYSER && tick < hitTick(action) && this.tickCount % 5 == 0) {
            waterRing(server, this.castPoint, 3.0);
        }
        if ((action == WATER_BOLT || action == GEYSER) && this.tickCount % 6 == 0) {
            server.sendParticles(ParticleTypes.SPLASH, this.getX(), this.getEyeY(), this.getZ(), 4, 0.2, 0.15, 0.2, 0.01);
        }
        // Applied once, at the first tick at or past the hit tick, even if a tick was skipped.
        if (!this.resolved && tick >= hitTick(action)) {
            this.resolved = true;
            this.resolve(server, action);
        }
        // Fighters wait 12 ticks before the next action, ranged roles 20; ranged roles also
        // restart their retreat timer and request a path on the next goal tick.
        if (tick >= duration(action)) {
            this.finishAttack();
            this.cooldown = this.role() == Role.FIGHTER ? 12 : 20;
            if (this.role() != Role.FIGHTER) {
                this.retreatTicks = 0;
                this.pathRefresh = 0;
            }
        }
    }

    /**
     * Applies an action's effect at its hit tick; SHOT and WATER_BOLT re-check the line first and
     * fizzle silently if it is now blocked.
     */
    private void resolve(ServerLevel server, int action) {
        if (action == MELEE) {
            this.playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 0.6F, 1.3F);
            // Reach is checked again, so a target that stepped away during the wind-up takes no
            // damage.
            if (this.inReach(this.attackTarget)) {
                super.doHurtTarget(server, this.attackTarget);
            }
        } else if (action == SHOT && this.clearShot(this.attackTarget)) {
            AbstractArrow arrow = ProjectileUtil.getMobArrow(this, new ItemStack(Items.ARROW), 1.0F, null);
            Vec3 delta = this.attackTarget.getEyePosition().subtract(arrow.position());
            // The hunter's 4 attack damage gives an arrow base damage of 2.5.
            arrow.setBaseDamage(this.getAttributeValue(Attributes.ATTACK_DAMAGE) / 1.6);
            arrow.pickup = AbstractArrow.Pickup.DISALLOWED;
            // The upward aim grows by 12% of the horizontal distance to offset arrow drop, e.g.
            // 0.96 blocks at 8 blocks away.
            arrow.shoot(delta.x, delta.y + Math.sqrt(delta.x * delta.x + delta.z * delta.z) * 0.12, delta.z, 1.6F, 4.0F);
            server.addFreshEntity(arrow);
            this.playSound(SoundEvents.CROSSBOW_SHOOT, 0.7F, 1.1F);
        } else if (action == SNARE) {
            // The snare is dropped at the hunter's own feet, not at the target, and stays for at
            // most about 120 ticks; snare and geyser share a 200-tick specialCooldown.
            this.snarePoint = this.position();
            this.snareLife = 120;
            this.specialCooldown = 200;
            server.sendParticles(ParticleTypes.COMPOSTER, this.getX(), this.getY() + 0.1, this.getZ(), 16, 0.5, 0.08, 0.5, 0.01);
        } else if (action == WATER_BOLT && this.clearShot(this.attackTarget)) {
            KoboldWaterBoltEntity bolt = new KoboldWaterBoltEntity(ModEntities.KOBOLD_WATER_BOLT, server);
            bolt.setOwner(this);
            bolt.setDamage((float) this.getAttributeValue(Attributes.ATTACK_DAMAGE));
            bolt.setPos(this.getX(), this.getEyeY() - 0.1, this.getZ());
            Vec3 delta = this.attackTarget.getEyePosition().subtract(bolt.position());
            bolt.shoot(delta.x, delta.y, delta.z, 1.15F, 1.5F);
            server.addFreshEntity(bolt);
            this.playSound(SoundEvents.GENERIC_SPLASH, 0.7F, 1.3F);
        } else if (action == GEYSER) {
            this.specialCooldown = 200;
            waterRing(server, this.castPoint, 3.0);
            server.sendParticles(ParticleTypes.SPLASH, this.castPoint.x, this.castPoint.y + 0.8, this.castPoint.z, 45, 1.1, 0.7, 1.1, 0.12);
            this.playSound(SoundEvents.GENERIC_SPLASH, 0.8F, 0.8F);
            // A coarse box around castPoint is queried; the exact radius, height and block checks
            // follow.
            for (LivingEntity victim : server.getEntitiesOfClass(LivingEntity.class, this.getBoundingBox().move(this.castPoint.subtract(this.position())).inflate(3.0, 2.0, 3.0))) {
                double dx = victim.getX() - this.castPoint.x;
                double dz = victim.getZ() - this.castPoint.z;
                // A victim must be an enemy within 3 horizontal blocks of castPoint, between 1
                // below and 3 above it, and visible from one block above castPoint without blocks
                // in the way.
                if (isEnemy(this, victim) && dx * dx + dz * dz <= 9.0 && victim.getY() >= this.castPoint.y - 1.0
                    && victim.getY() <= this.castPoint.y + 3.0
                    && server.clip(new ClipContext(this.castPoint.add(0.0, 1.0, 0.0), victim.getEyePosition(), ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS) {
                    // 1.5 times attack damage, e.g. 3.0 for the mage's 2.0.
                    float damage = (float) this.getAttributeValue(Attributes.ATTACK_DAMAGE) * 1.5F;
                    DamageSource source = this.damageSources().indirectMagic(this, this);
                    if (victim.hurtServer(server, source, damage)) {
                        // Knockback only follows damage that was actually taken, and passing the
                        // negated offset pushes the victim away from castPoint.
                        victim.knockback(0.35, -dx, -dz, source, damage);
                    }
                }
            }
        }
    }

    /**
     * Sixteen splashes spaced 22.5 degrees apart on a circle of the given radius; a null point, as
     * after finishAttack, draws nothing.
     */
    private static void waterRing(ServerLevel server, Vec3 point, double radius) {
        if (point == null) {
            return;
        }
        for (int i = 0; i < 16; i++) {
            double angle = i * Math.PI / 8.0;
            server.sendParticles(ParticleTypes.SPLASH, point.x + Math.cos(angle) * radius, point.y + 0.08, point.z + Math.sin(angle) * radius, 1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    private void tickSnare(ServerLevel server) {
        // The counter is decremented before use, so a snare set to 120 is checked on 119 later
        // ticks.
        if (this.snarePoint == null || --this.snareLife <= 0) {
            this.snarePoint = null;
            return;
        }
        if (this.tickCount % 6 == 0) {
            server.sendParticles(ParticleTypes.COMPOSTER, this.snarePoint.x, this.snarePoint.y + 0.08, this.snarePoint.z, 5, 0.65, 0.05, 0.65, 0.005);
        }
        for (LivingEntity victim : server.getEntitiesOfClass(LivingEntity.class, this.getBoundingBox().move(this.snarePoint.subtract(this.position())).inflate(0.8, 0.3, 0.8))) {
            // Triggers on the first enemy within 1.4 blocks, applying Slowness amplifier 2 for 60
            // ticks and 2 damage.
            if (isEnemy(this, victim) && victim.position().distanceToSqr(this.snarePoint) <= 1.4 * 1.4) {
                victim.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 2), this);
                victim.hurtServer(server, this.damageSources().mobAttack(this), 2.0F);
                server.sendParticles(ParticleTypes.COMPOSTER, victim.getX(), victim.getY() + 0.15, victim.getZ(), 18, 0.4, 0.15, 0.4, 0.04);
                // The snare is used up by a single victim, hence the break.
                this.snarePoint = null;
                this.snareLife = 0;
                break;
            }
        }
    }

    /**
     * Only resets the action state; cooldowns are set by the callers that need them.
     */
    private void finishAttack() {
        this.entityData.set(ACTION, IDLE);
        this.entityData.set(START, -1L);
        this.attackTarget = null;
        this.castPoint = null;
    }

    /**
     * When closeDistance reports true no path is requested; otherwise a new path is asked for at
     * most once every 8 ticks.
     */
    private void pursueFighter(LivingEntity target) {
        if (MobMeleeMovement.closeDistance(this, target, 1.1, this.meleeReach(target))) {
            return;
        }
        if (--this.pathRefresh > 0) {
            return;
        }
        this.pathRefresh = 8;
        MobMeleeMovement.navigate(this, target, 1.1);
    }

    /**
     * Removes the body after DEATH_END ticks on the server; clients only advance deathTime.
     */
    protected void tickDeath() {
        this.deathTime++;
        if (this.level() instanceof ServerLevel && this.deathTime >= DEATH_END) {
            this.remove(RemovalReason.KILLED);
        }
    }

    protected SoundEvent getAmbientSound() {
        return SoundEvents.FOX_AMBIENT;
    }

    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.FOX_HURT;
    }

    protected SoundEvent getDeathSound() {
        return SoundEvents.FOX_DEATH;
    }

    /**
     * Starts from the target and swaps in any valid player within 5 blocks of the box who is
     * closer, so ranged kobolds flee whoever is nearest.
     */
    private LivingEntity closeThreat(LivingEntity target) {
        LivingEntity nearest = target;
        double distance = this.distanceToSqr(target);
        for (Player player : this.level().getEntitiesOfClass(Player.class, this.getBoundingBox().inflate(5.0))) {
            if (this.valid(player) && this.distanceToSqr(player) < distance) {
                nearest = player;
                distance = this.distanceToSqr(player);
            }
        }
        return nearest;
    }

    /**
     * Every 8 ticks tries up to three random spots away from the threat, accepting the first that
     * ends farther away than now (by more than one squared block) and can be reached at speed
     * 1.25; if none works, it stands still.
     */
    private void runFrom(LivingEntity threat) {
        if (--this.pathRefresh > 0) {
            return;
        }
        this.pathRefresh = 8;
        for (int i = 0; i < 3; i++) {
            Vec3 escape = DefaultRandomPos.getPosAway(this, 7, 3, threat.position());
            if (escape != null && escape.distanceToSqr(threat.position()) > this.distanceToSqr(threat) + 1.0
                && this.getNavigation().moveTo(escape.x, escape.y, escape.z, 1.25)) {
                this.getLookControl().setLookAt(escape.x, escape.y + this.getBbHeight() * 0.8, escape.z, 30.0F, 30.0F);
                return;
            }
        }
        this.getNavigation().stop();
    }

    public enum Role {
        FIGHTER,
        HUNTER,
        MAGE
    }

    /**
     * Drives combat for all roles; it claims MOVE and LOOK so idle wandering and glancing are
     * suppressed while fighting.
     */
    private final class CombatGoal extends Goal {
        CombatGoal() {
            this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        /**
         * Stays active while an action plays even without a valid target, so the action can finish
         * in tick() instead of being cut off.
         */
        public boolean canUse() {
            return KoboldEntity.this.action() != IDLE || KoboldEntity.this.valid(KoboldEntity.this.getTarget());
        }

        /**
         * Leaving the goal calls stop(), which cancels any running action and resets retreat and
         * path state.
         */
        public boolean canContinueToUse() {
            return this.canUse();
        }

        public boolean requiresUpdateEveryTick() {
            return true;
        }

        public void stop() {
            KoboldEntity.this.getNavigation().stop();
            KoboldEntity.this.finishAttack();
            KoboldEntity.this.retreating = false;
            KoboldEntity.this.retreatTicks = 0;
            KoboldEntity.this.pathRefresh = 0;
        }

        /**
         * Decides only while idle; tick() of the entity advances a running action.
         */
        public void tick() {
            if (KoboldEntity.this.action() != IDLE || GolemStun.isStunned(KoboldEntity.this)) {
                return;
            }
            LivingEntity target = KoboldEntity.this.getTarget();
            if (!KoboldEntity.this.valid(target)) {
                return;
            }
            double distance = KoboldEntity.this.distanceToSqr(target);
            Role role = KoboldEntity.this.role();
            if (role != Role.FIGHTER) {
                LivingEntity threat = KoboldEntity.this.closeThreat(target);
                double threatDistance = KoboldEntity.this.distanceToSqr(threat);
                // A retreat begins when the nearest threat is within 5 blocks and ends once it is
                // at least 7 blocks away after 24 or more retreat ticks.
                if (!KoboldEntity.this.retreating && threatDistance < 25.0) {
                    KoboldEntity.this.retreating = true;
                    KoboldEntity.this.retreatTicks = 0;
                    KoboldEntity.this.pathRefresh = 0;
                }
                if (KoboldEntity.this.retreating) {
                    KoboldEntity.this.retreatTicks++;
                    if (threatDistance >= 49.0 && KoboldEntity.this.retreatTicks >= 24) {
                        KoboldEntity.this.retreating = false;
                    } else {
                        // While retreating, a ranged kobold fires only after 24 retreat ticks, off
                        // cooldown and with a clear line; otherwise it keeps running.
                        if (KoboldEntity.this.retreatTicks < 24 || KoboldEntity.this.cooldown > 0 || !KoboldEntity.this.clearShot(target)) {
                            KoboldEntity.this.runFrom(threat);
                            return;
                        }
                        if (!KoboldEntity.this.startAttack(target, role == Role.HUNTER ? SHOT : WATER_BOLT)) {
                            KoboldEntity.this.runFrom(threat);
                        }
                        return;
                    }
                }
            }
            KoboldEntity.this.getLookControl().setLookAt(target, 30.0F, 30.0F);
            int next = role == Role.FIGHTER ? MELEE : (role == Role.HUNTER ? SHOT : WATER_BOLT);
            // Hunter snare: per tick a 1 in 60 chance while the target is between 3 and 8 blocks
            // away, no snare is active and specialCooldown is 0.
            if (role == Role.HUNTER && KoboldEntity.this.specialCooldown == 0 && KoboldEntity.this.snarePoint == null
                && distance > 9.0 && distance < 64.0 && KoboldEntity.this.random.nextInt(60) == 0) {
                next = SNARE;
            }
            // Mage geyser: per tick a 1 in 4 chance while the target is within 14 blocks and
            // specialCooldown is 0.
            if (role == Role.MAGE && KoboldEntity.this.specialCooldown == 0 && distance < 196.0 && KoboldEntity.this.random.nextInt(4) == 0) {
                next = GEYSER;
            }
            if (KoboldEntity.this.startAttack(target, next)) {
                return;
            }
            // When no attack started, fighters close in, while ranged roles re-plan every 8 ticks,
            // approaching only when farther than 10 blocks or without a clear shot and otherwise
            // holding position.
            if (role == Role.FIGHTER) {
                if (KoboldEntity.this.inReach(target)) {
                    KoboldEntity.this.getNavigation().stop();
                } else {
                    KoboldEntity.this.pursueFighter(target);
                }
            } else if (--KoboldEntity.this.pathRefresh <= 0) {
                KoboldEntity.this.pathRefresh = 8;
                if (distance > 100.0 || !KoboldEntity.this.clearShot(target)) {
                    KoboldEntity.this.getNavigation().moveTo(target, 1.1);
                } else {
                    KoboldEntity.this.getNavigation().stop();
                }
            }
        }
    }
}
