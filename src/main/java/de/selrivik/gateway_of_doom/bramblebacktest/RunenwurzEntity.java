/*
 * Runs a boss monster entirely on the server as a small state machine of timed actions: scratch,
 * stomp, charge, root stomp and a one-time awakening. The current action, its start game time and
 * its locked yaw are kept in synched entity data, so both sides can derive the elapsed action tick
 * through actionTick. CombatGoal picks an attack every few ticks through startAttack. tick() then
 * advances that action by elapsed ticks, fires its strike once, and returns to IDLE through
 * finishAttack, which arms the shared cooldown. A successful root stomp spawns an
 * EntanglingRootEntity, and its trapped player overrides targeting until the root is released or
 * cleared. Cooldowns and the awakened flag are written to and read back from save data.
 */
package de.selrivik.gateway_of_doom.bramblebacktest;

import de.selrivik.gateway_of_doom.entity.BossCombatTarget;
import de.selrivik.gateway_of_doom.entity.BossDamage;
import de.selrivik.gateway_of_doom.entity.BossFocus;
import de.selrivik.gateway_of_doom.entity.BossMovement;
import de.selrivik.gateway_of_doom.protection.PortalProtectionManager;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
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
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Boss mob that is also a BossCombatTarget; its focus is refreshed each server tick from tick()
 * and again from CombatGoal.
 */
public final class RunenwurzEntity extends Monster implements BossCombatTarget {
    /**
     * Values stored in ACTION. startAttack accepts only 1 to 4; AWAKEN is set only by tick() when
     * the root phase begins.
     */
    public static final int IDLE = 0, SCRATCH = 1, STOMP = 2, CHARGE = 3, ROOT_STOMP = 4, AWAKEN = 5;

    // Awakening: 2.5s of standing still, shielded from damage.
    public static final int AWAKEN_END = 50;

    // Tick-accurate action windows.
    public static final int SCRATCH_HIT = 12, SCRATCH_END = 28;
    /**
     * Stomp strikes at tick 22 and ends at 44. A telegraph ring shows every 4 ticks before the
     * strike, and an expanding ring follows for 10 ticks after it.
     */
    public static final int STOMP_HIT = 22, STOMP_END = 44;
    /**
     * Charge aim follows the target until tick 16 (CHARGE_START - 12). The path is telegraphed
     * until tick 28, and the boss moves on ticks 28 to 47, which is 20 steps of 0.72, or up to
     * 14.4 blocks. The action ends at 64.
     */
    public static final int CHARGE_START = 28, CHARGE_STOP = 48, CHARGE_END = 64;
    /**
     * Stun effect length applied by charge hits: 40 ticks, two seconds.
     */
    public static final int STUN_TICKS = 40;

    // Damage values: 3.5 hearts / 6 hearts / 5 hearts.
    public static final float SCRATCH_DAMAGE = 7.0F, STOMP_DAMAGE = 12.0F, CHARGE_DAMAGE = 10.0F;
    /**
     * Scratch reach is horizontal and is extended by half the victim's width. Stomp radius is a
     * horizontal circle. Charge speed is blocks per tick. Root range is compared squared, as 576.
     */
    public static final double SCRATCH_REACH = 3.8, STOMP_RADIUS = 5.0, CHARGE_SPEED = 0.72, ROOT_RANGE = 24.0;

    /**
     * Identifier of the transient movement-speed bonus held while a root is active. rootReleased
     * and clearRoot remove it.
     */
    private static final Identifier ROOT_HUNT = RunenwurzTest.id("root_hunt_speed");
    /**
     * Dust used for every telegraph and ambient particle of this boss.
     */
    private static final DustParticleOptions GREEN = new DustParticleOptions(0x80ED24, 1.3F);

    /**
     * Current action id, synched so clients can pick the matching animation.
     */
    private static final EntityDataAccessor<Integer> ACTION = SynchedEntityData.defineId(RunenwurzEntity.class, EntityDataSerializers.INT);
    /**
     * Game time when the current action began, or -1 while idle.
     */
    private static final EntityDataAccessor<Long> START = SynchedEntityData.defineId(RunenwurzEntity.class, EntityDataSerializers.LONG);
    /**
     * Facing locked at action start. Body, head and charge direction all follow it during the
     * action.
     */
    private static final EntityDataAccessor<Float> YAW = SynchedEntityData.defineId(RunenwurzEntity.class, EntityDataSerializers.FLOAT);

