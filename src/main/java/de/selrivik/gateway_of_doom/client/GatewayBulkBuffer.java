/*
 * Lets a buffer accept appended batches of entity vertices.
 */
package de.selrivik.gateway_of_doom.client;

import java.nio.ByteBuffer;

public interface GatewayBulkBuffer {
    boolean gatewayAcceptsEntityBatch();
    void gatewayAppendEntityBatch(ByteBuffer source, int vertices);
}
