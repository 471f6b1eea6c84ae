package de.selrivik.gateway_of_doom.client.screen;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Items;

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
        public static EditBox field(Font tr, int x, int y, int w, int h, String initial) {
                EditBox f = new EditBox(tr, x, y, w, h, Component.empty());
                f.setMaxLength(256);
                f.setValue(initial == null ? "" : initial);
                return f;
        }

        /** True if the ID names a registered entity type. */
        public static boolean isValidMob(String id) {
                // A null identifier means the ID is not well-formed. It is checked before the
                // registry lookup.
                Identifier ident = Identifier.tryParse(withNamespace(id));
                return ident != null && BuiltInRegistries.ENTITY_TYPE.containsKey(ident);
        }

        /** True if the ID points to a real, non-air item. */
        public static boolean isValidItem(String id) {
                Identifier ident = Identifier.tryParse(withNamespace(id));
                // The registry test comes first. The air comparison then rules out the air item
                // itself, so "air" is rejected even though it is registered.
                return ident != null && BuiltInRegistries.ITEM.containsKey(ident)
                                && BuiltInRegistries.ITEM.getValue(ident) != Items.AIR;
        }

        /** True if the ID names a registered status effect. */
        public static boolean isValidEffect(String id) {
                Identifier ident = Identifier.tryParse(withNamespace(id));
                return ident != null && BuiltInRegistries.MOB_EFFECT.containsKey(ident);
        }

        /** The mob's display name ("Zombie", "Magma Cube"), falling back to the raw ID. */
        public static Component mobName(String id) {
                Identifier ident = Identifier.tryParse(withNamespace(id));
                if (ident != null && BuiltInRegistries.ENTITY_TYPE.containsKey(ident))
                        return BuiltInRegistries.ENTITY_TYPE.getValue(ident).getDescription();
                // Unknown or malformed IDs show the text as given, without the added namespace.
                return Component.literal(id);
        }

        /** The item's display name ("Diamond", "Iron Sword"), falling back to the raw ID. */
        public static Component itemName(String id) {
                Identifier ident = Identifier.tryParse(withNamespace(id));
                if (ident != null && BuiltInRegistries.ITEM.containsKey(ident))
                        return Component.translatable(BuiltInRegistries.ITEM.getValue(ident).getDescriptionId());
                return Component.literal(id);
        }

        /** The effect's display name ("Speed", "Fire Resistance"), falling back to the raw ID. */
        public static Component effectName(String id) {
                Identifier ident = Identifier.tryParse(withNamespace(id));
                if (ident != null && BuiltInRegistries.MOB_EFFECT.containsKey(ident))
                        return Component.translatable(BuiltInRegistries.MOB_EFFECT.getValue(ident).getDescriptionId());
                return Component.literal(id);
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
