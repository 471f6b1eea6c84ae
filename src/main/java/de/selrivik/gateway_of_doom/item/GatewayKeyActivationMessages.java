/*
 * Builds the translatable chat messages shown when a gateway key can't be activated or its throw
 * fails. Most messages are a "denied" line wrapping a reason, followed by optional lines for
 * allowed dimensions, the time of day, a secret-location hint, an End note, whether the key was
 * returned or not consumed, and allowed biomes. Limit failures instead get only the reason, the
 * returned line and biomes. The dimension list comes from testing known dimensions against the
 * same profile resolution the key item uses.
 */
package de.selrivik.gateway_of_doom.item;

import de.selrivik.gateway_of_doom.api.GatewaySpawnFailure;
import de.selrivik.gateway_of_doom.config.GatewayConfig;

import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class GatewayKeyActivationMessages {
    private GatewayKeyActivationMessages() {
    }

    /**
     * Starts from the three vanilla dimensions plus every dimension any profile lists. It then
     * drops each dimension where resolveKeyProfile gives no profile, or one not activatable there.
     * The TreeSet keeps the result sorted by id.
     */
    public static Set<String> allowedDimensions(
            GatewayConfig config, String keyId) {
        Set<String> dimensions =
                new TreeSet<>(Set.of(
                        "minecraft:overworld", "minecraft:the_nether",
                        "minecraft:the_end"));
        for (GatewayConfig.DifficultyConfig profile : config.getProfiles().values())
            dimensions.addAll(profile.getActivatableDimensions());
        dimensions.removeIf(dimension -> {
            GatewayConfig.DifficultyConfig profile =
                    config.resolveKeyProfile(keyId, dimension);
            return profile == null || !profile.isActivatableIn(dimension);
        });
        return dimensions;
    }

    public static Component blockedDimension(
            GatewayConfig config, String keyId, String currentDimension) {
        GatewayConfig.DifficultyConfig profile = config.getProfile(keyId);
        Set<String> allowed = allowedDimensions(config, keyId);
        // A non-empty allowed set means the key works elsewhere, so the reason names the current
        // dimension. Otherwise a missing profile reads as missing_profile, except for
        // golden_rune_gate, which falls to disabled like any profile that is blocked everywhere.
        Component reason = !allowed.isEmpty()
                ? text("wrong_dimension", dimension(currentDimension))
                : profile == null && !"golden_rune_gate".equals(keyId)
                ? text("missing_profile")
                : text("disabled");
        return details(reason, profile, allowed, false);
    }

    /**
     * Shortcut that always includes the allowed-biomes line.
     */
    public static Component failure(
            GatewayConfig.DifficultyConfig profile,
            GatewaySpawnFailure failure,
            boolean returned) {
        return failure(profile, failure, returned, true);
    }

    public static Component failure(
            GatewayConfig.DifficultyConfig profile,
            GatewaySpawnFailure failure,
            boolean returned,
            boolean includeBiomeRequirements) {
        Component reason = switch (failure) {
            case DIMENSION_BLOCKED -> text("dimension_changed");
            case END_MAIN_ISLAND_BLOCKED -> text("outer_end");
            // Only a DAY condition reads as day_only; a null profile or any other condition reads
            // as night_only.
            case NIGHT_REQUIRED -> text(
                    profile != null && profile.getEyeTimeCondition()
                            == GatewayConfig.TimeCondition.DAY
                            ? "day_only"
                            : "night_only");
            case BIOME_BLOCKED -> text("biome_blocked");
            case COORDINATES_BLOCKED -> text("outside_regions");
            case UNSAFE_TERRAIN -> text("unsafe_terrain");
            case PROTECTED_CHUNK -> text("ward");
            case PORTAL_LIMIT_REACHED -> text("portal_limit");
            case NEARBY_GATEWAY_LIMIT_REACHED,
                 THROWN_PORTAL_TOO_CLOSE -> text("nearby_limit");
            case PROFILE_NOT_FOUND -> text("missing_profile");
            case INVALID_PROFILE_SNAPSHOT -> text("invalid_profile");
            case INVALID_REQUEST -> text("invalid_location");
            default -> text("server_rejected");
        };
        // Every failure except the three limit cases gets the full details, using the profile's
        // own dimensions, or none when profile is null.
        if (failure != GatewaySpawnFailure.PORTAL_LIMIT_REACHED
                && failure != GatewaySpawnFailure.NEARBY_GATEWAY_LIMIT_REACHED
                && failure != GatewaySpawnFailure.THROWN_PORTAL_TOO_CLOSE)
            return details(reason, profile,
                    profile == null ? Set.of()
                            : profile.getActivatableDimensions(),
                    returned, includeBiomeRequirements);
        MutableComponent message = reason.copy()
                .append("\n")
                .append(text(returned ? "returned" : "not_consumed"));
        if (includeBiomeRequirements)
            biomeRequirements(profile).ifPresent(requirements ->
                    message.append("\n").append(requirements));
        return message;
    }

    public static Component throwTooClose(
            GatewayConfig.DifficultyConfig profile, boolean returned) {
        return throwTooClose(profile, returned, true);
    }

    public static Component throwTooClose(
            GatewayConfig.DifficultyConfig profile,
            boolean returned,
            boolean includeBiomeRequirements) {
        // The profile must not be null here, because its dimensions are read directly.
        return details(text("throw_too_close"), profile, profile.getActivatableDimensions(),
                returned, includeBiomeRequirements);
    }

    private static Component details(
            Component reason,
            GatewayConfig.DifficultyConfig profile,
            Set<String> allowed,
            boolean returned) {
        return details(reason, profile, allowed, returned, true);
    }

    private static Component details(
            Component reason,
            GatewayConfig.DifficultyConfig profile,
            Set<String> allowed,
            boolean returned,
            boolean includeBiomeRequirements) {
        MutableComponent message = text("denied", reason);
        if (!allowed.isEmpty()) {
            MutableComponent dimensions = Component.empty();
            // Iterates a sorted copy so the order is stable. A comma goes before every entry after
            // the first, detected by the siblings already appended.
            for (String dimension : new TreeSet<>(allowed)) {
                if (!dimensions.getSiblings().isEmpty())
                    dimensions.append(", ");
                dimensions.append(dimension(dimension));
            }
            message.append("\n").append(text("allowed_dimensions", dimensions));
        }
        if (profile != null) {
            if (profile.getEyeTimeCondition() != GatewayConfig.TimeCondition.ANY)
                message.append("\n").append(text("allowed_time",
                        text(profile.getEyeTimeCondition() == GatewayConfig.TimeCondition.DAY
                                ? "day" : "night")));
            // Only says that a secret location exists; no coordinates are shown.
            if (profile.getCoordinateRegions().isEnabled())
                message.append("\n").append(text("secret_location"));
        }
        // Added whenever the End is in the allowed set, even when profile is null.
        if (allowed.contains("minecraft:the_end"))
            message.append("\n").append(text("end_condition"));
        message.append("\n").append(text(returned ? "returned" : "not_consumed"));
        if (includeBiomeRequirements)
            biomeRequirements(profile).ifPresent(requirements ->
                    message.append("\n").append(requirements));
        return message;
    }

    /**
     * Vanilla dimension ids get translated names; any other id is shown as its raw text.
     */
    public static Component dimension(String dimension) {
        return switch (dimension) {
            case "minecraft:overworld" ->
                    Component.translatable("doom.dim.overworld");
            case "minecraft:the_nether" ->
                    Component.translatable("doom.dim.the_nether");
            case "minecraft:the_end" ->
                    Component.translatable("doom.dim.the_end");
            default -> Component.literal(dimension);
        };
    }

    public static Optional<Component> biomeRequirements(
            GatewayConfig.DifficultyConfig profile) {
        if (profile == null || profile.getAllowedBiomes().isEmpty())
            return Optional.empty();
        MutableComponent biomes = Component.empty();
        for (String biome : new TreeSet<>(profile.getAllowedBiomes())) {
            if (!biomes.getSiblings().isEmpty())
                biomes.append(", ");
            // Builds the vanilla-style key, e.g. minecraft:dark_forest becomes
            // biome.minecraft.dark_forest, with '/' also turned into '.' and the raw id as
            // fallback text.
            biomes.append(Component.translatableWithFallback(
                    "biome." + biome.replace(':', '.').replace('/', '.'), biome));
        }
        return Optional.of(text("allowed_biomes", biomes));
    }

    /**
     * Every message key shares this prefix; args fill the translation's placeholders.
     */
    private static MutableComponent text(String key, Object... args) {
        return Component.translatable("doom.key.activation." + key, args);
    }
}
