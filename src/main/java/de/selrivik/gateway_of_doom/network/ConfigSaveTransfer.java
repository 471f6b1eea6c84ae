package de.selrivik.gateway_of_doom.network;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

// Splits a long config into numbered parts for SaveConfigC2SPayload and joins them again on the server.
public final class ConfigSaveTransfer {
    /** A part starts with "#part i/n" and a line break; JSON never starts with '#'. */
    private static final String MARK = "#part ";
    private static final int HEADER_CHARS = 32;
    private static final Map<UUID, List<String>> PENDING = new ConcurrentHashMap<>();

    private ConfigSaveTransfer() {}

    /** A text that fits into one part is sent as it is. No part is longer than maxChars. */
    public static List<String> split(String json, int maxChars) {
        if (json.length() <= maxChars) return List.of(json);
        List<String> chunks = new ArrayList<>();
        for (int start = 0; start < json.length(); ) {
            int end = Math.min(json.length(), start + maxChars - HEADER_CHARS);
            // A surrogate pair stays in one part, or the string codec would mangle both halves.
            if (end < json.length() && Character.isHighSurrogate(json.charAt(end - 1))) end--;
            chunks.add(json.substring(start, end));
            start = end;
        }
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < chunks.size(); i++) {
            parts.add(MARK + (i + 1) + "/" + chunks.size() + "\n" + chunks.get(i));
        }
        return parts;
    }

    /**
     * Returns the whole text once the sender's last part has arrived, and null while parts are
     * missing. A part out of order drops what was gathered; a text without parts ends any pending
     * transfer and comes back unchanged.
     */
    public static String join(UUID sender, String part) {
        if (!part.startsWith(MARK)) {
            PENDING.remove(sender);
            return part;
        }
        int lineEnd = part.indexOf('\n');
        String[] position = part.substring(MARK.length(), lineEnd).split("/");
        int index = Integer.parseInt(position[0]);
        int count = Integer.parseInt(position[1]);
        List<String> parts = PENDING.remove(sender);
        if (index == 1) parts = new ArrayList<>();
        if (parts == null || parts.size() != index - 1) return null;
        parts.add(part.substring(lineEnd + 1));
        if (index < count) {
            PENDING.put(sender, parts);
            return null;
        }
        return String.join("", parts);
    }

    public static void clear(UUID sender) {
        PENDING.remove(sender);
    }
}
