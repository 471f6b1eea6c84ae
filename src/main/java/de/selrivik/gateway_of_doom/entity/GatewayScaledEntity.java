package de.selrivik.gateway_of_doom.entity;

/**
 * Stores a per-entity size scale factor.
 */
public interface GatewayScaledEntity {
    /**
     * The gateway$ prefix is part of the names that implementers must match exactly.
     */
    float gateway$getScale();
    void  gateway$setScale(float scale);
}
