/*
 * Holds a living victim in place until the web itself has taken three qualifying hits, then frees
 * it with a short slowness effect. The static trap method checks the victim and whether a nearby
 * web already records its UUID. It then spawns the web at the victim's position, applies the hold
 * and sends a message. On each server tick the web looks up its victim again if needed. It
 * discards itself when the victim is dead, removed, in another level, spectating or in creative,
 * and otherwise reapplies the hold. Fiery webs also burn the victim. The hit count and the fiery
 * flag are synced to clients and saved.
 */
package de.selrivik.gateway_of_doom.entity;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Spinnennetz: haelt sein Opfer fest, bis es dreimal angegriffen wurde.
 * Eigene Entity an der Position des Opfers – verschwindet mit ihm und ist hitbar.
 */
public final class SpiderWebEntity extends Entity {
    /**
     * HITS counts up from 0, and the web breaks on the accepted hit that makes it reach this
     * value.
     */
    public static final int REQUIRED_HITS = 3;
    public static final int SLOWNESS_TICKS = 200;

    /**
     * A fixed modifier id lets hold avoid stacking the modifier and lets releaseMovement remove
     * exactly this one.
     */
    private static final Identifier WEB_HOLD_ID =
            Identifier.fromNamespaceAndPath("gateway_of_doom", "spider_web_hold");
    private static final EntityDataAccessor<Integer> HITS =
            SynchedEntityData.defineId(SpiderWebEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> FIERY =
            SynchedEntityData.defineId(SpiderWebEntity.class, EntityDataSerializers.BOOLEAN);
    /** Brennt-Intervall der flammenverstaerkten Art, in Ticks. */
    public static final int FIRE_INTERVAL = 20;
    /** Schaden pro Brenn-Takt (ein halbes Herz). */
    public static final float FIRE_DAMAGE = 1f;

    /**
     * The live reference is not saved, so after a reload it stays null until tick finds the entity
     * again through victimId.
     */
    private LivingEntity victim;
    private UUID victimId;
    /**
     * Long.MIN_VALUE never equals a real game time, so the first hit always passes the
     * once-per-tick check.
     */
    private long lastHitTick = Long.MIN_VALUE;

    public SpiderWebEntity(EntityType<? extends SpiderWebEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /** Ist das Opfer schon in einem Netz gefangen? */
    public static boolean isTrapped(ServerLevel level, LivingEntity victim) {
        // Only webs whose box lies within the victim's bounding box grown by 3 blocks are
        // searched, and a web counts only if its saved victimId matches the victim's UUID.
        return !level.getEntitiesOfClass(SpiderWebEntity.class,
                victim.getBoundingBox().inflate(3),
                web -> !web.isRemoved() && victim.getUUID().equals(web.victimId)).isEmpty();
    }

    /** Faengt das Opfer; {@code false} wenn dort schon ein Netz haengt. */
    public static boolean trap(ServerLevel level, LivingEntity victim) {
        return trap(level, victim, false);
    }

    /** Faengt das Opfer in ein normales oder flammenverstaerktes Netz. */
    public static boolean trap(ServerLevel level, LivingEntity victim, boolean fiery) {
        // The same false result covers both an ineligible victim and one that is already trapped,
        // so callers cannot tell the two apart.
        if (!victim.isAlive() || victim.isSpectator() || victim.isPassenger()
                || (victim instanceof Player p && p.isCreative())
                || isTrapped(level, victim)) {
            return false;
        }
        SpiderWebEntity web = new SpiderWebEntity(ModEntities.SPIDER_WEB, level);
        // The flag is set before spawning, so the web already carries it when it enters the level.
        web.entityData.set(FIERY, fiery);
        web.victim = victim;
        web.victimId = victim.getUUID();
        // This spawn point is the anchor that hold keeps pulling the victim back to.
        web.setPos(victim.position());
        if (!level.addFreshEntity(web)) {
            return false;
        }
        // The hold and the message come only after a successful spawn, so a rejected spawn leaves
        // the victim's speed untouched.
        web.hold();
        web.message(web.trappedMessage());
        return true;
    }

    public boolean isFiery() {
        return this.entityData.get(FIERY);
    }

    private String trappedMessage() {
        return this.isFiery() ? "doom.web.fiery_trapped" : "doom.web.trapped";
    }

    public int hitsRemaining() {
        // For example, 1 recorded hit gives 3 - 1 = 2. The max keeps the result at 0 or above, and
        // message shows this count to the player.
        return Math.max(0, REQUIRED_HITS - this.entityData.get(HITS));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(HITS, 0);
        builder.define(FIERY, false);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        input.getString("Victim").ifPresent(s -> {
            try {
                this.victimId = UUID.fromString(s);
            } catch (IllegalArgumentException ignored) {
            }
        });
        // The clamp keeps a loaded web at 0 to 2 hits, so it always needs at least one more hit; a
        // saved 5 becomes 2.
        this.entityData.set(HITS, Math.clamp(input.getIntOr("Hits", 0), 0, REQUIRED_HITS - 1));
        this.entityData.set(FIERY, input.getBooleanOr("Fiery", false));
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        if (this.victimId != null) {
            output.putString("Victim", this.victimId.toString());
        }
        output.putInt("Hits", this.entityData.get(HITS));
        output.putBoolean("Fiery", this.isFiery());
    }

    @Override
    public boolean isPickable() {
        // Being pickable and attackable while alive is what lets players aim at the web and hit
        // it, which feeds hurtServer.
        return !this.isRemoved();
    }

    @Override
    public boolean isAttackable() {
        return !this.isRemoved();
    }

    /** Auf dem Client nur bestaetigen: der Schaden (und damit das Rausbrechen) laeuft komplett serverseitig. */
    @Override
    public boolean hurtClient(DamageSource source) {
        return true;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Zero or negative damage never counts as a hit.
        if (this.isRemoved() || amount <= 0f) {
            return false;
        }
        // Nur Spieler-/Mob-Hits zaehlen, nicht Umgebungsschaden am Netz.
        if (!(source.getEntity() instanceof LivingEntity attacker) || attacker.isSpectator()) {
            return false;
        }
        // Pro Tick hoechstens ein Treffer.
        if (this.lastHitTick == level.getGameTime()) {
            return false;
        }
        this.lastHitTick = level.getGameTime();
        this.entityData.set(HITS, this.entityData.get(HITS) + 1);
        this.playSound(SoundEvents.WOOL_BREAK, 0.8f, 1.25f);
        if (this.hitsRemaining() == 0) {
            releaseMovement();
            if (this.victim != null && this.victim.isAlive()) {
                this.victim.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, SLOWNESS_TICKS, 0));
            }
            message("doom.web.freed");
            this.discard();
        } else {
            // Below three hits the victim is reminded of the updated count.
            message(this.trappedMessage());
        }
        return true;
    }

