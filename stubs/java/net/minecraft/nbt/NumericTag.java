// Stand-in for Minecraft's numeric NBT tags (byte, short, int, long, float, double) in one type.
package net.minecraft.nbt;

public record NumericTag(Number value) implements Tag {
    @Override
    public Tag copy() {
        return this;
    }

    @Override
    public String toString() {
        return value + switch (value) {
            case Byte b -> "b";
            case Short s -> "s";
            case Long l -> "L";
            case Float f -> "f";
            case Double d -> "d";
            default -> "";
        };
    }
}
