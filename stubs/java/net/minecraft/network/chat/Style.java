// Stand-in for Minecraft's Style: a text color and bold flag.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record Style(TextColor getColor, boolean isBold) {
    public static final Style EMPTY = new Style(null, false);

    public Style withColor(TextColor color) {
        return new Style(color, isBold);
    }

    public Style withColor(int rgb) {
        return withColor(TextColor.fromRgb(rgb));
    }

    public Style applyFormat(ChatFormatting format) {
        // Colorless formats all set bold; Minecraft sets each format's own.
        return format.getColor() == null ? new Style(getColor, true) : withColor(format.getColor());
    }
}
