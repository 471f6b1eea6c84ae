/*
 * Checks a gateway spawn request against a fixed chain of rules, places a portal entity and
 * announces it. open first rejects malformed, off-thread or out-of-range anchors, then resolves a
 * profile snapshot that drives the later rules: dimension, End main island, time of day, limits,
 * wards, coordinate regions and biomes. For searched placement it asks GatewayPlacementFinder for
 * a spot through a predicate that applies the same height and biome logic, then checks the final
 * position again. Only after the level accepts the entity is it registered as active, its effects
 * played and the OPENED event fired.
 */
package de.selrivik.gateway_of_doom.gateway;

import de.selrivik.gateway_of_doom.Gateway_of_doom;
import de.selrivik.gateway_of_doom.api.GatewayEvents;
import de.selrivik.gateway_of_doom.api.GatewaySpawnFailure;
import de.selrivik.gateway_of_doom.api.GatewaySpawnRequest;
import de.selrivik.gateway_of_doom.api.GatewaySpawnResult;
import de.selrivik.gateway_of_doom.config.CoordinateRegionSettings;
import de.selrivik.gateway_of_doom.config.GatewayConfig;
import de.selrivik.gateway_of_doom.diagnostic.GatewayDiagnosticTest;
import de.selrivik.gateway_of_doom.entity.GatewayPortalEntity;
import de.selrivik.gateway_of_doom.portal.PortalStyle;
import de.selrivik.gateway_of_doom.protection.PortalProtectionManager;
import de.selrivik.gateway_of_doom.sound.ModSounds;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/// Einheitlicher Spawn-Vertrag für alle Gateway-Quellen.
public final class GatewaySpawnService {

    /// Gateways auf der End-Hauptinsel sind verboten.
    private static final double END_MAIN_ISLAND_RADIUS = 1000.0;
    /**
     * The portal floats between these offsets above the found ground, picked by a random fraction;
     * a fraction of 0.5 puts it at ground + 4.0.
     */
    private static final double PORTAL_MIN_HEIGHT = 3.0;
    private static final double PORTAL_MAX_HEIGHT = 5.0;
    /**
     * Automatic openings use a volume above 1, which widens the range at which players hear the
     * sound compared with the 1.0 used for other sources.
     */
    private static final float AUTOMATIC_OPENING_SOUND_VOLUME = 8.0f;

    /**
     * Holds only static methods and is never instantiated.
     */
    private GatewaySpawnService() {
    }

