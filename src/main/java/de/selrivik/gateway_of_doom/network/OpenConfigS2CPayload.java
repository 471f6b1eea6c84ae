package de.selrivik.gateway_of_doom.network;

import net.minecraft.network.FriendlyByteBuf;

// S2C: Server → Client – öffnet den Config-Screen mit übergebenem JSON
public record OpenConfigS2CPayload(String json) {

    /**
     * The same limit applies on both sides, so an oversized JSON fails on encode instead of being
     * truncated.
     */
    public static void encode(OpenConfigS2CPayload msg, FriendlyByteBuf buf) {
        buf.writeUtf(msg.json, GatewayNetworking.MAX_CONFIG_BYTES);
    }

    public static OpenConfigS2CPayload decode(FriendlyByteBuf buf) {
        return new OpenConfigS2CPayload(buf.readUtf(GatewayNetworking.MAX_CONFIG_BYTES));
    }
}
