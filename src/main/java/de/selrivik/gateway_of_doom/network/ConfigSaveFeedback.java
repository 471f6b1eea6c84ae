package de.selrivik.gateway_of_doom.network;

// The server's answer to a save from the config menu, sent as a small JSON object in a ConfigSyncS2CPayload.
public final class ConfigSaveFeedback {
    public enum Status { SAVED, CONFLICT, COOLDOWN, DENIED, FAILED }

    private static final String PREFIX = "{\"gateway_of_doom:save_feedback\":\"";

    private ConfigSaveFeedback() {}

    public static String encode(Status status) {
        return PREFIX + status.name() + "\"}";
    }

    /** Null when the JSON is a config rather than feedback. */
    public static Status decode(String json) {
        if (!json.startsWith(PREFIX)) return null;
        return Status.valueOf(json.substring(PREFIX.length(), json.length() - 2));
    }
}
