/*
 * Decides when a mob's highlight shows: never, from spawn, once its remaining time reaches a
 * threshold, or once it is far enough from the portal. Setters clamp every value into range.
 * fromJson starts from a fallback and overrides only the keys present, reading the same keys that
 * toJson writes.
 */
package de.selrivik.gateway_of_doom.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

public final class MobHighlightSettings {
    public static final int MAX_REMAINING_SECONDS = 3600;
    public static final int MAX_PORTAL_DISTANCE_BLOCKS = 512;

    public enum Mode { OFF, FROM_SPAWN, REMAINING_TIME, PORTAL_DISTANCE }

    /**
     * mode is never null, because setMode maps null to OFF. portalDistanceBlocks is not set by the
     * constructor, so it starts at 20.
     */
    private Mode mode;
    private int remainingSeconds;
    private int portalDistanceBlocks = 20;

    public MobHighlightSettings(Mode mode, int remainingSeconds) {
        setMode(mode);
        setRemainingSeconds(remainingSeconds);
    }

    public static MobHighlightSettings waveDefault() {
        return new MobHighlightSettings(Mode.PORTAL_DISTANCE, 30);
    }

    public static MobHighlightSettings bossDefault() {
        return new MobHighlightSettings(Mode.PORTAL_DISTANCE, 30);
    }

    public Mode getMode() { return mode; }
    public void setMode(Mode mode) { this.mode = mode == null ? Mode.OFF : mode; }
    public int getRemainingSeconds() { return remainingSeconds; }
    /**
     * Clamped to 1..3600, so for example 0 becomes 1 and 5000 becomes 3600.
     */
    public void setRemainingSeconds(int seconds) { remainingSeconds = Math.max(1, Math.min(MAX_REMAINING_SECONDS, seconds)); }
    public int getPortalDistanceBlocks() { return portalDistanceBlocks; }
    public void setPortalDistanceBlocks(int blocks) { portalDistanceBlocks = Math.max(1, Math.min(MAX_PORTAL_DISTANCE_BLOCKS, blocks)); }

    public boolean isVisible(int remainingTicks, double portalDistanceSquared) {
        return switch (mode) {
            case OFF -> false;
            case FROM_SPAWN -> true;
            // Remaining time is counted in ticks at 20 per second: with 30 seconds the mob shows
            // once remainingTicks is 600 or less.
            case REMAINING_TIME -> remainingTicks <= remainingSeconds * 20;
            // Compares squared distances: with 20 blocks the threshold is 400, so 399 stays hidden
            // and 400 shows. NaN, infinite or negative input keeps the mob hidden.
            case PORTAL_DISTANCE -> Double.isFinite(portalDistanceSquared)
                    && portalDistanceSquared >= 0D
                    && portalDistanceSquared >= (double) portalDistanceBlocks * portalDistanceBlocks;
        };
    }

    public JsonObject toJson() {
        JsonObject result = new JsonObject();
        result.addProperty("mode", mode.name());
        result.addProperty("remainingSeconds", remainingSeconds);
        result.addProperty("portalDistanceBlocks", portalDistanceBlocks);
        return result;
    }

    public static MobHighlightSettings fromJson(JsonElement value, MobHighlightSettings fallback) {
        // fallback must be non-null; it is read but not modified.
        MobHighlightSettings result = new MobHighlightSettings(fallback.getMode(), fallback.getRemainingSeconds());
        result.setPortalDistanceBlocks(fallback.getPortalDistanceBlocks());
        if (value == null || !value.isJsonObject()) return result;
        JsonObject object = value.getAsJsonObject();
        if (object.has("mode") && !object.get("mode").isJsonNull()) {
            // Mode names match regardless of case after trimming; an unknown name is ignored and
            // the fallback mode is kept.
            try { result.setMode(Mode.valueOf(object.get("mode").getAsString().trim().toUpperCase(Locale.ROOT))); }
            catch (IllegalArgumentException ignored) {}
        }
        if (object.has("remainingSeconds") && !object.get("remainingSeconds").isJsonNull()) result.setRemainingSeconds(object.get("remainingSeconds").getAsInt());
        if (object.has("portalDistanceBlocks") && !object.get("portalDistanceBlocks").isJsonNull()) result.setPortalDistanceBlocks(object.get("portalDistanceBlocks").getAsInt());
        else if (object.has("viewDistanceBlocks") && !object.get("viewDistanceBlocks").isJsonNull()) {
            int legacyDistance = object.get("viewDistanceBlocks").getAsInt();
            if (legacyDistance > 0) {
                result.setPortalDistanceBlocks(legacyDistance);
                if (result.getMode() != Mode.OFF) result.setMode(Mode.PORTAL_DISTANCE);
            }
        }
        return result;
    }
}
