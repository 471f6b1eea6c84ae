/*
 * Stores long strings as a list of parts of at most 16000 characters each, and rebuilds them on
 * load. split and join enforce the same limits: at most 64 parts and 1,024,000 characters in total
 * (64 × 16000). CODEC uses join when decoding and split when encoding, and turns join's exceptions
 * into codec errors. read prefers the parts form under the key plus "Parts" and falls back to a
 * plain string under the bare key. write stores only the parts form.
 */
package de.selrivik.gateway_of_doom.persistence;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class GatewaySavedText {
    private static final int PART_CHARACTERS = 16_000;
    private static final int MAX_PARTS = 64;
    private static final int MAX_CHARACTERS = 1_024_000;

    public static final Codec<String> CODEC = Codec.STRING.listOf()
            .comapFlatMap(parts -> {
                try {
                    return DataResult.success(join(parts));
                } catch (IllegalArgumentException error) {
                    return DataResult.error(error::getMessage);
                }
            }, GatewaySavedText::split);

    /**
     * Decoding tries the parts list first and then a single string; encoding always produces the
     * parts list through Either.left.
     */
    public static final Codec<String> FLEXIBLE_CODEC = Codec.either(CODEC, Codec.STRING)
            .xmap(value -> value.map(text -> text, text -> text), Either::left);

    private GatewaySavedText() {}

    public static List<String> split(String text) {
        if (text == null || text.length() > MAX_CHARACTERS) throw new IllegalArgumentException("Gateway saved text exceeds its size limit");
        // An empty string becomes one empty part, because join rejects an empty list.
        if (text.isEmpty()) return List.of("");
        List<String> parts = new ArrayList<>();
        for (int start = 0; start < text.length();) {
            int end = Math.min(text.length(), start + PART_CHARACTERS);
            // Keep surrogate pairs together in one part
            if (end < text.length() && Character.isHighSurrogate(text.charAt(end - 1)) && Character.isLowSurrogate(text.charAt(end))) end--;
            parts.add(text.substring(start, end));
            start = end;
        }
        if (parts.size() > MAX_PARTS) throw new IllegalArgumentException("Too many Gateway saved text parts");
        return List.copyOf(parts);
    }

    public static String join(List<String> parts) {
        if (parts.isEmpty() || parts.size() > MAX_PARTS) throw new IllegalArgumentException("Invalid Gateway saved text part count");
        StringBuilder text = new StringBuilder();
        for (String part : parts) {
            // Comparing against MAX_CHARACTERS minus the part length keeps the total check from
            // overflowing an int.
            if (part == null || part.length() > PART_CHARACTERS || text.length() > MAX_CHARACTERS - part.length()) {
                throw new IllegalArgumentException("Invalid Gateway saved text part size");
            }
            text.append(part);
        }
        return text.toString();
    }

    public static Optional<String> read(ValueInput input, String key) {
        return input.read(key + "Parts", CODEC).or(() -> input.getString(key));
    }

    public static void write(ValueOutput output, String key, String text) {
        output.store(key + "Parts", CODEC, text);
    }
}
