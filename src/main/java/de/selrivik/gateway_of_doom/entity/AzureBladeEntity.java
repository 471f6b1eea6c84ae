/*
 * Runs a boss monster as a server-side action state machine. A goal picks an attack, and begin()
 * stamps the action id, start game time and facing yaw into synced data; tick() then drives
 * movement and hit timing from the ticks elapsed since that start until endTick() or a guard calls
 * finish(). Falling health moves it through phases 1 to 3, and each new phase opens with a stretch
 * of invulnerability. From phase 2 it summons phantom copies of the same class, linked to it by
 * UUID through RoninPhantoms; they mirror its whirl from flank positions and vanish after a few
 * hits. Targets are chosen by scoring nearby players.
 */
package de.selrivik.gateway_of_doom.entity;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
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
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class AzureBladeEntity extends Monster implements BossCombatTarget {
    /**
     * Action ids kept in the synced ACTION value; IDLE means no action is running and actionTick()
     * returns -1.
     */
    public static final int IDLE = 0;
    public static final int SLASH = 1;
    public static final int DASH = 2;
    public static final int WHIRL = 3;
    public static final int SUMMON = 4;
    public static final int THROW = 5;
    public static final int PARRY = 6;
    public static final int DODGE = 7;
    public static final int TRANSITION = 8;
    public static final int WHIRL_PREP = 9;
    /**
     * The constants from here on are tick counts measured from the synced START time, not action
     * ids; SLASH_HIT shares the value 9 with WHIRL_PREP only by coincidence.
     */
    public static final int TRANSITION_END = 50;
    public static final int SLASH_HIT = 9;
    public static final int DASH_START = 12;
    public static final int DASH_HIT = 18;
    public static final int SUMMON_HIT = 16;
    public static final int STAR_RELEASE = 14;
    public static final int WHIRL_START = 12;
    /**
     * Whirl motion and damage pulses run from tick 12 up to tick 111. With a 12-tick interval the
     * pulse index runs from (12-12)/12 = 0 to (111-12)/12 = 8, giving nine strikes; the action
     * then idles until WHIRL_END.
     */
    public static final int WHIRL_STOP = 112;
    public static final int WHIRL_END = 124;
    public static final int WHIRL_INTERVAL = 12;
    /**
     * Horizontal blocks per tick moved toward the facing yaw while the whirl is active.
     */
    public static final double WHIRL_SPEED = 0.156;
    public static final int WHIRL_PREP_END = 40;
    private static final TagKey<Block> WHIRL_BREAKABLE = TagKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("gateway_of_doom", "ronin_whirl_breakable"));
    private static final ResourceKey<DamageType> WHIRL_DAMAGE = ResourceKey.create(Registries.DAMAGE_TYPE, Identifier.fromNamespaceAndPath("gateway_of_doom", "azure_whirl"));
    /**
     * Synced so the client can animate: START holds the game time the action began, which lets
     * both sides compute the same actionTick().
     */
    private static final EntityDataAccessor<Integer> ACTION = SynchedEntityData.defineId(AzureBladeEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Long> START = SynchedEntityData.defineId(AzureBladeEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Float> YAW = SynchedEntityData.defineId(AzureBladeEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> PHASE = SynchedEntityData.defineId(AzureBladeEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> PHANTOM = SynchedEntityData.defineId(AzureBladeEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Shown only on the non-phantom instance and hidden whenever the entity carries the
     * gateway_of_doom_mob tag.
     */
    private final ServerBossEvent bossBar = new ServerBossEvent(UUID.randomUUID(), Component.translatable("entity.gateway_of_doom.azure_ronin"), BossEvent.BossBarColor.BLUE, BossEvent.BossBarOverlay.PROGRESS);
    /**
     * UUIDs of this owner's phantoms; the shown code adds entries only on the owner. The list is
     * not written to save data, so phantoms re-add themselves from their own tick after a reload.
     */
    private final ArrayList<UUID> copies = new ArrayList<>();
    /**
     * Accumulated recent damage from one player and the game time it was last updated;
     * threatValue() decays it from that time.
     */
    private record Threat(double damage, long time) {}
    private final Map<UUID, Threat> threats = new HashMap<>();
    private UUID ownerId;
    /**
     * actionTarget is the entity the running action is aimed at; combatFocus is the longer-lived
     * choice made by target review.
     */
    private LivingEntity actionTarget;
    private LivingEntity combatFocus;
    private long nextTargetReview;
    /**
     * Starts far in the past so the first review is not held by the 60- and 100-tick windows
     * measured from the last switch.
     */
    private long lastTargetSwitch = -1000L;
    private int recovery;
    /**
     * Nonzero starting cooldowns delay the first dash by 70 ticks and the first whirl by 100.
     */
    private int dashCooldown = 70;
    private int whirlCooldown = 100;
    private int phantomCooldown;
    private int starCooldown;
    /**
     * Hits a phantom can absorb before dissolving; spawnCopies() sets 2 or 3 and loading clamps it
     * to 1..3.
     */
    private int phantomHits = 3;
    /**
     * Bit 1 marks that the current action's single hit, summon or throw has already fired; begin()
     * clears it.
     */
    private int hitMask;
    /**
     * Index of the last whirl pulse that struck; -1 lets pulse 0 fire on tick WHIRL_START.
     */
    private int whirlPulse = -1;
    /**
     * START value of the owner whirl this phantom last copied, so mirrorWhirl() does not restart
     * the same whirl every tick.
     */
    private long mirroredWhirlStart = -1L;
    /**
     * Point a phantom walks to during WHIRL_PREP; null means stand still.
     */
    private Vec3 whirlFlank;
    private int flankPathRefresh;
    private int defenceCooldown;
    /**
     * Sideways unit vector picked by tryDefence() and replayed by the DODGE action for its first
     * ticks.
     */
    private Vec3 dodgeDirection = Vec3.ZERO;

    private final RoninTrapEscape trapEscape = new RoninTrapEscape();
    public static final int DEATH_FADE = 42;
    public static final int DEATH_END = 64;

    /**
     * Null until the first death tick, so it also serves as the flag for the one-time death
     * cleanup.
     */
    private Vec3 deathOrigin;
    private double deathFallSpeed;
    private float deathYaw;

    /**
     * Smoothstep fade from opaque to invisible between DEATH_FADE and DEATH_END. For t = 53: raw =
     * (53-42)/22 = 0.5, and 0.5*0.5*(3-1) = 0.5, so the alpha is 0.5. Any t up to 42 gives 1 and
     * any t from 64 on gives 0.
     */
    public static float deathAlpha(float t) {
        float raw = Math.max(0.0F, Math.min(1.0F, (t - DEATH_FADE) / (DEATH_END - DEATH_FADE)));
        return 1.0F - raw * raw * (3.0F - 2.0F * raw);
    }

    public static boolean deathIsFading(float t) {
        return t > DEATH_FADE;
    }

    /**
     * True only in the moving, damaging window of a whirl, which is the part during which the
     * owner ignores damage.
     */
    private boolean whirlActive() {
        return action() == WHIRL && actionTick(0) >= WHIRL_START && actionTick(0) < WHIRL_STOP;
    }

    @Override
    protected void tickDeath() {
        // Replaces the default death handling. The body is pinned in place and faces its last yaw
        // while sinking under its own controlled fall, then removes itself at DEATH_END.
        ++this.deathTime;
        setDeltaMovement(Vec3.ZERO);
        setNoGravity(true);
        this.fallDistance = 0.0;
        if (!(level() instanceof ServerLevel server)) return;
        // One-time cleanup on the first death tick: cancel the action, drop AI and targets,
        // dissolve the phantoms and hide the boss bar.
        if (this.deathOrigin == null) {
            this.deathOrigin = position();
            this.deathYaw = getYRot();
            finish(false);
            setTarget(null);
            setNoAi(true);
            clearCopies(server);
            this.bossBar.removeAllPlayers();
            this.bossBar.setVisible(false);
        }
        // Resetting to the stored position each tick cancels any push from outside before the
        // self-driven fall is applied.
        setPos(this.deathOrigin);
        // Fall speed grows by 0.08 per airborne tick up to 0.8 and restarts from zero on the
        // ground. From rest it reads 0.08, 0.16, ... and reaches the cap on the tenth tick.
        this.deathFallSpeed = Math.min(0.8, (onGround() ? 0.0 : this.deathFallSpeed) + 0.08);
        move(MoverType.SELF, new Vec3(0, -this.deathFallSpeed, 0));
        this.deathOrigin = position();
        setDeltaMovement(Vec3.ZERO);
        setYRot(this.deathYaw);
        setYBodyRot(this.deathYaw);
        setYHeadRot(this.deathYaw);
        if (this.deathTime >= DEATH_FADE && this.deathTime % 4 == 0)
            server.sendParticles(ParticleTypes.SOUL, getX(), getY() + 0.8, getZ(), 3, 0.35, 0.45, 0.35, 0.015);
        if (this.deathTime >= DEATH_END) remove(Entity.RemovalReason.KILLED);
    }

    /**
     * Gives no experience, never despawns, and sets every equipment slot's drop chance to zero.
     */
    public AzureBladeEntity(EntityType<? extends AzureBladeEntity> entityType, Level level) {
        super(entityType, level);
        this.xpReward = 0;
        setPersistenceRequired();
        for (EquipmentSlot slot : EquipmentSlot.values()) setDropChance(slot, 0.0F);
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes().add(Attributes.MAX_HEALTH, 300).add(Attributes.ATTACK_DAMAGE, 8)
                .add(Attributes.MOVEMENT_SPEED, 0.24).add(Attributes.ARMOR, 4)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.6).add(Attributes.FOLLOW_RANGE, 48)
                .add(Attributes.STEP_HEIGHT, 1.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder data) {
        super.defineSynchedData(data);
        data.define(ACTION, IDLE);
        data.define(START, -1L);
        data.define(YAW, 0.0F);
        data.define(PHASE, 1);
        data.define(PHANTOM, false);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new CombatGoal());
        this.goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.7));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 12.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, 0, true, false, null));
    }

    public int action() {
        return this.entityData.get(ACTION);
    }

    public int phase() {
        return this.entityData.get(PHASE);
    }

    public boolean isPhantom() {
        return this.entityData.get(PHANTOM);
    }

    public float actionYaw() {
        return this.entityData.get(YAW);
    }

    /**
     * Ticks since the action started, plus the render partial tick for smooth client animation; -1
     * while IDLE.
     */
    public float actionTick(float partial) {
        return action() == IDLE ? -1.0F : level().getGameTime() - this.entityData.get(START) + partial;
    }

    /**
     * Tick at which tick() completes an action. SLASH and any id not listed end at 20. TRANSITION
     * and WHIRL_PREP never reach this check, because tick() returns before it for them.
     */
    public static int endTick(int action) {
        return action == PARRY ? 12 : action == DODGE ? 10 : action == DASH ? 30 : action == WHIRL ? WHIRL_END : action == SUMMON ? 32 : action == THROW ? 28 : 20;
    }

    /**
     * Null, dead, removed, spectating, allied, creative-mode players, entities in another level
     * and other blades of this class are all rejected.
     */
    private boolean valid(LivingEntity entity) {
        return entity != null && entity.isAlive() && !entity.isRemoved() && entity.level() == level()
                && !entity.isSpectator() && !(entity instanceof AzureBladeEntity) && !isAlliedTo(entity)
                && !(entity instanceof Player player && player.isCreative());
    }

    /**
     * Used to filter strike victims, adding the GolemStoneEntity.isEnemy check on top of valid().
     */
    private boolean enemy(Entity entity) {
        return entity instanceof LivingEntity living && valid(living) && GolemStoneEntity.isEnemy(this, entity);
    }

    /**
     * 48 blocks matches the FOLLOW_RANGE attribute; a null entity fails through valid().
     */
    private boolean combatCandidate(LivingEntity entity) {
        return valid(entity) && distanceToSqr(entity) <= 48.0 * 48.0;
    }

    /**
     * Stored damage decays exponentially with a 160-tick time constant. For example, 20 damage
     * recorded 80 ticks ago is worth 20 * e^-0.5, about 12.1.
     */
    private double threatValue(Player player, long now) {
        Threat t = this.threats.get(player.getUUID());
        return t == null ? 0.0 : t.damage * Math.exp(-Math.max(0L, now - t.time) / 160.0);
    }

    /**
     * Higher is better. Closeness earns up to 14.4 points plus 6 within 4 blocks, sight adds 3 or
     * costs 18, and threat counts 1.25 times. For a player 10 blocks away in sight with no threat:
     * (18-10)*0.8 + 3 = 9.4.
     */
    private double targetScore(ServerLevel server, Player candidate, long now) {
        double distance = Math.sqrt(distanceToSqr(candidate));
        double score = Math.max(0.0, 18.0 - distance) * 0.8 + (distance <= 4.0 ? 6.0 : 0.0)
                + (hasLineOfSight(candidate) ? 3.0 : -18.0) + threatValue(candidate, now) * 1.25;
        // A phantom partly shares the owner's threat memory and loses 12 points for each owner or
        // sibling copy already targeting the same player, which spreads the group across players.
        if (isPhantom() && this.ownerId != null && server.getEntity(this.ownerId) instanceof AzureBladeEntity owner) {
            score += owner.threatValue(candidate, now) * 0.35;
            if (owner.getTarget() == candidate) score -= 12.0;
            for (UUID id : owner.copies)
                if (server.getEntity(id) instanceof AzureBladeEntity other && other != this && other.isAlive()
                        && other.getTarget() == candidate) score -= 12.0;
        }
        // The current focus gets +4 during the first 100 ticks after a switch and -10 after that,
        // which favors settling in first and rotating later.
        if (candidate == this.combatFocus) score += now - this.lastTargetSwitch < 100 ? 4.0 : -10.0;
        return score;
    }

    /**
     * Records the switch time only when the focus really changes, and holds off the next full
     * review for 20 ticks.
     */
    private void focus(LivingEntity target, long now) {
        if (this.combatFocus != target) this.lastTargetSwitch = now;
        this.combatFocus = target;
        setTarget(target);
        this.nextTargetReview = now + 20;
    }

    @Override
    public void reviewCombatTarget() {
        if (!(level() instanceof ServerLevel server) || !isAlive() || isNoAi() || isPassenger() || GolemStun.isStunned(this))
            return;
        long now = level().getGameTime();
        // While an action runs, the target stays locked to its aim as long as that entity is still
        // a candidate.
        if (action() != IDLE && combatCandidate(this.actionTarget)) {
            setTarget(this.actionTarget);
            return;
        }
        // When the aimed-at entity is lost, directional attacks are cancelled. Whirl, summon,
        // parry and dodge keep running, and tick() retargets them.
        if (action() == SLASH || action() == DASH || action() == THROW) finish(false);
        if (this.combatFocus == null && combatCandidate(getTarget())) focus(getTarget(), now);
        // Before the review time, the existing focus is simply reasserted.
        if (combatCandidate(this.combatFocus) && now < this.nextTargetReview) {
            setTarget(this.combatFocus);
            return;
        }
        // Threat entries are pruned once older than 400 ticks, or when the player is unloaded or
        // no longer a candidate.
        this.threats.entrySet().removeIf(entry -> now - entry.getValue().time > 400
                || !(server.getEntity(entry.getKey()) instanceof Player player && combatCandidate(player)));
        Player best = null;
        double bestScore = -Double.MAX_VALUE;
        for (Player player : server.getEntitiesOfClass(Player.class, getBoundingBox().inflate(48.0), this::combatCandidate)) {
            double score = targetScore(server, player, now);
            if (score > bestScore) {
                best = player;
                bestScore = score;
            }
        }
        // Hysteresis: a focus still in sight is kept unless it was chosen at least 60 ticks ago
        // and the challenger beats it by 6 points. A focus that is not a player counts as 0.
        if (combatCandidate(this.combatFocus) && best != null && best != this.combatFocus
                && hasLineOfSight(this.combatFocus)) {
            double currentScore = this.combatFocus instanceof Player current ? targetScore(server, current, now) : 0.0;
            if (now - this.lastTargetSwitch < 60 || bestScore < currentScore + 6.0) {
                focus(this.combatFocus, now);
                return;
            }
        }
        // Falls back from the best-scoring player to the old focus, then to the goal-assigned
        // target, then to none. focus(null) also clears the target.
        LivingEntity selected = best != null ? best : combatCandidate(this.combatFocus) ? this.combatFocus : combatCandidate(getTarget()) ? getTarget() : null;
        focus(selected, now);
    }

    /**
     * Adds the hit, capped at 20, to the decayed threat, with a total cap of 60. Zeroing
     * nextTargetReview makes the next review rescore at once.
     */
    private void rememberAttacker(DamageSource source, float amount) {
        if (!(source.getEntity() instanceof Player attacker) || !combatCandidate(attacker)) return;
        long now = level().getGameTime();
        double value = Math.min(60.0, threatValue(attacker, now) + Math.min(20.0F, amount));
        this.threats.put(attacker.getUUID(), new Threat(value, now));
        this.nextTargetReview = 0L;
    }

    /**
     * Horizontal circle test plus vertical overlap: the target's top must be above our feet, and
     * its feet no more than 0.4 above our top. Line of sight is also required.
     */
    private boolean near(LivingEntity entity, double range) {
        double dx = entity.getX() - getX(), dz = entity.getZ() - getZ();
        return dx * dx + dz * dz <= range * range && entity.getBoundingBox().maxY > getY()
                && entity.getY() < getBoundingBox().maxY + 0.4 && hasLineOfSight(entity);
    }

    /**
     * atan2(-dx, dz) gives the yaw convention that the rest of the class inverts with (-sin, cos)
     * to get the forward vector.
     */
    private void face(LivingEntity entity) {
        Vec3 d = entity.position().subtract(position());
        this.entityData.set(YAW, (float) Math.toDegrees(Math.atan2(-d.x, d.z)));
    }

    /**
     * Between 6 and 20 blocks away (36 and 400 squared) and in sight.
     */
    private boolean canThrowAt(LivingEntity entity) {
        return valid(entity) && distanceToSqr(entity) >= 36.0 && distanceToSqr(entity) <= 400.0 && hasLineOfSight(entity);
    }

    /**
     * Starts an action. It focuses and faces the target, clears the per-action hit state, stamps
     * START and ACTION, and rolls that action's cooldown. Calling it again for WHIRL after
     * WHIRL_PREP restarts the timeline and rerolls the whirl cooldown.
     */
    private void begin(int action, LivingEntity target) {
        focus(target, level().getGameTime());
        this.actionTarget = target;
        this.hitMask = 0;
        this.whirlPulse = -1;
        face(target);
        this.entityData.set(START, level().getGameTime());
        this.entityData.set(ACTION, action);
        getNavigation().stop();
        if (action == DASH) this.dashCooldown = 90 + getRandom().nextInt(41);
        if (action == WHIRL || action == WHIRL_PREP) this.whirlCooldown = 200 + getRandom().nextInt(41);
        if (action == SUMMON) this.phantomCooldown = 400 + getRandom().nextInt(81);
        if (action == THROW) this.starCooldown = 160 + getRandom().nextInt(61);
        playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 0.8F, action == SUMMON ? 0.6F : 1.1F);
        // The owner pushes a new whirl or whirl prep straight to its loaded copies, so they start
        // on the same tick.
        if ((action == WHIRL || action == WHIRL_PREP) && !isPhantom() && level() instanceof ServerLevel server)
            for (UUID id : this.copies)
                if (server.getEntity(id) instanceof AzureBladeEntity copy && copy.isAlive() && !copy.isRemoved())
                    copy.mirrorWhirl(this);
    }

    /**
     * Keeps a phantom's whirl in step with its owner's. If the owner has stopped whirling, the
     * copy's own mirrored whirl is cancelled; otherwise an unseen owner START triggers a fresh
     * begin.
     */
    private void mirrorWhirl(AzureBladeEntity owner) {
        if (owner.action() != WHIRL && owner.action() != WHIRL_PREP) {
            if ((action() == WHIRL || action() == WHIRL_PREP) && this.mirroredWhirlStart >= 0L) finish(false);
            return;
        }
        // An unchanged START means this owner whirl was already copied.
        long started = owner.entityData.get(START);
        if (this.mirroredWhirlStart == started || isNoAi() || isPassenger() || GolemStun.isStunned(this)) return;
        reviewCombatTarget();
        LivingEntity target = combatCandidate(getTarget()) ? getTarget() : owner.actionTarget;
        if (!combatCandidate(target)) return;
        begin(owner.action(), target);
        // Overwriting START after begin() puts the copy's actionTick() exactly on the owner's
        // timeline, even when the mirror is picked up a tick later.
        this.entityData.set(START, started);
        this.mirroredWhirlStart = started;
        if (owner.action() != WHIRL_PREP || !(level() instanceof ServerLevel server)) return;
        // The slot's parity picks the flank side. An unlisted copy falls back to the low bit of
        // its UUID hash.
        int slot = owner.copies.indexOf(getUUID());
        if (slot < 0) slot = getUUID().hashCode() & 1;
        this.whirlFlank = findWhirlFlank(server, owner, target, slot);
        this.flankPathRefresh = 0;
    }

    /**
     * Recovery blocks new attacks from the goal: 12 ticks after a completed slash (8 in phase 3),
     * 18 after any other completed action, and 4 after an aborted one.
     */
    private void finish(boolean completed) {
        int previous = action();
        this.entityData.set(ACTION, IDLE);
        this.actionTarget = null;
        this.whirlFlank = null;
        getNavigation().stop();
        setDeltaMovement(0.0, getDeltaMovement().y, 0.0);
        this.recovery = completed ? previous == SLASH ? phase() == 3 ? 8 : 12 : 18 : 4;
    }

    /**
     * Phases only go up. With 300 max health and 190 health the ratio is 0.633, which is at most
     * 2/3, so the phase becomes 2. A big hit below 1/3 jumps straight to 3 with a single
     * transition. Clearing the cooldowns makes the new moves available once the transition ends.
     */
    private void updatePhase(ServerLevel server) {
        float ratio = getHealth() / Math.max(1.0F, getMaxHealth());
        int target = ratio <= 1.0F / 3.0F ? 3 : ratio <= 2.0F / 3.0F ? 2 : 1;
        if (target <= phase()) return;
        finish(false);
        this.entityData.set(PHASE, target);
        this.phantomCooldown = 0;
        this.whirlCooldown = 0;
        this.starCooldown = 0;
        this.entityData.set(YAW, getYRot());
        this.entityData.set(ACTION, TRANSITION);
        this.entityData.set(START, level().getGameTime());
        smoke(server);
        playSound(SoundEvents.AMETHYST_BLOCK_RESONATE, 0.8F, 0.8F);
    }

    /**
     * Server order per tick: cooldowns, then phantom upkeep or the owner's phase and boss bar,
     * then the transition freeze, target review, the trap escape check, and finally the running
     * action.
     */
    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel server)) return;
        if (!isAlive() || isRemoved()) {
            clearCopies(server);
            this.bossBar.removeAllPlayers();
            return;
        }
        // Every cooldown counts down once per server tick, including while actions run.
        if (this.recovery > 0) this.recovery--;
        if (this.dashCooldown > 0) this.dashCooldown--;
        if (this.whirlCooldown > 0) this.whirlCooldown--;
        if (this.phantomCooldown > 0) this.phantomCooldown--;
        if (this.starCooldown > 0) this.starCooldown--;
        if (this.defenceCooldown > 0) this.defenceCooldown--;
        // A phantom dissolves when it has no owner id, when RoninPhantoms reports the owner
        // retired or refuses to record it, or when the owner is dead. An owner that is merely not
        // loaded leaves it idle without a target instead.
        if (isPhantom()) {
            if (this.ownerId == null || RoninPhantoms.retired(server, this.ownerId)) {
                dissolve(server);
                return;
            }
            if (!(server.getEntity(this.ownerId) instanceof AzureBladeEntity owner)) {
                finish(false);
                setTarget(null);
                return;
            }
            if (!owner.isAlive() || owner.isRemoved()) {
                dissolve(server);
                return;
            }
            if (!RoninPhantoms.remember(server, this.ownerId, getUUID())) {
                dissolve(server);
                return;
            }
            // Re-links the copy into the owner's unsaved list, for example after a reload.
            if (!owner.copies.contains(getUUID())) owner.copies.add(getUUID());
            this.entityData.set(PHASE, owner.phase());
            mirrorWhirl(owner);
            if (this.tickCount % 8 == 0)
                server.sendParticles(ParticleTypes.SOUL, getX(), getY() + 1.3, getZ(), 2, 0.25, 0.5, 0.25, 0.015);
        } else {
            updatePhase(server);
            this.bossBar.setProgress(getHealth() / Math.max(1.0F, getMaxHealth()));
            this.bossBar.setName(getDisplayName());
            boolean gateway = entityTags().contains("gateway_of_doom_mob");
            this.bossBar.setVisible(!gateway);
            if (gateway) this.bossBar.removeAllPlayers();
        }
        // The transition holds position and yaw for TRANSITION_END ticks and returns before
        // targeting, so no attack can start during it.
        if (action() == TRANSITION) {
            getNavigation().stop();
            setDeltaMovement(0.0, getDeltaMovement().y, 0.0);
            setYRot(actionYaw());
            setYBodyRot(actionYaw());
            setYHeadRot(actionYaw());
            if (this.tickCount % 5 == 0)
                server.sendParticles(ParticleTypes.SOUL, getX(), getY() + 1.0, getZ(), 4, 0.6, 0.8, 0.6, 0.025);
            if (actionTick(0) >= TRANSITION_END) finish(true);
            return;
        }
        // If trapEscape.tick() reports true, the rest of this tick is skipped. It gets
        // finish(false) to cancel the current action.
        reviewCombatTarget();
        if (this.trapEscape.tick(server, this,
                combatCandidate(getTarget()) ? getTarget() : null,
                () -> finish(false))) return;
        if (action() == IDLE) return;
        if (isNoAi() || isPassenger() || GolemStun.isStunned(this)) {
            finish(false);
            return;
        }
        // When the action's target is gone, the action moves to the current target if there is
        // one, or ends.
        if (!combatCandidate(this.actionTarget)) {
            if (!combatCandidate(getTarget())) {
                finish(false);
                return;
            }
            this.actionTarget = getTarget();
        }
        // During prep the owner stands still for 40 ticks and then begins WHIRL itself. A phantom
        // never moves on from prep here; it walks to its flank and picks up WHIRL through
        // mirrorWhirl().
        if (action() == WHIRL_PREP) {
            face(this.actionTarget);
            setYRot(actionYaw());
            setYBodyRot(actionYaw());
            setYHeadRot(actionYaw());
            if (isPhantom()) {
                // Moves while more than 0.6 blocks from the flank (0.36 = 0.6 squared), and
                // repaths every 5 ticks.
                if (this.whirlFlank != null && position().subtract(this.whirlFlank).lengthSqr() > 0.36) {
                    if (--this.flankPathRefresh <= 0) {
                        this.flankPathRefresh = 5;
                        Path flankPath = getNavigation().createPath(BlockPos.containing(this.whirlFlank.x, this.whirlFlank.y, this.whirlFlank.z), 0);
                        if (flankPath != null) getNavigation().moveTo(flankPath, 1.0);
                    }
                } else {
                    getNavigation().stop();
                    setDeltaMovement(0.0, getDeltaMovement().y, 0.0);
                }
            } else {
                getNavigation().stop();
                setDeltaMovement(0.0, getDeltaMovement().y, 0.0);
                if (actionTick(0) >= WHIRL_PREP_END) begin(WHIRL, this.actionTarget);
            }
            return;
        }
        int tick = (int) actionTick(0);
        int action = action();
        // During the whirl, the yaw chases the target by at most 4 degrees a tick. Other actions
        // track only for the first min(6, 12 or 9) = 6 ticks, so the facing is locked before any
        // hit lands.
        if (action == WHIRL && tick < WHIRL_STOP) turnTowards(this.actionTarget, 4.0F);
        else if (tick < Math.min(6, action == DASH ? DASH_START : SLASH_HIT)) face(this.actionTarget);
        setYRot(actionYaw());
        setYBodyRot(actionYaw());
        setYHeadRot(actionYaw());
        getNavigation().stop();
        double radians = Math.toRadians(actionYaw());
        // The dash moves only on ticks 12 to 17 and only with sight. At 0.72 per tick that is up
        // to 4.32 blocks (3.3 for a phantom) if the terrain check allows every step.
        if (action == DASH && tick >= DASH_START && tick < DASH_HIT && hasLineOfSight(this.actionTarget)) {
            double speed = isPhantom() ? 0.55 : 0.72;
            Vec3 dash = new Vec3(-Math.sin(radians) * speed, 0, Math.cos(radians) * speed);
            if (!advanceOnTerrain(dash)) setDeltaMovement(0.0, getDeltaMovement().y, 0.0);
            server.sendParticles(ParticleTypes.SOUL, getX(), getY() + 0.4, getZ(), 2, 0.1, 0.1, 0.1, 0.01);
        } else if (action == WHIRL && tick >= WHIRL_START && tick < WHIRL_STOP) advanceWhirl(server);
        else if (action == DODGE && tick <= 6) {
            if (!BossMovement.step(this, this.dodgeDirection, 0.22)) setDeltaMovement(0.0, getDeltaMovement().y, 0.0);
        } else setDeltaMovement(0.0, getDeltaMovement().y, 0.0);
        // A single hit at tick 9, guarded by bit 1 so the later ticks before the end do not strike
        // again.
        if (action == SLASH && tick >= SLASH_HIT && (this.hitMask & 1) == 0) {
            this.hitMask |= 1;
            strike(server, 2.8, 1.0, false);
        }
        if (action == DASH && tick >= DASH_HIT && (this.hitMask & 1) == 0) {
            this.hitMask |= 1;
            strike(server, 3.1, 1.25, false);
        }
        if (action == WHIRL && tick >= WHIRL_START && tick < WHIRL_STOP) {
            // The pulse index comes from the time into the whirl. Tick 36 gives (36-12)/12 = 2, so
            // pulse 2 strikes once when first reached.
            int pulse = (tick - WHIRL_START) / WHIRL_INTERVAL;
            if (pulse > this.whirlPulse) {
                this.whirlPulse = pulse;
                strike(server, 3.8, 0.5, true);
            }
        }
        // The summon and the throw each fire once, at their release tick; the phase and range
        // checks are redone inside the called methods.
        if (action == SUMMON && tick >= SUMMON_HIT && this.hitMask == 0) {
            this.hitMask = 1;
            spawnCopies(server);
        }
        if (action == THROW && tick >= STAR_RELEASE && this.hitMask == 0) {
            this.hitMask = 1;
            throwStars(server);
        }
        if (tick >= endTick(action)) finish(true);
    }

    /**
     * Turns the synced yaw by at most maxDegrees along the shortest way. From 170 toward -170:
     * (-340) % 360 = -340, plus 360 gives 20, clamped to 4, so the new yaw is 174.
     */
    private void turnTowards(LivingEntity target, float maxDegrees) {
        Vec3 toTarget = target.position().subtract(position());
        float desired = (float) Math.toDegrees(Math.atan2(-toTarget.x, toTarget.z));
        float delta = (desired - actionYaw()) % 360.0F;
        if (delta > 180.0F) delta -= 360.0F;
        if (delta < -180.0F) delta += 360.0F;
        this.entityData.set(YAW, actionYaw() + Math.max(-maxDegrees, Math.min(maxDegrees, delta)));
    }

    /**
     * Moves forward at WHIRL_SPEED along the current yaw but stops within 1.7 blocks horizontally,
     * so the spin stays on top of the target without pushing through it.
     */
    private void advanceWhirl(ServerLevel server) {
        double separation = Math.hypot(this.actionTarget.getX() - getX(), this.actionTarget.getZ() - getZ());
        double nativeYaw = Math.toRadians(actionYaw());
        Vec3 advance = new Vec3(-Math.sin(nativeYaw) * WHIRL_SPEED, 0.0, Math.cos(nativeYaw) * WHIRL_SPEED);
        if (separation <= 1.7) {
            setDeltaMovement(0.0, getDeltaMovement().y, 0.0);
            return;
        }
        clearWhirlPath(server, advance);
        if (!advanceOnTerrain(advance)) setDeltaMovement(0.0, getDeltaMovement().y, 0.0);
    }

    private void clearWhirlPath(ServerLevel server, Vec3 advance) {
        // Only the owner breaks blocks, and only with the mob griefing rule on.
        if (isPhantom() || !server.getGameRules().get(GameRules.MOB_GRIEFING)) return;
        AABB sweep = getBoundingBox().expandTowards(advance);
        if (!server.getWorldBorder().isWithinBounds(sweep)) return;
        // Shrinking the box by 0.001 keeps blocks that only touch its faces out of the scan.
        BlockPos low = BlockPos.containing(sweep.minX + 0.001, sweep.minY + 0.001, sweep.minZ + 0.001);
        BlockPos high = BlockPos.containing(sweep.maxX - 0.001, sweep.maxY - 0.001, sweep.maxZ - 0.001);
        // Nothing is broken unless every block in the sweep is in a loaded chunk.
        for (BlockPos position : BlockPos.betweenClosed(low, high)) if (!server.hasChunkAt(position)) return;
        for (BlockPos position : BlockPos.betweenClosed(low, high)) {
            BlockState state = server.getBlockState(position);
            // Only tagged blocks without block entities and with a non-negative destroy speed
            // qualify. Each is broken without drops, and only if one of its collision boxes really
            // overlaps the sweep.
            if (!state.is(WHIRL_BREAKABLE) || state.hasBlockEntity() || state.getDestroySpeed(server, position) < 0.0F) continue;
            for (AABB shard : state.getCollisionShape(server, position).toAabbs())
                if (shard.move(position.getX(), position.getY(), position.getZ()).intersects(sweep)) {
                    server.destroyBlock(position, false, this);
                    break;
                }
        }
    }

    /**
     * Sets horizontal velocity to the advance only if the step is safe. It refuses while rising or
     * after falling more than 1 block, allows a one-block step up only from the ground with
     * headroom, and needs a sturdy, non-hazard, fluid-free floor under every column. It returns
     * false without moving otherwise.
     */
    private boolean advanceOnTerrain(Vec3 advance) {
        if (!onGround() && (getDeltaMovement().y > 0.0 || this.fallDistance > 1.0)) return false;
        Level world = level();
        AABB candidate = getBoundingBox().move(advance);
        if (!world.getWorldBorder().isWithinBounds(candidate)) return false;
        // The chunk check reaches one block below and above, covering the floor scan and the
        // step-up box.
        for (BlockPos position : BlockPos.betweenClosed(BlockPos.containing(candidate.minX, candidate.minY - 1.0, candidate.minZ),
                BlockPos.containing(candidate.maxX, candidate.maxY + 1.0, candidate.maxZ)))
            if (!world.hasChunkAt(position)) return false;
        double lift = world.noCollision(this, candidate) ? 0.0 : 1.0;
        AABB raised = candidate.move(0.0, lift, 0.0);
        if (raised.minY < world.getMinY() || raised.maxY > world.getMaxY() || !world.noCollision(this, raised)
                || lift > 0.0 && (!onGround() || !world.noCollision(this, getBoundingBox().move(0.0, 1.0, 0.0)))
                || world.containsAnyLiquid(raised)) return false;
        // For raised.minY = 64.0, floor(63.95) = 63, so each column checks blocks 63 and 62 for a
        // sturdy top face.
        int surfaceY = (int) Math.floor(raised.minY - 0.05);
        for (int x = (int) Math.floor(raised.minX + 0.02); x <= (int) Math.floor(raised.maxX - 0.02); ++x)
            for (int z = (int) Math.floor(raised.minZ + 0.02); z <= (int) Math.floor(raised.maxZ - 0.02); ++z) {
                boolean surface = false;
                for (int y = surfaceY; y >= surfaceY - 1; --y) {
                    BlockPos position = BlockPos.containing(x, y, z);
                    BlockState state = world.getBlockState(position);
                    if (hazardous(state) || !state.getFluidState().isEmpty()) return false;
                    if (state.isFaceSturdy(world, position, Direction.UP)) {
                        surface = true;
                        break;
                    }
                }
                if (!surface) return false;
            }
        for (BlockPos position : BlockPos.betweenClosed(BlockPos.containing(raised.minX, raised.minY, raised.minZ),
                BlockPos.containing(raised.maxX, raised.maxY, raised.maxZ)))
            if (hazardous(world.getBlockState(position))) return false;
        setDeltaMovement(advance.x, getDeltaMovement().y, advance.z);
        return true;
    }

    /**
     * Looks for a standing spot 4.2 blocks from the target at 120 degrees to one side of the
     * owner's bearing (slot parity picks the side). Offsets of 0, ±25 and ±50 degrees are tried,
     * at heights from one above the target's feet to two below. It returns null when nothing fits,
     * and the phantom then stands still.
     */
    private Vec3 findWhirlFlank(ServerLevel server, AzureBladeEntity owner, LivingEntity target, int slot) {
        double ownerAngle = Math.atan2(owner.getZ() - target.getZ(), owner.getX() - target.getX());
        for (int adjust : new int[]{0, 25, -25, 50, -50}) {
            double angle = ownerAngle + Math.toRadians((slot % 2 == 0 ? 120 : -120) + adjust);
            double x = target.getX() + Math.cos(angle) * 4.2;
            double z = target.getZ() + Math.sin(angle) * 4.2;
            for (int y = (int) Math.floor(target.getY()) + 1; y >= (int) Math.floor(target.getY()) - 2; --y) {
                Vec3 candidate = new Vec3(x, y, z);
                AABB box = getBoundingBox().move(candidate.subtract(position()));
                if (box.minY <= server.getMinY() || box.maxY >= server.getMaxY() || !server.getWorldBorder().isWithinBounds(box)) continue;
                boolean safe = true;
                for (BlockPos floor : BlockPos.betweenClosed(BlockPos.containing(box.minX + 0.02, y - 0.05, box.minZ + 0.02),
                        BlockPos.containing(box.maxX - 0.02, y - 0.05, box.maxZ - 0.02))) {
                    if (!server.hasChunkAt(floor)) {
                        safe = false;
                        break;
                    }
                    BlockState state = server.getBlockState(floor);
                    if (!state.isFaceSturdy(server, floor, Direction.UP) || !state.getFluidState().isEmpty() || hazardous(state)) safe = false;
                }
                if (!safe || !server.noCollision(this, box) || server.containsAnyLiquid(box)) continue;
                for (BlockPos sample : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
                        BlockPos.containing(box.maxX, box.maxY, box.maxZ))) if (hazardous(server.getBlockState(sample))) safe = false;
                // The spot must not overlap any living entity other than this copy.
                if (!safe || !server.getEntitiesOfClass(LivingEntity.class, box.inflate(0.1), other -> other != this && other.isAlive()).isEmpty()) continue;
                boolean crowded = false;
                for (UUID id : owner.copies)
                    if (server.getEntity(id) instanceof AzureBladeEntity other && other != this && other.whirlFlank != null
                            && other.whirlFlank.subtract(candidate).lengthSqr() < 6.25) crowded = true;
                if (!crowded && getNavigation().createPath(BlockPos.containing(x, y, z), 0) != null) return candidate;
            }
        }
        return null;
    }

    /**
     * Only the owner throws, only from phase 2 on, and the range and sight are rechecked at
     * release. Phase 3 fans three stars at -10, 0 and 10 degrees by rotating the aim vector about
     * the vertical axis. Each star deals half the attack damage: 4 with the base 8.
     */
    private void throwStars(ServerLevel server) {
        if (isPhantom() || phase() < 2 || !canThrowAt(this.actionTarget)) return;
        double yaw = Math.toRadians(actionYaw());
        Vec3 launch = position().add(-Math.sin(yaw) * 0.55, 1.8, Math.cos(yaw) * 0.55);
        Vec3 base = this.actionTarget.getEyePosition().subtract(launch).normalize();
        for (int degrees : phase() == 3 ? new int[]{-10, 0, 10} : new int[]{0}) {
            double spread = Math.toRadians(degrees), cosine = Math.cos(spread), sine = Math.sin(spread);
            AzureStarEntity star = new AzureStarEntity(ModEntities.AZURE_STAR, server);
            star.setOwner(this);
            star.setDamage((float) (getAttributeValue(Attributes.ATTACK_DAMAGE) * 0.5));
            star.setPos(launch);
            star.shoot(base.x * cosine - base.z * sine, base.y, base.x * sine + base.z * cosine, 1.15F, 0.0F);
            server.addFreshEntity(star);
        }
        playSound(SoundEvents.SNOWBALL_THROW, 1.0F, 0.8F);
    }

    /**
     * Slash and dash hit only targets in a forward cone where the cosine to the yaw is at least
     * 0.45, about 63 degrees to each side. The whirl hits all around with its own damage type.
     * With base damage 8 a dash deals 10, and a phantom's dash deals 3.5.
     */
    private void strike(ServerLevel server, double range, double damageScale, boolean whirl) {
        double yaw = Math.toRadians(actionYaw());
        DamageSource source = whirl ? new DamageSource(level().registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(WHIRL_DAMAGE), this) : damageSources().mobAttack(this);
        for (LivingEntity target : server.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(range), this::enemy)) {
            if (!near(target, range)) continue;
            double dx = target.getX() - getX(), dz = target.getZ() - getZ(), length = Math.hypot(dx, dz);
            // A target almost exactly on top of the blade skips the cone test, since its direction
            // is undefined.
            if (!whirl && length > 0.01) {
                double dotX = -Math.sin(yaw), dotZ = Math.cos(yaw);
                if ((dotX * dx + dotZ * dz) / length < 0.45) continue;
            }
            float damage = (float) (getAttributeValue(Attributes.ATTACK_DAMAGE) * damageScale * (isPhantom() ? 0.35 : 1.0));
            target.hurtServer(server, source, damage);
        }
        playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 1.0F, 1.15F);
        // Draws a ring of 24 soul particles at the strike radius.
        if (whirl) for (int i = 0; i < 24; ++i) {
            double angle = Math.PI * 2.0 * i / 24.0;
            server.sendParticles(ParticleTypes.SOUL, getX() + Math.cos(angle) * range, getY() + 0.8, getZ() + Math.sin(angle) * range, 1, 0, 0, 0, 0.015);
        }
    }

    /**
     * Merges the registry's known copies, drops loaded copies that are dead, and fills up to two.
     * Unloaded ids are kept and count toward the two. The loop index is the side, so with one copy
     * left only side 1 is spawned.
     */
    private void spawnCopies(ServerLevel server) {
        if (isPhantom()) return;
        for (UUID id : RoninPhantoms.copies(server, getUUID())) if (!this.copies.contains(id)) this.copies.add(id);
        this.copies.removeIf(id -> server.getEntity(id) instanceof AzureBladeEntity copy && (!copy.isAlive() || copy.isRemoved()));
        for (int side = this.copies.size(); side < 2; ++side) {
            AzureBladeEntity copy = new AzureBladeEntity(ModEntities.AZURE_BLADE, server);
            Vec3 landing = copyLanding(server, copy, side);
            if (landing == null) {
                // A copy with no landing spot is discarded before it is ever added to the level.
                copy.discard();
                continue;
            }
            copy.entityData.set(PHANTOM, true);
            copy.entityData.set(PHASE, phase());
            copy.ownerId = getUUID();
            copy.phantomHits = 2 + getRandom().nextInt(2);
            // One health point; phantomHits, not health, decides when it dies.
            copy.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1.0);
            copy.setHealth(1.0F);
            copy.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(getAttributeValue(Attributes.ATTACK_DAMAGE));
            copy.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(getAttributeValue(Attributes.MOVEMENT_SPEED));
            copy.setPos(landing);
            copy.addTag("gateway_of_doom_no_drops");
            // Registration, listing and the first target review happen only if the level accepts
            // the entity.
            if (server.addFreshEntity(copy)) {
                RoninPhantoms.remember(server, getUUID(), copy.getUUID());
                this.copies.add(copy.getUUID());
                copy.reviewCombatTarget();
                copy.smoke(server);
            }
        }
        smoke(server);
    }

    /**
     * Tries points 2.5 blocks away at an angle taken from the yaw, with side 1 on the opposite
     * side, offset by up to ±60 and then 120 degrees, at heights from one above the feet to two
     * below. It returns the first spot with a sturdy floor, no collision, no liquid or hazard, and
     * no other living entity.
     */
    private Vec3 copyLanding(ServerLevel server, AzureBladeEntity copy, int side) {
        for (int adjust : new int[]{0, 30, -30, 60, -60, 120})
            for (double angle : new double[]{Math.toRadians(actionYaw() + (side == 0 ? 0 : 180) + adjust)}) {
                double x = getX() + Math.cos(angle) * 2.5, z = getZ() + Math.sin(angle) * 2.5;
                for (int y = (int) Math.floor(getY()) + 1; y >= (int) Math.floor(getY()) - 2; --y) {
                    Vec3 candidate = new Vec3(x, y, z);
                    AABB box = copy.getBoundingBox().move(candidate.subtract(copy.position()));
                    if (box.minY <= server.getMinY() || box.maxY >= server.getMaxY()) continue;
                    boolean safe = true;
                    // Shifting right by 4 turns block coordinates into chunk coordinates, flooring
                    // negatives correctly: block -1 falls in chunk -1.
                    for (int chunkX = (int) Math.floor(box.minX) >> 4; chunkX <= ((int) Math.floor(box.maxX) >> 4); ++chunkX)
                        for (int chunkZ = (int) Math.floor(box.minZ) >> 4; chunkZ <= ((int) Math.floor(box.maxZ) >> 4); ++chunkZ)
                            if (!server.hasChunk(chunkX, chunkZ)) safe = false;
                    if (!safe) continue;
                    for (BlockPos floor : BlockPos.betweenClosed(BlockPos.containing(box.minX + 0.02, y - 0.05, box.minZ + 0.02),
                            BlockPos.containing(box.maxX - 0.02, y - 0.05, box.maxZ - 0.02))) {
                        BlockState state = server.getBlockState(floor);
                        if (!state.isFaceSturdy(server, floor, Direction.UP) || !state.getFluidState().isEmpty() || hazardous(state)) safe = false;
                    }
                    if (!safe || !server.getWorldBorder().isWithinBounds(box) || !server.noCollision(copy, box) || server.containsAnyLiquid(box)) continue;
                    for (BlockPos sample : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
                            BlockPos.containing(box.maxX, box.maxY, box.maxZ))) if (hazardous(server.getBlockState(sample))) safe = false;
                    if (!safe || !server.getEntitiesOfClass(LivingEntity.class, box.inflate(0.1), other -> other != copy && other.isAlive()).isEmpty()) continue;
                    return candidate;
                }
            }
        return null;
    }

    /**
     * Blocks that a dash, whirl or landing must never stand on or enter.
     */
    private static boolean hazardous(BlockState state) {
        return state.is(Blocks.MAGMA_BLOCK) || state.is(Blocks.CACTUS) || state.is(Blocks.CAMPFIRE) || state.is(Blocks.SOUL_CAMPFIRE)
                || state.is(Blocks.FIRE) || state.is(Blocks.SOUL_FIRE) || state.is(Blocks.WITHER_ROSE)
                || state.is(Blocks.SWEET_BERRY_BUSH) || state.is(Blocks.POWDER_SNOW);
    }

    private void smoke(ServerLevel server) {
        server.sendParticles(ParticleTypes.SOUL, getX(), getY() + 1.2, getZ(), 24, 0.5, 0.8, 0.5, 0.03);
        server.sendParticles(ParticleTypes.SMOKE, getX(), getY() + 1.0, getZ(), 16, 0.45, 0.7, 0.45, 0.025);
    }

    /**
     * discard() goes through remove() with DISCARDED, which unlinks a phantom from its owner and
     * from RoninPhantoms.
     */
    private void dissolve(ServerLevel server) {
        smoke(server);
        this.bossBar.removeAllPlayers();
        discard();
    }

    /**
     * Retires the owner in RoninPhantoms first, so unloaded copies dissolve on their next tick. It
     * iterates a snapshot because each dissolve() reaches remove(), which deletes that copy's id
     * from this same list.
     */
    private void clearCopies(ServerLevel server) {
        if (isPhantom()) return;
        for (UUID id : RoninPhantoms.copies(server, getUUID())) if (!this.copies.contains(id)) this.copies.add(id);
        RoninPhantoms.retire(server, getUUID());
        for (UUID id : List.copyOf(this.copies))
            if (server.getEntity(id) instanceof AzureBladeEntity copy) copy.dissolve(server);
        this.copies.clear();
    }

    @Override
    public boolean hurtServer(ServerLevel server, DamageSource source, float amount) {
        if (action() == TRANSITION && actionTick(0) < TRANSITION_END && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        boolean protectedWhirl = isPhantom() ? action() == WHIRL_PREP || action() == WHIRL && actionTick(0) < WHIRL_STOP : whirlActive();
        if (protectedWhirl && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        if (amount > 0.0F && tryDefence(server, source, amount)) return false;
        if (!isPhantom()) {
            boolean result = super.hurtServer(server, source, amount);
            if (result) rememberAttacker(source, amount);
            return result;
        }
        if (amount <= 0.0F || !isAlive() || isRemoved()) return false;
        // Damage with no responsible entity, such as the environment, dissolves a phantom at once.
        if (source.getEntity() == null) {
            dissolve(server);
            return true;
        }
        // Hits from other blades of this class, owner or siblings, do not wear down a phantom.
        if (source.getEntity() instanceof AzureBladeEntity) return false;
        if (!super.hurtServer(server, source, 0.01F)) return false;
        rememberAttacker(source, amount);
        this.phantomHits--;
        if (this.phantomHits <= 0) dissolve(server);
        return true;
    }

    /**
     * Only the idle owner on the ground can defend, against a player hitting directly within 4
     * blocks and in sight, and not while the cooldown runs. A roll below 0.2 with the attacker in
     * front (cosine above 0.25) parries. Any other roll below 0.6 sidesteps to a random side, or
     * the other side if blocked. Otherwise the hit goes through.
     */
    private boolean tryDefence(ServerLevel server, DamageSource source, float amount) {
        if (isPhantom() || action() != IDLE || this.defenceCooldown > 0 || !isAlive() || isNoAi()
                || isPassenger() || GolemStun.isStunned(this)
                || !(source.getDirectEntity() instanceof Player attacker) || source.getEntity() != attacker
                || !valid(attacker) || distanceToSqr(attacker) > 16.0 || !hasLineOfSight(attacker) || !onGround()) return false;
        float roll = this.getRandom().nextFloat();
        if (roll >= 0.6F) return false;
        Vec3 toAttacker = attacker.position().subtract(position());
        double yaw = Math.toRadians(getYRot());
        Vec3 facing = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        boolean inFront = toAttacker.multiply(1, 0, 1).normalize().dot(facing) > 0.25;
        if (roll < 0.2F && inFront) {
            begin(PARRY, attacker);
            playSound(SoundEvents.PLAYER_ATTACK_NODAMAGE, 1.0F, 1.3F);
        } else {
            // (z, 0, -x) is the direction to the attacker turned 90 degrees in the horizontal
            // plane.
            Vec3 side = new Vec3(toAttacker.z, 0, -toAttacker.x).normalize();
            if (this.getRandom().nextBoolean()) side = side.scale(-1);
            if (!BossMovement.step(this, side, 0.22)) {
                side = side.scale(-1);
                if (!BossMovement.step(this, side, 0.22)) return false;
            }
            this.dodgeDirection = side;
            begin(DODGE, attacker);
            server.sendParticles(ParticleTypes.CLOUD, getX(), getY() + 0.6, getZ(), 8, 0.3, 0.3, 0.3, 0.025);
        }
        // The cooldown is 28 ticks in phase 1, 24 in phase 2 and 20 in phase 3, plus 0 to 16
        // random ticks.
        this.defenceCooldown = 28 - 4 * (phase() - 1) + this.getRandom().nextInt(17);
        rememberAttacker(source, amount * 0.5F);
        return true;
    }

    @Override
    public boolean doHurtTarget(ServerLevel server, Entity target) {
        if (!isNoAi() && !GolemStun.isStunned(this) && target instanceof LivingEntity living && valid(living) && !this.trapEscape.isEscaping()
                && action() == IDLE && this.recovery == 0 && near(living, 2.8)) begin(SLASH, living);
        return false;
    }

    @Override
    protected boolean shouldDropLoot(ServerLevel level) {
        return false;
    }

    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        // Players are added to the boss bar only for the owner and only outside gateway tagged
        // spawns.
        super.startSeenByPlayer(player);
        if (!isPhantom() && !entityTags().contains("gateway_of_doom_mob")) this.bossBar.addPlayer(player);
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        this.bossBar.removePlayer(player);
    }

    @Override
    public void remove(Entity.RemovalReason removalReason) {
        if (level() instanceof ServerLevel server && (removalReason == Entity.RemovalReason.KILLED || removalReason == Entity.RemovalReason.DISCARDED)) {
            if (isPhantom()) {
                if (this.ownerId != null) {
                    RoninPhantoms.forget(server, this.ownerId, getUUID());
                    if (server.getEntity(this.ownerId) instanceof AzureBladeEntity owner) owner.copies.remove(getUUID());
                }
            } else clearCopies(server);
        }
        this.bossBar.removeAllPlayers();
        super.remove(removalReason);
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource damageSource) {
        return SoundEvents.WITHER_SKELETON_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.WITHER_SKELETON_DEATH;
    }

    @Override
    public void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putInt("BladePhase", phase());
        output.putBoolean("BladePhantom", isPhantom());
        output.putInt("PhantomHits", this.phantomHits);
        output.putInt("PhantomCooldown", this.phantomCooldown);
        output.putInt("StarCooldown", this.starCooldown);
        if (this.ownerId != null) output.putString("PhantomOwner", this.ownerId.toString());
    }

    @Override
    public void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        this.entityData.set(PHASE, Math.max(1, Math.min(3, input.getIntOr("BladePhase", 1))));
        this.entityData.set(PHANTOM, input.getBooleanOr("BladePhantom", false));
        this.phantomHits = Math.max(1, Math.min(3, input.getIntOr("PhantomHits", 3)));
        this.phantomCooldown = Math.max(0, input.getIntOr("PhantomCooldown", 0));
        this.starCooldown = Math.max(0, Math.min(220, input.getIntOr("StarCooldown", 0)));
        try {
            String id = input.getStringOr("PhantomOwner", "");
            this.ownerId = id.isEmpty() ? null : UUID.fromString(id);
        } catch (IllegalArgumentException ignored) {
            this.ownerId = null;
        }
    }

    /**
     * Chooses attacks while the blade is idle and recovered, in priority order: summon, whirl
     * prep, throw, dash, slash. Otherwise it chases the target. It holds the move and look flags
     * so the stroll and look goals stay quiet.
     */
    private final class CombatGoal extends Goal {
        private int pathRefresh;

        CombatGoal() {
            setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            return AzureBladeEntity.this.isAlive() && !AzureBladeEntity.this.isNoAi()
                    && !AzureBladeEntity.this.isPassenger() && !GolemStun.isStunned(AzureBladeEntity.this)
                    && AzureBladeEntity.this.valid(AzureBladeEntity.this.getTarget());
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
            AzureBladeEntity.this.getNavigation().stop();
        }

        @Override
        public void tick() {
            AzureBladeEntity.this.reviewCombatTarget();
            if (AzureBladeEntity.this.action() != IDLE || AzureBladeEntity.this.trapEscape.isEscaping()) return;
            LivingEntity target = AzureBladeEntity.this.getTarget();
            if (!AzureBladeEntity.this.valid(target)) return;
            AzureBladeEntity.this.getLookControl().setLookAt(target, 30.0F, 30.0F);
            if (AzureBladeEntity.this.recovery == 0) {
                // The summon comes first from phase 2, whenever its cooldown is clear and the
                // target is within 28 blocks.
                if (!AzureBladeEntity.this.isPhantom() && AzureBladeEntity.this.phase() >= 2
                        && AzureBladeEntity.this.phantomCooldown == 0 && AzureBladeEntity.this.distanceToSqr(target) < 28.0 * 28.0) {
                    AzureBladeEntity.this.begin(SUMMON, target);
                    return;
                }
                if (!AzureBladeEntity.this.isPhantom() && AzureBladeEntity.this.phase() == 3
                        && AzureBladeEntity.this.whirlCooldown == 0 && AzureBladeEntity.this.near(target, 3.8)) {
                    AzureBladeEntity.this.begin(WHIRL_PREP, target);
                    return;
                }
                if (!AzureBladeEntity.this.isPhantom() && AzureBladeEntity.this.phase() >= 2 && AzureBladeEntity.this.starCooldown == 0
                        && AzureBladeEntity.this.canThrowAt(target)) {
                    AzureBladeEntity.this.begin(THROW, target);
                    return;
                }
                // Phantoms may dash too: from phase 2, 3 to 14 blocks away (9 and 196 squared) and
                // in sight.
                if (AzureBladeEntity.this.phase() >= 2 && AzureBladeEntity.this.dashCooldown == 0
                        && AzureBladeEntity.this.distanceToSqr(target) >= 9.0
                        && AzureBladeEntity.this.distanceToSqr(target) <= 196.0
                        && AzureBladeEntity.this.hasLineOfSight(target)) {
                    AzureBladeEntity.this.begin(DASH, target);
                    return;
                }
                if (AzureBladeEntity.this.near(target, 2.8)) {
                    AzureBladeEntity.this.begin(SLASH, target);
                    return;
                }
            }
            if (!AzureBladeEntity.this.near(target, 2.4) && --this.pathRefresh <= 0) {
                this.pathRefresh = 5;
                Path path = AzureBladeEntity.this.getNavigation().createPath(BlockPos.containing(target.getX(), target.getY(), target.getZ()), 0);
                AzureBladeEntity.this.getNavigation().moveTo(path, AzureBladeEntity.this.phase() == 3 ? 1.12 : 1.0);
            }
        }
    }
}
