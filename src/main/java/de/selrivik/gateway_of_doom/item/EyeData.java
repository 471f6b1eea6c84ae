package de.selrivik.gateway_of_doom.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * Komponente für ein Doom-Auge: speichert, welches Schwierigkeitsprofil zugrunde
 * liegt (Referenz auf die Config-Map), welche Farbe das Portal trägt, welcher
 * Portal-Stil verwendet wird und welches Auge-Design verwendet wird.
 */
public record EyeData(String profileId, int color, String portalStyle, String eyeDesign) {

    /** Default-Portalstil, falls nicht explizit gesetzt. */
    public static final String DEFAULT_STYLE = "ritual";
    /** Default-Eye-Design wird aus EyeDesign übernommen. */
    public static final String DEFAULT_DESIGN = EyeDesign.DEFAULT_ID;

    /**
     * Short forms fill the missing fields with the same defaults the disk codec uses.
     */
    public EyeData(String profileId, int color) {
        this(profileId, color, DEFAULT_STYLE, DEFAULT_DESIGN);
    }

    public EyeData(String profileId, int color, String portalStyle) {
        this(profileId, color, portalStyle, DEFAULT_DESIGN);
    }

    /**
     * Only profileId and color are required on disk. Data saved without portalStyle or eyeDesign
     * still decodes and gets DEFAULT_STYLE and DEFAULT_DESIGN.
     */
    public static final Codec<EyeData> CODEC = RecordCodecBuilder.create(inst -> inst.group(
            Codec.STRING.fieldOf("profileId").forGetter(EyeData::profileId),
            Codec.INT.fieldOf("color").forGetter(EyeData::color),
            Codec.STRING.optionalFieldOf("portalStyle", DEFAULT_STYLE).forGetter(EyeData::portalStyle),
            Codec.STRING.optionalFieldOf("eyeDesign", DEFAULT_DESIGN).forGetter(EyeData::eyeDesign)
    ).apply(inst, EyeData::new));

    /**
     * The network form always sends all four fields in this fixed order and has no optional
     * fields. It must change together with CODEC whenever the record changes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, EyeData> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, EyeData::profileId,
            ByteBufCodecs.INT, EyeData::color,
            ByteBufCodecs.STRING_UTF8, EyeData::portalStyle,
            ByteBufCodecs.STRING_UTF8, EyeData::eyeDesign,
            EyeData::new
    );
}
