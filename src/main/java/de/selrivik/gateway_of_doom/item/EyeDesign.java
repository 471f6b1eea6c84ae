/*
 * Lists the looks a gateway key can take. Each pairs a stored string id with a translation key and
 * an integer kept for older custom-model-data lookups. fromId maps a stored id back to a constant
 * and falls back to PORTAL_ORB, which DEFAULT_ID also names.
 */
package de.selrivik.gateway_of_doom.item;

public enum EyeDesign {
    PORTAL_ORB("portal_orb", "doom.menu.eye.design.portal_orb", 1),
    ABYSSAL_EYE("abyssal_eye", "doom.menu.eye.design.abyssal_eye", 2),
    CLASSIC("classic", "doom.menu.eye.design.classic", 0),
    ASHENRIFT_EYE("ashenrift_eye", "doom.menu.eye.design.ashenrift_eye", 3),
    STURMSOG_EYE("sturmsog_eye", "doom.menu.eye.design.sturmsog_eye", 4),
    GOLDEN_RUNE_EYE("golden_rune_eye", "doom.menu.eye.design.golden_rune_eye", 5),
    NECROMANCER_EYE("necromancer_eye", "doom.menu.eye.design.necromancer_eye", 6);

    public static final String DEFAULT_ID = PORTAL_ORB.id;

    private final String id;
    private final String translationKey;
    private final int legacyCustomModelData;

    EyeDesign(String id, String translationKey, int legacyCustomModelData) {
        this.id = id;
        this.translationKey = translationKey;
        this.legacyCustomModelData = legacyCustomModelData;
    }

    public String getId() {
        return id;
    }

    public String getTranslationKey() {
        return translationKey;
    }

    public int getLegacyCustomModelData() {
        return legacyCustomModelData;
    }

    /**
     * Compares ids exactly and case-sensitively. A null id, or any id no constant declares,
     * returns PORTAL_ORB, so callers never get null.
     */
    public static EyeDesign fromId(String id) {
        if (id != null) {
            for (EyeDesign design : values()) {
                if (design.id.equals(id)) {
                    return design;
                }
            }
        }
        return PORTAL_ORB;
    }
}
