// Stand-in for Minecraft's LivingEntity: health, attributes, effects, equipment, damage and death (a monster drops rotten flesh as its loot), a plain living tick.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.core.Holder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public abstract class LivingEntity extends Entity {
    private final Map<Holder<Attribute>, AttributeInstance> attributes;
    private final Map<Holder<MobEffect>, MobEffectInstance> effects = new HashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    protected boolean dead;
    private boolean jumping, usingItem;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    public int deathTime, hurtTime;
    public float yBodyRot, yHeadRot;
    public float xxa, zza;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        attributes = DefaultAttributes.getSupplier(type).createInstances();
        health = getMaxHealth();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    public AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.get(attribute); }

    public double getAttributeValue(Holder<Attribute> attribute) {
        AttributeInstance i = attributes.get(attribute);
        return i != null ? i.getValue() : attribute.value().getDefaultValue();
    }

    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Math.clamp(health, 0, getMaxHealth()); }
    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    /**
     * This is always 0 in this stub, whereas Minecraft returns the absorption health the entity
     * currently holds.
     */
    public float getAbsorptionAmount() { return 0; }
    public boolean isDeadOrDying() { return health <= 0; }
    @Override public boolean isAlive() { return !isRemoved() && !isDeadOrDying(); }
    @Override public EntityDimensions getDimensions(Pose pose) { return super.getDimensions(pose).scale(getScale()); }
    public float getScale() { return (float) getAttributeValue(Attributes.SCALE); }
    public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }
    public void setYHeadRot(float rot) { yHeadRot = rot; }
    public void setYBodyRot(float rot) { yBodyRot = rot; }
    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }
    public void setLastHurtByMob(LivingEntity mob) {
        lastHurtByMob = mob;
        lastHurtByMobTimestamp = tickCount;
    }
    @Override public boolean isPickable() { return !isRemoved(); }
    public int getLastHurtByMobTimestamp() { return lastHurtByMobTimestamp; }
    public boolean canAttack(LivingEntity target) { return target.isAttackable() && target.isAlive(); }
    /**
     * This only checks that both are in the same level, while Minecraft also casts a ray and fails
     * when blocks are in the way.
     */
    public boolean hasLineOfSight(Entity other) { return other.level() == level(); }

    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }
    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }
    public ItemStack getItemInHand(InteractionHand hand) { return hand == InteractionHand.MAIN_HAND ? getMainHandItem() : getOffhandItem(); }
    public void setItemInHand(InteractionHand hand, ItemStack stack) { setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack); }

    public boolean hasEffect(Holder<MobEffect> effect) { return effects.containsKey(effect); }
    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return effects.get(effect); }
    public boolean canBeAffected(MobEffectInstance effect) { return true; }
    public boolean addEffect(MobEffectInstance effect) { return addEffect(effect, null); }

    /**
     * Here a new instance simply replaces any existing one of the same effect, while Minecraft
     * merges them and keeps the stronger or longer one.
     */
    public boolean addEffect(MobEffectInstance effect, Entity source) {
        if (!canBeAffected(effect)) return false;
        effects.put(effect.getEffect(), effect);
        effect.getEffect().value().addAttributeModifiers(this);
        return true;
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        MobEffectInstance old = effects.remove(effect);
        if (old != null) effect.value().removeAttributeModifiers(this);
        return old != null;
    }

    protected void tickEffects() {
        for (Iterator<MobEffectInstance> it = effects.values().iterator(); it.hasNext(); ) {
            MobEffectInstance e = it.next();
            if (!e.tick()) {
                it.remove();
                e.getEffect().value().removeAttributeModifiers(this);
            }
        }
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isRemoved() || isDeadOrDying()) return false;
        if (source.getEntity() instanceof LivingEntity attacker) setLastHurtByMob(attacker);
        hurtTime = 10;
        setHealth(health - amount);
        playHurtSound(source);
        if (isDeadOrDying()) die(source);
        return true;
    }

    public void knockback(double strength, double x, double z, DamageSource source, float damage) {
        strength *= 1 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        if (strength <= 0) return;
        Vec3 push = new Vec3(x, 0, z).normalize().scale(strength);
        Vec3 v = getDeltaMovement();
        setDeltaMovement(v.x / 2 - push.x, onGround() ? Math.min(0.4, v.y / 2 + strength) : v.y, v.z / 2 - push.z);
    }

    public void die(DamageSource source) {
        if (dead) return;
        dead = true;
        if (level() instanceof ServerLevel server) {
            if (shouldDropLoot(server)) dropFromLootTable(server, source, source.getEntity() instanceof net.minecraft.world.entity.player.Player);
            ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(this, source);
        }
    }

    protected boolean shouldDropLoot(ServerLevel level) { return true; }

    /**
     * Any MONSTER-category type drops one rotten flesh here and no other type drops anything, in
     * place of Minecraft's per-type loot tables.
     */
    protected void dropFromLootTable(ServerLevel level, DamageSource source, boolean causedByPlayer) {
        if (getType().getCategory() == MobCategory.MONSTER)
            level.addFreshEntity(new net.minecraft.world.entity.item.ItemEntity(level, getX(), getY(), getZ(), new ItemStack(net.minecraft.world.item.Items.ROTTEN_FLESH)));
    }

    protected void tickDeath() {
        if (++deathTime >= 20 && !isRemoved()) remove(RemovalReason.KILLED);
    }

    protected void playHurtSound(DamageSource source) {
        SoundEvent sound = getHurtSound(source);
        if (sound != null) playSound(sound, 1, 1);
    }

    /**
     * Both sounds are null in this stub, so playHurtSound stays silent, while Minecraft's defaults
     * are the generic hurt and death sounds.
     */
    protected SoundEvent getHurtSound(DamageSource source) { return null; }
    protected SoundEvent getDeathSound() { return null; }

    /**
     * Swinging does nothing here, while Minecraft starts the arm swing and tells nearby clients.
     */
    public void swing(InteractionHand hand) {}
    public void swing(InteractionHand hand, SwingAnimation animation) { swing(hand); }

    public void startUsingItem(InteractionHand hand) { usingItem = true; }
    public void releaseUsingItem() { usingItem = false; }
    public void stopUsingItem() { usingItem = false; }
    public boolean isUsingItem() { return usingItem; }

    public void setJumping(boolean jumping) { this.jumping = jumping; }

    protected void jumpFromGround() {
        Vec3 v = getDeltaMovement();
        setDeltaMovement(v.x, getAttributeValue(Attributes.JUMP_STRENGTH), v.z);
    }

    protected void jumpInLiquid() {
        setDeltaMovement(getDeltaMovement().add(0, 0.04, 0));
    }

    @Override
    public void tick() {
        super.tick();
        if (!isRemoved() && !isDeadOrDying()) aiStep();
    }

    @Override
    public void baseTick() {
        super.baseTick();
        if (hurtTime > 0) hurtTime--;
        tickEffects();
        if (isDeadOrDying()) tickDeath();
    }

    public void aiStep() {
        if (!level().isClientSide()) serverAiStep();
        if (jumping) {
            if (isInWater()) jumpInLiquid();
            else if (onGround()) jumpFromGround();
        }
        travel(new Vec3(xxa, 0, zza));
    }

    protected void serverAiStep() {
    }

    /**
     * Friction is a fixed 0.6 with vertical drag of 0.98 here, instead of Minecraft's friction,
     * which depends on the block underfoot.
     */
    public void travel(Vec3 input) {
        Vec3 v = getDeltaMovement();
        if (input.lengthSqr() > 1.0E-7) {
            double speed = getAttributeValue(Attributes.MOVEMENT_SPEED) * 0.25;
            Vec3 in = input.lengthSqr() > 1 ? input.normalize() : input;
            double sin = Math.sin(Math.toRadians(getYRot())), cos = Math.cos(Math.toRadians(getYRot()));
            v = v.add((in.x * cos - in.z * sin) * speed, 0, (in.z * cos + in.x * sin) * speed);
        }
        if (!isNoGravity() && !onGround()) v = v.add(0, -0.08, 0);
        move(MoverType.SELF, v);
        setDeltaMovement(v.x * 0.6, onGround() ? 0 : v.y * 0.98, v.z * 0.6);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.putFloat("Health", health);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        health = input.getFloatOr("Health", getMaxHealth());
    }
}
