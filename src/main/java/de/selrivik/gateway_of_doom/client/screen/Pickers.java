/*
 * Builds the editors' picker screens. Most methods gather a stream of id strings from a client
 * registry, the connection's levels or the config, then pass it to picker with the current
 * selection and a label function. picker sorts the ids and passes them to choices, which turns
 * them into marked, searchable rows for a PickerScreen. biomeChoices and dimensionChoices return
 * the rows without a screen and mark none. The picked id goes back through the caller's Consumer,
 * and nothing is kept here.
 */
package de.selrivik.gateway_of_doom.client.screen;

import de.selrivik.gateway_of_doom.config.EquipmentEligibility;
import de.selrivik.gateway_of_doom.config.GatewayConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;

/** The editors' searchable pickers, filled from the client's registries and the config. */
final class Pickers {
    private Pickers() {
    }

    static Screen mobs(Screen parent, List<String> current, Consumer<String> onSelect) {
        return picker(parent, "mob", mobIds(), current, ScreenHelpers::mobName, onSelect);
    }

    /**
     * List.of rejects null, so a single current id must not be null; wrapping it lets the same
     * marking code handle it.
     */
    static Screen mobs(Screen parent, String current, Consumer<String> onSelect) {
        return mobs(parent, List.of(current), onSelect);
    }

    static Screen effects(Screen parent, List<String> current, Consumer<String> onSelect) {
        return picker(parent, "effect", BuiltInRegistries.MOB_EFFECT.keySet().stream().map(Object::toString),
                current, ScreenHelpers::effectName, onSelect);
    }

    static Screen items(Screen parent, List<String> current, Consumer<String> onSelect) {
        return picker(parent, "item", itemIds(item -> true), current, ScreenHelpers::itemName, onSelect);
    }

    static Screen lootTables(Screen parent, Collection<String> current, Consumer<String> onSelect) {
        // Only tables with ":chests/" in the id are offered, so an id of the form
        // namespace:chests/... passes and tables for other kinds of loot are left out.
        Stream<String> chests = BuiltInLootTables.all().stream().map(key -> key.identifier().toString())
                .filter(id -> id.contains(":chests/"));
        return picker(parent, "loot_table", chests, current,
                id -> Component.literal(ScreenHelpers.lootTableName(id)), onSelect);
    }

    static Screen dimensions(Screen parent, List<String> current, Consumer<String> onSelect) {
        return picker(parent, "dimension", dimensionIds(current), current, DimensionEditorScreen::dimDisplayName, onSelect);
    }

    static Screen profiles(Screen parent, GatewayConfig config, String currentId, Consumer<String> onSelect) {
        // A null current id becomes the empty string so List.of accepts it; that marks no row
        // unless a profile key is itself empty.
        return picker(parent, "profile", config.getProfiles().keySet().stream(), List.of(currentId == null ? "" : currentId),
                id -> Component.translatable(config.getProfile(id).getDisplayName()), onSelect);
    }

    /** Only the profile's mobs of the role that can wear the item in the slot. */
    static Screen equipmentMobs(Screen parent, GatewayConfig.DifficultyConfig profile, GatewayConfig.EquipmentRole role,
                                String mobType, Item item, GatewayConfig.EquipmentTargetSlot slot, Consumer<String> onSelect) {
        // distinct drops mob types the profile lists twice for the role before the compatibility
        // check runs.
        Stream<String> mobs = profile.getEquipmentMobTypes(role).stream().distinct().filter(id -> EquipmentEligibility.isCompatible(
                BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.tryParse(id)), item, slot));
        return picker(parent, "mob", mobs, List.of(mobType), ScreenHelpers::mobName, onSelect);
    }

    /** Items that fit the slot, and the mob type when one is given. */
    static Screen equipmentItems(Screen parent, String currentItemId, EntityType<?> type,
                                 GatewayConfig.EquipmentTargetSlot slot, Consumer<String> onSelect) {
        // Without a mob type only the item-versus-slot check applies; with one, that type must
        // accept the item in that slot.
        return picker(parent, "item", itemIds(item -> type == null ? EquipmentEligibility.isItemCompatible(item, slot)
                : EquipmentEligibility.isCompatible(type, item, slot)), List.of(currentItemId), ScreenHelpers::itemName, onSelect);
    }

    static List<PickerScreen.Choice> biomeChoices(Collection<String> allowed) {
        // The TreeSet keeps allowed ids even when this world's biome registry lacks them, drops
        // duplicates and sorts the ids.
        TreeSet<String> ids = new TreeSet<>(allowed);
        Minecraft.getInstance().level.registryAccess().lookupOrThrow(Registries.BIOME).listElementIds()
                .forEach(key -> ids.add(key.identifier().toString()));
        // The translation key replaces ':' and '/' with '.', so "minecraft:plains" looks up
        // "biome.minecraft.plains"; without a translation the raw id is shown.
        return choices(ids.stream(), List.of(), id -> Component.translatableWithFallback(
                "biome." + id.replace(':', '.').replace('/', '.'), id));
    }

    static List<PickerScreen.Choice> dimensionChoices(Collection<String> selected) {
        return choices(dimensionIds(selected), List.of(), DimensionEditorScreen::dimDisplayName);
    }

    private static Stream<String> mobIds() {
        // Entity types of the MISC category are left out.
        return BuiltInRegistries.ENTITY_TYPE.stream().filter(type -> type.getCategory() != MobCategory.MISC)
                .map(type -> BuiltInRegistries.ENTITY_TYPE.getKey(type).toString());
    }

    private static Stream<String> itemIds(Predicate<Item> filter) {
        // AIR is excluded before the caller's filter is tested.
        return BuiltInRegistries.ITEM.stream().filter(item -> item != Items.AIR && filter.test(item))
                .map(item -> BuiltInRegistries.ITEM.getKey(item).toString());
    }

    /** The client's known levels plus the ones already named, which may belong to another server. */
    private static Stream<String> dimensionIds(Collection<String> named) {
        TreeSet<String> ids = new TreeSet<>(named);
        // The client must be connected, since the connection is used directly.
        Minecraft.getInstance().getConnection().levels().forEach(key -> ids.add(key.identifier().toString()));
        return ids.stream();
    }

    private static Screen picker(Screen parent, String kind, Stream<String> ids, Collection<String> current,
                                 Function<String, Component> label, Consumer<String> onSelect) {
        // Sorting happens on the ids, so rows follow id order, not the order of their translated
        // labels.
        return new PickerScreen(parent, title(kind), choices(ids.sorted(), current, label), onSelect);
    }

    private static Component title(String kind) {
        return Component.translatable("doom.menu.picker." + kind);
    }

    /** Ids already chosen are marked as the editors mark selected rows. */
    private static List<PickerScreen.Choice> choices(Stream<String> ids, Collection<String> current,
                                                     Function<String, Component> label) {
        List<PickerScreen.Choice> result = new ArrayList<>();
        ids.distinct().forEach(id -> {
            Component name = label.apply(id);
            // A selected id gets a green check mark in front of its name, e.g. a row for
            // "minecraft:zombie" reads "✔ Zombie" when it is in current.
            Component shown = current.contains(id)
                    ? Component.literal("✔ ").withStyle(ChatFormatting.GREEN).append(name) : name;
            // The search text holds the id and the label in lower case, so a query can match
            // either.
            result.add(new PickerScreen.Choice(id, shown, (id + " " + name.getString()).toLowerCase(Locale.ROOT)));
        });
        return result;
    }
}
