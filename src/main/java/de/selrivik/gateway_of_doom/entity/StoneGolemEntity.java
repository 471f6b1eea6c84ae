/*
 * A hostile golem mob that runs three timed attacks (a quick swing, a ground slam and a thrown
 * stone) as a server-side state machine. Each tick, CombatGoal either picks an attack while idle
 * or steers movement while one plays. It prefers melee in reach, then a throw at 6 to 22 blocks,
 * then pursuit. tick() advances the running attack, fires its hit once at the hit tick and returns
 * to idle at the end tick. The action code, start time and locked yaw are synced so clients can
 * read action() and actionTick(); target, cooldowns and the released flag exist only on the
 * server. Attacks must start through begin() and end through finish(), which set and clear that
 * shared state.
 */
package de.selrivik.gateway_of_doom.entity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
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
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Golem that attacks with a quick swing, a ground slam, or a thrown stone. */
public class StoneGolemEntity extends Monster {
	/**
	 * Action codes kept in the synced ACTION value; while it is IDLE, actionTick returns -1.
	 */
	public static final int IDLE = 0;
	public static final int QUICK_ATTACK = 1;
	public static final int THROW = 2;
	public static final int SLAM = 3;
	/**
	 * Tick offsets from an action's start. The hit fires at the hit tick and the action ends at
	 * the end tick, both read through hitTick and endTick.
	 */
	public static final int QUICK_HIT_TICK = 5;
	public static final int QUICK_END = 10;
	public static final int THROW_HIT_TICK = 24;
	public static final int THROW_END = 34;
	public static final int SLAM_HIT_TICK = 20;
	public static final int SLAM_END = 30;
	public static final float MODEL_SCALE = 2.0F;
	/**
	 * Slam damage reaches only victims whose position lies within this many blocks of slamCenter,
	 * not of the golem itself.
	 */
	public static final double SLAM_RADIUS = 3.5D;
	/**
	 * nextThrowCooldown adds nextInt(81) to the base, so each later throw cooldown is 240 to 320
	 * ticks inclusive.
	 */
	public static final int THROW_COOLDOWN = 240, THROW_VARIATION = 80;
	/**
	 * throwRange compares squared distance against these values, so a throw needs 36 to 484
	 * squared blocks, i.e. 6 to 22 blocks.
	 */
	public static final double MIN_THROW_DISTANCE = 6.0D, MAX_THROW_DISTANCE = 22.0D;
	public static final double CHASE_SPEED = 0.95D;
	private static final ResourceKey<DamageType> SLAM_DAMAGE = ResourceKey.create(Registries.DAMAGE_TYPE,
		Identifier.fromNamespaceAndPath("gateway_of_doom", "golem_slam"));
	/**
	 * Synced values: the action code, the game time it began (-1 before any action) and the yaw
	 * held while acting.
	 */
	private static final EntityDataAccessor<Integer> ACTION = SynchedEntityData.defineId(StoneGolemEntity.class,
		EntityDataSerializers.INT);
	private static final EntityDataAccessor<Long> START = SynchedEntityData.defineId(StoneGolemEntity.class,
		EntityDataSerializers.LONG);
	private static final EntityDataAccessor<Float> YAW = SynchedEntityData.defineId(StoneGolemEntity.class,
		EntityDataSerializers.FLOAT);
	/**
	 * The target of the running attack, three tick countdowns decremented once per server tick,
	 * and whether the current action's hit has fired.
	 */
	private LivingEntity actionTarget;
	private int meleeCooldown, throwCooldown, slamCooldown;
	private boolean released;

	public StoneGolemEntity(EntityType<? extends StoneGolemEntity> type, Level level) {
		super(type, level);
		this.xpReward = 0;
		// The first throw becomes possible after 20 to 60 ticks and the first slam after 40 to 80,
		// shorter than the cooldowns set later.
		this.throwCooldown = 20 + this.getRandom().nextInt(41);
		this.slamCooldown = 40 + this.getRandom().nextInt(41);
		for (var slot : EquipmentSlot.values()) this.setDropChance(slot, 0.0F);
	}

