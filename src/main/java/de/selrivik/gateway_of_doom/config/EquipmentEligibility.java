/*
 * Decides whether an entity type may wear or hold an item in a given equipment slot. It checks the
 * wearer through entity-type tags, and the item through its components, its class and its registry
 * namespace. isCompatible requires both separate checks to pass and then matches a hand item's
 * weapon kind to the wearer's weapon tags. defaultItem runs a fixed candidate list through
 * isCompatible, and the String overloads parse an id and then delegate.
 */
package de.selrivik.gateway_of_doom.config;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.equipment.Equippable;

public final class EquipmentEligibility {
    /**
     * Entity-type tags in the gateway_of_doom namespace whose membership comes from tag data, so a
     * type in none of them is ineligible for every slot.
     */
    public static final TagKey<EntityType<?>> ARMOR_EQUIPMENT_ELIGIBLE = TagKey.create(Registries.ENTITY_TYPE, Identifier.fromNamespaceAndPath("gateway_of_doom", "armor_equipment_eligible"));
    public static final TagKey<EntityType<?>> HAND_EQUIPMENT_ELIGIBLE = TagKey.create(Registries.ENTITY_TYPE, Identifier.fromNamespaceAndPath("gateway_of_doom", "hand_equipment_eligible"));
    public static final TagKey<EntityType<?>> MELEE_WEAPON_ELIGIBLE = TagKey.create(Registries.ENTITY_TYPE, Identifier.fromNamespaceAndPath("gateway_of_doom", "melee_weapon_eligible"));
    public static final TagKey<EntityType<?>> BOW_WEAPON_ELIGIBLE = TagKey.create(Registries.ENTITY_TYPE, Identifier.fromNamespaceAndPath("gateway_of_doom", "bow_weapon_eligible"));
    public static final TagKey<EntityType<?>> CROSSBOW_WEAPON_ELIGIBLE = TagKey.create(Registries.ENTITY_TYPE, Identifier.fromNamespaceAndPath("gateway_of_doom", "crossbow_weapon_eligible"));
    public static final TagKey<EntityType<?>> SPEAR_WEAPON_ELIGIBLE = TagKey.create(Registries.ENTITY_TYPE, Identifier.fromNamespaceAndPath("gateway_of_doom", "spear_weapon_eligible"));
    public static final TagKey<EntityType<?>> OFFHAND_EQUIPMENT_ELIGIBLE = TagKey.create(Registries.ENTITY_TYPE, Identifier.fromNamespaceAndPath("gateway_of_doom", "offhand_equipment_eligible"));
    private EquipmentEligibility() {
    }

    /**
     * Checks the wearer only. Armor slots need the armor tag, the main hand needs the hand tag
     * plus at least one weapon-kind tag, and the offhand needs both the hand and offhand tags; a
     * null argument gives false.
     */
    public static boolean isEligible(EntityType<?> type, GatewayConfig.EquipmentTargetSlot slot) {
        if (type == null || slot == null) return false;
        Holder<EntityType<?>> holder = BuiltInRegistries.ENTITY_TYPE.wrapAsHolder(type);
        return switch (slot) {
            case HEAD, CHEST, LEGS, FEET -> holder.is(ARMOR_EQUIPMENT_ELIGIBLE);
            case MAINHAND -> holder.is(HAND_EQUIPMENT_ELIGIBLE) && (holder.is(MELEE_WEAPON_ELIGIBLE)
                    || holder.is(BOW_WEAPON_ELIGIBLE)
                    || holder.is(CROSSBOW_WEAPON_ELIGIBLE)
                    || holder.is(SPEAR_WEAPON_ELIGIBLE));
            case OFFHAND -> holder.is(HAND_EQUIPMENT_ELIGIBLE) && holder.is(OFFHAND_EQUIPMENT_ELIGIBLE);
        };
    }

    /**
     * True when the item's registry key lies outside the minecraft namespace; such items are
     * accepted in hand slots without a weapon component.
     */
    private static boolean isModdedHandItem(Item item) {
        var id = BuiltInRegistries.ITEM.getKey(item);
        return id != null && !"minecraft".equals(id.getNamespace());
    }

