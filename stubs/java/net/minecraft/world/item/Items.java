// Stand-in for Minecraft's Items: the vanilla items the mod and its default config name, with their components.
package net.minecraft.world.item;

import java.util.function.Function;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.component.Weapon;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.level.block.Blocks;

public class Items {
    public static final Item AIR = register("air", Item::new, new Item.Properties());
    public static final Item ARROW = register("arrow");
    public static final Item BLACKSTONE = register("blackstone");
    public static final Item BOW = register("bow", BowItem::new, new Item.Properties().stacksTo(1));
    public static final Item COBWEB = register("cobweb", p -> new BlockItem(Blocks.COBWEB, p), new Item.Properties());
    public static final Item CROSSBOW = register("crossbow", CrossbowItem::new, new Item.Properties().stacksTo(1));
    public static final Item END_CRYSTAL = register("end_crystal");
    public static final Item END_STONE = register("end_stone");
    public static final Item FIRE_CHARGE = register("fire_charge");
    public static final Item IRON_HELMET = armor("iron_helmet", EquipmentSlot.HEAD);
    public static final Item IRON_CHESTPLATE = armor("iron_chestplate", EquipmentSlot.CHEST);
    public static final Item IRON_LEGGINGS = armor("iron_leggings", EquipmentSlot.LEGS);
    public static final Item IRON_BOOTS = armor("iron_boots", EquipmentSlot.FEET);
    public static final Item IRON_NUGGET = register("iron_nugget");
    public static final Item IRON_SWORD = sword("iron_sword");
    public static final Item MOSSY_COBBLESTONE = register("mossy_cobblestone");
    public static final Item PRISMARINE_CRYSTALS = register("prismarine_crystals");
    public static final Item ROTTEN_FLESH = register("rotten_flesh");
    /**
     * A plain Item here, so its use animation is NONE; Minecraft's shield blocks and reports
     * BLOCK.
     */
    public static final Item SHIELD = register("shield", Item::new, new Item.Properties().stacksTo(1));
    public static final Item TRIDENT = register("trident", TridentItem::new, new Item.Properties().stacksTo(1));

    static {
        sword("wooden_sword");
        sword("stone_sword");
        armor("elytra", EquipmentSlot.CHEST);
        // All of these get default properties, so ender pearls and totems of undying stack to 64
        // here, where Minecraft caps them at 16 and 1.
        for (String name : new String[] {"diamond", "diamond_block", "emerald", "experience_bottle", "totem_of_undying",
                "shulker_shell", "netherite_upgrade_smithing_template", "netherite_scrap", "netherite_ingot", "iron_ingot",
                "golden_apple", "enchanted_golden_apple", "gold_ingot", "gold_block", "ender_pearl", "dragon_breath", "bread", "blaze_rod"})
            register(name);
    }

    private static Item sword(String name) {
        return register(name, Item::new, new Item.Properties().stacksTo(1).component(DataComponents.WEAPON, new Weapon(1)));
    }

    private static Item armor(String name, EquipmentSlot slot) {
        return register(name, Item::new, new Item.Properties().stacksTo(1).component(DataComponents.EQUIPPABLE, new Equippable(slot)));
    }

    private static Item register(String name) {
        return register(name, Item::new, new Item.Properties());
    }

    private static Item register(String name, Function<Item.Properties, Item> factory, Item.Properties properties) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.ITEM, key, factory.apply(properties.setId(key)));
    }
}
