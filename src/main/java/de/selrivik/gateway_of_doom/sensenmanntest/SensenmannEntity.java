/*
 * A boss monster whose behaviour runs mostly in its own server tick. Each tick updates the boss
 * bar, soul band timer, attack rate, focus and counters, then runs one of ritual, soul cast, soul
 * step, scythe swing, or ambush and distance tracking, and finally the hover helper. Timed actions
 * are stored as synced start game-times, with -1 meaning idle, so clients can derive animation
 * ticks from the world clock. ScytheGoal decides when to swing, cast or step, and the entity tick
 * then drives that action through its stages. Health thresholds trigger rituals, and death plays a
 * scripted rise before removal.
 */
package de.selrivik.gateway_of_doom.sensenmanntest;

import de.selrivik.gateway_of_doom.entity.BossCombatTarget;
import de.selrivik.gateway_of_doom.entity.BossFocus;
import de.selrivik.gateway_of_doom.entity.BossMovement;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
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
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public final class SensenmannEntity extends Monster implements BossCombatTarget {
	/**
	 * Synced animation-speed multiplier: 1.8 normally and 3.6 while soul bound. Casts and swings
	 * multiply elapsed ticks by it, and updateAttackRate rewrites start times whenever it changes.
	 */
	private static final EntityDataAccessor<Float> ATTACK_RATE = SynchedEntityData.defineId(SensenmannEntity.class, EntityDataSerializers.FLOAT);
	/**
	 * Game time at which the soul band ends; the default of -1 makes soulBound false.
	 */
	private static final EntityDataAccessor<Long> BAND_UNTIL = SynchedEntityData.defineId(SensenmannEntity.class, EntityDataSerializers.LONG);
	/**
	 * Entity id of the banded player, synced so clients can resolve it in soulBandEndOffset; -1
	 * when there is none.
	 */
	private static final EntityDataAccessor<Integer> BAND_TARGET = SynchedEntityData.defineId(SensenmannEntity.class, EntityDataSerializers.INT);
	/**
	 * Fed by reviewCombatTarget, by hurtServer for accepted damage, and by adopt calls when a band
	 * starts or a soul step lands.
	 */
	private final BossFocus focus = new BossFocus(this, this::validVictim, 32.0);
	private final SoulBandVolley soulBands = new SoulBandVolley(this);
	private final ReaperHover hover = new ReaperHover(this);
	/**
	 * The entity the current swing was started against; the attack branch of tick cancels the
	 * swing once it stops being a valid victim.
	 */
	private LivingEntity meleeTarget;
	/**
	 * Server-side reference to the banded player; tick clears it as soon as the band lapses.
	 */
	private Player bandTarget;
	/**
	 * Consecutive swings whose strike connected with nothing. A connecting strike resets it, and
	 * at 2 ScytheGoal tries a close-range soul step.
	 */
	private int missedSwings;
	/**
	 * Reads only synced data, so it gives the same answer on clients. The default BAND_UNTIL of -1
	 * keeps it false until a band starts.
	 */
	public boolean soulBound() { return isAlive() && level().getGameTime() < entityData.get(BAND_UNTIL); }

	/**
	 * Vector from the entity's feet to the banded player's eyes, or zero when no band is active or
	 * the synced id does not resolve to a player.
	 */
	public Vec3 soulBandEndOffset() {
		Entity target = level().getEntity(entityData.get(BAND_TARGET));
		return soulBound() && target instanceof Player player ? player.getEyePosition().subtract(position()) : Vec3.ZERO;
	}

	/**
	 * Refused unless the player is a valid victim in the same level and health is at most 30% of
	 * max, which is 75 or less with 250 max health. The band lasts 200 ticks from now.
	 */
	public void beginSoulBand(Player player) {
		if (!validVictim(player) || player.level() != level() || getHealth() > getMaxHealth() * 0.3F) return;
		bandTarget = player;
		entityData.set(BAND_TARGET, player.getId());
		entityData.set(BAND_UNTIL, level().getGameTime() + 200L);
		focus.adopt(player);
		playSound(SoundEvents.SOUL_ESCAPE.value(), 1.8F, 0.55F);
	}

	/**
	 * Forwarded to the soul band volley, which watches the skulls handed over by casts and
	 * rituals.
	 */
	public void skullResolved(UUID group, UUID skull, Player hit) {
		soulBands.resolved(group, skull, hit);
	}

	/**
	 * Doubles action speed while a band is active.
	 */
	private float attackRate() { return soulBound() ? 3.6F : 1.8F; }
	/**
	 * Keeps the progress of a running swing or cast unchanged when the rate switches, by moving
	 * its start time. For example, a cast at rate 1.8 with 10 ticks elapsed is at pose tick 18; at
	 * rate 3.6 that needs 5 elapsed ticks, so the start becomes now minus 5. Soul steps and
	 * rituals are not rate-scaled and are left alone.
	 */
	private void updateAttackRate() {
		float rate = attackRate();
		float old = entityData.get(ATTACK_RATE);
		if (rate == old) return;
		long now = level().getGameTime();
		for (EntityDataAccessor<Long> key : List.of(ATTACK_START, SOUL_CAST_START)) {
			long start = entityData.get(key);
			// A key of -1 is idle, so there is no progress to preserve.
			if (start < 0) continue;
			float elapsed = now - start;
			// Normal swings map elapsed time to pose ticks through ScytheAttack.tick rather than
			// linearly, so the pose is converted back through ScytheAttack.elapsed. Charged swings
			// and casts are linear, as attackTick and soulCastTick show.
			float adjusted = key == ATTACK_START && !chargedAttack()
				? ScytheAttack.elapsed(ScytheAttack.tick(elapsed, old), rate)
				: elapsed * old / rate;
			// Flooring the adjusted elapsed time can set the start slightly later, never earlier.
			entityData.set(key, now - (long) Math.floor(adjusted));
		}
		entityData.set(ATTACK_RATE, rate);
	}
	/**
	 * Locks focus onto the target of the running action, by priority: swing, ritual, cast, step,
	 * then band. It passes null when nothing is running. Called from tick and from
	 * ScytheGoal.tick.
	 */
	@Override public void reviewCombatTarget() {
		focus.review(attacking() ? meleeTarget : soulRitualActive() ? ritualTarget : soulCasting() ? castTarget : soulStepping() ? soulTarget : soulBound() ? bandTarget : null);
	}
	@Override public boolean hurtServer(ServerLevel server, DamageSource source, float amount) {
		// During the first 50 ritual ticks, only damage that bypasses invulnerability gets
		// through.
		if (soulRitualActive() && soulRitualTick(0) < 50 && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
		boolean accepted = super.hurtServer(server, source, amount);
		if (accepted) focus.hurtBy(source, amount);
		return accepted;
	}

	/**
	 * Game time the current swing began, or -1. secondarySwing reads its lowest bit, so the parity
	 * of this value selects the swing variant.
	 */
	private static final EntityDataAccessor<Long> ATTACK_START = SynchedEntityData.defineId(SensenmannEntity.class, EntityDataSerializers.LONG);
	/**
	 * Facing locked at the start of a swing, cast or ritual; during a swing it may turn toward the
	 * target until shortly before contact.
	 */
	private static final EntityDataAccessor<Float> ATTACK_YAW = SynchedEntityData.defineId(SensenmannEntity.class, EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Boolean> CHARGED_ATTACK = SynchedEntityData.defineId(SensenmannEntity.class, EntityDataSerializers.BOOLEAN);
	/**
	 * Start times for soul step, cast and ritual, each -1 when idle; the *Tick methods derive
	 * animation progress from them.
	 */
	private static final EntityDataAccessor<Long> SOUL_STEP_START = SynchedEntityData.defineId(SensenmannEntity.class, EntityDataSerializers.LONG);
	private static final EntityDataAccessor<Long> SOUL_CAST_START = SynchedEntityData.defineId(SensenmannEntity.class, EntityDataSerializers.LONG);
	private static final EntityDataAccessor<Long> SOUL_RITUAL_START = SynchedEntityData.defineId(SensenmannEntity.class, EntityDataSerializers.LONG);

	/**
	 * ritualSpent records that any ritual has begun. ritualGravityBefore holds the no-gravity flag
	 * to restore afterwards. ritualFallGuard keeps fall damage away until the entity is back on
	 * the ground.
	 */
	private boolean ritualSpent, ritualLaunched, ritualGravityBefore, ritualFallGuard;
	/**
	 * Highest health threshold whose ritual has begun: 1 for none, 2 at half health, 3 at 30%.
	 */
	private int ritualPhase = 1;
	private LivingEntity ritualTarget;
	private Vec3 ritualOrigin;
	/**
	 * Skulls summoned in this ritual, also used as the index given to each new skull.
	 */
	private int ritualSummoned;
	/**
	 * Skulls held around the boss until release; endSoulRitual discards any still in the list.
	 */
	private final List<SoulSkullEntity> ritualSkulls = new ArrayList<>();
	/**
	 * castDecisionTicks counts down to ScytheGoal's next roll for a soul cast.
	 */
	private int soulCastCooldown, castDecisionTicks;
	private LivingEntity castTarget;
	/**
	 * Set once a cast has fired its skulls, so later ticks of the same cast do not fire again.
	 */
	private boolean soulReleased;

	private final ServerBossEvent boss = new ServerBossEvent(
		java.util.UUID.randomUUID(),
		Component.translatable("entity.gateway_of_doom.reaper"),
		BossEvent.BossBarColor.RED,
		BossEvent.BossBarOverlay.PROGRESS
	);
	/**
	 * General recovery in ticks; while above zero no swing, cast or voluntary step can start.
	 */
	private int cooldown;
	/**
	 * Set to 180–240 ticks after a charged swing and passed to ScytheAttackChoice.charged when the
	 * next swing type is chosen.
	 */
	private int heavyChoiceRecovery;
	/**
	 * Ambush clock: -1 when there is no valid target, above zero while counting down, and 0 when
	 * an ambush step may be tried.
	 */
	private int ambushTicks = -1;
	/**
	 * Guards the strike so each swing resolves damage only once.
	 */
	private boolean dealtHit;
	/**
	 * Client-only walk animation state, fed from horizontal distance moved each tick.
	 */
	private final ReaperGait clientGait = new ReaperGait();
	private double gaitX, gaitZ;
	private boolean gaitInitialized;
	/**
	 * distantTicks counts ticks the target has stayed beyond 10 blocks; distantDelay is the
	 * threshold, rerolled for each new target.
	 */
	private int distantTicks, distantDelay = SoulStep.DISTANT_TICKS, soulStepCooldown;
	/**
	 * UUID of the target currently being timed, so switching targets restarts the count.
	 */
	private UUID distantTarget;
	private LivingEntity soulTarget;
	/**
	 * The soul step flags mark which stages (vanish, teleport, reappear) have already run, so each
	 * stage fires once.
	 */
	private Vec3 soulLanding;
	private boolean soulDeparted, soulMoved, soulArrived, soulCloseAllowed;

	/**
	 * Length of the death animation in ticks; the entity is removed when deathTime reaches it.
	 */
	public static final int DEATH_END = 84;
	/**
	 * Null until the first server death tick, so it also marks whether the death setup has run.
	 */
	private Vec3 deathOrigin;
	private float deathYaw;

	public SensenmannEntity(EntityType<? extends SensenmannEntity> type, Level level) {
		super(type, level);
		this.xpReward = 0;
		// No experience drop, and persistence keeps the boss from despawning.
		this.setPersistenceRequired();
	}

	public static AttributeSupplier.Builder attributes() {
		// FOLLOW_RANGE of 32 also sets the distance at which needsCombatTarget lets the target
		// goals pick again.
		return Monster.createMonsterAttributes()
			.add(Attributes.MAX_HEALTH, 250.0D)
			.add(Attributes.MOVEMENT_SPEED, 0.25D)
			.add(Attributes.ATTACK_DAMAGE, 8.0D)
			.add(Attributes.ARMOR, 8.0D)
			.add(Attributes.KNOCKBACK_RESISTANCE, 0.8D)
			.add(Attributes.FOLLOW_RANGE, 32.0D)
			.add(Attributes.STEP_HEIGHT, 1.0D);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder data) {
		super.defineSynchedData(data);
		// The -1 defaults for the start and until values are the idle markers that every "start >=
		// 0" check relies on.
		data.define(ATTACK_RATE, 1.8F);
		data.define(BAND_UNTIL, -1L);
		data.define(BAND_TARGET, -1);
		data.define(ATTACK_START, -1L);
		data.define(ATTACK_YAW, 0.0F);
		data.define(CHARGED_ATTACK, false);
		data.define(SOUL_STEP_START, -1L);
		data.define(SOUL_CAST_START, -1L);
		data.define(SOUL_RITUAL_START, -1L);
	}

	@Override
	protected void registerGoals() {
		goalSelector.addGoal(0, new FloatGoal(this));
		// ScytheGoal at priority 1 claims MOVE and LOOK, so strolling and looking around only run
		// when it is inactive.
		goalSelector.addGoal(1, new ScytheGoal());
		goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.65D));
		goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 12.0F));
		goalSelector.addGoal(7, new RandomLookAroundGoal(this));
		// Both target goals are gated by needsCombatTarget, so vanilla retargeting cannot replace
		// a target that is still usable.
		targetSelector.addGoal(1, new HurtByTargetGoal(this) { @Override public boolean canUse() { return needsCombatTarget() && super.canUse(); } });
		targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true) { @Override public boolean canUse() { return needsCombatTarget() && super.canUse(); } });
	}

	/**
	 * False during a swing, step or cast so the target stays fixed. Otherwise true when the target
	 * is missing, invalid, in another level, not attackable, or beyond FOLLOW_RANGE (more than
	 * 1024 squared distance at the default 32).
	 */
	private boolean needsCombatTarget() {
		if (attacking() || soulStepping() || soulCasting()) return false;
		LivingEntity target = getTarget();
		return target == null || !validVictim(target) || target.level() != level() || !canAttack(target)
			|| distanceToSqr(target) > getAttributeValue(Attributes.FOLLOW_RANGE) * getAttributeValue(Attributes.FOLLOW_RANGE);
	}

	/**
	 * Pose tick for renderers and the server. It is -1 when idle. Charged swings scale elapsed
	 * time linearly and cap at DURATION, while normal swings go through ScytheAttack.tick. The
	 * server passes 0 as partialTick.
	 */
	public float attackTick(float partialTick) {
		long start = entityData.get(ATTACK_START);
		if (start < 0) return -1;
		float elapsed = level().getGameTime() - start + partialTick;
		float rate = entityData.get(ATTACK_RATE);
		return chargedAttack() ? Math.min(ChargedScytheAttack.DURATION, elapsed * rate) : ScytheAttack.tick(elapsed, rate);
	}

	public float attackYaw() { return entityData.get(ATTACK_YAW); }
	/**
	 * soulCasting also reports true during a ritual, so every check that blocks on casting blocks
	 * during rituals too.
	 */
	public boolean attacking() { return entityData.get(ATTACK_START) >= 0; }
	public boolean secondarySwing() { return (entityData.get(ATTACK_START) & 1L) != 0; }
	public boolean chargedAttack() { return entityData.get(CHARGED_ATTACK); }
	public boolean soulStepping() { return entityData.get(SOUL_STEP_START) >= 0; }
	public boolean soulCasting() { return entityData.get(SOUL_CAST_START) >= 0 || soulRitualActive(); }
	public boolean soulRitualActive() { return entityData.get(SOUL_RITUAL_START) >= 0; }
	public boolean soulRitualSpent() { return ritualSpent; }
	/**
	 * Unlike casts, ritual time is not scaled by ATTACK_RATE.
	 */
	public float soulRitualTick(float partialTick) {
		long start = entityData.get(SOUL_RITUAL_START);
		return start < 0 ? -1 : level().getGameTime() - start + partialTick;
	}
	/**
	 * While a ritual runs, the cast pose is derived from the ritual tick through
	 * SoulRitual.castPose; otherwise elapsed time is multiplied by the synced rate.
	 */
	public float soulCastTick(float partialTick) {
		if (soulRitualActive()) return SoulRitual.castPose(soulRitualTick(partialTick));
		long start = entityData.get(SOUL_CAST_START);
		return start < 0 ? -1 : (level().getGameTime() - start + partialTick) * entityData.get(ATTACK_RATE);
	}
	public float soulStepTick(float partialTick) {
		long start = entityData.get(SOUL_STEP_START);
		return start < 0 ? -1 : level().getGameTime() - start + partialTick;
	}
	/**
	 * True while the step is between vanishing and reappearing.
	 */
	public boolean soulStepHidden(float partialTick) {
		float tick = soulStepTick(partialTick);
		return tick >= SoulStep.WINDUP && tick < SoulStep.REAPPEAR;
	}
	public float gaitPhase(float partialTick) { return clientGait.phase(partialTick); }
	public float gaitWeight(float partialTick) { return clientGait.weight(partialTick); }
	public float gaitRunWeight(float partialTick) { return clientGait.runWeight(partialTick); }

	/**
	 * The first call records a distance of zero, so the gait does not jump from an uninitialised
	 * position. Walking only counts when the boss is grounded, unmounted and not in any action.
	 */
	private void updateClientGait() {
		double distance = gaitInitialized ? Math.hypot(getX() - gaitX, getZ() - gaitZ) : 0.0;
		gaitX = getX();
		gaitZ = getZ();
		gaitInitialized = true;
		clientGait.tick(distance, isAlive() && !isPassenger() && onGround() && !attacking() && !soulStepping() && !soulCasting(), soulBound());
	}

	/**
	 * Vanilla melee never deals damage here. It only starts a swing when one is possible, and
	 * damage comes later from strike at the hit tick.
	 */
	@Override
	public boolean doHurtTarget(ServerLevel level, Entity target) {
		if (target instanceof LivingEntity living && validVictim(living) && !attacking() && cooldown == 0) beginSwing(living);
		return false;
	}

	/**
	 * Null-safe; excludes other Sensenmann entities, allies, spectators and creative players.
	 */
	private boolean validVictim(LivingEntity victim) {
		return victim != null && victim != this && victim.isAlive() && !victim.isRemoved() && !victim.isSpectator()
			&& !isAlliedTo(victim) && !(victim instanceof SensenmannEntity) && (!(victim instanceof Player player) || !player.isCreative());
	}

	/**
	 * Gathers inputs for the swing-type choice: the count of visible valid victims inside the
	 * charged arc, and whether the target is backing away. Backing away means the target's
	 * velocity along the boss-to-target direction exceeds 0.025 per tick. For dx=3, dz=4 and
	 * motion (0.05, 0.05), that is (0.15+0.2)/5 = 0.07, so the target is retreating.
	 */
	private void beginSwing(LivingEntity target) {
		double dx = target.getX() - getX(), dz = target.getZ() - getZ();
		double distance = Math.hypot(dx, dz);
		// Yaw uses the facing convention where 0 looks along +Z: a target straight ahead at dx=0,
		// dz=5 gives 0 degrees.
		float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
		int nearby = 0;
		if (level() instanceof ServerLevel server) for (LivingEntity victim : server.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(ChargedScytheAttack.REACH, 0.5, ChargedScytheAttack.REACH), this::validVictim))
			if (ChargedScytheAttack.inArc(victim.getX() - getX(), victim.getZ() - getZ(), yaw, victim.getBbWidth() / 2)
				&& hasLineOfSight(victim)) nearby++;
		Vec3 motion = target.getDeltaMovement();
		boolean retreating = distance > 0.01 && (motion.x * dx + motion.z * dz) / distance > 0.025;
		startAttack(target, ScytheAttackChoice.charged(heavyChoiceRecovery, nearby, distance, retreating, random.nextFloat()));
	}
	/**
	 * Public entry points that force a swing type, skipping ScytheAttackChoice.
	 */
	public boolean startChargedAttack(LivingEntity target) { return startAttack(target, true); }
	public boolean startNormalAttack(LivingEntity target) { return startAttack(target, false); }

	/**
	 * Server only. Fails while dead, already busy in any action, or cooling down. The rate in
	 * force at the start is written before ATTACK_START so clients see both together.
	 */
	private boolean startAttack(LivingEntity target, boolean charged) {
		if (!(level() instanceof ServerLevel) || !isAlive() || !validVictim(target) || attacking()
			|| soulStepping() || soulCasting() || cooldown > 0) return false;
		float yaw = (float) Math.toDegrees(Math.atan2(-(target.getX() - getX()), target.getZ() - getZ()));
		entityData.set(CHARGED_ATTACK, charged);
		meleeTarget = target;
		entityData.set(ATTACK_RATE, attackRate());
		entityData.set(ATTACK_YAW, yaw);
		entityData.set(ATTACK_START, level().getGameTime());
		if (charged) heavyChoiceRecovery = 180 + random.nextInt(61);
		dealtHit = false;
		getNavigation().stop();
		playSound(SoundEvents.WITHER_AMBIENT, charged ? 1.2F : 0.5F, charged ? 0.45F : 0.65F);
		return true;
	}

	/**
	 * Replaces the default death with a scripted rise. The first server tick cancels every action
	 * and hides the bar. Height follows a smoothstep from deathTime 10 to 78: at 44, rise is 0.5,
	 * giving 1.9 blocks up and 16 degrees of turn; at 78 it reaches 3.8 blocks and 32 degrees.
	 */
	@Override
	protected void tickDeath() {
		++deathTime;
		setDeltaMovement(Vec3.ZERO);
		fallDistance = 0;
		if (level() instanceof ServerLevel server) {
			if (deathOrigin == null) {
				deathOrigin = position();
				deathYaw = getYRot();
				entityData.set(ATTACK_START, -1L);
				endSoulRitual();
				endSoulCast();
				endSoulStep(false);
				setTarget(null);
				setNoAi(true);
				getNavigation().stop();
				boss.setVisible(false);
				playSound(SoundEvents.SKELETON_DEATH, 1.1F, 0.65F);
				playSound(SoundEvents.PHANTOM_DEATH, 1.35F, 0.72F);
				playSound(SoundEvents.SOUL_ESCAPE.value(), 2.6F, 0.7F);
			}
			// Gravity is switched off on every death tick, so the position set below is not pulled
			// back down.
			setNoGravity(true);
			float rise = Mth.clamp((deathTime - 10) / 68.0F, 0, 1);
			rise = rise * rise * (3 - 2 * rise);
			setPos(deathOrigin.add(0, 3.8 * rise, 0));
			float yaw = deathYaw + rise * 32.0F;
			setYRot(yaw);
			setYBodyRot(yaw);
			setYHeadRot(yaw);
			if (deathTime % 3 == 0) {
				server.sendParticles(ParticleTypes.SOUL, getX(), getY() + 1.8, getZ(), 8, 0.6, 1.2, 0.6, 0.07);
				server.sendParticles(ParticleTypes.POOF, getX(), getY() + 0.8, getZ(), 3, 0.6, 0.7, 0.6, 0.018);
			}
			// Pitch grows with time: 0.77 at tick 24 and 0.91 at tick 52.
			if (deathTime == 24 || deathTime == 52) playSound(SoundEvents.SOUL_ESCAPE.value(), 2.4F, 0.65F + deathTime * 0.005F);
			if (deathTime == 76) {
				server.sendParticles(ParticleTypes.SOUL, getX(), getY() + 2.0, getZ(), 80, 0.7, 1.0, 0.7, 0.16);
				playSound(SoundEvents.SOUL_ESCAPE.value(), 2.8F, 1.15F);
				playSound(SoundEvents.BEACON_DEACTIVATE, 0.7F, 1.15F);
			}
			if (deathTime >= DEATH_END) remove(RemovalReason.KILLED);
		} else setNoGravity(true);
	}

	/**
	 * Order matters: the band, attack rate and focus are updated before the counters and before
	 * exactly one action branch runs. Clients only update the gait.
	 */
	@Override
	public void tick() {
		super.tick();
		if (level().isClientSide()) updateClientGait();
		if (!(level() instanceof ServerLevel server)) return;
		boss.setProgress(Math.max(0, getHealth() / getMaxHealth()));
		// Entities carrying the "gateway_of_doom_mob" tag never show the bar.
		boss.setVisible(isAlive() && !entityTags().contains("gateway_of_doom_mob"));
		if (!isAlive()) return;
		soulBands.tick(server);
		// The band breaks when the player becomes invalid, changes level, or moves beyond 48
		// blocks (2304 squared).
		if (soulBound() && (!validVictim(bandTarget) || bandTarget.level() != server || distanceToSqr(bandTarget) > 2304.0)) entityData.set(BAND_UNTIL, -1L);
		if (!soulBound()) {
			bandTarget = null;
			entityData.set(BAND_TARGET, -1);
		}
		updateAttackRate();
		reviewCombatTarget();
		if (cooldown > 0) cooldown--;
		if (heavyChoiceRecovery > 0) heavyChoiceRecovery--;
		if (soulStepCooldown > 0) soulStepCooldown--;
		if (soulCastCooldown > 0) soulCastCooldown--;
		tickAmbushClock();
		if (ritualFallGuard) {
			fallDistance = 0;
			if (onGround() && !soulRitualActive()) ritualFallGuard = false;
		}
		// Ritual threshold for the current health. With 250 max health, 120 gives 2 and 70 gives
		// 3. A ritual starts only when the threshold exceeds ritualPhase. If no victim is found,
		// it is retried on later ticks. A drop straight below 30% jumps the phase to 3, so the
		// half-health ritual is skipped.
		int nextRitual = getHealth() <= getMaxHealth() * 0.30F ? 3 : getHealth() <= getMaxHealth() * 0.50F ? 2 : 1;
		if (isAlive() && nextRitual > ritualPhase && !soulRitualActive() && !soulStepping()) tryStartSoulRitual(server);
		// Only one action branch runs per tick, in priority order: ritual, cast, step, swing,
		// idle.
		if (soulRitualActive()) {
			tickSoulRitual(server);
		} else if (soulCasting()) {
			tickSoulCast(server);
		} else if (soulStepping()) {
			tickSoulStep(server);
		} else if (attacking()) {
			distantTicks = 0;
			getNavigation().stop();
			setDeltaMovement(0, getDeltaMovement().y, 0);
			setYRot(attackYaw());
			setYBodyRot(attackYaw());
			setYHeadRot(attackYaw());
			float tick = attackTick(0);
			// A swing whose target has become invalid is dropped with a short 4-tick recovery.
			if (!validVictim(meleeTarget) || meleeTarget.level() != server) {
				entityData.set(ATTACK_START, -1L);
				cooldown = 4;
				return;
			}
			int contact = chargedAttack() ? ChargedScytheAttack.HIT : ScytheAttack.HIT;
			// Until 2 ticks before contact, the boss turns toward the target by at most 4 times
			// the rate each tick (7.2 degrees normally, 14.4 when bound). It also steps in when
			// the target is more than 3.1 blocks away and visible.
			if (tick < contact - 2) {
				Vec3 delta = meleeTarget.position().subtract(position());
				float desired = (float) Math.toDegrees(Math.atan2(-delta.x, delta.z));
				entityData.set(ATTACK_YAW, Mth.approachDegrees(attackYaw(), desired, 4 * entityData.get(ATTACK_RATE)));
				setYRot(attackYaw());
				setYBodyRot(attackYaw());
				setYHeadRot(attackYaw());
				if (delta.horizontalDistance() > 3.1 && hasLineOfSight(meleeTarget)) BossMovement.step(this, delta, 0.1);
			}
			if (chargedAttack() && tick < ChargedScytheAttack.CHARGE_END) chargeEffects(server, (int) tick);
			int hit = chargedAttack() ? ChargedScytheAttack.HIT : ScytheAttack.HIT;
			int duration = chargedAttack() ? ChargedScytheAttack.DURATION : ScytheAttack.DURATION;
			// Strikes once per swing; the result feeds missedSwings.
			if (tick >= hit && !dealtHit) {
				dealtHit = true;
				if (strike(server)) missedSwings = 0;
				else missedSwings++;
			}
			if (tick >= duration) {
				entityData.set(ATTACK_START, -1L);
				// Recovery shrinks with rate but never goes below 4 ticks.
				cooldown = Math.max(4, (int) ((chargedAttack() ? ChargedScytheAttack.COOLDOWN : ScytheAttack.COOLDOWN) / attackRate()));
			}
		} else if (!tryCombatAmbush()) trackDistantTarget(server);
		hover.tick(validVictim(getTarget()) ? getTarget() : null, attacking() || soulCasting() || soulStepping());
	}

	public boolean startSoulCast(LivingEntity target) {
		// Requires the target to be within 24 blocks (576 squared) and visible. The cast cooldown
		// of 286–406 ticks starts at cast start, not at its end.
		if (!(level() instanceof ServerLevel) || !isAlive() || target == null || !validVictim(target)
			|| target.level() != level() || attacking() || soulStepping() || soulCasting()
			|| cooldown > 0 || soulCastCooldown > 0
			|| distanceToSqr(target) > 24 * 24 || !hasLineOfSight(target)) return false;
		castTarget = target;
		soulReleased = false;
		entityData.set(ATTACK_RATE, attackRate());
		entityData.set(ATTACK_YAW, (float) Math.toDegrees(Math.atan2(-(target.getX() - getX()), target.getZ() - getZ())));
		entityData.set(SOUL_CAST_START, level().getGameTime());
		soulCastCooldown = 286 + random.nextInt(121);
		distantTicks = 0;
		getNavigation().stop();
		playSound(SoundEvents.SOUL_ESCAPE.value(), 1.3F, 0.5F);
		return true;
	}

	/**
	 * Cancels the cast when the target is lost or the boss is mounted. Tick is the rate-scaled
	 * cast pose, so SoulCast stages arrive faster while bound.
	 */
	private void tickSoulCast(ServerLevel server) {
		if (castTarget == null || !validVictim(castTarget) || castTarget.level() != server || isPassenger()) { endSoulCast(); return; }
		getNavigation().stop();
		setDeltaMovement(0, getDeltaMovement().y, 0);
		setYRot(attackYaw()); setYBodyRot(attackYaw()); setYHeadRot(attackYaw());
		int tick = (int) soulCastTick(0);
		double yaw = Math.toRadians(attackYaw());
		// Release point, 4.45 above the feet, offset from the body by 0.85 and 0.65 rotated by the
		// locked yaw.
		Vec3 origin = position().add(Math.cos(yaw) * 0.85 - Math.sin(yaw) * 0.65, 4.45,
			Math.sin(yaw) * 0.85 + Math.cos(yaw) * 0.65);
		if (tick < SoulCast.RELEASE && tick % 2 == 0) {
			// Particles spiral inward: the radius starts at 0.77 and shrinks by about 0.02 per
			// pose tick.
			double radius = 0.65 * (1 - tick / 32.0) + 0.12;
			double angle = tick * 0.65;
			server.sendParticles(ParticleTypes.SOUL, origin.x + Math.cos(angle) * radius,
				origin.y - 0.4 + tick * 0.012, origin.z + Math.sin(angle) * radius, 2, 0.04, 0.06, 0.04, 0.012);
		}
		if (tick >= SoulCast.RELEASE && !soulReleased) {
			soulReleased = true;
			java.util.ArrayList<SoulSkullEntity> skulls = new java.util.ArrayList<>();
			for (int i = 0; i < SoulCast.SKULL_COUNT; i++) {
				// Skulls sit along a line at offsets i-1 times 1.25; the skull at offset 0 is
				// raised 0.18.
				double spread = i - 1.0;
				SoulSkullEntity skull = new SoulSkullEntity(SensenmannTest.SOUL_SKULL_TYPE, server);
				skull.setPos(origin.add(Math.cos(yaw) * spread * 1.25, spread == 0 ? 0.18 : 0, Math.sin(yaw) * spread * 1.25));
				skull.aimVolley(this, SensenmannCombat.randomSoulTarget(this, castTarget), i);
				skulls.add(skull);
			}
			// The volley watches the skulls before they enter the world.
			soulBands.watch(skulls);
			for (SoulSkullEntity skull : skulls) {
				server.addFreshEntity(skull);
				server.sendParticles(ParticleTypes.SCULK_SOUL, skull.getX(), skull.getY() + 0.25, skull.getZ(),
					10, 0.18, 0.18, 0.18, 0.025);
			}
			playSound(SoundEvents.WITHER_SHOOT, 0.7F, 1.25F);
			// Chains into a follow-up soul step. beginSoulStep ends the cast itself when it
			// succeeds, hence the return.
			if (beginSoulStep(castTarget, true)) return;
		}
		if (tick >= SoulCast.DURATION) endSoulCast();
	}

	/**
	 * Recovery is RECOVERY divided by the rate, at least 4, and never lowers an existing cooldown.
	 * It is applied only when something is casting.
	 */
	private void endSoulCast() {
		if (soulCasting()) cooldown = Math.max(cooldown, Math.max(4, (int) (SoulCast.RECOVERY / attackRate())));
		entityData.set(SOUL_CAST_START, -1L);
		castTarget = null;
	}

	/**
	 * Like validVictim, but also within 48 blocks and in the same level.
	 */
	private boolean ritualVictim(LivingEntity target) {
		return target != null && validVictim(target) && !target.isRemoved() && target.level() == level()
			&& distanceToSqr(target) < 2304.0;
	}

	/**
	 * Prefers the current target and falls back to the last attacker. It cancels any swing or
	 * cast, saves the gravity flag, lifts gravity and arms the fall guard.
	 */
	private void tryStartSoulRitual(ServerLevel server) {
		if (isPassenger() || isVehicle()) return;
		LivingEntity target = getTarget();
		if (!ritualVictim(target)) target = getLastHurtByMob();
		if (!ritualVictim(target)) return;
		hover.stop();
		ritualSpent = true;
		// The phase comes from health at start, so the ritual consumes whichever threshold is now
		// reached.
		ritualPhase = getHealth() <= getMaxHealth() * 0.30F ? 3 : 2;
		ritualLaunched = false;
		ritualSummoned = 0;
		ritualTarget = target;
		ritualOrigin = position();
		ritualGravityBefore = isNoGravity();
		ritualFallGuard = true;
		entityData.set(ATTACK_START, -1L);
		endSoulCast();
		entityData.set(ATTACK_YAW, (float) Math.toDegrees(Math.atan2(-(target.getX() - getX()), target.getZ() - getZ())));
		entityData.set(SOUL_RITUAL_START, level().getGameTime());
		setNoGravity(true);
		setDeltaMovement(Vec3.ZERO);
		fallDistance = 0;
		getNavigation().stop();
		distantTicks = 0;
		playSound(SoundEvents.WITHER_AMBIENT, 1.6F, 0.45F);
		server.sendParticles(ParticleTypes.SOUL, getX(), getY() + 0.3, getZ(), 40, 0.9, 0.2, 0.9, 0.05);
	}

	/**
	 * The boss rises toward 3 blocks above the ritual origin over 36 ticks and sinks back over 32
	 * ticks after release. Each tick's move is capped at 0.18 blocks and goes through move so
	 * collisions apply, so a full 3-block climb takes at least 17 ticks.
	 */
	private void tickSoulRitual(ServerLevel server) {
		if (!ritualVictim(ritualTarget) || isPassenger() || isVehicle()) { endSoulRitual(); return; }
		int tick = (int) soulRitualTick(0);
		getNavigation().stop();
		setDeltaMovement(Vec3.ZERO);
		fallDistance = 0;
		setYRot(attackYaw());
		setYBodyRot(attackYaw());
		setYHeadRot(attackYaw());
		double lift = SoulRitual.smooth(tick / 36.0);
		if (ritualLaunched) lift = 1 - SoulRitual.smooth((tick - SoulRitual.RELEASE) / 32.0);
		double dy = ritualOrigin.y + 3.0 * lift - getY();
		move(MoverType.SELF, new Vec3(0, Math.clamp(dy, -0.18, 0.18), 0));
		setDeltaMovement(Vec3.ZERO);
		if (tick % 3 == 0 && !ritualLaunched) {
			for (int i = 0; i < 10; i++) {
				double angle = tick * 0.08 + i * Math.PI / 5;
				server.sendParticles(ParticleTypes.SCULK_SOUL, getX() + Math.cos(angle) * 1.4,
					getY() + 0.1, getZ() + Math.sin(angle) * 1.4, 1, 0.035, 0.04, 0.035, 0.015);
			}
		}
		// A loop rather than a single check, so a tick that jumped past several summon times still
		// spawns every skull that is due. Skull n is due at FIRST_SKULL + n * SUMMON_INTERVAL.
		while (!ritualLaunched && ritualSummoned < SoulRitual.SKULL_COUNT && tick >= SoulRitual.FIRST_SKULL + ritualSummoned * SoulRitual.SUMMON_INTERVAL) {
			SoulSkullEntity skull = new SoulSkullEntity(SensenmannTest.SOUL_SKULL_TYPE, server);
			skull.holdInRitual(this, ritualTarget, ritualSummoned++);
			server.addFreshEntity(skull);
			ritualSkulls.add(skull);
			server.sendParticles(ParticleTypes.SOUL, skull.getX(), skull.getY() + 0.2, skull.getZ(),
				12, 0.18, 0.22, 0.18, 0.035);
			playSound(SoundEvents.SOUL_ESCAPE.value(), 0.6F, 0.65F + ritualSummoned * 0.045F);
		}
		// Release happens once. Live held skulls are handed to the volley and fired at random soul
		// targets. The list is cleared so endSoulRitual does not discard skulls already in flight.
		if (tick >= SoulRitual.RELEASE && !ritualLaunched) {
			ritualLaunched = true;
			soulBands.watch(ritualSkulls);
			for (SoulSkullEntity skull : ritualSkulls) if (skull.isAlive()) skull.releaseFromRitual(SensenmannCombat.randomSoulTarget(this, ritualTarget));
			ritualSkulls.clear();
			playSound(SoundEvents.WITHER_SHOOT, 1.3F, 0.75F);
			// A successful follow-up step ends the ritual immediately so the step branch takes
			// over next tick.
			if (beginSoulStep(ritualTarget, true)) { endSoulRitual(); return; }
		}
		if (tick >= SoulRitual.END) endSoulRitual();
	}

	/**
	 * Safe to call when idle thanks to the guard. Discards unreleased skulls, restores the saved
	 * gravity flag, and sets at least 30 ticks of general recovery and 240 of cast recovery. The
	 * fall guard stays on until tick sees the boss grounded.
	 */
	private void endSoulRitual() {
		if (!soulRitualActive()) return;
		entityData.set(SOUL_RITUAL_START, -1L);
		ritualSkulls.forEach(Entity::discard);
		ritualSkulls.clear();
		ritualTarget = null;
		setNoGravity(ritualGravityBefore);
		setDeltaMovement(Vec3.ZERO);
		fallDistance = 0;
		cooldown = Math.max(cooldown, 30);
		soulCastCooldown = Math.max(soulCastCooldown, 240);
	}

	/**
	 * Returns whether any victim took the hit. Victims whose box top is below the boss's feet, or
	 * whose feet are more than 3.4 above them, are skipped. Charged swings apply multiplied damage
	 * from a heavy source directly; normal swings use the vanilla mob melee hit.
	 */
	private boolean strike(ServerLevel server) {
		boolean connected = false;
		boolean charged = chargedAttack();
		double reach = charged ? ChargedScytheAttack.REACH : ScytheAttack.REACH;
		float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * (charged ? ChargedScytheAttack.DAMAGE_MULTIPLIER : 1.0F);
		DamageSource source = charged ? SensenmannCombat.heavySource(this) : damageSources().mobAttack(this);
		playSound(SoundEvents.PLAYER_ATTACK_SWEEP, charged ? 2.6F : 1.8F, charged ? 0.4F : 0.6F);
		if (charged) playSound(SoundEvents.SOUL_ESCAPE.value(), 1.4F, 0.55F);
		for (LivingEntity victim : server.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(reach, 0.5, reach), this::validVictim)) {
			if (victim.getBoundingBox().maxY < getY() || victim.getY() > getY() + 3.4) continue;
			double dx = victim.getX() - getX(), dz = victim.getZ() - getZ();
			boolean inArc = charged
				? ChargedScytheAttack.inArc(dx, dz, attackYaw(), victim.getBbWidth() / 2)
				: ScytheAttack.inArc(dx, dz, attackYaw(), victim.getBbWidth() / 2);
			if (!inArc || !hasLineOfSight(victim)) continue;
			boolean hit = charged ? victim.hurtServer(server, source, damage) : super.doHurtTarget(server, victim);
			if (!hit) continue;
			connected = true;
			// A victim standing exactly on the boss has no direction, so it is pushed along the
			// facing instead: yaw 0 gives dx=0, dz=1, pushing toward +Z.
			if (dx * dx + dz * dz < 0.0001) {
				dx = -Math.sin(Math.toRadians(attackYaw()));
				dz = Math.cos(Math.toRadians(attackYaw()));
			}
			// knockback pushes opposite to the given vector, so passing -dx and -dz drives the
			// victim away from the boss.
			victim.knockback(charged ? ChargedScytheAttack.KNOCKBACK : 0.8, -dx, -dz, source, damage);
		}
		// Particle arc across plus or minus halfArc, split into 12 or 24 steps. Normal swings draw
		// one ring at 3.3; charged swings draw rings at 2, 3.75 and 5.5.
		int points = charged ? 24 : 12;
		double halfArc = charged ? ChargedScytheAttack.HALF_ARC : 65.0;
		for (int i = 0; i <= points; i++) {
			double a = Math.toRadians(attackYaw() - halfArc + (2 * halfArc * i / points));
			for (double radius = charged ? 2 : 3.3; radius <= (charged ? 5.5 : 3.3); radius += 1.75) {
				double x = getX() - Math.sin(a) * radius;
				double z = getZ() + Math.cos(a) * radius;
				server.sendParticles(ParticleTypes.SOUL, x, getY() + 1.35, z, charged ? 3 : 2, 0.08, 0.17, 0.08, 0.035);
				if (i % 2 == 0) server.sendParticles(ParticleTypes.SCULK_SOUL, x, getY() + 1.2, z, 1, 0.06, 0.12, 0.06, 0.025);
				if (charged && i % 3 == 0) server.sendParticles(ParticleTypes.SWEEP_ATTACK, x, getY() + 1.4, z, 1, 0, 0, 0, 0);
			}
		}
		return connected;
	}

	/**
	 * Every 3 ticks of the charge, four particles spiral inward and rise as progress grows with
	 * tick/42. From DRAW_BACK onward, every 6 ticks 13 markers outline an arc of radius 5.5 in
	 * front of the boss.
	 */
	private void chargeEffects(ServerLevel server, int tick) {
		if (tick == ChargedScytheAttack.DRAW_BACK) playSound(SoundEvents.SOUL_ESCAPE.value(), 1.0F, 0.65F);
		if (tick % 3 != 0) return;
		float progress = tick / 42.0F;
		double radius = 1.8 - progress;
		for (int i = 0; i < 4; i++) {
			double a = tick * 0.24 + i * Math.PI / 2;
			server.sendParticles(ParticleTypes.SOUL, getX() + Math.cos(a) * radius, getY() + 0.8 + progress * 1.6,
				getZ() + Math.sin(a) * radius, 1, 0.03, 0.05, 0.03, 0.018);
		}
		if (tick >= ChargedScytheAttack.DRAW_BACK && tick % 6 == 0) {
			for (int i = 0; i <= 12; i++) {
				double a = Math.toRadians(attackYaw() - ChargedScytheAttack.HALF_ARC + (2 * ChargedScytheAttack.HALF_ARC * i / 12));
				server.sendParticles(ParticleTypes.SCULK_SOUL, getX() - Math.sin(a) * 5.5, getY() + 0.1,
					getZ() + Math.cos(a) * 5.5, 1, 0, 0.02, 0, 0.01);
			}
		}
	}

	/**
	 * Counts ticks while a grounded, unmounted boss has a valid target more than 10 blocks away;
	 * any other state resets the count. When the count hits the delay, a soul step is tried, and a
	 * failure imposes FAILED_RETRY.
	 */
	private void trackDistantTarget(ServerLevel server) {
		LivingEntity target = getTarget();
		if (isNoAi() || isPassenger() || isVehicle() || !onGround() || target == null || !validVictim(target) || distanceToSqr(target) <= 100 || soulStepCooldown > 0) {
			distantTicks = 0;
			distantTarget = null;
			return;
		}
		if (!target.getUUID().equals(distantTarget)) {
			distantTarget = target.getUUID();
			distantTicks = 0;
			// Each new target gets a delay of DISTANT_TICKS plus 0–40 ticks.
			distantDelay = SoulStep.DISTANT_TICKS + random.nextInt(41);
		}
		if (++distantTicks >= distantDelay) {
			if (!startSoulStep(target)) soulStepCooldown = SoulStep.FAILED_RETRY;
			distantTicks = 0;
		}
	}

	private int nextAmbushDelay() { return SensenmannCombat.AMBUSH_MIN_TICKS + random.nextInt(SensenmannCombat.AMBUSH_VARIATION); }

	/**
	 * Starts a countdown when a valid target appears, runs it down to 0 and holds there, and
	 * resets to -1 when the target is lost or AI is off.
	 */
	private void tickAmbushClock() {
		if (isNoAi() || !validVictim(getTarget())) {
			ambushTicks = -1;
		} else if (ambushTicks < 0) {
			ambushTicks = nextAmbushDelay();
		} else if (ambushTicks > 0) {
			ambushTicks--;
		}
	}

	/**
	 * Fires only at 0 on the clock, and only when another nearby player besides the current target
	 * exists. With no alternative it rechecks in 20 ticks. A failed step rerolls the clock and
	 * imposes FAILED_RETRY.
	 */
	private boolean tryCombatAmbush() {
		if (isNoAi() || ambushTicks != 0 || soulStepCooldown > 0 || isPassenger() || isVehicle() || !onGround() || !validVictim(getTarget())) return false;
		boolean alternative = SensenmannCombat.nearbyPlayers(this, SensenmannCombat.FOCUS_RADIUS, false)
			.stream().anyMatch(player -> player != getTarget());
		if (!alternative) { ambushTicks = 20; return false; }
		if (beginSoulStep(getTarget(), false, true)) return true;
		ambushTicks = nextAmbushDelay();
		soulStepCooldown = SoulStep.FAILED_RETRY;
		return false;
	}

	public boolean startSoulStep(LivingEntity target) { return beginSoulStep(target, false); }
	private boolean beginSoulStep(LivingEntity target, boolean castFollowup) { return beginSoulStep(target, castFollowup, false); }
	/**
	 * A cast follow-up ignores cast state, step cooldown and the 10-block minimum. allowClose
	 * lifts only the minimum. Every path needs at least one teleport target from SensenmannCombat.
	 */
	private boolean beginSoulStep(LivingEntity target, boolean castFollowup, boolean allowClose) {
		if (!(level() instanceof ServerLevel server) || !isAlive() || target == null || !validVictim(target)
			|| target.level() != level() || attacking() || soulStepping() || isPassenger() || isVehicle()
			|| (!castFollowup && (soulCasting() || soulStepCooldown > 0
				|| (!allowClose && distanceToSqr(target) <= 100)))) return false;
		if (SensenmannCombat.teleportTargets(server, this, target).isEmpty()) return false;
		hover.stop();
		if (castFollowup) endSoulCast();
		soulLanding = null;
		soulTarget = target;
		soulDeparted = false;
		soulMoved = false;
		soulArrived = false;
		soulCloseAllowed = castFollowup || allowClose;
		// A follow-up after a cast skips the wind-up and starts at the vanish point.
		entityData.set(SOUL_STEP_START, level().getGameTime() - (castFollowup ? SoulStep.WINDUP : 0));
		distantTicks = 0;
		getNavigation().stop();
		playSound(SoundEvents.SOUL_ESCAPE.value(), 1.2F, 0.6F);
		// Because the start was backdated to WINDUP, the vanish burst is played here, and
		// soulDeparted stops tickSoulStep from playing it again.
		if (castFollowup) { soulDeparted = true; soulBurst(server, position()); }
		return true;
	}

	/**
	 * Aborts when the target is lost or the boss is mounted, or when a normal step's target comes
	 * within 10 blocks during the wind-up. Stages run once each: vanish at WINDUP, teleport at
	 * MOVE, reappear at REAPPEAR, end at DURATION.
	 */
	private void tickSoulStep(ServerLevel server) {
		int tick = (int) soulStepTick(0);
		if (soulTarget == null || !validVictim(soulTarget) || soulTarget.level() != server || isPassenger() || isVehicle()
			|| (!soulCloseAllowed && tick < SoulStep.WINDUP && distanceToSqr(soulTarget) <= 100)) { endSoulStep(false); return; }
		getNavigation().stop();
		setDeltaMovement(0, getDeltaMovement().y, 0);
		if (tick < SoulStep.WINDUP && tick % 2 == 0) {
			for (int i = 0; i < 6; i++) {
				double a = tick * 0.35 + i * Math.PI / 3;
				double r = 1.25 - tick * 0.028;
				server.sendParticles(ParticleTypes.SOUL, getX() + Math.cos(a) * r, getY() + 0.25 + i * 0.5,
					getZ() + Math.sin(a) * r, 1, 0.035, 0.06, 0.035, 0.012);
			}
		}
		if (tick >= SoulStep.WINDUP && !soulDeparted) { soulDeparted = true; soulBurst(server, position()); }
		if (tick >= SoulStep.MOVE && !soulMoved) {
			// The destination is chosen fresh at MOVE and may switch to another target; with none
			// available the step fails.
			SensenmannCombat.TeleportTarget destination =
				SensenmannCombat.chooseTeleportTarget(this, SensenmannCombat.teleportTargets(server, this, soulTarget));
			if (destination == null) { endSoulStep(false); return; }
			soulTarget = destination.target();
			soulLanding = destination.landing();
			teleportTo(soulLanding.x, soulLanding.y, soulLanding.z);
			setDeltaMovement(Vec3.ZERO);
			fallDistance = 0;
			focus.adopt(soulTarget);
			float yaw = (float) Math.toDegrees(Math.atan2(-(soulTarget.getX() - getX()), soulTarget.getZ() - getZ()));
			setYRot(yaw); setYBodyRot(yaw); setYHeadRot(yaw);
			soulMoved = true;
		}
		if (tick >= SoulStep.REAPPEAR && !soulArrived) { soulArrived = true; soulBurst(server, position()); }
		if (tick >= SoulStep.DURATION) endSoulStep(true);
	}

	private void soulBurst(ServerLevel server, Vec3 at) {
		server.sendParticles(ParticleTypes.SOUL, at.x, at.y + 1.8, at.z, 48, 0.65, 1.35, 0.65, 0.055);
		server.sendParticles(ParticleTypes.SCULK_SOUL, at.x, at.y + 1.6, at.z, 24, 0.75, 1.2, 0.75, 0.04);
		server.sendParticles(ParticleTypes.SMOKE, at.x, at.y + 1.6, at.z, 30, 0.55, 1.1, 0.55, 0.035);
		server.playSound(null, at.x, at.y + 1.0, at.z, SoundEvents.ENDERMAN_TELEPORT, getSoundSource(), 1.1F, 0.65F);
	}

	/**
	 * A completed step earns a random cooldown, and an aborted one gets FAILED_RETRY. Both reset
	 * the ambush clock and distance timing and raise general recovery to at least
	 * SoulStep.RECOVERY.
	 */
	private void endSoulStep(boolean completed) {
		entityData.set(SOUL_STEP_START, -1L);
		soulTarget = null;
		soulLanding = null;
		distantTicks = 0;
		distantTarget = null;
		soulStepCooldown = completed ? SoulStep.MIN_COOLDOWN + random.nextInt(SoulStep.COOLDOWN_VARIATION) : SoulStep.FAILED_RETRY;
		ambushTicks = nextAmbushDelay();
		cooldown = Math.max(cooldown, SoulStep.RECOVERY);
	}

	@Override
	public void startSeenByPlayer(ServerPlayer player) {
		super.startSeenByPlayer(player);
		// Tagged gateway mobs never add viewers, matching the bar's hidden state in tick.
		if (!entityTags().contains("gateway_of_doom_mob")) boss.addPlayer(player);
	}

	@Override
	public void stopSeenByPlayer(ServerPlayer player) {
		super.stopSeenByPlayer(player);
		boss.removePlayer(player);
	}

	@Override
	public void remove(RemovalReason reason) {
		// Ends the band and, on the server, the ritual, so held skulls are discarded and gravity
		// is restored before removal.
		soulBands.clear();
		entityData.set(BAND_UNTIL, -1L);
		if (!level().isClientSide()) endSoulRitual();
		boss.removeAllPlayers();
		super.remove(reason);
	}

	@Override
	protected SoundEvent getHurtSound(DamageSource source) {
		return SoundEvents.WITHER_SKELETON_HURT;
	}

	@Override
	protected void playHurtSound(DamageSource source) {
		// Two layered sounds with slightly randomised pitch.
		playSound(getHurtSound(source), 0.9F, 0.72F + random.nextFloat() * 0.12F);
		playSound(SoundEvents.BONE_BLOCK_HIT, 0.7F, 0.7F + random.nextFloat() * 0.15F);
	}

	@Override
	protected net.minecraft.sounds.SoundEvent getDeathSound() {
		// No vanilla death sound; tickDeath plays its own on the first death tick.
		return null;
	}

	@Override
	protected Component getTypeName() {
		return Component.translatable("entity.gateway_of_doom.reaper");
	}

	/**
	 * Claims MOVE and LOOK so lower goals yield. It stays active while any action runs or a valid
	 * target exists.
	 */
	private final class ScytheGoal extends Goal {
		private int pathRefresh;

		ScytheGoal() {
			setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
		}

		@Override
		public boolean canUse() {
			return SensenmannEntity.this.attacking() || SensenmannEntity.this.soulStepping() || SensenmannEntity.this.soulCasting()
				|| SensenmannEntity.this.getTarget() != null && SensenmannEntity.this.validVictim(SensenmannEntity.this.getTarget());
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
			SensenmannEntity.this.getNavigation().stop();
			SensenmannEntity.this.hover.stop();
			pathRefresh = 0;
		}

		/**
		 * Priority each tick: hold still during actions, step after two misses, roll for a cast,
		 * swing when in reach, hold while hovering, otherwise path to the target.
		 */
		@Override
		public void tick() {
			SensenmannEntity.this.reviewCombatTarget();
			if (SensenmannEntity.this.attacking() || SensenmannEntity.this.soulStepping() || SensenmannEntity.this.soulCasting()) {
				SensenmannEntity.this.getNavigation().stop();
				return;
			}
			LivingEntity target = SensenmannEntity.this.getTarget();
			if (target == null || !SensenmannEntity.this.validVictim(target)) return;
			// Two consecutive missed swings with all cooldowns clear trigger a close-range step,
			// which resets the miss count.
			if (SensenmannEntity.this.missedSwings >= 2 && SensenmannEntity.this.cooldown == 0 && SensenmannEntity.this.soulStepCooldown == 0
				&& SensenmannEntity.this.beginSoulStep(target, false, true)) { SensenmannEntity.this.missedSwings = 0; return; }
			SensenmannEntity.this.getLookControl().setLookAt(target, 25.0F, 25.0F);
			// Every 25–45 ticks there is a 40% chance to cast when the target is between 4 and 24
			// blocks away (16 to 576 squared).
			if (--SensenmannEntity.this.castDecisionTicks <= 0) {
				SensenmannEntity.this.castDecisionTicks = 25 + SensenmannEntity.this.random.nextInt(21);
				double distance = SensenmannEntity.this.distanceToSqr(target);
				if (distance > 16 && distance < 24 * 24 && SensenmannEntity.this.random.nextFloat() < 0.40F
					&& SensenmannEntity.this.startSoulCast(target)) return;
			}
			// Squared below to compare against distanceToSqr. A swing also needs the target's box
			// top at or above the boss's feet, and a clear line of sight.
			double reach = 3.3999999999999995;
			if (SensenmannEntity.this.distanceToSqr(target) <= reach * reach
				&& target.getBoundingBox().maxY >= SensenmannEntity.this.getY() && SensenmannEntity.this.hasLineOfSight(target)) {
				SensenmannEntity.this.getNavigation().stop();
				if (SensenmannEntity.this.cooldown == 0) SensenmannEntity.this.beginSwing(target);
			} else if (SensenmannEntity.this.hover.active()) {
				SensenmannEntity.this.getNavigation().stop();
			} else if (--pathRefresh <= 0) {
				SensenmannEntity.this.getNavigation().moveTo(target, 1.0);
				pathRefresh = 8;
			}
		}
	}

	/**
	 * Only counters and ritual progress are written; running actions and the soul band are not
	 * saved.
	 */
	@Override
	public void addAdditionalSaveData(ValueOutput nbt) {
		super.addAdditionalSaveData(nbt);
		nbt.putInt("GatewayBossStateVersion", 1);
		nbt.putInt("GatewayBoss_cooldown", cooldown);
		nbt.putInt("GatewayBoss_soulCastCooldown", soulCastCooldown);
		nbt.putInt("GatewayBoss_heavyChoiceRecovery", heavyChoiceRecovery);
		nbt.putInt("GatewayBoss_soulStepCooldown", soulStepCooldown);
		nbt.putBoolean("GatewayBoss_ritualSpent", ritualSpent);
		nbt.putInt("GatewayBoss_ritualPhase", ritualPhase);
		// Hover and ritual only lift gravity temporarily; flag it so loading restores gravity.
		nbt.putBoolean("GatewayBossTransientGravity", hover.active() || soulRitualActive());
	}

	@Override
	public void readAdditionalSaveData(ValueInput nbt) {
		super.readAdditionalSaveData(nbt);
		// Counters are clamped to 0–72000 ticks.
		cooldown = Math.max(0, Math.min(72000, nbt.getIntOr("GatewayBoss_cooldown", cooldown)));
		soulCastCooldown = Math.max(0, Math.min(72000, nbt.getIntOr("GatewayBoss_soulCastCooldown", soulCastCooldown)));
		heavyChoiceRecovery = Math.max(0, Math.min(72000, nbt.getIntOr("GatewayBoss_heavyChoiceRecovery", heavyChoiceRecovery)));
		soulStepCooldown = Math.max(0, Math.min(72000, nbt.getIntOr("GatewayBoss_soulStepCooldown", soulStepCooldown)));
		ritualSpent = nbt.getBooleanOr("GatewayBoss_ritualSpent", false);
		// ritualPhase gates the rituals; a save without it that spent one counts as phase 2.
		ritualPhase = Math.max(ritualSpent ? 2 : 1, Math.min(3, nbt.getIntOr("GatewayBoss_ritualPhase", 1)));
		// Gravity is restored only when the save was made mid-hover or mid-ritual.
		if (nbt.getBooleanOr("GatewayBossTransientGravity", false)) setNoGravity(false);
	}
}
