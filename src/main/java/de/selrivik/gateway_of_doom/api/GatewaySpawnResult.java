/*
 * Holds the outcome of a gateway spawn: a failure code, plus the portal and its position on
 * success, built through the two factories.
 */
package de.selrivik.gateway_of_doom.api;

import de.selrivik.gateway_of_doom.entity.GatewayPortalEntity;

import java.util.Optional;

import net.minecraft.world.phys.Vec3;

public record GatewaySpawnResult(GatewaySpawnFailure failure, GatewayPortalEntity portal, Vec3 position) {
    public static GatewaySpawnResult success(GatewayPortalEntity portal, Vec3 position) {
        return new GatewaySpawnResult(GatewaySpawnFailure.NONE, portal, position);
    }
    public static GatewaySpawnResult failure(GatewaySpawnFailure failure) {
        // NONE marks success, so a failure result always has a real failure code and null portal
        // and position.
        if (failure == GatewaySpawnFailure.NONE) throw new IllegalArgumentException("NONE is not a failure");
        return new GatewaySpawnResult(failure, null, null);
    }
    /**
     * Needs a portal as well as NONE, so a result with NONE but a null portal reports false.
     */
    public boolean succeeded() { return failure == GatewaySpawnFailure.NONE && portal != null; }
    public Optional<GatewayPortalEntity> gateway() { return Optional.ofNullable(portal); }
    public Optional<Vec3> spawnedAt() { return Optional.ofNullable(position); }
}
