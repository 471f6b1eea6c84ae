package de.selrivik.gateway_of_doom.network;

import net.minecraft.network.FriendlyByteBuf;

// S2C: Server → Client – synchronisiert die vollständige Config (JSON)
public record ConfigSyncS2CPayload(String json) {

    /**
     * Writer and reader use the same limit, so an oversized JSON fails on encode instead of being
     * truncated.
     */
    public static void encode(ConfigSyncS2CPayload msg, FriendlyByteBuf buf) {
        buf.writeUtf(msg.json(), GatewayNetworking.MAX_CONFIG_BYTES);
    }

    public static ConfigSyncS2CPayload decode(FriendlyByteBuf buf) {
        return new ConfigSyncS2CPayload(buf.readUtf(GatewayNetworking.MAX_CONFIG_BYTES));
    }
}
