/*
 * Public entry point for opening, finding and force-closing gateway portals. Opening goes through
 * GatewaySpawnService, and the async variant moves onto the Minecraft server thread via
 * server.execute, or runs inline when already there, and hands back a CompletableFuture. Lookups
 * filter Gateway_of_doom.activePortals() and skip entities marked removed. The close methods do
 * nothing, returning false or 0, when called off the portal's server thread.
 */
package de.selrivik.gateway_of_doom.api;

import de.selrivik.gateway_of_doom.Gateway_of_doom;
import de.selrivik.gateway_of_doom.config.GatewayConfig;
import de.selrivik.gateway_of_doom.entity.GatewayPortalEntity;
import de.selrivik.gateway_of_doom.gateway.GatewaySpawnService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.server.MinecraftServer;

public final class GatewayApi {
    public static final int API_VERSION = 1;

    private GatewayApi() {
    }

    /**
     * Must be called on the level's server thread. Returns the spawn result.
     */
    public static GatewaySpawnResult open(GatewaySpawnRequest request) {
        return GatewaySpawnService.open(request);
    }

    /**
     * Thread-safe wrapper. The request is validated and executed on the Minecraft server thread.
     */
    public static CompletableFuture<GatewaySpawnResult> openAsync(GatewaySpawnRequest request) {
        // A null request never reaches the spawn service; it resolves at once with an
        // INVALID_REQUEST failure instead of throwing.
        if (request == null) return CompletableFuture.completedFuture(GatewaySpawnResult.failure(GatewaySpawnFailure.INVALID_REQUEST));
        MinecraftServer server = request.level().getServer();
        // On the server thread the spawn runs synchronously and the future is returned already
        // complete, so any continuations the caller attaches run on this thread.
        if (server.isSameThread()) return CompletableFuture.completedFuture(open(request));
        CompletableFuture<GatewaySpawnResult> result = new CompletableFuture<>();
        try {
            server.execute(() -> {
                try {
                    result.complete(open(request));
                } catch (RuntimeException error) {
                    // A RuntimeException from the spawn is delivered through the future instead of
                    // escaping into the server's task queue.
                    result.completeExceptionally(error);
                }
            });
        } catch (RuntimeException error) {
            // Covers execute itself throwing while scheduling, so the returned future still
            // completes.
            result.completeExceptionally(error);
        }
        return result;
    }
    /** Call on the owning server thread. */
    public static List<GatewayPortalEntity> activeGateways() {
        return Gateway_of_doom.activePortals();
    }

    public static Optional<GatewayPortalEntity> find(UUID gatewayId) {
        if (gatewayId == null) return Optional.empty();
        // Returns the first live entity with a matching UUID; removed entities still in the list
        // are ignored.
        return activeGateways().stream()
                .filter(gateway -> !gateway.isRemoved() && gatewayId.equals(gateway.getUUID()))
                .findFirst();
    }

    public static List<GatewayPortalEntity> activeGatewaysOwnedBy(UUID ownerId) {
        if (ownerId == null) return List.of();
        return activeGateways().stream()
                .filter(gateway -> !gateway.isRemoved() && ownerId.equals(gateway.getOwnerId()))
                .toList();
    }

    public static List<GatewayPortalEntity> activeGatewaysBySourceId(String sourceId) {
        // Null or blank ids return an empty list without scanning any gateways.
        if (sourceId == null || sourceId.isBlank()) return List.of();
        return activeGateways().stream()
                .filter(gateway -> !gateway.isRemoved() && sourceId.equals(gateway.getSpawnSourceId()))
                .toList();
    }

    public static List<String> profileIds() {
        return List.copyOf(GatewayConfig.getInstance().getProfiles().keySet());
    }

    public static boolean profileExists(String profileId) {
        // The id is trimmed and lowercased with Locale.ROOT before lookup, so " Arena " is checked
        // as "arena", while profileIds() returns keys exactly as stored.
        return profileId != null && GatewayConfig.getInstance().getProfile(profileId.trim().toLowerCase(Locale.ROOT)) != null;
    }

    /** Force-closes a live gateway. Returns false when not called on its server thread. */
    public static boolean close(UUID gatewayId) {
        Optional<GatewayPortalEntity> gateway = find(gatewayId);
        if (gateway.isEmpty()) return false;
        GatewayPortalEntity entity = gateway.get();
        // The lookup runs before the thread check, so an unknown id returns false from any thread.
        if (!entity.level().getServer().isSameThread()) return false;
        entity.forceClose();
        return true;
    }

    public static CompletableFuture<Boolean> closeAsync(MinecraftServer server, UUID gatewayId) {
        if (server == null || gatewayId == null) return CompletableFuture.completedFuture(false);
        if (server.isSameThread()) return CompletableFuture.completedFuture(close(gatewayId));
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        try {
            // Runs close on the server thread, and its boolean becomes the future's value.
            server.execute(() -> result.complete(close(gatewayId)));
        } catch (RuntimeException error) {
            result.completeExceptionally(error);
        }
        return result;
    }

    public static int closeBySourceId(String sourceId) {
        List<GatewayPortalEntity> matches = new ArrayList<>(activeGatewaysBySourceId(sourceId));
        if (matches.isEmpty()) return 0;
        // The thread check uses only the first match's server and applies its answer to every
        // match; off-thread calls close nothing and return 0.
        if (!matches.getFirst().level().getServer().isSameThread()) return 0;
        int count = 0;
        for (GatewayPortalEntity gateway : matches) {
            // Entities already removed are skipped and not counted, so three matches with one
            // removed give 2.
            if (gateway.isRemoved()) continue;
            gateway.forceClose();
            count++;
        }
        return count;
    }

}
