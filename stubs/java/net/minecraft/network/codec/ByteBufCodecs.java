// Stand-in for Minecraft's ByteBufCodecs: stream codecs of plain values.
package net.minecraft.network.codec;

import net.minecraft.network.FriendlyByteBuf;

public interface ByteBufCodecs {
    /**
     * These codecs work on FriendlyByteBuf here, while Minecraft's INT and string codecs accept
     * any netty ByteBuf.
     */
    StreamCodec<FriendlyByteBuf, Integer> INT = new StreamCodec<>() {
        public Integer decode(FriendlyByteBuf b) { return b.readInt(); }
        public void encode(FriendlyByteBuf b, Integer v) { b.writeInt(v); }
    };
    StreamCodec<FriendlyByteBuf, String> STRING_UTF8 = stringUtf8(32767);

    static StreamCodec<FriendlyByteBuf, String> stringUtf8(int maxLength) {
        return new StreamCodec<>() {
            public String decode(FriendlyByteBuf b) { return b.readUtf(maxLength); }
            public void encode(FriendlyByteBuf b, String v) { b.writeUtf(v, maxLength); }
        };
    }
}