    /**
     * Returns a success carrying the entity and its final position, or a failure naming the first
     * rule that rejected the request. Cheap request checks come first, so a bad request never
     * parses a snapshot or touches terrain.
     */
    public static GatewaySpawnResult open(GatewaySpawnRequest request) {
        if (request == null || request.profileId() == null || request.profileId().isBlank()) {
            return GatewaySpawnResult.failure(GatewaySpawnFailure.INVALID_REQUEST);
        }
        ServerLevel level = request.level();
        // The level and its entities may only be touched on the server thread, so callers on other
        // threads are rejected before any world access.
        if (!level.getServer().isSameThread()) {
            return GatewaySpawnResult.failure(GatewaySpawnFailure.WRONG_THREAD);
        }
        Vec3 anchor = request.anchor();
        // The anchor must be finite, no more than 64 blocks outside the level's build height
        // range, and inside the world border.
        if (!Double.isFinite(anchor.x) || !Double.isFinite(anchor.y) || !Double.isFinite(anchor.z)
            || anchor.y < level.getMinY() - 64
            || anchor.y > level.getMaxY() + 64
            || !level.getWorldBorder().isWithinBounds(BlockPos.containing(anchor))) {
            return GatewaySpawnResult.failure(GatewaySpawnFailure.INVALID_REQUEST);
        }

        GatewayConfig config = GatewayConfig.getInstance();
        boolean portalWardsBypassed = NearbyGatewayLimit.bypassesPortalWards(request.source());
        // The lookup is case-insensitive and locale-independent: " Hard " becomes "hard".
        String profileId = request.profileId().trim().toLowerCase(java.util.Locale.ROOT);

        GatewayConfig.DifficultyConfig profile = config.getProfile(profileId);
        if (profile == null) {
            return GatewaySpawnResult.failure(GatewaySpawnFailure.PROFILE_NOT_FOUND);
        }

        String profileSnapshot = request.profileSnapshotJson();
        // Oversized snapshots are refused before parsing; the limit is 262144 characters.
        if (profileSnapshot != null && profileSnapshot.length() > 262144) {
            return GatewaySpawnResult.failure(GatewaySpawnFailure.INVALID_PROFILE_SNAPSHOT);
        }
        GatewayConfig.DifficultyConfig snapshotProfile;
        try {
            // Ohne mitgelieferten Snapshot wird das aktuelle Server-Profil exportiert.
            if (profileSnapshot == null || profileSnapshot.isBlank()) {
                profileSnapshot = config.exportProfileSnapshot(profileId);
            }
            // A supplied snapshot and an exported one are both parsed, so every later rule reads
            // snapshotProfile. The live profile only confirms that the id exists. Any parse or
            // export exception becomes INVALID_PROFILE_SNAPSHOT.
            snapshotProfile = config.parseProfileSnapshot(profileSnapshot);
        } catch (Exception e) {
            Gateway_of_doom.LOGGER.error("Ungültiger Profil-Snapshot für Gateway-Profil {}.", profileId, e);
            return GatewaySpawnResult.failure(GatewaySpawnFailure.INVALID_PROFILE_SNAPSHOT);
        }

        String dimensionId = level.dimension().identifier().toString();
        if (request.respectDimensionRules() && !snapshotProfile.isActivatableIn(dimensionId)) {
            return GatewaySpawnResult.failure(GatewaySpawnFailure.DIMENSION_BLOCKED);
        }
        if (request.respectDimensionRules() && "minecraft:the_end".equals(dimensionId)) {
            // Only x and z count, measured from the world origin. An anchor at x 600, z 800 lies
            // at exactly 1000 and passes, while z 799 is blocked.
            double horizontalDistance = Math.hypot(request.anchor().x, request.anchor().z);
            if (horizontalDistance < END_MAIN_ISLAND_RADIUS) {
                return GatewaySpawnResult.failure(GatewaySpawnFailure.END_MAIN_ISLAND_BLOCKED);
            }
        }
        if (request.respectNightRule()
            && !snapshotProfile.getEyeTimeCondition().allows(level.getOverworldClockTime(), level.dimensionType().hasFixedTime())) {
            return GatewaySpawnResult.failure(GatewaySpawnFailure.NIGHT_REQUIRED);
        }

        // The personal limit applies only to sources PlayerGatewayLimit selects. For other sources
        // the owner passed to canOpenPortal is null.
        boolean personalEyeLimit = PlayerGatewayLimit.appliesToRequest(request.source());
        UUID limitOwnerId = personalEyeLimit ? request.ownerId() : null;
        if ((personalEyeLimit && Gateway_of_doom.hasReachedPlayerPortalLimit(request.ownerId()))
            || (request.respectPortalLimits() && !Gateway_of_doom.canOpenPortal(level, limitOwnerId))) {
            return GatewaySpawnResult.failure(GatewaySpawnFailure.PORTAL_LIMIT_REACHED);
        }
        // Early ward check on the anchor. It runs again on the final spot, because a search can
        // move the portal.
        if (!portalWardsBypassed && PortalProtectionManager.isProtected(level, BlockPos.containing(anchor))) {
            return GatewaySpawnResult.failure(GatewaySpawnFailure.PROTECTED_CHUNK);
        }

        CoordinateRegionSettings coordinateRegions = snapshotProfile.getCoordinateRegions();
        boolean coordinateFilterActive = request.respectCoordinateBounds() && coordinateRegions.isEnabled();
        if (coordinateFilterActive) {
            // Exact placement must lie inside a region. A search only needs a region that meets
            // the horizontal area of radius 4.0 around the anchor.
            boolean coordinateAllowed = request.placement() == GatewaySpawnRequest.Placement.EXACT
                ? coordinateRegions.contains(anchor.x, anchor.y, anchor.z)
                : coordinateRegions.intersectsHorizontalSearch(anchor.x, anchor.z, 4.0);
            if (!coordinateAllowed) {
                return GatewaySpawnResult.failure(GatewaySpawnFailure.COORDINATES_BLOCKED);
            }
        }

        boolean biomeFilterActive = request.respectBiomeRules() && !snapshotProfile.getAllowedBiomes().isEmpty();
        // A one-element array lets the placement lambda record a biome rejection, since lambdas
        // cannot assign captured locals.
        boolean[] rejectedByBiome = {false};

        Vec3 spawnLocation;
        if (request.placement() == GatewaySpawnRequest.Placement.EXACT) {
            spawnLocation = anchor;
        } else {
            // One fraction per request, so the predicate and the final height computation give the
            // same Y for the chosen candidate.
            double heightFraction = level.getRandom().nextDouble();
            // The candidate is the found ground position; the predicate judges the portal height
            // above it, not the ground block.
            Vec3 foundLocation = GatewayPlacementFinder.findSafeSpot(level, anchor, !portalWardsBypassed, candidate -> {
                double candidatePortalY = coordinateFilterActive
                    ? coordinateRegions.portalY(candidate.x, candidate.z, candidate.y, PORTAL_MIN_HEIGHT, PORTAL_MAX_HEIGHT, heightFraction)
                    : candidate.y + PORTAL_MIN_HEIGHT + heightFraction * (PORTAL_MAX_HEIGHT - PORTAL_MIN_HEIGHT);
                // A non-finite height rejects this candidate, and the search goes on.
                if (!Double.isFinite(candidatePortalY)) {
                    return false;
                }

                if (biomeFilterActive && !isBiomeAllowed(level, new Vec3(candidate.x, candidatePortalY, candidate.z), snapshotProfile)) {
                    rejectedByBiome[0] = true;
                    return false;
                }
                return true;
            });
            if (foundLocation == null) {
                // Biome rejection takes priority if any candidate hit it. Otherwise an active
                // coordinate filter is blamed, and only then the terrain.
                GatewaySpawnFailure failure = rejectedByBiome[0]
                    ? GatewaySpawnFailure.BIOME_BLOCKED
                    : coordinateFilterActive ? GatewaySpawnFailure.COORDINATES_BLOCKED : GatewaySpawnFailure.UNSAFE_TERRAIN;
                return GatewaySpawnResult.failure(failure);
            }
            // Same formula and fraction as in the predicate, so this matches the height that was
            // accepted.
            double portalY = coordinateFilterActive
                ? coordinateRegions.portalY(foundLocation.x, foundLocation.z, foundLocation.y, PORTAL_MIN_HEIGHT, PORTAL_MAX_HEIGHT, heightFraction)
                : foundLocation.y + PORTAL_MIN_HEIGHT + heightFraction * (PORTAL_MAX_HEIGHT - PORTAL_MIN_HEIGHT);
            spawnLocation = new Vec3(foundLocation.x, portalY, foundLocation.z);
        }

        // Exact placement skipped the predicate, so biome and region are checked here for every
        // placement.
        if (biomeFilterActive && !isBiomeAllowed(level, spawnLocation, snapshotProfile)) {
            return GatewaySpawnResult.failure(GatewaySpawnFailure.BIOME_BLOCKED);
        }
        if (coordinateFilterActive && !coordinateRegions.contains(spawnLocation.x, spawnLocation.y, spawnLocation.z)) {
            return GatewaySpawnResult.failure(GatewaySpawnFailure.COORDINATES_BLOCKED);
        }
        if (!portalWardsBypassed && PortalProtectionManager.isProtected(level, BlockPos.containing(spawnLocation))) {
            return GatewaySpawnResult.failure(GatewaySpawnFailure.PROTECTED_CHUNK);
        }

        // The nearby-gateway count uses the final spawn location, not the anchor.
        if (NearbyGatewayLimit.isLimitReached(level, spawnLocation, request.source(), config)) {
            return GatewaySpawnResult.failure(GatewaySpawnFailure.NEARBY_GATEWAY_LIMIT_REACHED);
        }

        GatewayPortalEntity gateway = new GatewayPortalEntity(
            level,
            spawnLocation,
            profileId,
            snapshotProfile.getColorRGB(),
            snapshotProfile.getPortalStyle(),
            request.ownerId(),
            profileSnapshot
        );
        // Stores the source as its enum name together with the caller's source id.
        gateway.setSpawnSource(request.source().name(), request.sourceId());

        // The portal faces its owner if that player is in this level, otherwise the nearest player
        // within 64 blocks.
        Player facedPlayer = request.ownerId() == null ? null : level.getPlayerByUUID(request.ownerId());
        if (facedPlayer == null) {
            facedPlayer = level.getNearestPlayer(spawnLocation.x, spawnLocation.y, spawnLocation.z, 64.0, false);
        }
        if (facedPlayer != null) {
            double dx = facedPlayer.getX() - spawnLocation.x;
            double dz = facedPlayer.getZ() - spawnLocation.z;
            // Skipped when the player stands almost exactly above the portal, where the angle is
            // undefined. With dx 0, dz 5 the yaw is 0; with dx 5, dz 0 it is 90 degrees.
            if (dx * dx + dz * dz > 1.0e-8) {
                gateway.setYRot((float) (Math.toDegrees(Math.atan2(dx, dz))));
            }
        }

        // A rejected entity is discarded and never registered, so nothing is left counting as
        // active.
        if (!level.addFreshEntity(gateway)) {
            gateway.discard();
            Gateway_of_doom.LOGGER.error("Gateway-Portal konnte bei {} nicht gespawnt werden.", spawnLocation);
            return GatewaySpawnResult.failure(GatewaySpawnFailure.ENTITY_SPAWN_REJECTED);
        }

        // Erst nach erfolgreichem Spawn als aktives Portal registrieren.
        gateway.registerActive();

        // Effects play at the portal centre, raised by the style's centre height above the spawn
        // location.
        Vec3 portalCenter = spawnLocation.add(0, PortalStyle.fromId(snapshotProfile.getPortalStyle()).centerHeight(), 0);
        playOpeningEffects(level, portalCenter, request.source() == GatewaySpawnRequest.Source.AUTOMATIC, request.sourceId());
        GatewayEvents.OPENED.invoker().onGatewayOpened(gateway, request);
        return GatewaySpawnResult.success(gateway, spawnLocation);
    }