    private void message(String key) {
        // Only players get text; the true flag shows it in the action bar rather than in chat.
        if (this.victim instanceof ServerPlayer player) {
            player.sendSystemMessage(Component.translatable(key, this.hitsRemaining()), true);
        }
    }

    private void hold() {
        // Bewegung des Opfers sperren und es an der Position des Netzes halten.
        AttributeInstance speed = this.victim.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null && !speed.hasModifier(WEB_HOLD_ID)) {
            // ADD_MULTIPLIED_TOTAL with -1.0 multiplies the final speed by (1 - 1) = 0. Being
            // transient, the modifier is not saved with the victim.
            speed.addTransientModifier(new AttributeModifier(WEB_HOLD_ID, -1.0,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
        this.victim.setDeltaMovement(0.0, 0.0, 0.0);
        this.victim.fallDistance = 0;
        // 0.0009 is 0.03 squared, so the victim is teleported back only after drifting more than
        // 0.03 blocks.
        if (this.victim.position().distanceToSqr(this.position()) > 0.0009) {
            this.victim.teleportTo(this.getX(), this.getY(), this.getZ());
        }
        if (this.victim instanceof Mob mob) {
            // Mobs also lose their current path, so they do not keep trying to walk away.
            mob.getNavigation().stop();
        }
    }

    private void releaseMovement() {
        if (this.victim != null) {
            AttributeInstance speed = this.victim.getAttribute(Attributes.MOVEMENT_SPEED);
            if (speed != null) {
                // The modifier is removed by id, so any other speed modifiers on the victim stay
                // in place.
                speed.removeModifier(WEB_HOLD_ID);
            }
        }
    }

    @Override
    public void tick() {
        super.tick();
        // A flame is drawn every third tick. The angle grows by 2.4 rad per tick and the height
        // cycles from 0.15 to 1.35, which traces a rising spiral of flames.
        if (this.level().isClientSide() && this.isFiery() && !this.isRemoved() && this.tickCount % 3 == 0) {
            double angle = this.tickCount * 2.4;
            this.level().addParticle(ParticleTypes.FLAME,
                    this.getX() + Math.cos(angle) * 0.5,
                    this.getY() + 0.15 + (this.tickCount % 16) * 0.08,
                    this.getZ() + Math.sin(angle) * 0.5,
                    0.0, 0.01, 0.0);
        }
        // From here on, only the server runs the logic, and only when a victim UUID is known.
        if (this.isRemoved() || !(this.level() instanceof ServerLevel level) || this.victimId == null) {
            return;
        }
        if (this.victim == null) {
            // This re-links the web to its victim after a reload, when only the UUID survived.
            Entity found = level.getEntity(this.victimId);
            if (found instanceof LivingEntity living) {
                this.victim = living;
            }
        }
        if (this.victim == null || !this.victim.isAlive() || this.victim.isRemoved()
                || this.victim.level() != level || this.victim.isSpectator()
                || (this.victim instanceof Player p && p.isCreative())) {
            this.discard();
            return;
        }
        hold();
        // With FIRE_INTERVAL 20 this is once a second at 20 ticks per second, each time 1 point of
        // fire damage.
        if (this.isFiery() && this.tickCount % FIRE_INTERVAL == 0) {
            this.victim.hurtServer(level, this.damageSources().inFire(), FIRE_DAMAGE);
        }
    }

    @Override
    public void remove(RemovalReason reason) {
        // The guard releases the movement only on the first removal, whatever path leads to
        // remove.
        if (!this.isRemoved()) {
            releaseMovement();
        }
        super.remove(reason);
    }
}
