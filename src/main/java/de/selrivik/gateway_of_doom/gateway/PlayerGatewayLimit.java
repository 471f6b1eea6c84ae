package de.selrivik.gateway_of_doom.gateway;

import de.selrivik.gateway_of_doom.api.GatewaySpawnRequest;

/**
 * The personal portal limit applies only to Devil Eye requests.
 */
public final class PlayerGatewayLimit {
    private PlayerGatewayLimit() {}

    /**
     * Automatic, command and API requests never count against the personal limit.
     */
    public static boolean appliesToRequest(GatewaySpawnRequest.Source source) {
        return source == GatewaySpawnRequest.Source.DEVIL_EYE;
    }

    /**
     * Stored portals without a source, from Devil Eyes or marked as legacy
     * count toward the player limit.
     */
    public static boolean countsStoredPortal(String sourceName) {
        // Null or blank sources count. The names are compared case-insensitively.
        return sourceName == null || sourceName.isBlank()
            || "DEVIL_EYE".equalsIgnoreCase(sourceName)
            || "LEGACY".equalsIgnoreCase(sourceName);
    }
}
