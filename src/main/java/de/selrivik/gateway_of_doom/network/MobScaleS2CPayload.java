/*
 * Writes an entity id and a float scale to a byte buffer and reads them back; decode must read in
 * encode's order, id first, then float.
 */
package de.selrivik.gateway_of_doom.network;

import net.minecraft.network.FriendlyByteBuf;

public record MobScaleS2CPayload(int entityId, float scale) {
    public static void encode(MobScaleS2CPayload msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.entityId);
        buf.writeFloat(msg.scale);
    }

    public static MobScaleS2CPayload decode(FriendlyByteBuf buf) {
        return new MobScaleS2CPayload(buf.m_130242_(), buf.readFloat());
    }
}
