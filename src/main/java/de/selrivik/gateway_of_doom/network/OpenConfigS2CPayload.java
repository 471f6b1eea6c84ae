/*
 * Sends the config JSON to a client on open_config so its config screen opens with that content;
 * GatewayNetworking registers it with the same size-capped string codec as ConfigSyncS2CPayload.
 */
package de.selrivik.gateway_of_doom.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

// S2C: Server → Client – öffnet den Config-Screen mit übergebenem JSON
public record OpenConfigS2CPayload(String json) implements CustomPacketPayload {

    /**
     * The client receiver is matched through this same TYPE, so both sides depend on the
     * gateway_of_doom:open_config identifier.
     */
    public static final Type<OpenConfigS2CPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("gateway_of_doom", "open_config"));

    public static final StreamCodec<RegistryFriendlyByteBuf, OpenConfigS2CPayload> CODEC =
            StreamCodec.composite(ByteBufCodecs.stringUtf8(GatewayNetworking.MAX_CONFIG_BYTES), OpenConfigS2CPayload::json, OpenConfigS2CPayload::new);

    @Override
    public Type<OpenConfigS2CPayload> type() {
        return TYPE;
    }
}