	public static AttributeSupplier.Builder attributes() {
		return Monster.createMonsterAttributes().add(Attributes.MAX_HEALTH, 60.0D)
			.add(Attributes.MOVEMENT_SPEED, 0.30D).add(Attributes.ATTACK_DAMAGE, 4.0D)
			.add(Attributes.ARMOR, 6.0D).add(Attributes.KNOCKBACK_RESISTANCE, 0.20D)
			.add(Attributes.FOLLOW_RANGE, 48.0D);
	}

	private int nextThrowCooldown() {
		return THROW_COOLDOWN + this.getRandom().nextInt(THROW_VARIATION + 1);
	}

	/**
	 * Maps the entity type to 1 or 2 and everything else to 0; stoneItem turns that into the
	 * thrown item and the death-particle block.
	 */
	public int variant() {
		return this.getType() == ModEntities.EMBER_GOLEM ? 1
			: this.getType() == ModEntities.VOID_GOLEM ? 2 : 0;
	}

	public Item stoneItem() {
		return this.variant() == 1 ? Items.BLACKSTONE
			: this.variant() == 2 ? Items.END_STONE : Items.MOSSY_COBBLESTONE;
	}

	/**
	 * Both hand getters return empty for any caller while a throw is running.
	 */
	public ItemStack getMainHandItem() {
		return this.action() == THROW ? ItemStack.EMPTY : super.getMainHandItem();
	}

	public ItemStack getOffhandItem() {
		return this.action() == THROW ? ItemStack.EMPTY : super.getOffhandItem();
	}
	protected boolean shouldDropLoot(ServerLevel level) { return false; }

	/**
	 * Every code other than THROW and SLAM, IDLE included, uses the quick-attack timings.
	 */
	public static int hitTick(int action) {
		return action == THROW ? THROW_HIT_TICK : action == SLAM ? SLAM_HIT_TICK : QUICK_HIT_TICK;
	}

	public static int endTick(int action) {
		return action == THROW ? THROW_END : action == SLAM ? SLAM_END : QUICK_END;
	}

	/**
	 * Converts action ticks to seconds at 20 per second; slam time runs 1.4 times faster, so tick
	 * 20 gives 1.4 s instead of 1.0 s.
	 */
	public static float animationSeconds(int action, float tick) {
		return action == SLAM ? tick * 1.4F / 20.0F : tick / 20.0F;
	}

	protected void defineSynchedData(SynchedEntityData.Builder data) {
		super.defineSynchedData(data);
		data.define(ACTION, IDLE);
		data.define(START, -1L);
		data.define(YAW, 0.0F);
	}

