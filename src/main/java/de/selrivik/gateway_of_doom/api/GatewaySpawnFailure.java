/*
 * Constants naming the reasons a gateway spawn can be refused. THROWN_PORTAL_TOO_CLOSE is
 * deprecated but stays in place, since removing it would shift the ordinal of every later
 * constant.
 */
package de.selrivik.gateway_of_doom.api;

public enum GatewaySpawnFailure {
    NONE,
    INVALID_REQUEST,
    WRONG_THREAD,
    PROFILE_NOT_FOUND,
    INVALID_PROFILE_SNAPSHOT,
    DIMENSION_BLOCKED,
    END_MAIN_ISLAND_BLOCKED,
    NIGHT_REQUIRED,
    PORTAL_LIMIT_REACHED,
    NEARBY_GATEWAY_LIMIT_REACHED,
    @Deprecated THROWN_PORTAL_TOO_CLOSE,
    PROTECTED_CHUNK,
    UNSAFE_TERRAIN,
    ENTITY_SPAWN_REJECTED,
    COORDINATES_BLOCKED,
    BIOME_BLOCKED
}
