/*
 * Normalizes a mob id by trimming it and lowercasing it with the root locale, then maps a fixed
 * set of gateway_of_doom ids to replacement ids.
 */
package de.selrivik.gateway_of_doom.config;

import java.util.Locale;

public final class MobIds {
    private MobIds() {
    }

    public static String canonical(String raw) {
        // Null becomes the empty string, so the result is never null.
        String id = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        // Matching runs on the normalized text, so letter case and surrounding spaces in the input
        // make no difference. Several inputs can share one target, as both keys that map to reaper
        // do.
        return switch (id) {
            case "gateway_of_doom:sensenmann_test" -> "gateway_of_doom:reaper";
            case "gateway_of_doom:sensenmann" -> "gateway_of_doom:reaper";
            case "gateway_of_doom:azure_blade" -> "gateway_of_doom:azure_ronin";
            case "gateway_of_doom:sensenmann_soul_skull" -> "gateway_of_doom:soul_skull";
            case "gateway_of_doom:runenwurz_test" -> "gateway_of_doom:runeroot";
            case "gateway_of_doom:runenwurz" -> "gateway_of_doom:runeroot";
            case "gateway_of_doom:leerenschwinge_test" -> "gateway_of_doom:voidwing";
            case "gateway_of_doom:leerenschwinge" -> "gateway_of_doom:voidwing";
            case "gateway_of_doom:skeleton_creeper" -> "gateway_of_doom:boneburst";
            case "gateway_of_doom:ember_creeper" -> "gateway_of_doom:cinderburst";
            case "gateway_of_doom:void_creeper" -> "gateway_of_doom:voidburst";
            case "gateway_of_doom:ember_spider" -> "gateway_of_doom:cinderweaver";
            case "gateway_of_doom:void_spider" -> "gateway_of_doom:voidweaver";
            case "gateway_of_doom:ashen_zombie" -> "gateway_of_doom:ashwalker";
            case "gateway_of_doom:void_zombie" -> "gateway_of_doom:voidwalker";
            case "gateway_of_doom:rogue" -> "gateway_of_doom:venomblade";
            case "gateway_of_doom:ember_rogue" -> "gateway_of_doom:cinderblade";
            case "gateway_of_doom:void_rogue" -> "gateway_of_doom:voidblade";
            case "gateway_of_doom:ember_phantom" -> "gateway_of_doom:cinderwing";
            case "gateway_of_doom:void_phantom" -> "gateway_of_doom:riftwing";
            case "gateway_of_doom:moss_golem" -> "gateway_of_doom:mossguard";
            case "gateway_of_doom:ember_golem" -> "gateway_of_doom:cinderguard";
            case "gateway_of_doom:void_golem" -> "gateway_of_doom:voidguard";
            // Ids not listed are returned normalized but otherwise unchanged. No target appears as
            // a key, so applying canonical to its own output returns the same string.
            default -> id;
        };
    }
}