	/**
	 * Target goals retaliate against whatever hurt the golem first, then fall back to the nearest
	 * player.
	 */
	protected void registerGoals() {
		this.goalSelector.addGoal(0, new FloatGoal(this));
		this.goalSelector.addGoal(1, new CombatGoal());
		this.goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.8D));
		this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
		this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
		this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
		this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(
			this, Player.class, 0, true, false, null));
	}

	public int action() { return this.entityData.get(ACTION); }

	public float actionYaw() { return this.entityData.get(YAW); }

	/**
	 * Ticks since START plus the partial fraction. This relies on begin having stored START
	 * whenever ACTION is not idle.
	 */
	public float actionTick(float partial) {
		return this.action() == IDLE ? -1.0F
			: (this.level().getGameTime() - this.entityData.get(START)) + partial;
	}

	/**
	 * Target check shared by every decision: rejects null, dead, removed, other-level, spectator,
	 * allied and creative-player targets.
	 */
	private boolean valid(LivingEntity target) {
		return target != null && target.isAlive() && !target.isRemoved()
			&& target.level() == this.level() && !target.isSpectator()
			&& !this.isAlliedTo(target)
			&& (!(target instanceof Player player) || !player.isCreative());
	}

	/**
	 * Widens the inherited sight test: it also passes whenever MobMeleeMovement.bodyVisible
	 * returns true.
	 */
	public boolean hasLineOfSight(Entity target) {
		return super.hasLineOfSight(target) || MobMeleeMovement.bodyVisible(this, target);
	}

	/**
	 * Reach is 1.1 plus half of both widths, floored by a value from the golem's own width. With
	 * widths 1.4 and 0.6 this gives 2.1 against a floor of about 1.85, so 2.1.
	 */
	private double meleeReach(LivingEntity target) {
		double range = 1.1D + (this.getBbWidth() + target.getBbWidth()) * 0.5D;
		return Math.max(range, Math.sqrt(2.0D) * (this.getBbWidth() * 0.5D + 0.50D) + 0.15D);
	}

	/**
	 * Distance is checked horizontally only; height needs overlap within 0.25 blocks of the
	 * golem's feet and top, plus line of sight.
	 */
	private boolean inReach(LivingEntity target) {
		double range = this.meleeReach(target);
		double dx = target.getX() - this.getX(), dz = target.getZ() - this.getZ();
		return dx * dx + dz * dz <= range * range
			&& target.getBoundingBox().maxY >= this.getY() - 0.25D
			&& target.getY() <= this.getBoundingBox().maxY + 0.25D
			&& this.hasLineOfSight(target);
	}

	private boolean throwRange(LivingEntity target) {
		double distance = this.distanceToSqr(target);
		return distance >= MIN_THROW_DISTANCE * MIN_THROW_DISTANCE
			&& distance <= MAX_THROW_DISTANCE * MAX_THROW_DISTANCE
			&& this.hasLineOfSight(target);
	}

	private void navigateToTarget(LivingEntity target) {
		MobMeleeMovement.navigate(this, target, CHASE_SPEED);
	}

	/**
	 * atan2(-dx, dz) in degrees gives yaw with 0 toward +Z. A target straight along +X yields -90.
	 * Elsewhere (-sin, cos) of this yaw recovers the facing vector.
	 */
	private void faceTarget(LivingEntity target) {
		var delta = target.position().subtract(this.position());
		this.entityData.set(YAW, (float) Math.toDegrees(Math.atan2(-delta.x, delta.z)));
	}

	/**
	 * Starts an action: faces the target, stamps the start time and stops navigation. The slam
	 * cooldown of 140 counts from the slam's start, not its end.
	 */
	private void begin(LivingEntity target, int action) {
		this.actionTarget = target;
		this.released = false;
		this.faceTarget(target);
		this.entityData.set(START, this.level().getGameTime());
		this.entityData.set(ACTION, action);
		if (action == SLAM) this.slamCooldown = 140;
		this.getNavigation().stop();
		this.playSound(SoundEvents.IRON_GOLEM_ATTACK, 0.7F, 0.65F);
	}

	/**
	 * A completed quick attack allows melee again after 2 ticks, other completed actions after 6,
	 * and an aborted one at once. The throw cooldown is left untouched.
	 */
	private void finish(boolean completed) {
		int previous = this.action();
		this.entityData.set(ACTION, IDLE);
		this.actionTarget = null;
		this.meleeCooldown = completed
			? (previous == QUICK_ATTACK ? 2 : 6) : 0;
	}

	/**
	 * Slams only when the slam cooldown has run out and the golem stands on ground; otherwise it
	 * does a quick attack.
	 */
	private void beginMelee(LivingEntity target) {
		this.begin(target, this.slamCooldown == 0 && this.onGround()
			? SLAM : QUICK_ATTACK);
	}

	/**
	 * Vanilla melee calls only start a wind-up here and return false; real damage comes later
	 * through super.doHurtTarget at the quick-attack hit tick.
	 */
	public boolean doHurtTarget(ServerLevel level, Entity target) {
		if (target instanceof LivingEntity living && this.action() == IDLE
			&& this.meleeCooldown == 0 && this.valid(living) && this.inReach(living))
			this.beginMelee(living);
		return false;
	}

	/**
	 * After accepted damage, takes the attacker as target only if the current target is not valid
	 * and GolemStoneEntity.isEnemy agrees.
	 */
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		boolean accepted = super.hurtServer(level, source, amount);
		if (accepted && !this.valid(this.getTarget())
			&& source.getEntity() instanceof LivingEntity attacker
			&& this.valid(attacker) && GolemStoneEntity.isEnemy(this, attacker))
			this.setTarget(attacker);
		return accepted;
	}

	public void tick() {
		super.tick();
		// Clients stop here; they only read the synced values.
		if (!(this.level() instanceof ServerLevel level)) return;
		if (this.meleeCooldown > 0) this.meleeCooldown--;
		if (this.throwCooldown > 0) this.throwCooldown--;
		if (this.slamCooldown > 0) this.slamCooldown--;
		// A dead golem aborts its action, and at death tick 12 bursts 35 block particles of its
		// variant's stone.
		if (!this.isAlive()) {
			if (this.action() != IDLE) this.finish(false);
			if (this.deathTime == 12)
				level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
					Block.byItem(this.stoneItem()).defaultBlockState()),
					this.getX(), this.getY() + 0.6D, this.getZ(),
					35, 1.1D, 0.3D, 1.1D, 0.08D);
			return;
		}
		if (this.action() == IDLE) return;
		// Riding, disabled AI or GolemStun.isStunned aborts the action without the completion
		// cooldown.
		if (this.isNoAi() || this.isPassenger() || GolemStun.isStunned(this)) {
			this.finish(false); return;
		}
		// A lost action target is replaced by the current target rather than aborting, as long as
		// that one is valid.
		if (!this.valid(this.actionTarget)) {
			if (!this.valid(this.getTarget())) { this.finish(false); return; }
			this.actionTarget = this.getTarget();
		}
		int tick = (int) this.actionTick(0.0F);
		// Facing tracks the target until the hit fires; a slam also locks from tick 14, which
		// keeps slamCenter fixed.
		if (!this.released && !(this.action() == SLAM && tick >= 14))
			this.faceTarget(this.actionTarget);
		// Throws and slam ticks 14 to 22 zero horizontal velocity while keeping vertical velocity,
		// so gravity still applies.
		boolean hitCommitted = this.action() == THROW
			|| (this.action() == SLAM && tick >= 14 && tick < 23);
		if (hitCommitted) {
			this.getNavigation().stop();
			this.setDeltaMovement(0.0D, this.getDeltaMovement().y, 0.0D);
		}
		// Rotation, body and head are all pinned to the synced yaw on every action tick.
		this.setYRot(this.actionYaw());
		this.setYBodyRot(this.actionYaw());
		this.setYHeadRot(this.actionYaw());
		// A throw that has not been released yet turns into a melee attack
		// as soon as the target comes into reach.
		if (this.action() == THROW && !this.released && this.inReach(this.actionTarget)) {
			// The target is saved before finish clears actionTarget. The throw cooldown is still
			// reset, so the cancelled throw costs a full cooldown.
			var target = this.actionTarget;
			this.throwCooldown = this.nextThrowCooldown();
			this.finish(false);
			this.beginMelee(target);
			return;
		}

		// released makes the hit fire once, even though tick stays at or past the hit tick for the
		// rest of the action.
		if (tick >= hitTick(this.action()) && !this.released) {
			this.released = true;
			if (this.action() == QUICK_ATTACK) {
				var delta = this.actionTarget.position().subtract(this.position());
				double horizontal = Math.hypot(delta.x, delta.z);
				double yaw = Math.toRadians(this.actionYaw());
				// The dot product with the facing vector, divided by horizontal distance, is the
				// cosine of the angle off facing. 0.40 accepts about 66 degrees to either side, so
				// a target straight sideways (0) is missed.
				double forward = -Math.sin(yaw) * delta.x + Math.cos(yaw) * delta.z;
				if (this.inReach(this.actionTarget)
					&& (horizontal < 0.01D || forward / horizontal >= 0.40D))
					super.doHurtTarget(level, this.actionTarget);
			} else if (this.action() == SLAM) {
				// A slam released while airborne does nothing, and the ground rings below are
				// skipped too.
				if (this.onGround()) this.slam(level);
			} else {
				// The cooldown resets even when the target has left throw range and no stone is
				// thrown.
				this.throwCooldown = this.nextThrowCooldown();
				if (this.throwRange(this.actionTarget)) this.throwStone(level, this.actionTarget);
			}
		}
		// Rings at ticks 20, 22, 24, 26 and 28 get ages 0 to 8, giving radii from 0.6 to 3.48,
		// just inside SLAM_RADIUS.
		if (this.action() == SLAM && this.released && this.onGround()
			&& tick >= 20 && tick <= 28 && (tick - 20) % 2 == 0)
			groundRing(level, tick - 20);
		if (tick >= endTick(this.action())) this.finish(true);
	}

	/**
	 * A point 0.8 blocks ahead along the locked yaw and 0.05 above the feet.
	 */
	private Vec3 slamCenter() {
		double yaw = Math.toRadians(this.actionYaw());
		return this.position().add(-Math.sin(yaw) * 0.80D,
			0.05D, Math.cos(yaw) * 0.80D);
	}

	/**
	 * The damage type is looked up from the registry and throws if golem_slam is absent.
	 * Candidates come from the box inflated by SLAM_RADIUS and are filtered by isEnemy, then by
	 * exact distance and by a block ray from just above the center to the victim's eyes.
	 */
	private void slam(ServerLevel level) {
		var center = this.slamCenter();
		var source = new DamageSource(level().registryAccess()
			.lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(SLAM_DAMAGE), this);
		for (var victim : level.getEntitiesOfClass(LivingEntity.class,
			this.getBoundingBox().inflate(SLAM_RADIUS),
			entity -> GolemStoneEntity.isEnemy(this, entity))) {
			double distance = victim.position().distanceToSqr(center);
			if (distance > SLAM_RADIUS * SLAM_RADIUS) continue;
			if (level.clip(new ClipContext(center.add(0.0D, 0.25D, 0.0D), victim.getEyePosition(),
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getType()
				!= HitResult.Type.MISS) continue;
			// Damage falls from full at the center to 0.65 at the edge. With attack 4 that is 6.0
			// at the center and 3.9 at 3.5 blocks.
			double scale = 1.0D - 0.35D * Math.sqrt(distance) / SLAM_RADIUS;
			victim.hurtServer(level, source, (float) (this.getAttributeValue(Attributes.ATTACK_DAMAGE) * 1.5D * scale));
		}
		level.sendParticles(ParticleTypes.EXPLOSION, center.x, center.y + 0.1D, center.z,
			1, 0.0D, 0.0D, 0.0D, 0.0D);
		this.playSound(SoundEvents.STONE_BREAK, 1.4F, 0.5F);
	}

	/**
	 * Samples 24 points every 15 degrees at the floor block 0.1 below the feet; air is skipped, so
	 * gaps show no particles.
	 */
	private void groundRing(ServerLevel level, int age) {
		var center = this.slamCenter();
		double radius = 0.60D + age * 0.36D;
		for (int i = 0; i < 24; i++) {
			double angle = i * Math.PI * 2.0D / 24.0D;
			double x = center.x + Math.cos(angle) * radius;
			double z = center.z + Math.sin(angle) * radius;
			var floor = BlockPos.containing(x, this.getY() - 0.10D, z);
			var state = level.getBlockState(floor);
			if (!state.isAir()) level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
				x, floor.getY() + 1.06D, z, 2, 0.07D, 0.04D, 0.07D, 0.06D);
		}
	}

	/**
	 * The stone starts 1.75 blocks ahead at 1.21 times the golem's height, and its impact damage
	 * equals the golem's attack damage.
	 */
	private void throwStone(ServerLevel level, LivingEntity target) {
		var stone = new GolemStoneEntity(ModEntities.GOLEM_STONE, level);
		stone.setOwner(this);
		stone.setItem(new ItemStack(this.stoneItem()));
		stone.setImpactDamage((float) this.getAttributeValue(Attributes.ATTACK_DAMAGE));
		double yaw = Math.toRadians(this.actionYaw());
		stone.setPos(this.getX() - Math.sin(yaw) * 1.75D,
			this.getY() + this.getBbHeight() * 1.2109375D,
			this.getZ() + Math.cos(yaw) * 1.75D);
		double dx = target.getX() - stone.getX(), dz = target.getZ() - stone.getZ();
		double horizontal = Math.hypot(dx, dz);
		double dy = target.getY() + target.getBbHeight() * 0.5D - stone.getY();
		// Aims at the target's mid-height plus 0.13 per horizontal block as arc lift, so 10 blocks
		// aims 1.3 higher. The sound plays only if the stone was added.
		stone.shoot(dx, dy + horizontal * 0.13D, dz, 1.25F, 1.0F);
		if (level.addFreshEntity(stone))
			this.playSound(SoundEvents.SNOWBALL_THROW, 1.0F, 0.5F);
	}

	protected SoundEvent getHurtSound(DamageSource source) { return SoundEvents.IRON_GOLEM_HURT; }

	protected SoundEvent getDeathSound() { return SoundEvents.IRON_GOLEM_DEATH; }

	/**
	 * Drives movement and attack choice; it keeps running through an action even after the target
	 * is lost, because an action that is not idle satisfies canUse.
	 */
	private final class CombatGoal extends Goal {
		private int pathRefresh;

		/**
		 * Holding MOVE and LOOK keeps the lower-priority stroll and look goals from running
		 * alongside.
		 */
		CombatGoal() { this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK)); }

		public boolean canUse() {
			return StoneGolemEntity.this.isAlive()
				&& !StoneGolemEntity.this.isNoAi() && !StoneGolemEntity.this.isPassenger()
				&& !GolemStun.isStunned(StoneGolemEntity.this)
				&& (StoneGolemEntity.this.action() != IDLE
					|| StoneGolemEntity.this.valid(StoneGolemEntity.this.getTarget()));
		}

		public boolean canContinueToUse() { return this.canUse(); }
		public boolean requiresUpdateEveryTick() { return true; }

		public void stop() { StoneGolemEntity.this.getNavigation().stop(); }

		public void tick() {
			// During an action it moves only in the quick wind-up before tick 5, the slam wind-up
			// before tick 14, or from 3 ticks after the hit, and only when out of reach; throws
			// always stand still.
			if (StoneGolemEntity.this.action() != IDLE) {
				if (!StoneGolemEntity.this.valid(StoneGolemEntity.this.actionTarget)) return;
				int time = (int) StoneGolemEntity.this.actionTick(0.0F);
				boolean closing = (StoneGolemEntity.this.action() == QUICK_ATTACK && time < QUICK_HIT_TICK)
					|| (StoneGolemEntity.this.action() == SLAM && time < 14);
				boolean following = StoneGolemEntity.this.released
					&& time >= StoneGolemEntity.hitTick(StoneGolemEntity.this.action()) + 3;
				if (StoneGolemEntity.this.action() != THROW
					&& (closing || following)
					&& !StoneGolemEntity.this.inReach(StoneGolemEntity.this.actionTarget))
					this.pursue(StoneGolemEntity.this.actionTarget);
				else StoneGolemEntity.this.getNavigation().stop();
				return;
			}
			var target = StoneGolemEntity.this.getTarget();
			if (!StoneGolemEntity.this.valid(target)) return;
			StoneGolemEntity.this.getLookControl().setLookAt(target, 30.0F, 30.0F);
			// The order decides preference: melee in reach, then a throw in range, then chase when
			// out of reach, else stand still.
			if (StoneGolemEntity.this.meleeCooldown == 0
				&& StoneGolemEntity.this.inReach(target))
				StoneGolemEntity.this.beginMelee(target);
			else if (StoneGolemEntity.this.throwCooldown == 0
				&& StoneGolemEntity.this.throwRange(target))
				StoneGolemEntity.this.begin(target, THROW);
			else if (!StoneGolemEntity.this.inReach(target)) this.pursue(target);
			else StoneGolemEntity.this.getNavigation().stop();
		}

		/**
		 * If MobMeleeMovement.closeDistance returns true, nothing more happens; otherwise a new
		 * path is requested on every fourth call.
		 */
		private void pursue(LivingEntity target) {
			if (MobMeleeMovement.closeDistance(StoneGolemEntity.this, target,
				CHASE_SPEED, StoneGolemEntity.this.meleeReach(target))) return;
			if (--this.pathRefresh <= 0) {
				this.pathRefresh = 4;
				StoneGolemEntity.this.navigateToTarget(target);
			}
		}
	}
}
