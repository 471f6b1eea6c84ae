/*
 * Defines a network payload that carries a tier, a rectangle of chunk coordinates (min and max
 * X/Z), two more chunk positions and a dimension string. The hand-written codec writes the fields
 * in a fixed order, and decode reads them back in that same order. Because nothing in the byte
 * stream labels a field, encode and decode must always change together. type() returns the shared
 * TYPE so the payload system can match this codec to the packet.
 */
package de.selrivik.gateway_of_doom.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record OpenWardMapS2CPayload(
        int tier,
        int minChunkX,
        int minChunkZ,
        int maxChunkX,
        int maxChunkZ,
        int wardChunkX,
        int wardChunkZ,
        int playerChunkX,
        int playerChunkZ,
        String dimension
) implements CustomPacketPayload {

    /**
     * Identifier under which the payload type is registered; type() returns this one instance.
     */
    public static final Type<OpenWardMapS2CPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("gateway_of_doom", "open_ward_map")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, OpenWardMapS2CPayload> CODEC =
            new StreamCodec<>() {
                @Override
                public OpenWardMapS2CPayload decode(RegistryFriendlyByteBuf buffer) {
                    // Java evaluates constructor arguments left to right, so the reads happen in
                    // component order: one variable-length tier, then eight fixed four-byte ints,
                    // then the string.
                    return new OpenWardMapS2CPayload(
                            buffer.readVarInt(),
                            buffer.readInt(),
                            buffer.readInt(),
                            buffer.readInt(),
                            buffer.readInt(),
                            buffer.readInt(),
                            buffer.readInt(),
                            buffer.readInt(),
                            buffer.readInt(),
                            buffer.readUtf(128)
                    );
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, OpenWardMapS2CPayload payload) {
                    // Each write must line up with the read in the same position in decode; a
                    // swapped or missing write shifts every field after it.
                    buffer.writeVarInt(payload.tier());
                    buffer.writeInt(payload.minChunkX());
                    buffer.writeInt(payload.minChunkZ());
                    buffer.writeInt(payload.maxChunkX());
                    buffer.writeInt(payload.maxChunkZ());
                    buffer.writeInt(payload.wardChunkX());
                    buffer.writeInt(payload.wardChunkZ());
                    buffer.writeInt(payload.playerChunkX());
                    buffer.writeInt(payload.playerChunkZ());
                    // The 128 limit mirrors readUtf(128) in decode; a longer dimension string
                    // throws while writing instead of producing bytes the reader would reject.
                    buffer.writeUtf(payload.dimension(), 128);
                }
            };

    @Override
    public Type<OpenWardMapS2CPayload> type() {
        return TYPE;
    }
}
