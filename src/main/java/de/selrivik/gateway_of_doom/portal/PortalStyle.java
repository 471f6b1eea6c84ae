/*
 * Lists the selectable portal looks, each with a stable string id and a menu translation key.
 * Per-style switches pick the texture files and a vertical centre offset, with one shared default
 * for the styles not named in them. fromId turns a stored id back into a constant and falls back
 * to TORNADO. next steps through the constants in declaration order.
 */
package de.selrivik.gateway_of_doom.portal;

import java.util.List;

public enum PortalStyle {
    TORNADO("tornado", "doom.menu.portal.style.tornado"),
    BURST("burst", "doom.menu.portal.style.burst"),
    LOWPOLY("lowpoly", "doom.menu.portal.style.lowpoly"),
    OVAL("oval", "doom.menu.portal.style.oval"),
    RIFT("rift", "doom.menu.portal.style.rift"),
    RITUAL("ritual", "doom.menu.portal.style.ritual"),
    SMOKE("smoke", "doom.menu.portal.style.smoke"),
    TORN("torn", "doom.menu.portal.style.torn"),
    VORTEX("vortex", "doom.menu.portal.style.vortex"),
    WIRL("wirl", "doom.menu.portal.style.wirl"),
    ASHENRIFT("ashenrift", "doom.menu.portal.style.ashenrift"),
    STURMSOG("sturmsog", "doom.menu.portal.style.sturmsog"),
    GOLDEN_GATE("golden_gate", "doom.menu.portal.style.golden_gate"),
    NECROMANCER("necromancer", "doom.menu.portal.style.necromancer");

    public static final String DEFAULT_ID = "ritual";

    private final String id;
    private final String translationKey;

    PortalStyle(String id, String translationKey) {
        this.id = id;
        this.translationKey = translationKey;
    }

    public String getId() {
        return id;
    }

    public String getTranslationKey() {
        return translationKey;
    }

    /**
     * Four styles return layered texture lists. Every other style resolves to the single file
     * built from its id, so OVAL gives "devil_portal_oval.png". A new style needs a matching file
     * under that pattern or its own case here.
     */
    public List<String> requiredTexturePaths() {
        return switch (this) {
            case NECROMANCER -> List.of(
                    "necromancer_preview_energy.png",
                    "flat/necro_bone_hd.png",
                    "flat/necro_eyes_hd.png",
                    "flat/necro_seal_hd.png",
                    "necromancer_white.png");
            case ASHENRIFT -> List.of(
                    "devil_portal_ashenrift.png",
                    "flat/rune_stones_hd.png",
                    "flat/rune_glow_hd.png",
                    "flat/rune_fire_hd.png",
                    "necromancer_white.png");
            case STURMSOG -> List.of(
                    "devil_portal_sturmsog.png",
                    "flat/maelstrom_hd_0.png",
                    "flat/maelstrom_hd_1.png",
                    "necromancer_white.png");
            case GOLDEN_GATE -> List.of(
                    "devil_portal_golden_gate.png",
                    "flat/golden_rune_hd_0.png",
                    "flat/golden_rune_hd_1.png",
                    "necromancer_white.png");
            default -> List.of("devil_portal_" + id + ".png");
        };
    }

    /**
     * Styles with layered textures get their own height between 2.35 and 2.8. All ten other styles
     * share 1.5.
     */
    public double centerHeight() {
        return switch (this) {
            case NECROMANCER -> 2.8D;
            case GOLDEN_GATE -> 2.65D;
            case STURMSOG -> 2.55D;
            case ASHENRIFT -> 2.35D;
            default -> 1.5D;
        };
    }

    /**
     * The scan is linear and compares ids exactly, so case matters. A null id skips the loop. A
     * null or unknown id returns TORNADO, so a stale saved id still yields a usable style.
     */
    public static PortalStyle fromId(String id) {
        if (id != null) {
            for (PortalStyle style : values()) {
                if (style.id.equals(id)) return style;
            }
        }
        return TORNADO;
    }

    /**
     * The index wraps with the modulo over all fourteen constants. NECROMANCER (ordinal 13) gives
     * (13 + 1) % 14 = 0, which is TORNADO. Reordering the constants changes the cycle order.
     */
    public PortalStyle next() {
        PortalStyle[] values = values();
        return values[(ordinal() + 1) % values.length];
    }
}
