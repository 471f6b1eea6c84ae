/*
 * Runs a wave-combat encounter as a server-ticked entity. It opens over a set number of ticks,
 * spawns configured mob waves and an optional boss wave, and then either completes with rewards or
 * fails with debuffs before shrinking and discarding itself. tick() drives a state machine over
 * GatewayState, and transitionTo resets the shared stateTimer and mirrors the state into synced
 * entity data for clients. Spawns go through spawnOrQueue and attemptSpawn into
 * spawnConfiguredMob. Spawns that fail wait in pendingSpawns and are retried while ACTIVE; if
 * retries stop making progress, the run aborts and the consumed key is refunded. A per-portal
 * profile snapshot fixes the difficulty settings, and all progress, queues, mob IDs and chunk
 * claims are saved and restored, while clients only render particles from synced profile, colour,
 * style, scale and charge data.
 */
package de.selrivik.gateway_of_doom.entity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.selrivik.gateway_of_doom.GatewayDifficulty;
import de.selrivik.gateway_of_doom.Gateway_of_doom;
import de.selrivik.gateway_of_doom.api.GatewayEvents;
import de.selrivik.gateway_of_doom.config.EquipmentEligibility;
import de.selrivik.gateway_of_doom.config.GatewayConfig;
import de.selrivik.gateway_of_doom.config.RandomWaveGenerator;
import de.selrivik.gateway_of_doom.diagnostic.GatewayDiagnosticTest;
import de.selrivik.gateway_of_doom.diagnostic.GatewayTechnicalRules;
import de.selrivik.gateway_of_doom.gateway.GatewayKeyRefund;
import de.selrivik.gateway_of_doom.gateway.GatewayMobHighlight;
import de.selrivik.gateway_of_doom.gateway.GatewayMobSpawnFinder;
import de.selrivik.gateway_of_doom.mixin.MobEntityGoalsAccessor;
import de.selrivik.gateway_of_doom.particle.PortalParticleTint;
import de.selrivik.gateway_of_doom.persistence.GatewaySavedText;
import de.selrivik.gateway_of_doom.portal.PortalStyle;
import de.selrivik.gateway_of_doom.sound.GatewayHeartbeat;
import de.selrivik.gateway_of_doom.sound.ModSounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.hoglin.Hoglin;
import net.minecraft.world.entity.monster.piglin.AbstractPiglin;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * Extends plain Entity, so the portal has no health of its own; hurtServer refuses every damage
 * source and the constructor turns gravity off so it hangs in place.
 */
public class GatewayPortalEntity extends Entity {
    /** Dauer der sichtbaren Aufladung vor einem Wellenstoß. */
    public static final int WAVE_CHARGE_TICKS = 25;
    /**
     * Game time at which the visible wave charge ends, or -1 when no charge is running.
     * updateWaveCharge sets it once per pause, transitionTo clears it, and clients turn it into a
     * 0..1 progress in getWaveChargeProgress.
     */
    private static final EntityDataAccessor<Long> WAVE_CHARGE_END =
            SynchedEntityData.defineId(GatewayPortalEntity.class, EntityDataSerializers.LONG);

    // Portal Zustände
    public static final int CLOSING_TICKS = 40;          // Ticks zum Verschwinden
    /**
     * handleCompleted also waits for the reward queue to empty, so this is a minimum display time,
     * not an exact one.
     */
    public static final int COMPLETED_DISPLAY_TICKS = 100; // 5s Pause bevor portalClosing

    /**
     * Used in portalSoundVolume in place of every per-call volume when the spawn source is
     * "AUTOMATIC"; in Minecraft a volume above 1 widens the distance at which a sound can be
     * heard.
     */
    private static final float AUTOMATIC_SOUND_VOLUME = 8.0F;

