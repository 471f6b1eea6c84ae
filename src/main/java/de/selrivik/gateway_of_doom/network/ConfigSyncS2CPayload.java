/*
 * Carries one JSON string from server to client on config_sync: either the full config or, through
 * GatewayNetworking.answer, an encoded ConfigSaveFeedback status that the client decodes.
 * GatewayNetworking registers TYPE and CODEC.
 */
package de.selrivik.gateway_of_doom.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

// S2C: Server → Client – synchronisiert die vollständige Config (JSON) oder meldet das Ergebnis einer Speicherung
public record ConfigSyncS2CPayload(String json) implements CustomPacketPayload {

    public static final Type<ConfigSyncS2CPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("gateway_of_doom", "config_sync"));

    /**
     * A string longer than GatewayNetworking.MAX_CONFIG_BYTES (1024 * 1024) fails to encode or
     * decode, so the synced config has to stay within that cap.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ConfigSyncS2CPayload> CODEC =
            StreamCodec.composite(ByteBufCodecs.stringUtf8(GatewayNetworking.MAX_CONFIG_BYTES), ConfigSyncS2CPayload::json, ConfigSyncS2CPayload::new);

    @Override
    public Type<ConfigSyncS2CPayload> type() {
        return TYPE;
    }
}
