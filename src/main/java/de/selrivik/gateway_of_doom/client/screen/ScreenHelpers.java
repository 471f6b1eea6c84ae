package de.selrivik.gateway_of_doom.client.screen;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_342;
import net.minecraft.class_7923;

/** Shared constants, layout helpers and registry lookups for the screens. */
@Environment(EnvType.CLIENT)
public final class ScreenHelpers {
        public static final int OK_COLOR = 0xFFFFFF;
        public static final int ERR_COLOR = 0xFF5555;
        public static final int ID_COLOR = 0x808080;

        private ScreenHelpers() {
        }

        /**
         * Parses trimmed text (" 12 " -> 12). Null, empty, non-numeric and out-of-range text such
         * as "3000000000" return fallback instead of throwing.
         */
        public static int parseInt(String s, int fallback) {
                try {
                        return Integer.parseInt(s.trim());
                } catch (Exception e) {
                        return fallback;
                }
        }

        /**
         * Accepts a comma as the decimal separator ("2,5" -> 2.5). A comma used for thousands
         * turns "1,000.5" into "1.000.5", which fails and returns fallback. Null also returns
         * fallback.
         */
        public static double parseDouble(String s, double fallback) {
                try {
                        return Double.parseDouble(s.trim().replace(',', '.'));
                } catch (Exception e) {
                        return fallback;
                }
        }

        /** Adds the "minecraft:" namespace to a bare ID (zombie -> minecraft:zombie). */
        public static String withNamespace(String id) {
                if (id == null)
                        return "";
                id = id.trim();
                if (id.isEmpty())
                        return "";
                // Any colon counts as a namespace, so "mod:thing" and IDs like "a:b:c" pass
                // through unchanged.
                return id.contains(":") ? id : "minecraft:" + id;
        }

        /**
         * Creates a text field limited to 256 characters, prefilled with
         * the initial value (empty for null).
         */
        public static class_342 field(class_327 tr, int x, int y, int w, int h, String initial) {
                class_342 f = new class_342(tr, x, y, w, h, class_2561.method_43473());
                f.method_1880(256);
                f.method_1852(initial == null ? "" : initial);
                return f;
        }

        /** True if the ID names a registered entity type. */
        public static boolean isValidMob(String id) {
                // A null identifier means the ID is not well-formed. It is checked before the
                // registry lookup.
                class_2960 ident = class_2960.method_12829(withNamespace(id));
                return ident != null && class_7923.field_41177.method_10250(ident);
        }

        /** True if the ID points to a real, non-air item. */
        public static boolean isValidItem(String id) {
                class_2960 ident = class_2960.method_12829(withNamespace(id));
                // The registry test comes first. The air comparison then rules out the air item
                // itself, so "air" is rejected even though it is registered.
                return ident != null && class_7923.field_41178.method_10250(ident)
                                && class_7923.field_41178.method_10223(ident) != class_1802.field_8162;
        }

        /** True if the ID names a registered status effect. */
        public static boolean isValidEffect(String id) {
                class_2960 ident = class_2960.method_12829(withNamespace(id));
                return ident != null && class_7923.field_41174.method_10250(ident);
        }

        /** The mob's display name ("Zombie", "Magma Cube"), falling back to the raw ID. */
        public static class_2561 mobName(String id) {
                class_2960 ident = class_2960.method_12829(withNamespace(id));
                if (ident != null && class_7923.field_41177.method_10250(ident))
                        return class_7923.field_41177.method_10223(ident).method_5897();
                // Unknown or malformed IDs show the text as given, without the added namespace.
                return class_2561.method_43470(id);
        }

        /** The item's display name ("Diamond", "Iron Sword"), falling back to the raw ID. */
        public static class_2561 itemName(String id) {
                class_2960 ident = class_2960.method_12829(withNamespace(id));
                if (ident != null && class_7923.field_41178.method_10250(ident))
                        return class_7923.field_41178.method_10223(ident).method_7848();
                return class_2561.method_43470(id);
        }

        /** The effect's display name ("Speed", "Fire Resistance"), falling back to the raw ID. */
        public static class_2561 effectName(String id) {
                class_2960 ident = class_2960.method_12829(withNamespace(id));
                if (ident != null && class_7923.field_41174.method_10250(ident))
                        return class_2561.method_43471(class_7923.field_41174.method_10223(ident).method_5567());
                return class_2561.method_43470(id);
        }

        /**
         * A readable name for a loot table id: drops the namespace and the
         * "chests/" folder, turns the "village/" folder into a "Village"
         * prefix and title-cases the rest -
         * "minecraft:chests/village/village_desert_house" -> "Village Desert House",
         * "minecraft:chests/simple_dungeon" -> "Simple Dungeon".
         */
        public static String lootTableName(String id) {
                // id must not be null, or indexOf throws.
                String path = id;
                int ns = path.indexOf(':');
                if (ns >= 0)
                        path = path.substring(ns + 1);
                if (path.startsWith("chests/"))
                        path = path.substring("chests/".length());
                // The village_ form is checked first, so "village/village_x" reads "Village X" and
                // not "Village Village X".
                if (path.startsWith("village/village_"))
                        path = "Village " + path.substring("village/village_".length());
                else if (path.startsWith("village/"))
                        path = "Village " + path.substring("village/".length());
                StringBuilder sb = new StringBuilder();
                // Underscores and slashes both become word breaks. Runs of them give empty parts,
                // which are skipped, so no double spaces appear.
                for (String part : path.replace('_', ' ').replace('/', ' ').split(" ")) {
                        if (part.isEmpty())
                                continue;
                        if (sb.length() > 0)
                                sb.append(' ');
                        // Only the first letter of each word is raised; the rest is kept as
                        // written.
                        sb.append(Character.toUpperCase(part.charAt(0)));
                        if (part.length() > 1)
                                sb.append(part.substring(1));
                }
                return sb.toString();
        }
}