    /**
     * Serialises one mob entry of a runtime wave under the keys Type, Count and Settings; Settings
     * is optional and defaults to "{}", so saved entries without it still load.
     */
    private static final Codec<GatewayConfig.WaveEntry> WAVE_ENTRY_CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("Type").forGetter(GatewayConfig.WaveEntry::getMobType),
            Codec.INT.fieldOf("Count").forGetter(GatewayConfig.WaveEntry::getCount),
            GatewaySavedText.FLEXIBLE_CODEC.optionalFieldOf("Settings", "{}")
                    .forGetter(GatewayConfig.WaveEntry::getSettingsJson)
    ).apply(i, (type, count, settings) ->
            new GatewayConfig.WaveEntry(type, count, settings)));

    /**
     * One saved wave is its mob list plus a Timer in seconds; RuntimeWaves uses this codec so a
     * wave set rolled at start-up survives a reload instead of being rolled again.
     */
    private static final Codec<GatewayConfig.WaveData> WAVE_DATA_CODEC = RecordCodecBuilder.create(i -> i.group(
            WAVE_ENTRY_CODEC.listOf().fieldOf("Mobs").forGetter(GatewayConfig.WaveData::getMobs),
            Codec.INT.fieldOf("Timer").forGetter(GatewayConfig.WaveData::getTimeLimitSeconds)
    ).apply(i, GatewayConfig.WaveData::new));

    // Übersetzungsschlüssel
    private static final String TK_TITLE = "gateway_of_doom.bossbar.title";
    private static final String TK_OPENING = "gateway_of_doom.bossbar.opening";
    private static final String TK_PREPARE = "gateway_of_doom.bossbar.prepare";
    /**
     * TK_WAVE receives the one-based wave number and the wave total, TK_REMAINING the remaining
     * mob count, and TK_NEXT_WAVE/TK_NEXT_BOSS the seconds left in the pause.
     */
    private static final String TK_WAVE = "gateway_of_doom.bossbar.wave";
    private static final String TK_BOSS = "gateway_of_doom.bossbar.boss";
    private static final String TK_BOSS_WAVE = "gateway_of_doom.bossbar.boss_wave";
    private static final String TK_REMAINING = "gateway_of_doom.bossbar.remaining";
    private static final String TK_NEXT_WAVE = "gateway_of_doom.bossbar.next_wave";
    private static final String TK_NEXT_BOSS = "gateway_of_doom.bossbar.next_boss";
    private static final String TK_COMPLETED = "gateway_of_doom.bossbar.completed";
    private static final String TK_FAILED = "gateway_of_doom.bossbar.failed";
    private static final String TK_MSG_COMPLETED = "gateway_of_doom.message.completed";
    private static final String TK_MSG_FAILED = "gateway_of_doom.message.failed";

    /**
     * Returns a squared distance so it can be compared with distanceToSqr without a square root;
     * casting to double before multiplying keeps large ranges from overflowing int (50000 * 50000
     * would exceed Integer.MAX_VALUE).
     */
    private double leashRangeSq() {
        int r = config().getLeashRangeBlocks();
        return (double) r * r;
    }

    /**
     * Ordinals are written to saves ("State") and sent to clients (GATEWAY_STATE_ID), so
     * reordering or inserting constants changes the meaning of stored and synced values.
     */
    public enum GatewayState {
        GROWING,          // Öffnungsphase
        WAITING,          // 3s bis erste Welle startet
        ACTIVE,           // Welle läuft / Boss-Welle läuft
        BETWEEN_WAVES,    // Pause zwischen Wellen
        COMPLETED,        // Alle Wellen geschafft
        FAILED,           // Timer abgelaufen oder Spawn fehlgeschlagen
        CLOSING           // Verschwinden
    }


    /**
     * Custom status bytes sent through broadcastEntityEvent; handleEntityEvent consumes these two
     * values before falling back to the superclass, so any vanilla meaning of 101 or 102 is never
     * reached.
     */
    private static final byte WAVE_SURGE_EVENT = (byte) 101;
    private static final byte COLORED_PORTAL_BURST_EVENT = (byte) 102;
    /**
     * Client-side tickCount at which the last wave-surge event arrived; Integer.MIN_VALUE means
     * none yet, for which getWaveSurgeAge reports infinity.
     */
    private int waveSurgeStartTick = Integer.MIN_VALUE;

    // Profil und Farbe werden synchronisiert, damit Clients die kompatible Partikeloberfläche rendern.
    private static final EntityDataAccessor<String> PROFILE_ID =
            SynchedEntityData.defineId(GatewayPortalEntity.class, EntityDataSerializers.STRING);
    /**
     * Packed RGB of the portal; clients tint particles with it and nearestBossColor maps it to the
     * closest boss-bar colour.
     */
    private static final EntityDataAccessor<Integer> COLOR =
            SynchedEntityData.defineId(GatewayPortalEntity.class, EntityDataSerializers.INT);
    /**
     * Style id; it decides which client particles are drawn and, via usesWaveSurge, whether waves
     * get a surge event and a longer minimum pause.
     */
    private static final EntityDataAccessor<String> PORTAL_STYLE =
            SynchedEntityData.defineId(GatewayPortalEntity.class, EntityDataSerializers.STRING);
    // Die gemeinsame Visual-Scale beschreibt den Aufbau vor der Freigabe und den Abbau beim Schließen.
    private static final EntityDataAccessor<Float> PORTAL_SCALE =
            SynchedEntityData.defineId(GatewayPortalEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Ordinal of the server state, mirrored so clients can tell, for example, that a wave is
     * ACTIVE for the witch particles.
     */
    private static final EntityDataAccessor<Integer> GATEWAY_STATE_ID =
            SynchedEntityData.defineId(GatewayPortalEntity.class, EntityDataSerializers.INT);

    // Zustandsautomat
    private GatewayState state = GatewayState.GROWING;
    /**
     * Ticks since the last transitionTo; tick() increments it before the state handler runs, so a
     * handler first sees the value 1 after a transition.
     */
    private int stateTimer = 0;
    /**
     * Zero-based index into runtimeWaves; the boss bar shows it plus one. It is not advanced for
     * the boss wave, so it stays on the last regular wave.
     */
    private int currentWave = 0;
    /**
     * Counts only ACTIVE ticks in which every tracked mob is resolved and no spawn is pending, so
     * the time limit is paused while spawns are being retried.
     */
    private int waveTimerTicks = 0;
    private int currentWaveTimeLimitTicks = 0;
    /**
     * Mobs actually spawned in the current batch; added to pendingSpawnCount it gives the expected
     * total that drives the bar progress.
     */
    private int totalMobsInWave = 0;

    /**
     * 200 ticks (10 seconds) of retries without a single successful spawn, or of tracked mobs that
     * cannot be found, abort the run as a spawn failure.
     */
    private static final int SPAWN_RETRY_GRACE_TICKS = 200;
    private static final int SPAWN_RETRY_INTERVAL_TICKS = 20;
    /**
     * Caps spawn attempts both per retry tick and for the whole initial batch, because
     * initialSpawnAttempts is shared by every spawnOrQueue call until the next beginSpawnBatch.
     */
    private static final int SPAWN_RETRY_BUDGET = 2;
    /**
     * Spawns still owed for the current wave, processed round-robin: retryPendingSpawns takes the
     * head and re-appends it while mobs remain.
     */
    private final List<PendingSpawn> pendingSpawns = new ArrayList<>();
    /**
     * Clock for the retryAt deadlines; it only advances inside retryPendingSpawns, so it is not
     * the world time.
     */
    private int spawnRetryAgeTicks;
    /**
     * Ticks since the last successful retried spawn; reset to 0 by any success and compared with
     * SPAWN_RETRY_GRACE_TICKS.
     */
    private int spawnRetryNoProgressTicks;
    private int initialSpawnAttempts;

    /**
     * Holds reward indices and counts rolled on completion; tick() drains it every tick, and
     * COMPLETED and CLOSING wait until it is empty.
     */
    private final GatewayRewardQueue rewardQueue = new GatewayRewardQueue();
    /**
     * One-item copy of the key that opened an owned portal, kept until refundConsumedKey manages
     * to return it.
     */
    private ItemStack consumedKey = ItemStack.EMPTY;
    private boolean keyRefunded;
    /**
     * Set only by abortSpawnFailure; it makes tickFailed keep the portal open until the consumed
     * key has been returned.
     */
    private boolean spawnFailure;
    /**
     * A queued spawn request with its own copy of the entry (via entry.copy()), its role and the
     * number of mobs still owed.
     */
    private static final class PendingSpawn {
        final GatewayConfig.WaveEntry entry;
        final GatewayConfig.EquipmentRole role;
        int remaining;
        /**
         * Value of spawnRetryAgeTicks at or after which this entry may be tried again.
         */
        int retryAt;
        PendingSpawn(GatewayConfig.WaveEntry entry, GatewayConfig.EquipmentRole role, int remaining, int retryAt) {
            this.entry = entry.copy();
            this.role = role;
            this.remaining = remaining;
            this.retryAt = retryAt;
        }
    }

    /**
     * Resets all per-wave tracking before a regular or boss wave spawns, so counters, mob IDs,
     * bindings, queued spawns and stall timers from the previous wave cannot carry over into the
     * new one.
     */
    private void beginSpawnBatch() {
        totalMobsInWave = 0;
        activeWaveMobs.clear();
        bossMobIds.clear();
        pendingSpawns.clear();
        boundWaveMobs.clear();
        mobAiDamage.clear();
        missingMobTicks = 0;
        spawnRetryAgeTicks = 0;
        spawnRetryNoProgressTicks = 0;
        initialSpawnAttempts = 0;
    }

    /**
     * Turns one wave entry into one spawn attempt. Wave and boss mobs hand the profile's
     * percentage boosts to the entry's settings as the base multiplier (a 50% health boost passes
     * 1.5), while guards pass 1.0 and get only what their own settings add. Vanilla loot is
     * suppressed unless the profile enables it.
     */
    private boolean attemptSpawn(ServerLevel level, GatewayConfig.WaveEntry entry,
                                 GatewayConfig.EquipmentRole role) {
        GatewayConfig.DifficultyConfig dc = diffConfig();
        boolean inheritsProfile = role != GatewayConfig.EquipmentRole.GUARD;
        GatewayConfig.MobSettings settings = entry.getSettings();
        return spawnConfiguredMob(
                level,
                entry.getEntityType(),
                settings.healthMultiplier(inheritsProfile ? 1.0 + dc.getHealthBoostPercent() / 100.0 : 1.0),
                settings.damageMultiplier(inheritsProfile ? 1.0 + dc.getDamageBoostPercent() / 100.0 : 1.0),
                settings.speedMultiplier(inheritsProfile ? 1.0 + dc.getSpeedBoostPercent() / 100.0 : 1.0),
                settings.getSizeScale(),
                !dc.isWaveMobVanillaLootEnabled(),
                role,
                settings);
    }

    /**
     * Spawns mobs of one entry straight away until the shared budget of two attempts is used or an
     * attempt fails, then queues whatever is left. For example, with a fresh batch and entries of
     * 3 and 2 mobs, the first entry spawns two and queues one, and the second entry queues both
     * without trying.
     */
    private void spawnOrQueue(ServerLevel level, GatewayConfig.WaveEntry entry,
                              GatewayConfig.EquipmentRole role) {
        int remaining = entry.getCount();
        // A leftover that never failed is due on the next retry tick; only an actual failure
        // pushes it 20 ticks back.
        int retryAt = spawnRetryAgeTicks + 1;
        while (remaining > 0 && initialSpawnAttempts < SPAWN_RETRY_BUDGET) {
            initialSpawnAttempts++;
            if (attemptSpawn(level, entry, role)) remaining--;
            else {
                retryAt = spawnRetryAgeTicks + SPAWN_RETRY_INTERVAL_TICKS;
                break;
            }
        }
        // Nothing is queued when the count was zero or fully spawned.
        if (remaining > 0) pendingSpawns.add(new PendingSpawn(entry, role, remaining, retryAt));
    }

    /**
     * Sums the mobs still owed across all queued entries; used for the boss bar and the abort log
     * message.
     */
    private int pendingSpawnCount() {
        int total = 0;
        for (PendingSpawn pending : pendingSpawns) total += pending.remaining;
        return total;
    }

    /**
     * Makes up to two due spawn attempts per tick, looking at each queued entry at most once. With
     * entries A, B and C all due, A and B are tried and C is only moved to the back, so C goes
     * first next tick. Entries not yet due cycle to the back without using the budget.
     */
    private void retryPendingSpawns() {
        if (!(level() instanceof ServerLevel level)) return;
        // Both clocks advance on every call, so the stall counter also grows on ticks when nothing
        // was due.
        spawnRetryAgeTicks++;
        spawnRetryNoProgressTicks++;
        int inspected = pendingSpawns.size();
        int attempts = 0;
        while (inspected-- > 0 && attempts < SPAWN_RETRY_BUDGET && !pendingSpawns.isEmpty()) {
            PendingSpawn pending = pendingSpawns.remove(0);
            if (pending.retryAt <= spawnRetryAgeTicks) {
                attempts++;
                if (attemptSpawn(level, pending.entry, pending.role)) {
                    pending.remaining--;
                    // Any success resets the stall counter for the whole queue, not just for this
                    // entry.
                    spawnRetryNoProgressTicks = 0;
                    pending.retryAt = spawnRetryAgeTicks + 1;
                } else {
                    pending.retryAt = spawnRetryAgeTicks + SPAWN_RETRY_INTERVAL_TICKS;
                }
            }
            // An entry leaves the queue once its remaining count reaches zero.
            if (pending.remaining > 0) pendingSpawns.add(pending);
        }
        // Aborts after 200 retry ticks in a row without progress while something is still owed.
        if (!pendingSpawns.isEmpty()
                && spawnRetryNoProgressTicks >= SPAWN_RETRY_GRACE_TICKS) {
            abortSpawnFailure();
        }
    }

    /**
     * Sends a yellow chat message to players within 48 blocks and to the owner wherever the owner
     * stands in this same level; players in other levels are not reached.
     */
    private void notifySpawnMessage(String messageKey) {
        if (!(level() instanceof ServerLevel level)) return;
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(this) < ABANDON_RADIUS_SQ || player.getUUID().equals(ownerId)) {
                player.sendSystemMessage(Component.translatable(messageKey)
                        .withStyle(ChatFormatting.YELLOW));
            }
        }
    }

    /**
     * Keeps only the first non-empty key of an owned portal, as a one-item copy. Later calls,
     * calls on unowned portals and calls after a refund are ignored.
     */
    public void recordConsumedKey(ItemStack stack) {
        if (ownerId == null || keyRefunded || !consumedKey.isEmpty() || stack.isEmpty()) return;
        consumedKey = stack.copy();
        consumedKey.setCount(1);
    }

    public boolean isSpawnFailure() { return spawnFailure; }

    /**
     * Marks the key as refunded before handing it to GatewayKeyRefund and restores both fields
     * when returnKey reports failure, so tickFailed can try again later. The owner is only
     * messaged when online.
     */
    private void refundConsumedKey() {
        if (keyRefunded || consumedKey.isEmpty() || !(level() instanceof ServerLevel level)) return;
        ItemStack receipt = consumedKey;
        keyRefunded = true;
        consumedKey = ItemStack.EMPTY;
        if (GatewayKeyRefund.returnKey(level, ownerId, receipt, position())) {
            ServerPlayer owner = ownerId == null ? null :
                    level.getServer().getPlayerList().getPlayer(ownerId);
            if (owner != null) owner.sendSystemMessage(Component.translatable("gateway_of_doom.message.key_refunded"));
        } else {
            keyRefunded = false;
            consumedKey = receipt;
        }
    }

    /**
     * Ends the run as a spawn failure at most once and never after FAILED, COMPLETED or CLOSING.
     * The pending count is logged before killRemainingMobs clears the queue, since it would read
     * zero afterwards. Unlike onFailure, it applies no debuffs and plays no explosion, but it
     * fires the FAILED lifecycle event.
     */
    private void abortSpawnFailure() {
        if (spawnFailure || isRemoved() || state == GatewayState.FAILED
                || state == GatewayState.COMPLETED || state == GatewayState.CLOSING) return;
        spawnFailure = true;
        Gateway_of_doom.LOGGER.warn("Gateway {} cancelled: {} required mobs could not safely spawn",
                getUUID(), pendingSpawnCount());
        transitionTo(GatewayState.FAILED);
        killRemainingMobs();
        refundConsumedKey();
        notifySpawnMessage("gateway_of_doom.message.spawn_aborted");
        GatewayEvents.LIFECYCLE.invoker().onGatewayLifecycle(this, GatewayEvents.Outcome.FAILED);
    }

    /**
     * Writes each queued spawn as a JSON object with type, settings, role, remaining and retryAt;
     * restorePendingSpawns reads the same field names back.
     */
    private String pendingSpawnsJson() {
        JsonArray array = new JsonArray();
        for (PendingSpawn pending : pendingSpawns) {
            JsonObject object = new JsonObject();
            object.addProperty("type", pending.entry.getMobType());
            object.addProperty("settings", pending.entry.getSettingsJson());
            object.addProperty("role", pending.role.name());
            object.addProperty("remaining", pending.remaining);
            object.addProperty("retryAt", pending.retryAt);
            array.add(object);
        }
        return array.toString();
    }

    /**
     * Rebuilds the queue from saved JSON, skipping entries with nothing left and creating each
     * entry with its remaining count as the mob count.
     */
    private void restorePendingSpawns(String json) {
        pendingSpawns.clear();
        try {
            for (JsonElement element : JsonParser.parseString(json).getAsJsonArray()) {
                JsonObject object = element.getAsJsonObject();
                int remaining = object.get("remaining").getAsInt();
                if (remaining <= 0) continue;
                GatewayConfig.WaveEntry entry = new GatewayConfig.WaveEntry(
                        object.get("type").getAsString(),
                        remaining,
                        object.get("settings").getAsString());
                pendingSpawns.add(new PendingSpawn(entry,
                        GatewayConfig.EquipmentRole.valueOf(object.get("role").getAsString()),
                        remaining,
                        object.get("retryAt").getAsInt()));
            }
        } catch (RuntimeException error) {
            pendingSpawns.clear();
            pendingSpawns.add(new PendingSpawn(new GatewayConfig.WaveEntry(
                    "gateway_of_doom:invalid_saved_spawn", 1),
                    GatewayConfig.EquipmentRole.WAVE, 1, 0));
            Gateway_of_doom.LOGGER.error(
                    "Invalid saved spawn queue for Gateway {}", getUUID(), error);
        }
    }

    // Welle
    private final List<UUID> activeWaveMobs = new ArrayList<>();
    /**
     * Boss-role IDs, a subset of activeWaveMobs; bossHealthFraction sums the health of these mobs
     * only.
     */
    private final List<UUID> bossMobIds = new ArrayList<>();
    /**
     * Players who counted as combat players within 48 blocks while the run was WAITING, ACTIVE or
     * BETWEEN_WAVES; only they can receive failure debuffs.
     */
    private final Set<UUID> participants = new HashSet<>();
    private ServerBossEvent bossBar;
    private ServerBossEvent bossHealthBar;
    private boolean inBossWave = false;
    /**
     * Set when the boss wave starts rather than when it is won, so the boss wave runs at most once
     * per portal even if it fails to spawn.
     */
    private boolean bossWaveDone = false;
    /**
     * Waves for this run, built once in WAITING and saved, so a random wave set stays fixed for
     * the whole run.
     */
    private final List<GatewayConfig.WaveData> runtimeWaves = new ArrayList<>();

    // Verlassenheit-Tracking
    private int abandonedTicks = 0;
    /**
     * 600 ticks without an eligible player nearby close the portal during the combat states.
     */
    private static final int ABANDON_GRACE_TICKS = 30 * 20; // 30 Sekunden
    private static final double ABANDON_RADIUS_SQ = 48 * 48;

    // Forcierte Chunks
    private static final int FORCED_CHUNK_RADIUS = 3;
    /**
     * Chunks this portal holds through GatewayChunkTicketManager; released in remove().
     */
    private final Set<ChunkPos> forcedChunks = new HashSet<>();
    /** Chunk tickets from older saves, handed over on the next acquisition. */
    private final Set<ChunkPos> legacyOwnedChunks = new HashSet<>();
    /**
     * Reset on load and on removal so the next server tick claims the chunks again.
     */
    private boolean chunksAcquired = false;

    // Registrierung als aktives Portal
    private boolean registeredActive = false;
    /**
     * Stops the CLOSED lifecycle event from firing twice if remove is called more than once with a
     * destroying reason.
     */
    private boolean closedEventFired = false;

    // Owner + Provenienz
    private UUID ownerId;
    /**
     * "AUTOMATIC" raises all portal sound volumes; setSpawnSource replaces a blank value with
     * "API".
     */
    private String spawnSource = "LEGACY";
    private String spawnSourceId = "";

    // Der Spawn schneidet eine Profilkopie ab; spätere Änderungen wirken nur auf neue Portale.
    private GatewayConfig.DifficultyConfig runtimeProfile;
    /**
     * Serialised form of runtimeProfile, written to saves so a reloaded portal keeps the settings
     * it started with.
     */
    private String runtimeProfileJson;

    /**
     * Clients read the client copy of the configuration and the server reads its own, so shared
     * helpers work on both sides.
     */
    private GatewayConfig config() {
        return level().isClientSide()
                ? GatewayConfig.getClientInstance()
                : GatewayConfig.getInstance();
    }
    /**
     * Captures the snapshot on first use when none was given or loaded, for example after a saved
     * snapshot failed to parse.
     */
    private GatewayConfig.DifficultyConfig diffConfig() {
        if (runtimeProfile == null) captureProfileSnapshot();
        return runtimeProfile;
    }

    /**
     * Exports the current profile by id and parses it back, so this portal keeps its own copy. If
     * either step throws, the "easy" profile is used instead.
     */
    private void captureProfileSnapshot() {
        try {
            runtimeProfileJson = config().exportProfileSnapshot(getProfileId());
            runtimeProfile = config().parseProfileSnapshot(runtimeProfileJson);
        } catch (Exception e) {
            Gateway_of_doom.LOGGER.error(
                    "Profil-Snapshot fÃ¼r Portal {} konnte nicht erstellt werden; verwende sicheren Fallback.",
                    getUUID(), e);
            runtimeProfileJson = config().exportProfileSnapshot("easy");
            runtimeProfile = config().parseProfileSnapshot(runtimeProfileJson);
        }
    }

    /**
     * Used when the entity is created by its type, including when it is loaded from a save;
     * profile, colour and state then come from synced defaults and readAdditionalSaveData.
     */
    public GatewayPortalEntity(EntityType<? extends Entity> type, Level world) {
        super(type, world);
        this.setNoGravity(true);
    }

    /**
     * Defaults to the "ritual" style.
     */
    public GatewayPortalEntity(Level world, Vec3 pos, String profileId, int color) {
        this(world, pos, profileId, color, "ritual");
    }

    /**
     * Defaults to no owner and a snapshot captured from the current configuration.
     */
    public GatewayPortalEntity(Level world, Vec3 pos, String profileId, int color, String portalStyle) {
        this(world, pos, profileId, color, portalStyle, null, null);
    }

    /**
     * Full constructor. A non-blank snapshot JSON is parsed and kept verbatim; otherwise the
     * server captures one now, while a client leaves it for diffConfig. The portal starts at scale
     * 0 and grows in GROWING.
     */
    public GatewayPortalEntity(Level world, Vec3 pos, String profileId, int color,
                               String portalStyle, UUID ownerId,
                               String profileSnapshotJson) {
        this(ModEntities.GATEWAY_PORTAL, world);
        this.setPos(pos.x, pos.y, pos.z);
        this.setProfile(profileId, color, portalStyle);
        this.ownerId = ownerId;
        if (profileSnapshotJson != null && !profileSnapshotJson.isBlank()) {
            runtimeProfileJson = profileSnapshotJson;
            runtimeProfile = config().parseProfileSnapshot(profileSnapshotJson);
        } else if (!world.isClientSide()) {
            captureProfileSnapshot();
        }
        this.setPortalScale(0.0F);
    }

    // ── SynchedEntityData ─────────────────────────────────────────────────────

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Initial values clients see until the server sends its own; the charge end of -1 means no
        // charge is running.
        builder.define(PROFILE_ID, "easy");
        builder.define(COLOR, 0xFFFFFF);
        builder.define(PORTAL_STYLE, "ritual");
        builder.define(PORTAL_SCALE, 0.0F);
        builder.define(GATEWAY_STATE_ID, GatewayState.GROWING.ordinal());
        builder.define(WAVE_CHARGE_END, -1L);
    }

    /** Portale nehmen keinen Schaden. */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Reports every hit as not applied, so nothing can damage or destroy the portal through
        // damage.
        return false;
    }

    // ── Hauptschleife ─────────────────────────────────────────────────────────

    @Override
    public void tick() {
        // Vanilla entity ticking runs first; clients then only draw particles, while the state
        // machine runs on the server alone.
        super.tick();

        if (level().isClientSide()) {
            handleClientTick();
            return;
        }

        // Safe to call every tick because registerActive returns once registered; this also
        // re-registers a portal loaded from a save.
        registerActive();

        // Beim ersten Tick Chunks erwerben
        if (!chunksAcquired) {
            // Runs on the first server tick and again after a reload, because chunksAcquired is
            // not saved.
            acquireForcedChunks();
            chunksAcquired = true;
        }

        // BossBar bei erstem Tick nach dem Laden initialisieren
        if (bossBar == null) initBossBar();

        stateTimer++;
        // Checked before the state handler, so an abandoned run switches to CLOSING and
        // handleClosing already runs in the same tick.
        checkAbandonment();

        switch (state) {
            case GROWING    -> tickGrowing();
            case WAITING    -> tickWaiting();
            case ACTIVE     -> tickActive();
            case BETWEEN_WAVES -> tickBetweenWaves();
            case COMPLETED  -> handleCompleted();
            case FAILED     -> tickFailed();
            case CLOSING    -> handleClosing();
        }

        // Bar updates, reward draining and boss-bar suppression run after the handler in every
        // state, so rewards keep spawning during COMPLETED and CLOSING.
        updateBossBar();
        updateBossBarPlayers();
        drainPendingRewards();
        suppressNativeBossBars();
        if (GatewayDiagnosticTest.isDiagnosticGateway(this)) {
            GatewayDiagnosticTest.tickPortal(this, state, stateTimer, inBossWave, activeWaveMobs.size());
        }
    }

    // ── Zustandshandler ───────────────────────────────────────────────────────

    private void tickGrowing() {
        // Grows the portal linearly: with 100 opening ticks, stateTimer 50 gives scale 0.5.
        // Diagnostic gateways always open in 80 ticks.
        int openingTicks = GatewayDiagnosticTest.isDiagnosticGateway(this)
                ? 80
                : config().getOpeningTicks();
        float scale = Math.min(1.0F, (float) stateTimer / openingTicks);
        setPortalScale(scale);

        if (stateTimer >= openingTicks) {
            setPortalScale(1.0F);
            if (soundPackage() == GatewayConfig.SoundPackage.CLASSIC) {
                level().playSound(null, getX(), getY(), getZ(),
                        SoundEvents.TOTEM_USE, SoundSource.HOSTILE,
                        portalSoundVolume(0.8F), 0.8F);
                GatewayDiagnosticTest.recordSound(this, "opening.classic");
            }
            // The classic opening sound plays once, on the tick the portal reaches full size.
            transitionTo(GatewayState.WAITING);
        }
    }

    /**
     * Waits a fixed 60 ticks (3 seconds) regardless of configuration. Waves are prepared on the
     * first waiting tick, and the charge effect is only shown when a regular or boss wave will
     * actually follow.
     */
    private void tickWaiting() {
        if (runtimeWaves.isEmpty()) prepareRuntimeWaves();
        updateWaveCharge(60,
                !runtimeWaves.isEmpty()
                        || diffConfig().getBoss().isEnabled() && !bossWaveDone);
        if (stateTimer < 60) return;
        // Every run starts at the first regular wave.
        currentWave = 0;
        // Without regular waves, the boss wave starts directly; if there is no boss either, the
        // run completes at once.
        if (runtimeWaves.isEmpty()) {
            if (diffConfig().getBoss().isEnabled() && !bossWaveDone) startBossWave();
            else { transitionTo(GatewayState.COMPLETED); onCompletion(); }
        } else startNextWave();
    }

    /**
     * RANDOM mode rolls a fresh wave set from the profile's random settings and falls back to the
     * configured waves when the roll is empty. Other modes copy the configured waves.
     */
    private void prepareRuntimeWaves() {
        runtimeWaves.clear();
        GatewayConfig.DifficultyConfig dc = diffConfig();
        if (dc.getWaveMode() == GatewayConfig.WaveMode.RANDOM) {
            runtimeWaves.addAll(RandomWaveGenerator.generate(dc.getRandom(), new Random()));
            if (runtimeWaves.isEmpty()) runtimeWaves.addAll(copyWaves(dc.getWaves()));
        } else runtimeWaves.addAll(copyWaves(dc.getWaves()));
    }

    /**
     * Copies every wave and entry, so later changes to runtime waves do not touch the profile
     * snapshot.
     */
    private static List<GatewayConfig.WaveData> copyWaves(List<GatewayConfig.WaveData> src) {
        List<GatewayConfig.WaveData> out = new ArrayList<>();
        for (GatewayConfig.WaveData wd : src) {
            List<GatewayConfig.WaveEntry> mobs = new ArrayList<>();
            for (GatewayConfig.WaveEntry e : wd.getMobs()) mobs.add(e.copy());
            out.add(new GatewayConfig.WaveData(mobs, wd.getTimeLimitSeconds()));
        }
        return out;
    }

    /**
     * Checks survivors first, then updates the living mobs, and only counts the wave timer once
     * every tracked mob is accounted for and no spawn is queued. With two mobs left in an unloaded
     * chunk, the timer stands still, and after 200 such ticks checkMobsAlive aborts the run.
     */
    private void tickActive() {
        boolean mobsResolved = checkMobsAlive();
        updateWaveMobs();
        // Unresolved mobs freeze the wave here, before retries and before the timer.
        if (!mobsResolved) return;
        if (!pendingSpawns.isEmpty()) {
            retryPendingSpawns();
            return;
        }
        waveTimerTicks++;
        // The wave is cleared only once the queue is empty and no tracked mob remains.
        if (activeWaveMobs.isEmpty()) {
            // True in the boss wave as well, since currentWave stays at the last index (or 0 with
            // no regular waves, where 0 + 1 >= 0 holds).
            boolean lastRegularWave = currentWave + 1 >= runtimeWaves.size();
            boolean bossPending = diffConfig().getBoss().isEnabled() && !bossWaveDone;
            boolean completing = lastRegularWave && !bossPending;
            // The level-up sound plays for every intermediate clear in any unmuted package, but
            // for the final clear only with CLASSIC; onCompletion plays the package's own
            // completion sound.
            if (portalSoundsEnabled()
                    && (!completing || soundPackage() == GatewayConfig.SoundPackage.CLASSIC)) {
                level().playSound(null, getX(), getY(), getZ(),
                        SoundEvents.PLAYER_LEVELUP, SoundSource.HOSTILE,
                        portalSoundVolume(1.0F), 1.0F);
                GatewayDiagnosticTest.recordSound(this, "wave.complete");
            }
            if (lastRegularWave && !bossPending) { transitionTo(GatewayState.COMPLETED); onCompletion(); }
            else transitionTo(GatewayState.BETWEEN_WAVES);
        } else if (waveTimerTicks >= currentWaveTimeLimitTicks) {
            transitionTo(GatewayState.FAILED); onFailure();
        }
    }

    /**
     * Waits the pause from wavePauseTicks while showing the charge, then starts the next regular
     * wave, else the boss wave, else completes.
     */
    private void tickBetweenWaves() {
        int pauseTicks = wavePauseTicks();
        updateWaveCharge(pauseTicks,
                currentWave + 1 < runtimeWaves.size()
                        || diffConfig().getBoss().isEnabled() && !bossWaveDone);
        if (stateTimer < pauseTicks) return;
        if (currentWave + 1 < runtimeWaves.size()) {
            currentWave++;
            startNextWave();
        } else if (diffConfig().getBoss().isEnabled() && !bossWaveDone) {
            startBossWave();
        } else {
            transitionTo(GatewayState.COMPLETED);
            onCompletion();
        }
    }

    /** Wartet, bis alle Belohnungen ausgegeben sind, bevor das Portal schließt. */
    private void handleCompleted() {
        // stateTimer keeps counting while rewards drain, so closing begins right after the last
        // reward if 100 ticks have already passed.
        if (rewardQueue.hasPending()) return;
        if (stateTimer >= COMPLETED_DISPLAY_TICKS) transitionTo(GatewayState.CLOSING);
    }

    /**
     * After a spawn failure with the key still held, a refund is retried every 20 ticks and the
     * portal stays in FAILED until it succeeds. Otherwise it waits 60 ticks before closing.
     */
    private void tickFailed() {
        if (spawnFailure && !keyRefunded && !consumedKey.isEmpty()) {
            if (stateTimer % 20 == 0) refundConsumedKey();
            if (!consumedKey.isEmpty()) return;  // Schließen erst nach erfolgreicher Schlüsselrückgabe.
        }
        if (stateTimer >= 60) transitionTo(GatewayState.CLOSING);
    }

    /**
     * Shrinks linearly over CLOSING_TICKS: stateTimer 10 gives scale 0.75. While rewards are
     * pending, the scale stays put, but stateTimer keeps growing, so the portal may vanish at once
     * after the last reward.
     */
    private void handleClosing() {
        if (rewardQueue.hasPending()) return;
        float scale = 1.0F - (float) stateTimer / CLOSING_TICKS;
        setPortalScale(Math.max(0.0F, scale));
        if (stateTimer >= CLOSING_TICKS) {
            // Viewers are removed before discard; remove() also drops both bars.
            if (bossBar != null) bossBar.removeAllPlayers();
            clearBossHealthBar();
            discard();
        }
    }

    // ── Zustandsübergänge ────────────────────────────────────────────────────

    private void transitionTo(GatewayState newState) {
        // The immersive closing sound plays only on the first entry into CLOSING, not when CLOSING
        // is re-entered.
        if (newState == GatewayState.CLOSING && state != GatewayState.CLOSING
                && soundPackage() == GatewayConfig.SoundPackage.IMMERSIVE) {
            level().playSound(null, getX(), getY(), getZ(),
                    ModSounds.portalClose(), SoundSource.HOSTILE,
                    portalSoundVolume(4.0F), 1.0F);
            GatewayDiagnosticTest.recordSound(this, "closing.immersive");
        }
        state = newState;
        stateTimer = 0;
        // Syncs the new state and cancels any running charge, so clients stop showing charge
        // progress as soon as the state changes.
        entityData.set(GATEWAY_STATE_ID, newState.ordinal());
        entityData.set(WAVE_CHARGE_END, -1L);
    }

    // ── Wellenlogik ───────────────────────────────────────────────────────────

    private void startNextWave() {
        // Sets the time limit from the wave's own seconds, or the profile default when that is 0
        // or less; a 120-second default gives 2400 ticks. The mobs are spawned before the state
        // becomes ACTIVE.
        GatewayConfig.DifficultyConfig dc = diffConfig();
        if (currentWave >= runtimeWaves.size()) return;

        GatewayConfig.WaveData waveData = runtimeWaves.get(currentWave);
        int custom = waveData.getTimeLimitSeconds();
        currentWaveTimeLimitTicks = (custom > 0 ? custom : dc.getDefaultWaveTimeLimitSeconds()) * 20;
        waveTimerTicks = 0;

        spawnWaveMobs(waveData.getMobs());
        // An empty mob list, or one where nothing spawned and nothing was queued, is a spawn
        // failure instead of an instantly cleared wave.
        if (activeWaveMobs.isEmpty() && pendingSpawns.isEmpty()) { abortSpawnFailure(); return; }
        transitionTo(GatewayState.ACTIVE);
        triggerWaveSurge();

        if (soundPackage() == GatewayConfig.SoundPackage.CLASSIC) {
            level().playSound(null, getX(), getY(), getZ(),
                    SoundEvents.EVOKER_PREPARE_SUMMON, SoundSource.HOSTILE,
                    portalSoundVolume(1.2F), 0.9F);
            GatewayDiagnosticTest.recordSound(this, "wave.summon");
        }
        // The coloured burst is sent as an entity event, so each client draws its own particles in
        // spawnColoredWaveParticles.
        if (level() instanceof ServerLevel) {
            level().broadcastEntityEvent(this, COLORED_PORTAL_BURST_EVENT);
        }
    }

    /**
     * A single targeting helper shared by every target goal of this portal's mobs.
     */
    private final GatewayTargeting gatewayTargets = new GatewayTargeting();
    /**
     * The Mob instance last configured for each ID; updateWaveMobs compares by identity, so a
     * reloaded mob with the same UUID but a new object gets its goals again.
     */
    private final Map<UUID, Mob> boundWaveMobs = new HashMap<>();
    /**
     * Damage multiplier per tracked mob, reused when goals are re-applied and saved as MobAiState.
     */
    private final Map<UUID, Double> mobAiDamage = new HashMap<>();
    private int missingMobTicks;

    /**
     * Converts UUID keys to strings for the string-keyed map codec used in saves.
     */
    private Map<String, Double> mobAiState() {
        Map<String, Double> state = new HashMap<>();
        mobAiDamage.forEach((id, damage) -> state.put(id.toString(), damage));
        return state;
    }

    /**
     * Accepts only IDs that are already in activeWaveMobs, with finite multipliers between 0 and
     * 101; keys that are not UUIDs are skipped. It must run after ActiveMobs is loaded, which is
     * why readAdditionalSaveData calls it last.
     */
    private void readMobAiState(Map<String, Double> saved) {
        boundWaveMobs.clear();
        mobAiDamage.clear();
        missingMobTicks = 0;
        HashSet<UUID> active = new HashSet<>(activeWaveMobs);
        for (Map.Entry<String, Double> entry : saved.entrySet()) {
            try {
                UUID id = UUID.fromString(entry.getKey());
                double damage = entry.getValue();
                if (active.contains(id) && Double.isFinite(damage) && damage >= 0.0D
                        && damage <= 101.0D) mobAiDamage.put(id, damage);
            } catch (IllegalArgumentException ignored) {}
        }
    }

    /**
     * Removes any gateway goals added earlier, so repeated calls after reloads do not stack them,
     * then installs a priority-0 target goal with a range of at least 48 blocks plus the
     * aggression fallbacks. Finally it records the instance and multiplier for rebinding.
     */
    private void configureWaveMobAi(Mob mob, double damageMult) {
        GoalSelector targets = ((MobEntityGoalsAccessor) mob).gateway$getTargetSelector();
        GoalSelector actions = ((MobEntityGoalsAccessor) mob).gateway$getGoalSelector();
        targets.getAvailableGoals().stream()
                .map(WrappedGoal::getGoal)
                .filter(goal -> goal instanceof GatewayForceTargetGoal)
                .toList()
                .forEach(targets::removeGoal);
        actions.getAvailableGoals().stream()
                .map(WrappedGoal::getGoal)
                .filter(goal -> goal instanceof GatewayAggressionGoal)
                .toList()
                .forEach(actions::removeGoal);
        double range = Math.max(48.0D, config().getLeashRangeBlocks());
        GatewayForceTargetGoal targetGoal = new GatewayForceTargetGoal(mob, range, gatewayTargets);
        // Gives the mob a target right away instead of waiting for the goal selector's first run.
        targetGoal.assignInitialTarget();
        targets.addGoal(0, targetGoal);
        makeAggressiveIfFriendly(mob, damageMult);
        makeDrownedAggressiveFallback(mob, mob.getType(), damageMult, range);
        boundWaveMobs.put(mob.getUUID(), mob);
        mobAiDamage.put(mob.getUUID(), damageMult);
    }

    /**
     * Regular waves spawn everything with the WAVE role, which keeps profile boosts and is not
     * counted as boss or guard.
     */
    private void spawnWaveMobs(List<GatewayConfig.WaveEntry> entries) {
        if (!(level() instanceof ServerLevel sw)) return;
        beginSpawnBatch();
        for (GatewayConfig.WaveEntry entry : entries) {
            spawnOrQueue(sw, entry, GatewayConfig.EquipmentRole.WAVE);
        }
    }

    /**
     * Creates, equips, scales, places and registers one mob. Every failure path discards the
     * created mob and returns false, so the caller queues a retry instead of tracking a mob that
     * is not in the world. Tracking lists change only after the mob was added successfully.
     */
    private boolean spawnConfiguredMob(ServerLevel serverWorld, EntityType<?> mobType,
                                       double healthMult, double damageMult, double speedMult,
                                       double sizeScale, boolean noDrops,
                                       GatewayConfig.EquipmentRole equipmentRole,
                                       GatewayConfig.MobSettings entrySettings) {
        if (mobType == null) return false;
        Entity entity = mobType.create(serverWorld, EntitySpawnReason.MOB_SUMMONED);
        // A type that does not create a Mob counts as a failed spawn; the created entity is not
        // added to the world.
        if (!(entity instanceof Mob mob)) return false;
        Vec3 spawnPos = this.position();
        // Placed on the portal with a random yaw before finalizeSpawn, so difficulty and vanilla
        // set-up use the portal's position.
        mob.snapTo(spawnPos.x, spawnPos.y, spawnPos.z, this.random.nextFloat() * 360.0F, 0.0F);
        try {
            mob.finalizeSpawn(serverWorld,
                    serverWorld.getCurrentDifficultyAt(mob.blockPosition()),
                    EntitySpawnReason.MOB_SUMMONED,
                    null);
        } catch (RuntimeException error) {
            Identifier mobId = BuiltInRegistries.ENTITY_TYPE.getKey(mobType);
            Gateway_of_doom.LOGGER.error(
                    "Spawn-Initialisierung fÃ¼r Mob {} am Portal {} fehlgeschlagen.",
                    mobId, getUUID(), error);
            mob.discard();
            return false;
        }

        // Erst nach finalizeSpawn anwenden, damit Vanilla-Ausrüstung keine Konfiguration ersetzt.
        try {
            if (entrySettings != null) {
                for (GatewayConfig.EquipmentTargetSlot target : GatewayConfig.EquipmentTargetSlot.values()) {
                    // Each equipment slot gets one roll between 0 and 100, and the entry's
                    // settings decide which rule, if any, that roll selects.
                    GatewayConfig.EquipmentRule rule = entrySettings.selectEquipment(
                            target, this.random.nextDouble() * 100.0D);
                    if (rule == null) continue;
                    rule.setMobType(BuiltInRegistries.ENTITY_TYPE.getKey(mobType).toString());
                    // Items not compatible with this mob type and slot are skipped without failing
                    // the spawn.
                    if (EquipmentEligibility.isCompatible(mobType, rule.getItem(), rule.getSlot())) {
                        ItemStack stack = rule.createStackWithRegistry(serverWorld.registryAccess());
                        if (!stack.isEmpty()) mob.setItemSlot(rule.getSlot().vanillaSlot(), stack);
                    }
                }
            }
        } catch (IllegalArgumentException error) {
            Gateway_of_doom.LOGGER.error(
                    "Invalid configured equipment for Gateway mob {}", mobType, error);
            mob.discard();
            return false;
        }
        if (entrySettings != null) {
            String customName = entrySettings.getCustomName();
            if (customName != null && !customName.isBlank()) {
                mob.setCustomName(Component.literal(customName));
                mob.setCustomNameVisible(true);
            }
        }
        // Prevents distance despawning, which would remove the mob and leave the wave
        // unfinishable.
        mob.setPersistenceRequired();
        mob.addTag("gateway_of_doom_mob");
        // Piglins and hoglins are kept from zombifying, which would replace the tracked entity
        // with a new one.
        if (mob instanceof AbstractPiglin piglin) {
            piglin.setImmuneToZombification(true);
        } else if (mob instanceof Hoglin hoglin) {
            hoglin.setImmuneToZombification(true);
        }
        // Four seconds (80 ticks) of slow falling protect mobs placed above the ground from fall
        // damage.
        BuiltInRegistries.MOB_EFFECT.get(Identifier.fromNamespaceAndPath("minecraft", "slow_falling"))
                .ifPresent(effect -> mob.addEffect(new MobEffectInstance(effect, 80, 0)));
        // No-drop mobs get a zero drop chance in every equipment slot, including configured gear,
        // plus the tag.
        if (noDrops) {
            mob.addTag("gateway_of_doom_no_drops");
            for (EquipmentSlot slot : EquipmentSlot.values()) mob.setDropChance(slot, 0.0F);
        }

        // Multipliers scale the type's registered default base value when one exists, otherwise
        // the instance's current base, so a zombie with 20 default health and multiplier 1.5 gets
        // 30, and health is refilled to the new maximum.
        AttributeSupplier vanillaAttrs = getVanillaAttributes(mobType);
        if (healthMult != 1.0) {
            AttributeInstance hp = mob.getAttribute(Attributes.MAX_HEALTH);
            if (hp != null) {
                double vanillaBase = getVanillaValue(vanillaAttrs, Attributes.MAX_HEALTH, hp);
                hp.setBaseValue(vanillaBase * healthMult);
                mob.setHealth(mob.getMaxHealth());
            }
        }
        if (damageMult != 1.0) {
            AttributeInstance dmg = mob.getAttribute(Attributes.ATTACK_DAMAGE);
            if (dmg != null) {
                double vanillaBase = getVanillaValue(vanillaAttrs, Attributes.ATTACK_DAMAGE, dmg);
                dmg.setBaseValue(vanillaBase * damageMult);
            }
        }
        if (speedMult != 1.0) {
            AttributeInstance spd = mob.getAttribute(Attributes.MOVEMENT_SPEED);
            if (spd != null) {
                double vanillaBase = getVanillaValue(vanillaAttrs, Attributes.MOVEMENT_SPEED, spd);
                spd.setBaseValue(vanillaBase * speedMult);
            }
        }
        // Only used for the diagnostic record here; every role gets the same aggression set-up in
        // configureWaveMobAi.
        boolean forceAggressive = equipmentRole != GatewayConfig.EquipmentRole.WAVE;
        if (GatewayDiagnosticTest.isDiagnosticGateway(this)) {
            AttributeInstance hp = mob.getAttribute(Attributes.MAX_HEALTH);
            AttributeInstance dmg = mob.getAttribute(Attributes.ATTACK_DAMAGE);
            AttributeInstance spd = mob.getAttribute(Attributes.MOVEMENT_SPEED);
            // The diagnostic check recomputes each expected base value and compares it with
            // nearlyEqual.
            boolean matches = hp != null && dmg != null && spd != null
                    && nearlyEqual(hp.getBaseValue(),
                    getVanillaValue(vanillaAttrs, Attributes.MAX_HEALTH, hp) * healthMult)
                    && nearlyEqual(dmg.getBaseValue(),
                    getVanillaValue(vanillaAttrs, Attributes.ATTACK_DAMAGE, dmg) * damageMult)
                    && nearlyEqual(spd.getBaseValue(),
                    getVanillaValue(vanillaAttrs, Attributes.MOVEMENT_SPEED, spd) * speedMult);
            GatewayDiagnosticTest.recordMobAttributes(this, forceAggressive, matches);
        }
        if (sizeScale != 1.0) {
            AttributeInstance scale = mob.getAttribute(Attributes.SCALE);
            if (scale != null) scale.setBaseValue(sizeScale);
        }
        // Dimensions are refreshed after scaling, so the spawn finder tests the mob's real size.
        mob.refreshDimensions();
        Vec3 safeSpawn = findSpawnPosition(mob);
        if (safeSpawn == null) {
            Gateway_of_doom.LOGGER.debug(
                    "No safe space for Gateway mob {} near portal {}", mobType, getUUID());
            mob.discard();
            return false;
        }
        // Keeps the yaw chosen earlier and only moves the mob to the safe spot.
        mob.snapTo(safeSpawn.x, safeSpawn.y, safeSpawn.z, mob.getYRot(), 0.0F);
        // Boss bars are suppressed before the mob enters the world, so its own bar is not shown.
        GatewayBossBarSuppressor.suppress(mob);
        if (!serverWorld.addFreshEntity(mob)) {
            mob.discard();
            return false;
        }

        // Ziel- und Aggressionsregeln für jeden Gateway-Mob setzen.
        configureWaveMobAi(mob, damageMult);
        GatewayDiagnosticTest.recordMobAggressionSetup(this);
        // Highlight duration is the wave's remaining time in ticks; bosses use the boss highlight
        // setting.
        GatewayMobHighlight.apply(mob,
                equipmentRole == GatewayConfig.EquipmentRole.BOSS
                        ? diffConfig().getBossHighlight()
                        : diffConfig().getWaveMobHighlight(),
                currentWaveTimeLimitTicks - waveTimerTicks, this);
        activeWaveMobs.add(mob.getUUID());
        if (equipmentRole == GatewayConfig.EquipmentRole.BOSS) bossMobIds.add(mob.getUUID());
        totalMobsInWave++;
        return true;
    }

    /**
     * Passive Mobs greifen nicht von selbst an; sie erhalten hier ein eigenes
     * Nahkampfziel, das nur für Gateway-Mobs gilt.
     */
    private void makeAggressiveIfFriendly(Mob mob, double damageMult) {
        // Only AgeableMob instances get the extra melee goal. Its damage is 3 times the
        // multiplier, so 1.5 gives 4.5, and its range is at least 48 blocks.
        if (!(mob instanceof AgeableMob)) return;
        double range = Math.max(48.0D, config().getLeashRangeBlocks());
        float dmg = (float) (3.0D * damageMult);
        ((MobEntityGoalsAccessor) mob).gateway$getGoalSelector().addGoal(0,
                new GatewayAggressionGoal(mob, 1.3D, dmg, range));
    }

    /**
     * Matches the type by its registry id string, so only minecraft:drowned gets this extra
     * aggression goal.
     */
    private void makeDrownedAggressiveFallback(Mob mob, EntityType<?> mobType,
                                               double damageMult, double range) {
        Identifier drownedId = BuiltInRegistries.ENTITY_TYPE.getKey(mobType);
        if (!"minecraft:drowned".equals(String.valueOf(drownedId))) return;
        float damage = (float) (3.0D * damageMult);
        ((MobEntityGoalsAccessor) mob).gateway$getGoalSelector().addGoal(0,
                new GatewayAggressionGoal(mob, 1.2D, damage, range, true));
    }

    /**
     * Both boss flags are set before spawning, so the boss wave cannot start again even if its
     * spawns fail. The boss and its guards share one fresh spawn batch, so at most two of them
     * spawn immediately and the rest are queued. The time limit is the boss's own seconds, or the
     * profile default when that is 0 or less.
     */
    private void startBossWave() {
        if (!(level() instanceof ServerLevel sw)) return;
        long spawnStarted = System.nanoTime();
        GatewayConfig.BossConfig boss = diffConfig().getBoss();
        GatewayConfig.DifficultyConfig dc = diffConfig();
        inBossWave = true;
        bossWaveDone = true;
        waveTimerTicks = 0;
        currentWaveTimeLimitTicks = boss.getBossTimeLimitSeconds() > 0
                ? boss.getBossTimeLimitSeconds() * 20
                : dc.getDefaultWaveTimeLimitSeconds() * 20;

        double hp = 1.0 + dc.getHealthBoostPercent() / 100.0;
        double dmg = 1.0 + dc.getDamageBoostPercent() / 100.0;
        double spd = 1.0 + dc.getSpeedBoostPercent() / 100.0;
        boss.getSettings().healthMultiplier(hp);
        boss.getSettings().damageMultiplier(dmg);
        boss.getSettings().speedMultiplier(spd);
        boolean noDrops = !dc.isWaveMobVanillaLootEnabled();
        // Clears the previous wave's tracking first; the boss entry carries its settings as JSON
        // into a regular WaveEntry with count 1.
        beginSpawnBatch();
        spawnOrQueue(sw, new GatewayConfig.WaveEntry(boss.getMobType(), 1,
                boss.getSettings().toJson().toString()), GatewayConfig.EquipmentRole.BOSS);

        for (GatewayConfig.BossGuard guard : boss.getGuards()) {
            // Guards use the GUARD role, so attemptSpawn passes them no profile boosts.
            spawnOrQueue(sw, new GatewayConfig.WaveEntry(guard.getMobType(), guard.getCount(),
                    guard.getSettings().toJson().toString()), GatewayConfig.EquipmentRole.GUARD);
        }

        transitionTo(GatewayState.ACTIVE);
        triggerWaveSurge();

        GatewayConfig.SoundPackage soundPackage = soundPackage();
        if (soundPackage == GatewayConfig.SoundPackage.IMMERSIVE) {
            level().playSound(null, getX(), getY(), getZ(),
                    ModSounds.bossSummon(), SoundSource.HOSTILE,
                    portalSoundVolume(1.0F), 1.0F);
            GatewayDiagnosticTest.recordSound(this, "boss.summon.immersive");
        } else if (soundPackage == GatewayConfig.SoundPackage.CLASSIC) {
            level().playSound(null, getX(), getY(), getZ(),
                    SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE,
                    portalSoundVolume(1.0F), 0.8F);
            GatewayDiagnosticTest.recordSound(this, "boss.summon.classic");
        }
        // Sixty soul-fire flames around the portal centre, sent from the server to nearby clients.
        sw.sendParticles(
                ParticleTypes.SOUL_FIRE_FLAME,
                getX(), getY() + 1.5, getZ(),
                60, 0.75, 0.55, 0.75, 0.10);
        long spawnMillis = (System.nanoTime() - spawnStarted) / 1_000_000L;
        // Warns when spawning took longer than 50 ms, the length of one tick at 20 ticks per
        // second.
        if (spawnMillis > 50L) {
            Gateway_of_doom.LOGGER.warn(
                    "Slow Gateway boss spawn: {} ms, boss {}, {} total mobs at portal {}",
                    spawnMillis, boss.getMobType(), activeWaveMobs.size(), getUUID());
        }
    }

    /**
     * Runs every tick over loaded tracked mobs, so mobs that become loaded later get their own
     * bars suppressed as well.
     */
    private void suppressNativeBossBars() {
        if (!(level() instanceof ServerLevel sw)) return;
        for (UUID id : activeWaveMobs) {
            if (sw.getEntity(id) instanceof Mob mob) {
                GatewayBossBarSuppressor.suppress(mob);
            }
        }
    }

    /**
     * Returns the summed health over the summed maximum of living bosses: bosses at 30/60 and 0/60
     * (dead and skipped) give 0.5. With no living boss it returns 0, and on a client 1.
     */
    private float bossHealthFraction() {
        if (!(level() instanceof ServerLevel sw)) return 1.0F;
        float cur = 0, max = 0;
        for (UUID id : bossMobIds) {
            if (sw.getEntity(id) instanceof LivingEntity le && le.isAlive()) {
                cur += le.getHealth();
                max += le.getMaxHealth();
            }
        }
        return max > 0 ? cur / max : 0.0F;
    }

    // ── Spawn-Hilfsfunktionen ─────────────────────────────────────────────────

    private static AttributeSupplier getVanillaAttributes(EntityType<?> mobType) {
        // Returns null when no default attributes can be found for the type, so callers fall back
        // to the instance's base values.
        try { return DefaultAttributes.getSupplier(mobType); }
        catch (Exception e) { return null; }
    }

    /**
     * Prefers the registered default for the attribute; if it is missing or throws, the live
     * instance's base value is used.
     */
    private static double getVanillaValue(
            AttributeSupplier vanillaAttrs,
            Holder<Attribute> attribute,
            AttributeInstance fallback) {
        if (vanillaAttrs != null && vanillaAttrs.hasAttribute(attribute)) {
            try { return vanillaAttrs.getBaseValue(attribute); }
            catch (Exception e) {}
        }
        return fallback.getBaseValue();
    }

    /**
     * Allows an absolute error of 1e-7, or a relative one of 1e-6 for larger values; an expected
     * value of 30 tolerates 3e-5.
     */
    private static boolean nearlyEqual(double actual, double expected) {
        return Math.abs(actual - expected) <= Math.max(1.0E-7D,
                Math.abs(expected) * 1.0E-6D);
    }

    /**
     * Searches around the portal from a random starting angle, so repeated spawns do not all pick
     * the same side.
     */
    private Vec3 findSpawnPosition(Mob mob) {
        if (!(level() instanceof ServerLevel server)) return null;
        return GatewayMobSpawnFinder.find(server, mob, position(),
                random.nextDouble() * Math.PI * 2.0D);
    }

    // ── Abbruchprüfung ───────────────────────────────────────────────────────

    private boolean checkMobsAlive() {
        // Drops mobs that are known to be dead: loaded and not alive, or unloaded with a bound
        // instance that is dead or removed for a destroying reason. Any other unloaded mob counts
        // as missing. Returns true only when nothing was missing; 200 ticks of missing mobs abort
        // the run.
        if (!(level() instanceof ServerLevel sw)) return false;
        boolean missing = false;
        Iterator<UUID> iterator = activeWaveMobs.iterator();
        while (iterator.hasNext()) {
            UUID id = iterator.next();
            Entity e = sw.getEntity(id);
            Mob known = boundWaveMobs.get(id);
            if (e == null) {
                if (known != null && (!known.isAlive()
                        || (known.isRemoved() && known.getRemovalReason() != null
                        && known.getRemovalReason().shouldDestroy()))) {
                    iterator.remove();
                    boundWaveMobs.remove(id);
                    mobAiDamage.remove(id);
                } else {
                    missing = true;
                }
            } else if (!e.isAlive()) {
                iterator.remove();
                boundWaveMobs.remove(id);
                mobAiDamage.remove(id);
            }
        }
        if (!missing) missingMobTicks = 0;
        else if (++missingMobTicks >= SPAWN_RETRY_GRACE_TICKS) abortSpawnFailure();
        return !missing;
    }

    /**
     * For each loaded living mob, rebinds its goals if the instance changed, pulls it back to a
     * safe spot when it leaves the leash range (or every 20 ticks when it is obstructed), and
     * refreshes its highlight.
     */
    private void updateWaveMobs() {
        if (!(level() instanceof ServerLevel sw)) return;
        int remainingTicks = currentWaveTimeLimitTicks - waveTimerTicks;
        for (UUID mobId : activeWaveMobs) {
            Entity e = sw.getEntity(mobId);
            if (e instanceof Mob mob && mob.isAlive()) {
                if (boundWaveMobs.get(mobId) != mob) {
                    // Without a saved multiplier, the profile's damage boost is used, passed
                    // through the boss settings for boss mobs.
                    double inherited = 1.0D + diffConfig().getDamageBoostPercent() / 100.0D;
                    if (bossMobIds.contains(mobId)) {
                        inherited = diffConfig().getBoss().getSettings().damageMultiplier(inherited);
                    }
                    configureWaveMobAi(mob, mobAiDamage.getOrDefault(mobId, inherited));
                }
                if (mob.distanceToSqr(this) > leashRangeSq()
                        || (tickCount % 20 == 0
                        && GatewayMobSpawnFinder.obstructed(sw, mob))) {
                    Vec3 safeReturn = findSpawnPosition(mob);
                    // When no safe spot is found, the mob stays where it is and is checked again
                    // next tick.
                    if (safeReturn != null) {
                        mob.teleportTo(safeReturn.x, safeReturn.y, safeReturn.z);
                        mob.setDeltaMovement(Vec3.ZERO);
                    }
                }
                GatewayMobHighlight.apply(mob,
                        bossMobIds.contains(mobId)
                                ? diffConfig().getBossHighlight()
                                : diffConfig().getWaveMobHighlight(),
                        remainingTicks, this);
            }
        }
    }

    // ── Abschluss/Fehlschlag ─────────────────────────────────────────────────

    private void onCompletion() {
        // Rewards are queued first and drained by later ticks. The message goes only to current
        // bar viewers; XP orbs appear one block above the portal, and diagnostic gateways only
        // record the amount.
        dropRewards();
        GatewayEvents.LIFECYCLE.invoker().onGatewayLifecycle(
                this, GatewayEvents.Outcome.COMPLETED);

        if (bossBar != null) {
            for (ServerPlayer p : bossBar.getPlayers()) {
                p.sendSystemMessage(
                        Component.translatable(TK_MSG_COMPLETED)
                                .withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD));
            }
        }

        int xp = diffConfig().getCompletionXp();
        if (GatewayDiagnosticTest.isDiagnosticGateway(this)) {
            // Die Diagnose belegt den Reward-Pfad, ohne dauerhafte XP-Gutschrift zu erzeugen.
            GatewayDiagnosticTest.recordCompletionXp(this, xp);
        } else if (xp > 0 && level() instanceof ServerLevel sw) {
            ExperienceOrb.award(sw, position().add(0, 1, 0), xp);
        }
        GatewayConfig.SoundPackage soundPackage = soundPackage();
        if (soundPackage == GatewayConfig.SoundPackage.IMMERSIVE) {
            level().playSound(null, getX(), getY(), getZ(),
                    ModSounds.bossDead(), SoundSource.HOSTILE,
                    portalSoundVolume(4.0F), 1.0F);
            GatewayDiagnosticTest.recordSound(this, "completion.immersive");
        } else if (soundPackage == GatewayConfig.SoundPackage.CLASSIC) {
            level().playSound(null, getX(), getY(), getZ(),
                    SoundEvents.PLAYER_LEVELUP, SoundSource.HOSTILE,
                    portalSoundVolume(1.5F), 0.7F);
            GatewayDiagnosticTest.recordSound(this, "completion.classic");
        }
    }

    /**
     * Fires the FAILED event and tells the bar viewers, then removes mobs and queued spawns before
     * debuffing participants.
     */
    private void onFailure() {
        GatewayEvents.LIFECYCLE.invoker().onGatewayLifecycle(
                this, GatewayEvents.Outcome.FAILED);

        if (bossBar != null) {
            for (ServerPlayer p : bossBar.getPlayers()) {
                p.sendSystemMessage(
                        Component.translatable(TK_MSG_FAILED)
                                .withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
            }
        }
        killRemainingMobs();
        applyFailureDebuffs();
        if (portalSoundsEnabled()) {
            level().playSound(null, getX(), getY(), getZ(),
                    SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE,
                    portalSoundVolume(1.0F), 0.8F);
            GatewayDiagnosticTest.recordSound(this, "failure");
        }
    }

    /**
     * Any package other than MUTED allows the shared sounds.
     */
    private boolean portalSoundsEnabled() {
        return soundPackage() != GatewayConfig.SoundPackage.MUTED;
    }

    /**
     * Diagnostic gateways may override the configured package.
     */
    private GatewayConfig.SoundPackage soundPackage() {
        return GatewayDiagnosticTest.soundPackageFor(
                this, config().getSoundPackage());
    }

    /**
     * Every portal sound goes through here, so AUTOMATIC portals use one fixed volume for all of
     * them.
     */
    private float portalSoundVolume(float normalVolume) {
        return "AUTOMATIC".equalsIgnoreCase(spawnSource)
                ? AUTOMATIC_SOUND_VOLUME : normalVolume;
    }

    /**
     * Only participants still within leash range are affected. Effect ids that do not parse or are
     * not registered are skipped, and durations are seconds times 20.
     */
    private void applyFailureDebuffs() {
        if (!(level() instanceof ServerLevel sw)) return;
        List<GatewayConfig.FailureDebuffEntry> debuffs = diffConfig().getFailureDebuffs();
        if (debuffs.isEmpty()) return;

        for (ServerPlayer player : sw.players()) {
            if (!participants.contains(player.getUUID())
                    || player.distanceToSqr(this) >= leashRangeSq()) continue;
            for (GatewayConfig.FailureDebuffEntry debuff : debuffs) {
                Identifier id = Identifier.tryParse(debuff.getEffectId());
                if (id == null) continue;
                BuiltInRegistries.MOB_EFFECT.get(id).ifPresent(holder -> {
                    player.addEffect(new MobEffectInstance(
                            holder,
                            debuff.getDurationSeconds() * 20,
                            debuff.getAmplifier()));
                    GatewayDiagnosticTest.recordFailureDebuff(
                            this,
                            player,
                            debuff.getEffectId(),
                            debuff.getAmplifier(),
                            debuff.getDurationSeconds());
                });
            }
        }
    }

    /**
     * Clears queued spawns on both sides, then discards the tracked mobs that are loaded and
     * alive, and forgets all tracked IDs.
     */
    private void killRemainingMobs() {
        pendingSpawns.clear();
        if (!(level() instanceof ServerLevel sw)) return;
        for (UUID id : activeWaveMobs) {
            Entity e = sw.getEntity(id);
            if (e != null && e.isAlive()) e.discard();
        }
        activeWaveMobs.clear();
    }

    // ── Belohnungswurf ───────────────────────────────────────────────────────

    private void dropRewards() {
        // Nothing is queued when begin() refuses. RANDOM_POOL mode queues the pool's selections by
        // their index in the reward list; otherwise each entry rolls its own drop chance.
        if (!(level() instanceof ServerLevel) || !rewardQueue.begin()) return;
        GatewayConfig.DifficultyConfig profile = diffConfig();
        if (profile.getRewardMode() == GatewayConfig.RewardMode.RANDOM_POOL) {
            for (GatewayConfig.DifficultyConfig.RewardSelection selection :
                    profile.selectRandomRewards(random::nextInt)) {
                rewardQueue.enqueue(profile.getRewards().indexOf(selection.entry()), selection.count());
            }
            return;
        }
        for (int index = 0; index < profile.getRewards().size(); index++) {
            GatewayConfig.RewardEntry reward = profile.getRewards().get(index);
            if (!GatewayTechnicalRules.chanceSucceeds(
                    reward.getDropChancePercent(), random.nextDouble() * 100.0)) continue;
            // Bounds are sorted first, so min 5 and max 2 give a uniform count from 2 to 5; equal
            // bounds give exactly that count.
            int min = Math.min(reward.getMinCount(), reward.getMaxCount());
            int max = Math.max(reward.getMinCount(), reward.getMaxCount());
            int count = min + (max > min ? random.nextInt(max - min + 1) : 0);
            rewardQueue.enqueue(index, count);
        }
    }

    /**
     * Spawns queued rewards through spawnReward. The callback reports -1 for an entry that cannot
     * be spawned, 0 when nothing was added this time, and otherwise the number of items dropped.
     * Indices past the end of the current reward list are logged as invalid.
     */
    private void drainPendingRewards() {
        if (!(level() instanceof ServerLevel world)) return;
        rewardQueue.drain(world.getGameTime(), (index, remaining) -> {
            List<GatewayConfig.RewardEntry> rewards = diffConfig().getRewards();
            if (index >= rewards.size()) {
                Gateway_of_doom.LOGGER.error(
                        "Invalid saved Gateway reward index {}", index);
                return -1;
            }
            return spawnReward(world, rewards.get(index), remaining);
        });
    }

    /**
     * Drops at most one stack per call, capped at the item's maximum stack size: 100 owed of a
     * 64-stack item drops 64 now, and the rest is left for later calls.
     */
    private int spawnReward(ServerLevel world, GatewayConfig.RewardEntry reward, int remaining) {
        ItemStack stack;
        try {
            stack = reward.createStackWithRegistry(1, world.registryAccess());
        } catch (IllegalArgumentException error) {
            Gateway_of_doom.LOGGER.error(
                    "Invalid configured NBT for Gateway reward {}", reward.getItemType(), error);
            return -1;
        }
        if (stack.isEmpty()) return -1;
        int amount = Math.min(remaining, stack.getMaxStackSize());
        if (amount <= 0) return -1;
        stack.setCount(amount);
        ItemEntity item = new ItemEntity(world, getX(), getY() + 1.5, getZ(), stack);
        item.setDeltaMovement(random.nextDouble() * 0.2 - 0.1, 0.3,
                random.nextDouble() * 0.2 - 0.1);
        if (!world.addFreshEntity(item)) return 0;
        if (GatewayDiagnosticTest.isDiagnosticGateway(this)) {
            item.addTag("gateway_of_doom_diagnostic_reward");
            GatewayDiagnosticTest.recordReward(this, reward.getItemType(), amount);
        }
        return amount;
    }

    /**
     * A corrupt saved queue is replaced by one marked prepared with no entries, so those rewards
     * are lost rather than rolled again.
     */
    private void restorePendingRewards(String json) {
        try {
            rewardQueue.restore(json);
        } catch (RuntimeException error) {
            rewardQueue.restore("{\"prepared\":true,\"entries\":[]}");
            Gateway_of_doom.LOGGER.error(
                    "Invalid saved Gateway reward queue; refusing to reroll completed rewards",
                    error);
        }
    }

    // ── BossBar ───────────────────────────────────────────────────────────────

    private void initBossBar() {
        // Server only. The bar gets a fresh random UUID and the boss colour nearest to the portal
        // colour.
        if (level().isClientSide()) return;
        BossEvent.BossBarColor color = nearestBossColor(getColor());
        bossBar = new ServerBossEvent(
                UUID.randomUUID(),
                Component.translatable(TK_TITLE),
                color,
                BossEvent.BossBarOverlay.NOTCHED_10
        );
        bossBar.setDarkenScreen(false);
    }

    /** Eigene Leiste für die Lebenspunkte der Bosse. */
    private void ensureBossHealthBar() {
        // Built the first time a boss wave is shown; it starts with the players currently viewing
        // the main bar.
        if (bossHealthBar != null) return;
        Component name = bossDisplayName();
        bossHealthBar = new ServerBossEvent(
                UUID.randomUUID(),
                name,
                BossEvent.BossBarColor.PURPLE,
                BossEvent.BossBarOverlay.PROGRESS);
        bossHealthBar.setDarkenScreen(false);
        if (bossBar != null) {
            for (ServerPlayer p : bossBar.getPlayers()) bossHealthBar.addPlayer(p);
        }
    }

    /**
     * A non-blank custom name wins, then the entity type's description, then a literal "Boss".
     */
    private Component bossDisplayName() {
        GatewayConfig.BossConfig boss = diffConfig().getBoss();
        if (boss.getCustomName() != null && !boss.getCustomName().isBlank()) {
            return Component.literal(boss.getCustomName());
        }
        EntityType<?> t = boss.getEntityType();
        return t != null ? t.getDescription() : Component.literal("Boss");
    }

    private void clearBossHealthBar() {
        if (bossHealthBar != null) {
            bossHealthBar.removeAllPlayers();
            bossHealthBar = null;
        }
    }

    /**
     * Rebuilds the main bar text each tick from the state. The boss health bar is dropped outside
     * an active boss wave, and the screen darkens in every state except GROWING.
     */
    private void updateBossBar() {
        if (bossBar == null) return;
        if (bossHealthBar != null && (state != GatewayState.ACTIVE || !inBossWave)) {
            clearBossHealthBar();
        }
        bossBar.setDarkenScreen(state != GatewayState.GROWING);

        switch (state) {
            case GROWING -> {
                bossBar.setName(Component.translatable(TK_TITLE)
                        .append(Component.literal(" - "))
                        .append(Component.translatable(TK_OPENING)
                                .withStyle(ChatFormatting.GRAY)));
                bossBar.setProgress((float) stateTimer / config().getOpeningTicks());
            }
            case WAITING -> {
                bossBar.setName(Component.translatable(TK_TITLE)
                        .append(Component.literal(" - "))
                        .append(Component.translatable(TK_PREPARE)
                                .withStyle(ChatFormatting.YELLOW, ChatFormatting.BOLD)));
                bossBar.setProgress(1.0F);
            }
            case ACTIVE -> {
                // Queued spawns count as both remaining and expected: 8 spawned, 4 alive and 2
                // queued give remaining 6 of 10, so the progress is 0.4.
                int remaining = activeWaveMobs.size() + pendingSpawnCount();
                int expected = totalMobsInWave + pendingSpawnCount();
                int remTicks = Math.max(0, currentWaveTimeLimitTicks - waveTimerTicks);
                int remSecs = remTicks / 20;
                // Formats minutes and seconds, so 125 seconds shows as "2:05"; below 30 seconds
                // the timer turns red.
                String timer = String.format("%d:%02d", remSecs / 60, remSecs % 60);
                ChatFormatting tf = remSecs < 30 ? ChatFormatting.RED : ChatFormatting.WHITE;

                if (inBossWave) {
                    bossBar.setName(Component.translatable(TK_BOSS_WAVE)
                            .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD)
                            .append(Component.literal(" | ").withStyle(ChatFormatting.GRAY))
                            .append(Component.translatable(TK_REMAINING, remaining)
                                    .withStyle(ChatFormatting.WHITE))
                            .append(Component.literal(" | ").withStyle(ChatFormatting.GRAY))
                            .append(Component.literal(timer).withStyle(tf)));
                    bossBar.setProgress(expected > 0
                            ? (float)(expected - remaining) / expected : 1.0F);
                    bossBar.setColor(BossEvent.BossBarColor.RED);
                    ensureBossHealthBar();
                    bossHealthBar.setName(Component.translatable(TK_BOSS, bossDisplayName())
                            .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD));
                    bossHealthBar.setProgress(bossHealthFraction());
                } else {
                    int totalWaves = runtimeWaves.size();
                    bossBar.setName(Component.translatable(TK_WAVE, currentWave + 1, totalWaves)
                            .withStyle(ChatFormatting.BOLD)
                            .append(Component.literal(" | ").withStyle(ChatFormatting.GRAY))
                            .append(Component.translatable(TK_REMAINING, remaining)
                                    .withStyle(ChatFormatting.WHITE))
                            .append(Component.literal(" | ").withStyle(ChatFormatting.GRAY))
                            .append(Component.literal(timer).withStyle(tf)));
                    bossBar.setProgress(expected > 0
                            ? (float)(expected - remaining) / expected : 1.0F);
                    bossBar.setColor(remSecs < 30
                            ? BossEvent.BossBarColor.RED
                            : nearestBossColor(getColor()));
                }
                // While spawns are queued, a waiting message with the queued count replaces the
                // wave text.
                if (!pendingSpawns.isEmpty()) {
                    bossBar.setName(Component.translatable(
                            "gateway_of_doom.bossbar.spawn_waiting",
                            pendingSpawnCount()));
                    bossBar.setProgress(1.0F);
                }
            }
            case BETWEEN_WAVES -> {
                // Seconds left, rounded up and never below 1: a 100-tick pause at stateTimer 30
                // shows 70 / 20 + 1 = 4.
                int s = Math.max(1, (wavePauseTicks() - stateTimer) / 20 + 1);
                boolean bossNext = currentWave + 1 >= runtimeWaves.size()
                        && diffConfig().getBoss().isEnabled() && !bossWaveDone;
                if (bossNext) {
                    bossBar.setName(Component.translatable(TK_NEXT_BOSS, s)
                            .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
                } else {
                    bossBar.setName(Component.translatable(TK_NEXT_WAVE, s)
                            .withStyle(ChatFormatting.YELLOW));
                }
                bossBar.setProgress(1.0F);
            }
            case COMPLETED -> {
                bossBar.setName(Component.translatable(TK_COMPLETED)
                        .withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD));
                bossBar.setProgress(1.0F);
                bossBar.setColor(BossEvent.BossBarColor.GREEN);
            }
            case FAILED -> {
                bossBar.setName(Component.translatable(TK_FAILED)
                        .withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
                bossBar.setProgress(0.0F);
                bossBar.setColor(BossEvent.BossBarColor.RED);
            }
        }
    }

    /**
     * Removes viewers who died, spectate, left the level or moved 48 or more blocks away, then
     * adds eligible players within 48 blocks. Non-creative living players are recorded as
     * participants during the combat states. The boss health bar follows the same rules.
     */
    private void updateBossBarPlayers() {
        if (bossBar == null || !(level() instanceof ServerLevel sw)) return;
        // Tote, Zuschauer, entfernte Spieler und andere Dimensionen verlieren die Leiste.
        for (ServerPlayer p : new ArrayList<>(bossBar.getPlayers())) {
            if (p.level() != sw || !isBossBarViewer(p)
                    || p.distanceToSqr(this) >= 48 * 48) {
                bossBar.removePlayer(p);
            }
        }
        for (ServerPlayer p : sw.players()) {
            if (!isBossBarViewer(p)) continue;
            if (p.distanceToSqr(this) < 48 * 48) {
                bossBar.addPlayer(p);
                if (isCombatPlayer(p) && (state == GatewayState.WAITING
                        || state == GatewayState.ACTIVE
                        || state == GatewayState.BETWEEN_WAVES)) {
                    participants.add(p.getUUID());
                }
            }
        }
        if (bossHealthBar != null) {
            for (ServerPlayer p : new ArrayList<>(bossHealthBar.getPlayers())) {
                if (p.level() != sw || !isBossBarViewer(p)
                        || p.distanceToSqr(this) >= 48 * 48) {
                    bossHealthBar.removePlayer(p);
                }
            }
            for (ServerPlayer p : sw.players()) {
                if (isBossBarViewer(p) && p.distanceToSqr(this) < 48 * 48) {
                    bossHealthBar.addPlayer(p);
                }
            }
        }
    }

    // ── Chunk-Ladungsverwaltung ───────────────────────────────────────────────

    private void acquireForcedChunks() {
        // Claims a 7 x 7 square of chunks around the portal's chunk. Chunks listed in an older
        // save are flagged so the ticket manager can take over their earlier claim; that list is
        // then emptied.
        if (!(level() instanceof ServerLevel sw)) return;
        ChunkPos center = ChunkPos.containing(blockPosition());
        for (int dx = -FORCED_CHUNK_RADIUS; dx <= FORCED_CHUNK_RADIUS; dx++) {
            for (int dz = -FORCED_CHUNK_RADIUS; dz <= FORCED_CHUNK_RADIUS; dz++) {
                ChunkPos cp = new ChunkPos(center.x() + dx, center.z() + dz);
                if (!forcedChunks.contains(cp)) {
                    GatewayChunkTicketManager.acquire(sw, cp, legacyOwnedChunks.contains(cp));
                    forcedChunks.add(cp);
                }
            }
        }
        legacyOwnedChunks.clear();
    }

    private void releaseForcedChunks() {
        // Off the server, the set is only forgotten, since there are no tickets to release.
        if (!(level() instanceof ServerLevel sw)) {
            forcedChunks.clear();
            return;
        }
        for (ChunkPos cp : forcedChunks) {
            GatewayChunkTicketManager.release(sw, cp);
        }
        forcedChunks.clear();
    }

    // ── Verlassenheitlogik ────────────────────────────────────────────────────

    private void checkAbandonment() {
        // Only WAITING, ACTIVE and BETWEEN_WAVES can be abandoned; other states reset the counter.
        // After 30 seconds without a present player within 48 blocks, the portal removes its mobs
        // and closes without the failure outcome, so there are no debuffs or failure event.
        if (state != GatewayState.WAITING
                && state != GatewayState.ACTIVE
                && state != GatewayState.BETWEEN_WAVES) {
            abandonedTicks = 0;
            return;
        }

        if (!(level() instanceof ServerLevel sw)) return;

        boolean anyoneNearby = sw.players().stream().anyMatch(p ->
                isPresentForAbandonment(p) && p.distanceToSqr(this) < ABANDON_RADIUS_SQ);

        if (anyoneNearby) { abandonedTicks = 0; return; }

        abandonedTicks++;
        if (abandonedTicks >= ABANDON_GRACE_TICKS) {
            Gateway_of_doom.LOGGER.info(
                    "Gateway {} ({}/{}) at {} is closing after {} seconds without an eligible nearby player.",
                    getUUID(), spawnSource, spawnSourceId, blockPosition(),
                    ABANDON_GRACE_TICKS / 20);
            killRemainingMobs();
            transitionTo(GatewayState.CLOSING);
        }
    }

    /**
     * Removes a player from both bars immediately, without waiting for updateBossBarPlayers.
     */
    public void removeBossBarPlayer(ServerPlayer player) {
        if (bossBar != null) bossBar.removePlayer(player);
        if (bossHealthBar != null) bossHealthBar.removePlayer(player);
    }

    /**
     * Creative and spectator players do not become participants, so they never receive failure
     * debuffs.
     */
    private static boolean isCombatPlayer(ServerPlayer player) {
        return player.isAlive() && !player.isCreative() && !player.isSpectator();
    }

    private boolean isPresentForAbandonment(ServerPlayer player) {
        return isPresentForAbandonment(
                player.isAlive(), player.isSpectator(), player.isCreative(),
                config().isCreativePlayersCountAsPresent());
    }

    /**
     * The config-free form of the presence rule: living non-spectators count, and creative players
     * only when the config allows it.
     */
    static boolean isPresentForAbandonment(boolean alive, boolean spectator,
                                           boolean creative,
                                           boolean creativePlayersCountAsPresent) {
        return alive && !spectator && (!creative || creativePlayersCountAsPresent);
    }

    /**
     * Creative players still see the bars, unlike the participant rule.
     */
    private static boolean isBossBarViewer(ServerPlayer player) {
        return player.isAlive() && !player.isSpectator();
    }

    // ── Lebenszyklus ──────────────────────────────────────────────────────────

    public void registerActive() {
        // Idempotent; remove() unregisters and clears the flag.
        if (registeredActive || level().isClientSide()) return;
        Gateway_of_doom.registerActivePortal(this);
        registeredActive = true;
    }

    /**
     * Removes every viewer but keeps both bars, so they fill up again on the next update.
     */
    public void clearBossBar() {
        if (bossBar != null) bossBar.removeAllPlayers();
        if (bossHealthBar != null) bossHealthBar.removeAllPlayers();
    }

    // ── Partikel clientseitig ─────────────────────────────────────────────────

    private void handleClientTick() {
        // Tints portal particles with the portal colour, and restores the previous tint in finally
        // so an exception cannot leave it set.
        int previous = PortalParticleTint.begin(getColor());
        try {
            spawnClientParticles();
        } finally {
            PortalParticleTint.restore(previous);
        }
    }

    /**
     * Client only; draws 40 tinted portal particles around the portal as the burst for a new wave.
     */
    private void spawnColoredWaveParticles() {
        if (!level().isClientSide()) return;
        int previous = PortalParticleTint.begin(getColor());
        try {
            for (int i = 0; i < 40; i++) {
                level().addParticle(ParticleTypes.PORTAL,
                        getX() + (random.nextDouble() - 0.5) * 3.0,
                        getY() + random.nextDouble() * 2.0 + 0.5,
                        getZ() + (random.nextDouble() - 0.5) * 3.0,
                        random.nextGaussian() * 0.1,
                        random.nextGaussian() * 0.1,
                        random.nextGaussian() * 0.1);
            }
        } finally {
            PortalParticleTint.restore(previous);
        }
    }

    /**
     * The STURMSOG, GOLDEN_GATE and NECROMANCER styles draw none of these particles. While
     * growing, smoke count is (1 - scale) * 8, so scale 0.25 gives 6 per tick; a full-size portal
     * adds occasional portal and dust particles.
     */
    private void spawnClientParticles() {
        if (PortalStyle.STURMSOG.getId().equals(getPortalStyle())
                || PortalStyle.GOLDEN_GATE.getId().equals(getPortalStyle())
                || PortalStyle.NECROMANCER.getId().equals(getPortalStyle())) return;

        float scale = getPortalScale();

        // Rauch beim Entstehen
        if (scale > 0.0F && scale < 1.0F) {
            int p = (int)((1.0F - scale) * 8);
            for (int i = 0; i < p; i++) {
                level().addParticle(ParticleTypes.LARGE_SMOKE,
                        getX() + (random.nextDouble() - 0.5) * 3.0,
                        getY() + random.nextDouble() * 2.0,
                        getZ() + (random.nextDouble() - 0.5) * 3.0,
                        0, 0.05, 0);
            }
        }

        // Stationäres Vollportal
        if (scale >= 1.0F) {
            // Portal particles appear on about one tick in five and dust on about one in three.
            if (random.nextInt(5) == 0) {
                level().addParticle(ParticleTypes.PORTAL,
                        getX() + (random.nextDouble() - 0.5) * 2.0,
                        getY() + 1.0 + (random.nextDouble() - 0.5) * 2.0,
                        getZ() + (random.nextDouble() - 0.5) * 2.0,
                        0, 0, 0);
            }
            if (random.nextInt(3) == 0) {
                // Only the low 24 bits are passed to the dust particle as RGB.
                level().addParticle(
                        new DustParticleOptions(getColor() & 0xFFFFFF, 1.4F),
                        getX() + (random.nextDouble() - 0.5) * 2.5,
                        getY() + 1.0 + (random.nextDouble() - 0.5) * 2.0,
                        getZ() + (random.nextDouble() - 0.5) * 2.5,
                        0, 0.02, 0);
            }
        }

        // Hexenmagie beim Aktivsein
        if (entityData.get(GATEWAY_STATE_ID) == GatewayState.ACTIVE.ordinal()
                && random.nextInt(3) == 0) {
            level().addParticle(ParticleTypes.WITCH,
                    getX() + (random.nextDouble() - 0.5) * 3.0,
                    getY() + random.nextDouble() * 2.0,
                    getZ() + (random.nextDouble() - 0.5) * 3.0,
                    0, 0.02, 0);
        }
    }

    // ── NBT ───────────────────────────────────────────────────────────────────

    @Override
    protected void readAdditionalSaveData(ValueInput nbt) {
        // Restores the profile first, migrating older saves that stored only a numeric difficulty.
        // A saved snapshot that fails to parse is dropped, so diffConfig captures a new one from
        // the current config. Visual scale is recomputed from state and timer, saved chunks become
        // legacy claims, and chunksAcquired is reset so the next tick claims them.
        Optional<String> pid = nbt.getString("ProfileId");
        if (pid.isPresent()) {
            setProfile(pid.get(), nbt.getIntOr("Color", 0xFFFFFF),
                    nbt.getString("PortalStyle").orElse("ritual"));
        } else {
            // Älteres Format mit gespeichertem Enum-Wert migrieren
            nbt.getInt("Difficulty").ifPresent(id -> {
                GatewayDifficulty d = GatewayDifficulty.fromId(id);
                GatewayConfig.DifficultyConfig p = config().getProfile(d.asString());
                setProfile(d.asString(),
                        p != null ? p.getColorRGB() : 0xFFFFFF,
                        p != null ? p.getPortalStyle() : "ritual");
            });
        }

        nbt.getString("OwnerId").ifPresent(raw -> {
            try { ownerId = UUID.fromString(raw); }
            catch (IllegalArgumentException ignored) {}
        });
        spawnSource = nbt.getString("SpawnSource").orElse("LEGACY");
        spawnSourceId = nbt.getString("SpawnSourceId").orElse("");
        GatewaySavedText.read(nbt, "ProfileSnapshot").ifPresent(snapshot -> {
            try {
                runtimeProfileJson = snapshot;
                runtimeProfile = config().parseProfileSnapshot(snapshot);
            } catch (Exception error) {
                Gateway_of_doom.LOGGER.error(
                        "Gespeicherter Profil-Snapshot von Portal {} ist ungÃ¼ltig; verwende aktuelle Config.",
                        getUUID(), error);
                runtimeProfile = null;
                runtimeProfileJson = null;
            }
        });

        nbt.getInt("State").ifPresent(o -> {
            // Out-of-range ordinals are ignored and the state stays at its default.
            if (o >= 0 && o < GatewayState.values().length) {
                state = GatewayState.values()[o];
                entityData.set(GATEWAY_STATE_ID, o);
            }
        });
        stateTimer = nbt.getIntOr("StateTimer", 0);
        currentWave = nbt.getIntOr("CurrentWave", 0);
        waveTimerTicks = nbt.getIntOr("WaveTimer", 0);
        totalMobsInWave = nbt.getIntOr("TotalMobsInWave", 0);
        currentWaveTimeLimitTicks = nbt.getIntOr("CurrentWaveTimeLimit", 0);
        inBossWave = nbt.getBooleanOr("InBossWave", false);
        bossWaveDone = nbt.getBooleanOr("BossWaveDone", false);

        runtimeWaves.clear();
        for (GatewayConfig.WaveData wd : nbt.listOrEmpty("RuntimeWaves", WAVE_DATA_CODEC)) {
            runtimeWaves.add(wd);
        }

        if (state == GatewayState.GROWING) {
            setPortalScale((float) stateTimer / config().getOpeningTicks());
        } else if (state == GatewayState.CLOSING) {
            setPortalScale(1.0F - stateTimer / (float) CLOSING_TICKS);
        } else {
            setPortalScale(1.0F);
        }

        spawnRetryAgeTicks = nbt.getIntOr("SpawnRetryAge", 0);
        spawnRetryNoProgressTicks = nbt.getIntOr("SpawnRetryNoProgress", 0);
        restorePendingSpawns(GatewaySavedText.read(nbt, "PendingSpawns").orElse("[]"));
        restorePendingRewards(GatewaySavedText.read(nbt, "PendingRewards").orElse("{}"));
        keyRefunded = nbt.getBooleanOr("KeyRefunded", false);
        spawnFailure = nbt.getBooleanOr("SpawnFailure", false);
        // A key already marked as refunded is not restored, even if one was saved.
        consumedKey = keyRefunded ? ItemStack.EMPTY
                : nbt.read("ConsumedKey", ItemStack.CODEC).orElse(ItemStack.EMPTY);

        activeWaveMobs.clear();
        for (UUID id : nbt.listOrEmpty("ActiveMobs", UUIDUtil.CODEC)) activeWaveMobs.add(id);
        bossMobIds.clear();
        for (UUID id : nbt.listOrEmpty("BossMobs", UUIDUtil.CODEC)) bossMobIds.add(id);
        participants.clear();
        for (UUID id : nbt.listOrEmpty("Participants", UUIDUtil.CODEC)) participants.add(id);

        forcedChunks.clear();
        legacyOwnedChunks.clear();
        for (Long packed : nbt.listOrEmpty("ForcedChunks", Codec.LONG)) {
            legacyOwnedChunks.add(ChunkPos.unpack(packed));
        }
        chunksAcquired = false;
        // Must stay after the ActiveMobs list is loaded, since readMobAiState only keeps IDs found
        // there.
        readMobAiState(nbt.read("MobAiState",
                Codec.unboundedMap(Codec.STRING, Codec.DOUBLE)).orElse(Map.of()));
    }

    /**
     * Captures the profile snapshot first if none exists, so the saved portal keeps the settings
     * it is running with. Queues are written through GatewaySavedText as JSON, and mob and
     * participant IDs as UUID lists.
     */
    @Override
    protected void addAdditionalSaveData(ValueOutput nbt) {
        nbt.putString("ProfileId", getProfileId());
        nbt.putInt("Color", getColor());
        nbt.putString("PortalStyle", getPortalStyle());
        if (ownerId != null) nbt.putString("OwnerId", ownerId.toString());
        nbt.putString("SpawnSource", spawnSource);
        if (!spawnSourceId.isBlank()) nbt.putString("SpawnSourceId", spawnSourceId);
        if (runtimeProfileJson == null) captureProfileSnapshot();
        GatewaySavedText.write(nbt, "ProfileSnapshot", runtimeProfileJson);
        nbt.putInt("State", state.ordinal());
        nbt.putInt("StateTimer", stateTimer);
        nbt.putInt("CurrentWave", currentWave);
        nbt.putInt("WaveTimer", waveTimerTicks);
        nbt.putInt("TotalMobsInWave", totalMobsInWave);
        nbt.store("MobAiState", Codec.unboundedMap(Codec.STRING, Codec.DOUBLE), mobAiState());
        nbt.putInt("SpawnRetryAge", spawnRetryAgeTicks);
        nbt.putInt("SpawnRetryNoProgress", spawnRetryNoProgressTicks);
        GatewaySavedText.write(nbt, "PendingSpawns", pendingSpawnsJson());
        GatewaySavedText.write(nbt, "PendingRewards", rewardQueue.toJson());
        nbt.putBoolean("KeyRefunded", keyRefunded);
        nbt.putBoolean("SpawnFailure", spawnFailure);
        if (!consumedKey.isEmpty()) {
            nbt.store("ConsumedKey", ItemStack.CODEC, consumedKey);
        }
        nbt.putInt("CurrentWaveTimeLimit", currentWaveTimeLimitTicks);
        nbt.putBoolean("InBossWave", inBossWave);
        nbt.putBoolean("BossWaveDone", bossWaveDone);
        var runtimeWavesOut = nbt.list("RuntimeWaves", WAVE_DATA_CODEC);
        for (GatewayConfig.WaveData wd : runtimeWaves) runtimeWavesOut.add(wd);

        var activeMobsOut = nbt.list("ActiveMobs", UUIDUtil.CODEC);
        for (UUID id : activeWaveMobs) activeMobsOut.add(id);
        var bossMobsOut = nbt.list("BossMobs", UUIDUtil.CODEC);
        for (UUID id : bossMobIds) bossMobsOut.add(id);
        var participantsOut = nbt.list("Participants", UUIDUtil.CODEC);
        for (UUID id : participants) participantsOut.add(id);
    }

    /**
     * Destroying removals (discard, kill) clear the mobs and fire CLOSED once. Other reasons, such
     * as unloading, leave the mobs for the next load. Every removal releases chunks, unregisters
     * the portal and drops both bars before the superclass runs.
     */
    @Override
    public void remove(RemovalReason reason) {
        if (reason != null && reason.shouldDestroy()) {
            killRemainingMobs();
            if (!closedEventFired) {
                closedEventFired = true;
                GatewayEvents.LIFECYCLE.invoker().onGatewayLifecycle(
                        this, GatewayEvents.Outcome.CLOSED);
            }
        }
        releaseForcedChunks();
        chunksAcquired = false;
        if (registeredActive) {
            Gateway_of_doom.unregisterActivePortal(this);
            registeredActive = false;
        }
        if (bossBar != null) { bossBar.removeAllPlayers(); bossBar = null; }
        clearBossHealthBar();
        super.remove(reason);
        GatewayDiagnosticTest.onPortalClosed(this);
    }

    /**
     * Schließt das Portal sofort; stehen noch Belohnungen aus, läuft zuerst
     * die Schließphase, bis alle ausgegeben sind.
     */
    public void forceClose() {
        killRemainingMobs();
        if (rewardQueue.hasPending()) transitionTo(GatewayState.CLOSING);
        else discard();
    }

    /** Removes the current wave mobs and pending spawns without rewarding. */
    public void clearCurrentWaveMobs() {
        killRemainingMobs();
    }

    /** Read-only copy of the tracked mob IDs. */
    public List<UUID> trackedMobIds() {
        return List.copyOf(activeWaveMobs);
    }

    /**
     * Ignored for gateways the diagnostic test does not recognise.
     */
    public void discardDiagnosticMobs() {
        if (!GatewayDiagnosticTest.isDiagnosticGateway(this)) return;
        killRemainingMobs();
    }

    /**
     * Returns an empty list for non-diagnostic gateways.
     */
    public List<UUID> diagnosticMobIds() {
        return GatewayDiagnosticTest.isDiagnosticGateway(this)
                ? List.copyOf(activeWaveMobs) : List.of();
    }

    public int diagnosticStateTimer() { return stateTimer; }

    public boolean diagnosticBossWave() { return inBossWave; }

    /**
     * Null IDs and non-diagnostic gateways are ignored.
     */
    public void diagnosticAddParticipant(UUID playerId) {
        if (GatewayDiagnosticTest.isDiagnosticGateway(this) && playerId != null) {
            participants.add(playerId);
        }
    }

    // ── Öffentliche Zugriffsmethoden ────────────────────────────────────────────────

    public void setProfile(String profileId, int color) {
        // Keeps the current style.
        setProfile(profileId, color, entityData.get(PORTAL_STYLE));
    }

    /**
     * A null or empty style falls back to "ritual".
     */
    public void setProfile(String profileId, int color, String portalStyle) {
        entityData.set(PROFILE_ID, profileId);
        entityData.set(COLOR, color);
        entityData.set(PORTAL_STYLE, portalStyle != null && !portalStyle.isEmpty() ? portalStyle : "ritual");
    }

    public String getProfileId() { return entityData.get(PROFILE_ID); }
    public int getColor() { return entityData.get(COLOR); }
    public String getPortalStyle() { return entityData.get(PORTAL_STYLE); }

    // ── Owner + provenance ─────────────

    public UUID getOwnerId() { return ownerId; }
    public String getSpawnSource() { return spawnSource; }
    public String getSpawnSourceId() { return spawnSourceId; }

    /**
     * Blank sources become "API" and a null source id becomes an empty string; an id is saved only
     * when it is not blank.
     */
    public void setSpawnSource(String source, String sourceId) {
        this.spawnSource = source == null || source.isBlank() ? "API" : source;
        this.spawnSourceId = sourceId == null ? "" : sourceId;
    }

    /**
     * Finds the hue of the RGB colour and returns the bar colour whose hue centre is nearest.
     * Near-grey colours with a chroma under 0.12 give WHITE. For example, 0x00FF80 has g as the
     * maximum, so its hue is ((0.5 - 0) / 1 + 2) * 60 = 150, which is nearer to 115 (GREEN) than
     * to 210 (BLUE).
     */
    private static BossEvent.BossBarColor nearestBossColor(int rgb) {
        float r = ((rgb >> 16) & 0xFF) / 255.0F;
        float g = ((rgb >> 8) & 0xFF) / 255.0F;
        float b = (rgb & 0xFF) / 255.0F;
        float max = Math.max(r, Math.max(g, b));
        float min = Math.min(r, Math.min(g, b));
        float chroma = max - min;
        if (chroma < 0.12F) return BossEvent.BossBarColor.WHITE;
        float hue;
        // With red as the maximum, the remainder can be negative; the later +360 brings it into
        // 0..360.
        if (max == r) hue = ((g - b) / chroma) % 6.0F;
        else if (max == g) hue = (b - r) / chroma + 2.0F;
        else hue = (r - g) / chroma + 4.0F;
        hue *= 60.0F;
        if (hue < 0.0F) hue += 360.0F;
        BossEvent.BossBarColor[] colors = {
                BossEvent.BossBarColor.RED, BossEvent.BossBarColor.YELLOW, BossEvent.BossBarColor.GREEN,
                BossEvent.BossBarColor.BLUE, BossEvent.BossBarColor.PURPLE, BossEvent.BossBarColor.PINK
        };
        float[] centers = {0F, 58F, 115F, 210F, 270F, 315F};
        int best = 0;
        float bestD = Float.MAX_VALUE;
        for (int i = 0; i < centers.length; i++) {
            float d = Math.abs(hue - centers[i]);
            // Distances wrap around the colour circle, so hue 350 is 10 away from RED at 0.
            if (d > 180F) d = 360F - d;
            if (d < bestD) { bestD = d; best = i; }
        }
        return colors[best];
    }

    /**
     * Synced to clients; the server sets it while growing and closing, and on load.
     */
    public void setPortalScale(float s) { entityData.set(PORTAL_SCALE, s); }
    public float getPortalScale() { return entityData.get(PORTAL_SCALE); }

    /**
     * Reads the synced ordinal, so it works on clients; an out-of-range value reads as GROWING.
     */
    public GatewayState getGatewayState() {
        int id = entityData.get(GATEWAY_STATE_ID);
        GatewayState[] v = GatewayState.values();
        return id >= 0 && id < v.length ? v[id] : GatewayState.GROWING;
    }

    /**
     * Surge styles get the client event, and the IMMERSIVE package plays the burst sound at the
     * style's centre height; both can apply at once.
     */
    private void triggerWaveSurge() {
        // Styles mit Wellenstoß erhalten das Client-Ereignis; das Immersive-Paket spielt den Ausbruch.
        if (usesWaveSurge()) level().broadcastEntityEvent(this, WAVE_SURGE_EVENT);
        if (usesInfernalHeartbeat()) {
            level().playSound(null, getX(), getY() + PortalStyle.fromId(getPortalStyle()).centerHeight(), getZ(),
                    ModSounds.portalWaveBurst(), SoundSource.HOSTILE, portalSoundVolume(3.5F), 1.0F);
            GatewayDiagnosticTest.recordSound(this, "wave.burst");
        }
    }

    @Override
    public void handleEntityEvent(byte event) {
        // Records when the surge arrived, so getWaveSurgeAge can measure its age on the client.
        if (event == WAVE_SURGE_EVENT) waveSurgeStartTick = tickCount;
        else if (event == COLORED_PORTAL_BURST_EVENT) spawnColoredWaveParticles();
        else super.handleEntityEvent(event);
    }

    /** Returns the synchronized charge progress, or -1 outside a waiting phase. */
    public float getWaveChargeProgress(float partialTick) {
        // With the end 10 ticks away and partialTick 0, progress is 1 - 10 / 25 = 0.6; the result
        // is clamped to 0..1, and -1 is returned outside a pause or without a charge.
        GatewayState current = getGatewayState();
        long end = entityData.get(WAVE_CHARGE_END);
        if (end < 0L || current != GatewayState.WAITING && current != GatewayState.BETWEEN_WAVES) return -1f;
        return Math.max(0f, Math.min(1f, 1f - ((end - level().getGameTime()) - partialTick) / WAVE_CHARGE_TICKS));
    }

    /** Returns the ticks since the last wave surge, or infinity if none was received. */
    public float getWaveSurgeAge(float partialTick) {
        // Counts client ticks since the last surge event, plus the partial tick.
        return waveSurgeStartTick == Integer.MIN_VALUE ? Float.POSITIVE_INFINITY
                : (tickCount - waveSurgeStartTick) + partialTick;
    }

    /**
     * The heartbeat and burst sounds belong to the IMMERSIVE package alone.
     */
    private boolean usesInfernalHeartbeat() { return soundPackage() == GatewayConfig.SoundPackage.IMMERSIVE; }

    /**
     * Surge styles receive the wave-surge event and the minimum pause length.
     */
    private boolean usesWaveSurge() {
        return PortalStyle.GOLDEN_GATE.getId().equals(getPortalStyle())
                || PortalStyle.STURMSOG.getId().equals(getPortalStyle())
                || PortalStyle.ASHENRIFT.getId().equals(getPortalStyle())
                || PortalStyle.NECROMANCER.getId().equals(getPortalStyle());
    }

    /**
     * The pause before the boss uses the profile's boss pause. A negative profile value falls back
     * to the global config, and diagnostic gateways use 80 ticks. Surge styles and IMMERSIVE
     * portals pause at least WAVE_CHARGE_TICKS so the charge fits: a configured 10 becomes 25.
     */
    private int wavePauseTicks() {
        // Before the boss wave the profile's boss pause applies instead of the regular wave pause.
        int standardPause = currentWave + 1 >= runtimeWaves.size()
                && diffConfig().getBoss().isEnabled() && !bossWaveDone
                ? diffConfig().getBossPauseTicks() : diffConfig().getWavePauseTicks();
        int configured = GatewayDiagnosticTest.isDiagnosticGateway(this)
                ? 80
                : standardPause >= 0 ? standardPause : config().getWavePauseTicks();
        return usesWaveSurge() || usesInfernalHeartbeat()
                ? Math.max(WAVE_CHARGE_TICKS, configured) : configured;
    }

    /**
     * Plays heartbeat beats while a wave is pending and time remains, and starts the synced charge
     * once per pause when 25 ticks or fewer are left. With waitTicks 60, stateTimer 35 leaves 25,
     * so the charge ends 25 ticks from now; transitionTo clears it for the next pause.
     */
    private void updateWaveCharge(int waitTicks, boolean wavePending) {
        int remaining = waitTicks - stateTimer;
        if (!wavePending || remaining <= 0) return;
        if (usesInfernalHeartbeat() && GatewayHeartbeat.isBeatDue(remaining, waitTicks)) {
            level().playSound(null, getX(), getY() + PortalStyle.fromId(getPortalStyle()).centerHeight(), getZ(),
                    ModSounds.portalWaveCharge(), SoundSource.HOSTILE,
                    portalSoundVolume(3.0F) * GatewayHeartbeat.volumeScale(remaining), 1.0F);
            GatewayDiagnosticTest.recordSound(this, "wave.charge");
        }
        if (!usesWaveSurge() && !usesInfernalHeartbeat() || remaining > WAVE_CHARGE_TICKS
                || entityData.get(WAVE_CHARGE_END) >= 0L) return;
        entityData.set(WAVE_CHARGE_END, level().getGameTime() + remaining);
    }

}
