/*
 * Wraps one JSON string as a network payload, and type() ties it to the save_config identifier.
 */
package de.selrivik.gateway_of_doom.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record SaveConfigC2SPayload(String json) implements CustomPacketPayload {

    public static final Type<SaveConfigC2SPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("gateway_of_doom", "save_config"));

    /**
     * composite encodes through the json accessor and decodes through the constructor; strings
     * longer than 262144 characters fail either way.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SaveConfigC2SPayload> CODEC =
            StreamCodec.composite(ByteBufCodecs.stringUtf8(262144), SaveConfigC2SPayload::json, SaveConfigC2SPayload::new);

    @Override
    public Type<SaveConfigC2SPayload> type() {
        return TYPE;
    }
}