    /**
     * Boss bar. Players are added as they start seeing the boss, unless it carries the
     * gateway_of_doom_mob tag.
     */
    private final ServerBossEvent bossBar = new ServerBossEvent(UUID.randomUUID(), Component.translatable("entity.gateway_of_doom.runeroot"), BossEvent.BossBarColor.GREEN, BossEvent.BossBarOverlay.PROGRESS);

    // All timers are game ticks.
    private int cooldown, stompCooldown, chargeCooldown, rootCooldown;
    /**
     * Root entity currently holding a player. It can be removed from outside, so read it through
     * activeRoot(), which filters removed roots.
     */
    private EntanglingRootEntity activeRoot;
    /**
     * UUIDs already struck during the current charge, so each entity is hit at most once per
     * charge. startAttack clears it.
     */
    private final Set<UUID> chargeHits = new HashSet<>();
    /**
     * Whether the single strike of the current scratch or stomp has already fired.
     */
    private boolean hit;
    /**
     * Block tag listing what the charge may smash through.
     */
    private static final TagKey<Block> CHARGE_BREAKABLE = TagKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("gateway_of_doom", "runeroot_charge_breakable"));
    /**
     * Unit horizontal vector built from actionYaw. It is frozen once the charge aiming window
     * closes.
     */
    private Vec3 chargeDirection = Vec3.ZERO;
    /**
     * Target locked in by startAttack and cleared by finishAttack.
     */
    private LivingEntity attackTarget;
    /**
     * Set once, the first time the root phase is reached, so the awakening plays only once. It is
     * also saved.
     */
    private boolean awakened;

    /**
     * Focus tracker using valid() as its filter and a range of 32 blocks.
     */
    private final BossFocus focus = new BossFocus(this, this::valid, 32.0D);

    /**
     * Hands the focus a preferred entity: the trapped player while a root holds one, else the
     * locked attack target during an action, else null.
     */
    @Override public void reviewCombatTarget() { focus.review(activeRoot() != null ? activeRoot.trappedPlayer() : action() != IDLE ? attackTarget : null); }

    /**
     * For the first 50 ticks of AWAKEN all damage is refused unless it bypasses invulnerability.
     * Otherwise the amount is reshaped by BossDamage.runeIncoming, and the focus learns of the hit
     * only if vanilla accepted it.
     */
    @Override public boolean hurtServer(net.minecraft.server.level.ServerLevel server, net.minecraft.world.damagesource.DamageSource source, float amount) {
        if (action() == AWAKEN && actionTick(0.0F) < AWAKEN_END && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        amount = BossDamage.runeIncoming(this, source, amount);
        boolean accepted = super.hurtServer(server, source, amount);
        if (accepted) focus.hurtBy(source, amount);
        return accepted;
    }

    /**
     * Drops no experience and is marked persistent so it does not despawn.
     */
    public RunenwurzEntity(EntityType<? extends RunenwurzEntity> type, Level level) { super(type, level); xpReward = 0; setPersistenceRequired(); }

    /**
     * With 200 max health, the root phase starts at 130 health.
     */
    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
            .add(Attributes.MAX_HEALTH, 200.0)
            .add(Attributes.MOVEMENT_SPEED, 0.23)
            .add(Attributes.ATTACK_DAMAGE, 7.0)
            .add(Attributes.ARMOR, 6.0)
            .add(Attributes.KNOCKBACK_RESISTANCE, 0.85)
            .add(Attributes.FOLLOW_RANGE, 32.0)
            .add(Attributes.STEP_HEIGHT, 1.0);
    }

    /**
     * Defaults mean idle, with no start time and yaw 0.
     */
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ACTION, IDLE);
        builder.define(START, -1L);
        builder.define(YAW, 0.0F);
    }

    /**
     * CombatGoal at priority 1 outranks strolling and looking. Retaliation targeting comes before
     * nearest-player targeting.
     */
    @Override protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new CombatGoal());
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.70));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 12.0F));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    public int action() { return entityData.get(ACTION); }
    public float actionYaw() { return entityData.get(YAW); }
    /**
     * Elapsed ticks since the action began, plus the partial tick. For example, a start at 1000,
     * now 1012 and partial 0.5 gives 12.5. It is -1 when idle.
     */
    public float actionTick(float partialTick) { return action() == IDLE ? -1.0F : (level().getGameTime() - entityData.get(START)) + partialTick; }
    /**
     * An entity is a legal target only if it is alive, in the same level, not a spectator, not an
     * ally, not another Runenwurz and not a creative player.
     */
    private boolean valid(LivingEntity entity) {
        return entity != null && entity != this && entity.isAlive() && !entity.isRemoved()
            && entity.level() == level() && !entity.isSpectator() && !isAlliedTo(entity)
            && !(entity instanceof RunenwurzEntity)
            && !(entity instanceof Player player && player.isCreative());
    }

    /**
     * True at or below 65% health, for example 130 of 200.
     */
    public boolean rootPhase() { return getHealth() <= getMaxHealth() * 0.65F; }
    public EntanglingRootEntity activeRoot() { return activeRoot != null && !activeRoot.isRemoved() ? activeRoot : null; }

    /**
     * Ignores calls from any root other than the current one, so a stale root cannot cancel a
     * newer binding.
     */
    public void rootReleased(EntanglingRootEntity root) {
        if (activeRoot != root) return;
        activeRoot = null;
        getAttribute(Attributes.MOVEMENT_SPEED).removeModifier(ROOT_HUNT);
    }

    /**
     * Discards the root without nulling the field. activeRoot() reports null once the root is
     * removed.
     */
    private void clearRoot() { if (activeRoot != null) activeRoot.discard(); getAttribute(Attributes.MOVEMENT_SPEED).removeModifier(ROOT_HUNT); }

    /**
     * While a root holds a valid player, every retarget request is redirected to that player.
     */
    @Override public void setTarget(LivingEntity target) {
        if (activeRoot() != null && valid(activeRoot.trappedPlayer())) target = activeRoot.trappedPlayer();
        super.setTarget(target);
    }

    /**
     * Rejects the attack unless the boss is on the server, alive, idle, off cooldown, not riding
     * or carrying anything, and the target is valid. Each type then has its own cooldown, and root
     * stomp also needs the root phase, no active root, a server player within 24 blocks, and a
     * player not already rooted.
     */
    public boolean startAttack(int type, LivingEntity target) {
        if (!(level() instanceof ServerLevel) || !isAlive() || !valid(target) || action() != IDLE || cooldown > 0) return false;
        if (type < SCRATCH || type > ROOT_STOMP || isPassenger() || isVehicle()) return false;
        if ((type == STOMP && stompCooldown > 0) || (type == CHARGE && chargeCooldown > 0)) return false;
        if (type == ROOT_STOMP && (!rootPhase() || rootCooldown > 0 || activeRoot() != null || !(target instanceof ServerPlayer)
            || distanceToSqr(target) > ROOT_RANGE * ROOT_RANGE || target.hasEffect(RunenwurzTest.rooted()))) return false;
        // While a root is active, only the trapped player may be attacked.
        if (activeRoot() != null && target != activeRoot.trappedPlayer()) return false;

        // State is set before facing, so faceAttackTarget reads the new target and direction uses
        // the fresh yaw.
        attackTarget = target; hit = false;
        entityData.set(ACTION, type);
        entityData.set(START, level().getGameTime());
        chargeHits.clear();
        faceAttackTarget();
        chargeDirection = direction(actionYaw());
        getNavigation().stop();
        // Cooldown ranges in ticks: stomp 114 to 154, charge 164 to 224, root stomp 264 to 344.
        // They count down from the moment the attack starts.
        if (type == STOMP) stompCooldown = 114 + random.nextInt(41);
        if (type == CHARGE) chargeCooldown = 164 + random.nextInt(61);
        if (type == ROOT_STOMP) rootCooldown = 264 + random.nextInt(81);
        playSound(type == SCRATCH ? SoundEvents.IRON_GOLEM_ATTACK : SoundEvents.WARDEN_ATTACK_IMPACT, 0.9F, type == SCRATCH ? 0.8F : 0.55F);
        return true;
    }

    /**
     * Always returns false, so the vanilla swing deals no damage. Damage comes later from
     * scratch() on its timed tick.
     */
    @Override public boolean doHurtTarget(ServerLevel level, Entity target) {
        // Vanilla melee is replaced by the tick-timed scratch attack.
        if (target instanceof LivingEntity living) startAttack(SCRATCH, living);
        return false;
    }

    /**
     * Uses the yaw convention where a target due +Z gives 0 degrees and due -X gives 90.
     */
    private void faceAttackTarget() {
        Vec3 d = attackTarget.position().subtract(position());
        entityData.set(YAW, (float) Math.toDegrees(Math.atan2(-d.x, d.z)));
    }

    /**
     * Inverse of faceAttackTarget: yaw 90 gives (-1, 0, 0), which points back at a -X target.
     */
    private static Vec3 direction(float yaw) { double r = Math.toRadians(yaw); return new Vec3(-Math.sin(r), 0, Math.cos(r)); }

    /**
     * Death debris falls until tick 64, the boss shatters at 64, and it is removed at 72.
     */
    public static final int DEATH_SHATTER = 64, DEATH_END = 72;
    /**
     * deathOrigin stays null until the first server-side death tick and doubles as the "cleanup
     * done" flag.
     */
    private Vec3 deathOrigin; private float deathYaw;

    // Runeroot collapses into stone on death instead of the generic dissolve death.
    @Override protected void tickDeath() {
        // Freezing motion and gravity runs on both sides, so the pose stays still on clients too.
        ++deathTime; setDeltaMovement(Vec3.ZERO); setNoGravity(true); fallDistance = 0;
        if (!(level() instanceof ServerLevel server)) return;
        // On the first death tick the root, the attack and the AI are torn down and the bar is
        // hidden.
        if (deathOrigin == null) {
            deathOrigin = position(); deathYaw = getYRot(); clearRoot(); finishAttack();
            setTarget(null); setNoAi(true); getNavigation().stop(); bossBar.setVisible(false);
            playSound(SoundEvents.STONE_BREAK, 1.2F, 0.5F);
        }
        // Pinned each tick so nothing can push the corpse during the animation.
        setPos(deathOrigin); setYRot(deathYaw); setYBodyRot(deathYaw); setYHeadRot(deathYaw);
        // Debris every 5 ticks (0, 5, ..., 60), with a thud on 15, 30, 45 and 60.
        if (deathTime < DEATH_SHATTER && deathTime % 5 == 0) {
            server.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.STONE.defaultBlockState()), getX(), getY() + 1.5, getZ(), 12, 1.3, 1.3, 1.3, 0.025);
            if (deathTime % 15 == 0) playSound(SoundEvents.STONE_HIT, 0.8F, 0.55F);
        }
        if (deathTime == DEATH_SHATTER) {
            server.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.STONE.defaultBlockState()), getX(), getY() + 1.8, getZ(), 240, 1.5, 1.5, 1.5, 0.25);
            server.sendParticles(ParticleTypes.EXPLOSION, getX(), getY() + 1.5, getZ(), 5, 1.0, 0.8, 1.0, 0.0);
            server.sendParticles(ParticleTypes.CLOUD, getX(), getY() + 1.0, getZ(), 60, 1.2, 0.8, 1.2, 0.14);
            playSound(SoundEvents.GENERIC_EXPLODE.value(), 1.8F, 0.55F);
            playSound(SoundEvents.STONE_BREAK, 2.0F, 0.65F);
        }
        // remove() is overridden below, so the root and the boss bar are cleaned up here as well.
        if (deathTime >= DEATH_END) remove(RemovalReason.KILLED);
    }

    @Override public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel server)) return;
        // Progress is clamped at 0, because health can read below zero while dying.
        bossBar.setProgress(Math.max(0.0F, getHealth() / getMaxHealth())); bossBar.setVisible(isAlive() && !entityTags().contains("gateway_of_doom_mob"));

        // Cooldowns tick down during actions too, so each per-type timer runs from the attack's
        // start.
        if (cooldown > 0) cooldown--;
        if (stompCooldown > 0) stompCooldown--;
        if (chargeCooldown > 0) chargeCooldown--;
        if (rootCooldown > 0) rootCooldown--;
        // A dead boss only cleans up; tickDeath handles the rest.
        if (!isAlive()) { clearRoot(); finishAttack(); return; }
        // Entering the root phase cancels any running attack (arming the shared cooldown) and
        // starts AWAKEN with the current facing.
        if (!awakened && rootPhase()) {
            awakened = true; finishAttack();
            entityData.set(ACTION, AWAKEN);
            entityData.set(START, level().getGameTime());
            entityData.set(YAW, getYRot());
            playSound(SoundEvents.BEACON_POWER_SELECT, 1.0F, 0.55F);
        }
        // While awakening, the boss stands still with locked facing and pulses particles every 5
        // ticks. The early return skips targeting and attack logic until tick 50 ends it.
        if (action() == AWAKEN) {
            getNavigation().stop(); setDeltaMovement(0.0, getDeltaMovement().y, 0.0);
            setYRot(actionYaw()); setYBodyRot(actionYaw()); setYHeadRot(actionYaw());
            if (tickCount % 5 == 0) { ring(server, 2.0, 0.10, 1); server.sendParticles(GREEN, getX(), getY() + 2.0, getZ(), 6, 0.9, 1.1, 0.9, 0.02); }
            if (actionTick(0.0F) >= AWAKEN_END) finishAttack();
            return;
        }
        reviewCombatTarget();
        // A root whose player is no longer valid is dropped. Otherwise the target is forced back
        // to that player.
        if (activeRoot() != null) {
            if (!valid(activeRoot.trappedPlayer())) { clearRoot(); }
            else setTarget(activeRoot.trappedPlayer());
        }
        // While idle, only ambient particles run here; CombatGoal decides the next attack.
        if (action() == IDLE) {
            if (tickCount % 12 == 0) server.sendParticles(GREEN, getX(), getY() + 2.8, getZ(), 2, 0.8, 0.4, 0.8, 0.005);
            return;
        }
        // Losing the target, or mounting or being mounted, aborts the action through finishAttack.
        if (!valid(attackTarget) || isPassenger() || isVehicle()) { finishAttack(); return; }

        // Horizontal velocity is zeroed every tick. During actions the boss moves only through the
        // scratch approach step and the charge.
        int tick = (int) actionTick(0.0F); getNavigation().stop(); setDeltaMovement(0.0, getDeltaMovement().y, 0.0);
        // Charge keeps re-aiming until tick 16, giving 12 ticks of fixed-line telegraph before it
        // launches.
        if (action() == CHARGE && tick < CHARGE_START - 12) { faceAttackTarget(); chargeDirection = direction(actionYaw()); }
        // Until tick 8 the scratch tracks its target and shuffles in while the target is farther
        // than 2.8 blocks and visible.
        if (action() == SCRATCH && tick < SCRATCH_HIT - 4) {
            faceAttackTarget();
            if (distanceToSqr(attackTarget) > 2.8 * 2.8 && hasLineOfSight(attackTarget)) BossMovement.step(this, attackTarget.position().subtract(position()), 0.12);
        }
        setYRot(actionYaw()); setYBodyRot(actionYaw()); setYHeadRot(actionYaw());

        if (action() == SCRATCH) {
            // The hit flag ensures the strike fires once even if the tick value skips past
            // SCRATCH_HIT.
            if (tick >= SCRATCH_HIT && !hit) { hit = true; scratch(server); }
            if (tick >= SCRATCH_END) finishAttack();
        } else if (action() == STOMP || action() == ROOT_STOMP) {
            boolean rooting = action() == ROOT_STOMP;
            // Telegraph ring at ticks 0, 4, 8, 12, 16 and 20.
            if (tick < STOMP_HIT && tick % 4 == 0) ring(server, STOMP_RADIUS, 0.08, 1);
            // Root stomp also marks the victim's feet with a 16-point circle of radius 0.8 every 3
            // ticks.
            if (rooting && tick < STOMP_HIT && tick % 3 == 0) for (int i = 0; i < 16; ++i) { double a = Math.PI * i / 8; server.sendParticles(GREEN, attackTarget.getX() + Math.cos(a) * 0.8, attackTarget.getY() + 0.10, attackTarget.getZ() + Math.sin(a) * 0.8, 1, 0.0, 0.03, 0.0, 0); }
            // The root is bound after the stomp damage, on the same tick.
            if (tick >= STOMP_HIT && !hit) { hit = true; stomp(server); if (rooting) bindRoot(server); }
            // Shockwave ring grows by 0.5 per tick, from radius 0.5 at tick 22 to 5.0 at tick 31.
            if (tick >= STOMP_HIT && tick < STOMP_HIT + 10) ring(server, (tick - STOMP_HIT + 1) * 0.5, 0.16, 2);
            if (tick >= STOMP_END) finishAttack();
        } else {
            // Every 3 ticks during wind-up, dots are drawn along the locked line from 1 to about
            // 11.8 blocks ahead.
            if (tick < CHARGE_START && tick % 3 == 0) for (double dist = 1.0; dist < 12.0; dist += 0.6) server.sendParticles(GREEN, getX() + chargeDirection.x * dist, getY() + 0.12, getZ() + chargeDirection.z * dist, 1, 0.03, 0.01, 0.03, 0.0);
            // Moves on 20 ticks (28 to 47). Ticks 48 to 63 are recovery.
            if (tick >= CHARGE_START && tick < CHARGE_STOP) charge(server);
            if (tick >= CHARGE_END) finishAttack();
        }
    }

    /**
     * The shared cooldown is armed only if an action was running: 9 to 17 ticks in the root phase,
     * 12 to 20 otherwise.
     */
    private void finishAttack() {
        if (action() != IDLE) cooldown = (rootPhase() ? 9 : 12) + random.nextInt(9);
        entityData.set(ACTION, IDLE); entityData.set(START, -1L); attackTarget = null; getNavigation().stop();
    }

    /**
     * Every root-stomp condition is checked again at strike time, since the target may have moved,
     * died or been rooted during the 22-tick wind-up.
     */
    private void bindRoot(ServerLevel server) {
        if (!(attackTarget instanceof ServerPlayer player) || !valid(player) || distanceToSqr(player) > ROOT_RANGE * ROOT_RANGE || activeRoot() != null || player.hasEffect(RunenwurzTest.rooted())) return;
        EntanglingRootEntity root = new EntanglingRootEntity(RunenwurzTest.ROOT_TYPE, server);
        root.bind(this, player);
        // If the spawn is refused, nothing is recorded and no speed bonus is applied.
        if (!server.addFreshEntity(root)) return;
        activeRoot = root; root.holdPlayer(); setTarget(player);
        // Adds 50% to total movement speed while the root holds: 0.23 becomes 0.345.
        getAttribute(Attributes.MOVEMENT_SPEED).addOrUpdateTransientModifier(new AttributeModifier(ROOT_HUNT, 0.50, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        player.sendSystemMessage(Component.translatable("doom.roots.trapped", 10), true);
    }

    /**
     * Stomps use the heavy rune damage source; scratch and charge use a plain mob attack.
     * Knockback or stun applies only when the damage was accepted. Charge hits stun and cancel
     * horizontal motion instead of knocking back.
     */
    private void impact(ServerLevel server, LivingEntity target, float damage, double knockback, boolean charge) {
        DamageSource source = (action() == STOMP || action() == ROOT_STOMP) ? BossDamage.runeHeavy(this) : damageSources().mobAttack(this);
        if (target.hurtServer(server, source, damage)) {
            Vec3 direction = target.position().subtract(position()).multiply(1, 0, 1).normalize();
            if (charge) {
                target.addEffect(new MobEffectInstance(RunenwurzTest.stun(), STUN_TICKS, 0, false, true, true), this);
                target.setDeltaMovement(0.0, target.getDeltaMovement().y, 0.0);
            } else target.knockback(knockback, -direction.x, -direction.z, source, damage);
        }
    }

    /**
     * A candidate is hit only if it is within 3.8 blocks plus half its width horizontally, inside
     * a vertical band from the boss's feet to 2.8 above, and visible.
     */
    private void scratch(ServerLevel server) {
        Vec3 facing = direction(actionYaw());
        for (LivingEntity candidate : server.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(SCRATCH_REACH, 0.25, SCRATCH_REACH), this::valid)) {
            Vec3 delta = candidate.position().subtract(position()).multiply(1, 0, 1);
            double distance = delta.length();
            if (distance > SCRATCH_REACH + candidate.getBbWidth() / 2 || candidate.getY() > getY() + 2.8 || candidate.getBoundingBox().maxY < getY() || !hasLineOfSight(candidate)) continue;
            // Only targets within a 120 degree arc in front are hit.
            if (distance > 0.01D && delta.normalize().dot(facing) < Math.cos(Math.toRadians(60))) continue;
            impact(server, candidate, SCRATCH_DAMAGE, 0.45, false);
        }
        playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 1.4F, 0.55F);
        // Visual fan of 11 points from -60 to +60 degrees at radius 3.
        for (int degree = -60; degree <= 60; degree += 12) { Vec3 v = direction(actionYaw() + degree); server.sendParticles(GREEN, getX() + v.x * 3.0, getY() + 1.15, getZ() + v.z * 3.0, 3, 0.08, 0.18, 0.08, 0.0); }
    }

    /**
     * Hits anything within a 5-block horizontal circle whose feet are no more than 1.25 above the
     * boss and whose top is no more than 0.3 below it.
     */
    private void stomp(ServerLevel server) {
        for (LivingEntity candidate : server.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(STOMP_RADIUS, 1.0, STOMP_RADIUS), this::valid)) {
            double dx = candidate.getX() - getX();
            double dz = candidate.getZ() - getZ();
            if (dx * dx + dz * dz <= STOMP_RADIUS * STOMP_RADIUS
                && candidate.getY() <= getY() + 1.25 && candidate.getBoundingBox().maxY >= getY() - 0.30 && hasLineOfSight(candidate)) impact(server, candidate, STOMP_DAMAGE, 1.0, false);
        }
        playSound(SoundEvents.GENERIC_EXPLODE.value(), 1.1F, 0.6F);
        // Debris takes the look of the block the boss stands on.
        server.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, getBlockStateOn()), getX(), getY() + 0.15, getZ(), 50, 1.4, 0.12, 1.4, 0.12);
    }

    /**
     * 40 points spaced 9 degrees apart around the boss.
     */
    private void ring(ServerLevel server, double radius, double height, int count) { for (int i = 0; i < 40; ++i) { double a = Math.PI * i / 20; server.sendParticles(GREEN, getX() + Math.cos(a) * radius, getY() + height, getZ() + Math.sin(a) * radius, count, 0.025, 0.015, 0.025, 0.0); } }

    /**
     * Blocks in the path are broken first, then the boss moves, then entities swept by that step
     * are struck.
     */
    private void charge(ServerLevel server) {
        Vec3 travel = chargeDirection.scale(CHARGE_SPEED);
        Vec3 start = position();
        // Covers the current box stretched by this tick's travel. The 0.01 nudges keep the floor
        // and the block just above the head out of range when an edge lies on a block boundary.
        AABB sweep = getBoundingBox().expandTowards(travel).inflate(0.06, 0.0, 0.06);
        BlockPos min = BlockPos.containing(sweep.minX, sweep.minY + 0.01, sweep.minZ);
        BlockPos max = BlockPos.containing(sweep.maxX, sweep.maxY - 0.01, sweep.maxZ);
        for (BlockPos blockPosition : BlockPos.betweenClosed(min, max)) {
            // Unloaded positions and positions outside the world border are skipped.
            if (!server.hasChunkAt(blockPosition) || !server.getWorldBorder().isWithinBounds(blockPosition)) continue;
            BlockState state = server.getBlockState(blockPosition);
            // A block breaks only if mobGriefing is on, the position is not portal-protected, the
            // block is tagged, has no block entity and is not unbreakable (destroy speed -1).
            if (server.getGameRules().get(GameRules.MOB_GRIEFING) && !PortalProtectionManager.isProtected(server, blockPosition)
                && state.is(CHARGE_BREAKABLE) && !state.hasBlockEntity() && state.getDestroySpeed(server, blockPosition) >= 0.0F) {
                // false means no drops.
                server.destroyBlock(blockPosition, false, this);
            }
        }
        // SELF movement still collides, so unbreakable walls stop the charge. The pre-move box is
        // kept so the search covers the whole step.
        AABB oldBox = getBoundingBox(); move(MoverType.SELF, travel); setDeltaMovement(0, getDeltaMovement().y, 0); Vec3 end = position();
        // Sort to hit nearest target first, so remembered results are independent of entity storage order.
        List<LivingEntity> candidates = server.getEntitiesOfClass(LivingEntity.class, oldBox.minmax(getBoundingBox()).inflate(0.25), this::valid);
        candidates.sort(Comparator.comparingDouble(e -> e.distanceToSqr(start)));
        for (LivingEntity candidate : candidates) {
            if (chargeHits.contains(candidate.getUUID())) continue;
            // The victim's box is widened by half the boss width plus 0.15 and raised by 0.4. The
            // step is then tested as a segment at chest height: a hit needs the segment to start
            // inside the box or cross it, plus line of sight.
            AABB body = candidate.getBoundingBox().inflate(getBbWidth() / 2 + 0.15, 0.40, getBbWidth() / 2 + 0.15);
            Vec3 a = start.add(0, 1.0, 0), b = end.add(0, 1.0, 0);
            if (!body.contains(a) && body.clip(a, b).isEmpty() || !hasLineOfSight(candidate)) continue;
            impact(server, candidate, CHARGE_DAMAGE, 0.0, true); chargeHits.add(candidate.getUUID());
        }
        server.sendParticles(GREEN, getX(), getY() + 0.6, getZ(), 8, 0.8, 0.5, 0.8, 0.02);
        // Footstep sound every fourth tick of the charge.
        if (tickCount % 4 == 0) playSound(SoundEvents.IRON_GOLEM_STEP, 0.8F, 0.7F);
    }

    @Override public void startSeenByPlayer(ServerPlayer player) { super.startSeenByPlayer(player); if (!entityTags().contains("gateway_of_doom_mob")) bossBar.addPlayer(player); }
    @Override public void stopSeenByPlayer(ServerPlayer player) { super.stopSeenByPlayer(player); bossBar.removePlayer(player); }
    /**
     * Root and bar cleanup run for every removal reason, death included.
     */
    @Override public void remove(RemovalReason reason) { clearRoot(); bossBar.removeAllPlayers(); super.remove(reason); }
    @Override protected SoundEvent getHurtSound(DamageSource source) { return SoundEvents.BASALT_HIT; }
    /**
     * Two layered hurt sounds with slightly random pitch.
     */
    @Override protected void playHurtSound(DamageSource source) {
        playSound(getHurtSound(source), 1.15F, 0.65F + random.nextFloat() * 0.12F);
        playSound(SoundEvents.NETHER_WOOD_HIT, 0.85F, 0.70F + random.nextFloat() * 0.15F);
    }
    @Override protected SoundEvent getDeathSound() { return SoundEvents.IRON_GOLEM_DEATH; }
    @Override protected Component getTypeName() { return Component.translatable("entity.gateway_of_doom.runeroot"); }

    /**
     * Claims MOVE and LOOK so stroll and look goals yield. It stays active while an action runs or
     * a valid target exists, and ticks every game tick.
     */
    private final class CombatGoal extends Goal {
        private int pathRefresh, decisionTicks;
        CombatGoal() { setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK)); }
        @Override public boolean canUse() { return action() != IDLE || valid(getTarget()); }
        @Override public boolean canContinueToUse() { return canUse(); }
        @Override public boolean requiresUpdateEveryTick() { return true; }
        @Override public void stop() { getNavigation().stop(); }
        @Override public void tick() {
            // Nothing is decided while an action is running; tick() drives it.
            reviewCombatTarget();
            if (action() != IDLE) return;
            LivingEntity target = getTarget(); if (!valid(target)) return;
            getLookControl().setLookAt(target, 20.0F, 20.0F); double distance = distanceTo(target);
            // decisionTicks only counts down while the shared cooldown is zero, then rerolls to 6
            // to 12 ticks.
            if (cooldown == 0 && --decisionTicks <= 0) {
                decisionTicks = 6 + random.nextInt(7);
                // Tried in order: root stomp, then charge at 4.5 to 20 blocks (70%, or 85% in root
                // phase), then stomp, then scratch. A refused startAttack falls through to the
                // next option.
                if (rootPhase() && activeRoot() == null && distance <= ROOT_RANGE && onGround() && hasLineOfSight(target) && startAttack(ROOT_STOMP, target)) return;
                if (distance >= 4.5 && distance <= 20.0 && onGround() && hasLineOfSight(target)
                    && random.nextFloat() < (rootPhase() ? 0.85F : 0.70F) && startAttack(CHARGE, target)) return;
                // Two or more visible valid players within 5 blocks, the target included, force
                // the stomp instead of a coin flip.
                boolean crowd = level().getEntitiesOfClass(Player.class, getBoundingBox().inflate(5.0), p -> valid(p) && distanceToSqr(p) <= 25.0 && hasLineOfSight(p)).size() >= 2;
                if (distance <= STOMP_RADIUS && onGround() && hasLineOfSight(target) && (crowd || random.nextFloat() < 0.50F) && startAttack(STOMP, target)) return;
                if (distance <= SCRATCH_REACH && hasLineOfSight(target) && startAttack(SCRATCH, target)) return;
            }
            // Holds position within 3 blocks. Otherwise it re-paths every 6 ticks, at 1.15 speed
            // in the root phase.
            if (distance <= 3.0) getNavigation().stop(); else if (--pathRefresh <= 0) { getNavigation().moveTo(target, rootPhase() ? 1.15 : 1.0); pathRefresh = 6; }
        }
    }

    /**
     * Persists the four cooldowns and the awakened flag under prefixed keys.
     */
    @Override public void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putInt("GatewayBossStateVersion", 1);
        output.putInt("GatewayBoss_cooldown", cooldown); output.putInt("GatewayBoss_stompCooldown", stompCooldown);
        output.putInt("GatewayBoss_chargeCooldown", chargeCooldown); output.putInt("GatewayBoss_rootCooldown", rootCooldown);
        output.putBoolean("GatewayBoss_awakened", awakened);
    }

    /**
     * Each cooldown is clamped to 0 to 72000, and a missing key keeps the current value. A missing
     * awakened flag reads as false.
     */
    @Override public void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        cooldown = Math.max(0, Math.min(72000, input.getIntOr("GatewayBoss_cooldown", cooldown)));
        stompCooldown = Math.max(0, Math.min(72000, input.getIntOr("GatewayBoss_stompCooldown", stompCooldown)));
        chargeCooldown = Math.max(0, Math.min(72000, input.getIntOr("GatewayBoss_chargeCooldown", chargeCooldown)));
        rootCooldown = Math.max(0, Math.min(72000, input.getIntOr("GatewayBoss_rootCooldown", rootCooldown)));
        awakened = input.getBooleanOr("GatewayBoss_awakened", false);
    }
}
