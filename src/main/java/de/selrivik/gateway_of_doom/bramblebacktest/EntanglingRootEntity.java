/*
 * A boss places this entity on a player to pin them until they land REQUIRED_HITS counted melee
 * hits on it. It has no physics and no gravity. bind() links the boss and the victim; after that,
 * each server tick holds the victim in place and discards the root once either side is gone or the
 * victim turns creative or spectator. The hit counter is kept in synched entity data. remove()
 * undoes the root: it clears the rooted effect, tells the victim, and reports back to the owner
 * through rootReleased.
 */
package de.selrivik.gateway_of_doom.bramblebacktest;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public final class EntanglingRootEntity extends Entity {
    /**
     * Counted hits needed to free the victim. hitsRemaining() clamps the result at zero.
     */
    public static final int REQUIRED_HITS = 10;
    /**
     * Hit counter in synched entity data, starting at 0, so clients get its value along with the
     * server.
     */
    private static final EntityDataAccessor<Integer> HITS = SynchedEntityData.defineId(EntanglingRootEntity.class, EntityDataSerializers.INT);
    /**
     * Game tick of each player's last counted hit, keyed by UUID. Entries are only added or
     * overwritten, never removed.
     */
    private final Map<UUID, Long> lastHit = new HashMap<>();
    /**
     * Stays false unless bind() was called; tick() then skips all holding and cleanup logic.
     */
    private boolean boundToBoss;
    private RunenwurzEntity owner;
    private ServerPlayer victim;

    public EntanglingRootEntity(EntityType<? extends EntanglingRootEntity> type, Level level) {
        super(type, level);
        noPhysics = true;
        setNoGravity(true);
    }

    /**
     * Moves the root onto the player; holdPlayer() later snaps the player back to this spot
     * whenever they drift away.
     */
    public void bind(RunenwurzEntity boss, ServerPlayer player) {
        boundToBoss = true;
        owner = boss;
        victim = player;
        setPos(player.position());
    }

    public ServerPlayer trappedPlayer() { return victim; }

    /**
     * Example: after 7 hits it returns 10 - 7 = 3; if the counter ever passes 10 it stays at 0.
     */
    public int hitsRemaining() { return Math.max(0, REQUIRED_HITS - entityData.get(HITS)); }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { builder.define(HITS, 0); }
    @Override protected void readAdditionalSaveData(ValueInput input) {}
    @Override protected void addAdditionalSaveData(ValueOutput output) {}

    /**
     * Pickable and attackable only while not removed, so a player's crosshair and attacks can
     * reach it.
     */
    @Override public boolean isPickable() { return !isRemoved(); }
    @Override public boolean isAttackable() { return !isRemoved(); }
    @Override public boolean hurtClient(DamageSource source) { return true; }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Only a direct melee hit by a non-spectator player counts: the type must be PLAYER_ATTACK
        // and the direct and causing entity must be the same player. Projectiles, indirect damage
        // and amounts of zero or less are rejected.
        if (isRemoved() || amount <= 0.0F || !source.is(DamageTypes.PLAYER_ATTACK)
                || !(source.getDirectEntity() instanceof Player p) || source.getEntity() != p || p.isSpectator()) return false;
        // Only one hit per player and game tick counts
        long now = level.getGameTime();
        // On a player's first hit the map yields null, and Objects.equals handles that without
        // unboxing.
        if (Objects.equals(lastHit.get(p.getUUID()), now)) return false;
        lastHit.put(p.getUUID(), now);
        // The damage amount plays no part; each accepted hit adds exactly one.
        entityData.set(HITS, entityData.get(HITS) + 1);
        burst(level, 8);
        playSound(SoundEvents.WOOD_BREAK, 0.8F, 1.15F);
        // discard() goes through remove(), which frees the victim; on any other hit the victim
        // sees the remaining count on the action bar.
        if (hitsRemaining() == 0) discard();
        else if (victim != null) victim.sendSystemMessage(Component.translatable("doom.roots.progress", hitsRemaining()), true);
        return true;
    }

    /**
     * Keeps the victim pinned: dismounts them and zeroes their motion. The rooted effect lasts 40
     * ticks and is reapplied when missing or every 10 ticks, so it never runs out while held.
     */
    public void holdPlayer() {
        if (victim == null) return;
        victim.stopRiding();
        victim.setDeltaMovement(Vec3.ZERO);
        if (!victim.hasEffect(RunenwurzTest.rooted()) || tickCount % 10 == 0) {
            victim.addEffect(new MobEffectInstance(RunenwurzTest.rooted(), 40, 0, false, true, true), owner);
        }
        // 0.0009 is 0.03 squared, so the victim is teleported only once they drift more than 0.03
        // blocks, not on every tick.
        if (victim.position().distanceToSqr(position()) > 0.0009) victim.teleportTo(getX(), getY(), getZ());
        // Resets fall distance so it does not build up while the victim is held.
        victim.fallDistance = 0.0;
    }

    @Override
    public void tick() {
        super.tick();
        // Client copies do nothing beyond the base tick.
        if (!(level() instanceof ServerLevel s)) return;
        if (!boundToBoss) return;
        if (owner == null || !owner.isAlive() || owner.isRemoved() || owner.level() != s
                || victim == null || !victim.isAlive() || victim.isRemoved()
                || victim.level() != s || victim.isCreative() || victim.isSpectator()) {
            discard();
            return;
        }
        holdPlayer();
        // tickCount is 1 on the first tick, so the spawn burst and sound play once.
        if (tickCount == 1) { burst(s, 28); playSound(SoundEvents.AZALEA_LEAVES_BREAK, 1.0F, 0.6F); }
        // Ambient green dust every 12 ticks, and every 30 ticks an action-bar reminder of the hits
        // still needed.
        if (tickCount % 12 == 0)
            s.sendParticles(new DustParticleOptions(0x62C23C, 0.9F), getX(), getY() + 0.45, getZ(), 4, 0.5, 0.30, 0.5, 0.01);
        if (tickCount % 30 == 0)
            victim.sendSystemMessage(Component.translatable("doom.roots.reminder", hitsRemaining()), true);
    }

    private void burst(ServerLevel s, int amount) {
        s.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.OAK_WOOD.defaultBlockState()),
                getX(), getY() + 0.5, getZ(), amount, 0.6, 0.35, 0.6, 0.08);
    }

    @Override
    public void remove(RemovalReason reason) {
        // The isRemoved() guard makes the cleanup run only once; super.remove() comes last, so the
        // check is still false during cleanup.
        if (!isRemoved()) {
            if (victim != null) {
                victim.removeEffect(RunenwurzTest.rooted());
                victim.sendSystemMessage(Component.translatable("doom.roots.freed"), true);
            }
            if (owner != null) owner.rootReleased(this);
            if (level() instanceof ServerLevel s) burst(s, 24);
        }
        super.remove(reason);
    }
}