    public static boolean isItemCompatible(Item item, GatewayConfig.EquipmentTargetSlot slot) {
        if (item == null || item == Items.AIR || slot == null) return false;
        Equippable equippable = item.components().get(DataComponents.EQUIPPABLE);
        // Armor slots accept only items whose equippable component names exactly this slot, so a
        // helmet fits HEAD but not CHEST.
        if (slot.vanillaSlot().isArmor()) {
            return equippable != null && equippable.slot() == slot.vanillaSlot();
        }
        // An equippable item in a hand slot must still name that hand, so a helmet is rejected
        // from both hands.
        if (equippable != null) return equippable.slot() == slot.vanillaSlot();
        return isModdedHandItem(item)
                || item.components().has(DataComponents.WEAPON)
                || item instanceof ProjectileWeaponItem;
    }

    public static boolean isItemCompatible(String itemId, GatewayConfig.EquipmentTargetSlot slot) {
        // A malformed id makes tryParse return null, which gives false.
        var id = Identifier.tryParse(itemId);
        return id != null && isItemCompatible(BuiltInRegistries.ITEM.getValue(id), slot);
    }

    /**
     * Armor needs nothing beyond the two checks, and the offhand test was already passed in
     * isEligible. Example: a type tagged hand and melee passes isEligible for MAINHAND, yet
     * Items.BOW is still rejected because the type lacks the bow tag.
     */
    public static boolean isCompatible(EntityType<?> type, Item item, GatewayConfig.EquipmentTargetSlot slot) {
        if (!isEligible(type, slot) || !isItemCompatible(item, slot)) return false;
        if (slot.vanillaSlot().isArmor()) return true;
        Holder<EntityType<?>> holder = BuiltInRegistries.ENTITY_TYPE.wrapAsHolder(type);
        if (slot == GatewayConfig.EquipmentTargetSlot.OFFHAND) return holder.is(OFFHAND_EQUIPMENT_ELIGIBLE);
        var stack = new ItemStack(item);
        // BowItem and CrossbowItem are ProjectileWeaponItem subclasses, so they must be tested
        // before the branch that rejects every other projectile weapon. Non-minecraft items need
        // only the hand tag; the rest need a weapon component and the melee tag.
        return item instanceof BowItem ? holder.is(BOW_WEAPON_ELIGIBLE)
                : item instanceof CrossbowItem ? holder.is(CROSSBOW_WEAPON_ELIGIBLE)
                : stack.is(ItemTags.SPEARS) ? holder.is(SPEAR_WEAPON_ELIGIBLE)
                : isModdedHandItem(item) ? holder.is(HAND_EQUIPMENT_ELIGIBLE)
                : item instanceof ProjectileWeaponItem ? false
                : item.components().has(DataComponents.WEAPON) && holder.is(MELEE_WEAPON_ELIGIBLE);
    }

    public static boolean isCompatible(EntityType<?> type, String itemId, GatewayConfig.EquipmentTargetSlot slot) {
        var id = Identifier.tryParse(itemId);
        return id != null && isCompatible(type, BuiltInRegistries.ITEM.getValue(id), slot);
    }

    /**
     * Returns the first candidate that passes isCompatible, or null if none does; the main hand
     * tries bow, crossbow, trident, then iron sword. The slot must be non-null, because switching
     * on null throws.
     */
    public static Item defaultItem(EntityType<?> type, GatewayConfig.EquipmentTargetSlot slot) {
        for (var item : switch (slot) {
            case HEAD -> new Item[]{Items.IRON_HELMET};
            case CHEST -> new Item[]{Items.IRON_CHESTPLATE};
            case LEGS -> new Item[]{Items.IRON_LEGGINGS};
            case FEET -> new Item[]{Items.IRON_BOOTS};
            case MAINHAND -> new Item[]{Items.BOW, Items.CROSSBOW, Items.TRIDENT, Items.IRON_SWORD};
            case OFFHAND -> new Item[]{Items.SHIELD};
        }) if (isCompatible(type, item, slot)) return item;
        return null;
    }
}