    /**
     * Returns false when the chunk holding the point is not loaded, so the check never loads a
     * chunk. It also returns false when the biome has no registry key. x >> 4 gives the chunk
     * coordinate: x = -1 gives chunk -1.
     */
    private static boolean isBiomeAllowed(ServerLevel level, Vec3 point, GatewayConfig.DifficultyConfig profile) {
        BlockPos biomePosition = BlockPos.containing(point);
        if (!level.getChunkSource().hasChunk(biomePosition.getX() >> 4, biomePosition.getZ() >> 4)) {
            return false;
        }
        return level.getBiome(biomePosition).unwrapKey()
            .map(key -> profile.isAllowedInBiome(key.identifier().toString()))
            .orElse(false);
    }

    /**
     * The sound package may be overridden per source id. MUTED suppresses only the sounds, while
     * both particle bursts are always sent.
     */
    private static void playOpeningEffects(ServerLevel level, Vec3 portalCenter, boolean automatic, String sourceId) {
        GatewayConfig.SoundPackage soundPackage = GatewayDiagnosticTest.soundPackageForSource(
            sourceId,
            GatewayConfig.getInstance().getSoundPackage()
        );
        if (soundPackage != GatewayConfig.SoundPackage.MUTED) {
            float volume = automatic ? AUTOMATIC_OPENING_SOUND_VOLUME : 1.0f;
            // Automatic openings play in the hostile category, others in the neutral one.
            SoundSource soundSource = automatic ? SoundSource.HOSTILE : SoundSource.NEUTRAL;
            level.playSound(null, portalCenter.x, portalCenter.y, portalCenter.z,
                SoundEvents.GENERIC_EXPLODE.value(), soundSource, volume, 1.0f);
            GatewayDiagnosticTest.recordOpeningSound(sourceId, "opening.explosion");
            // IMMERSIVE adds the mod's own opening sound on top of the explosion.
            if (soundPackage == GatewayConfig.SoundPackage.IMMERSIVE) {
                level.playSound(null, portalCenter.x, portalCenter.y, portalCenter.z,
                    ModSounds.portalOpen(), soundSource, volume, 1.0f);
                GatewayDiagnosticTest.recordOpeningSound(sourceId, "opening.immersive");
            }
        }
        // One explosion emitter at the centre, then 30 portal particles spread 0.75 horizontally
        // and 0.5 vertically.
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, portalCenter.x, portalCenter.y, portalCenter.z,
            1, 0, 0, 0, 0);
        level.sendParticles(ParticleTypes.PORTAL, portalCenter.x, portalCenter.y, portalCenter.z,
            30, 0.75, 0.5, 0.75, 0.05);
    }
}
