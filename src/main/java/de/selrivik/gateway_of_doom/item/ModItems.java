/*
 * Registers the mod's items and creative tab, and builds gateway key stacks and loot entries from
 * configured profiles. A profile becomes a stack by picking the golden rune key or the devil eye
 * item, then attaching EyeData, custom model data derived from the profile color and eye design,
 * and a display name. The creative tab shows a stack for each listed profile plus the five portal
 * ward block items, with an icon built from a necromancer profile. The item fields register when
 * the class loads, which a call to initialize triggers before it registers the tab.
 */
package de.selrivik.gateway_of_doom.item;

import de.selrivik.gateway_of_doom.block.ModBlocks;
import de.selrivik.gateway_of_doom.config.GatewayConfig;
import de.selrivik.gateway_of_doom.portal.PortalStyle;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.entries.UniformContainerBase;
import net.minecraft.world.level.storage.loot.functions.SetComponentsFunction;

public class ModItems {
    /**
     * The id in each item's Properties uses the same name as its registry entry, so the two match.
     */
    private static ResourceKey<Item> itemKey(String name) {
        return ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("gateway_of_doom", name));
    }

    public static final Item DEVIL_EYE = registerItem("devil_eye",
            new GatewayItem(new Item.Properties().setId(itemKey("devil_eye"))));

    public static final Item GOLDEN_RUNE_KEY = registerItem("golden_rune_key",
            new GatewayItem(new Item.Properties().setId(itemKey("golden_rune_key"))));

    public static final Item DEVIL_EYE_BLUE = registerItem("devil_eye_blue",
            new GatewayItem(new Item.Properties().setId(itemKey("devil_eye_blue"))));

    public static final Item DEVIL_EYE_VIOLET = registerItem("devil_eye_violet",
            new GatewayItem(new Item.Properties().setId(itemKey("devil_eye_violet"))));

    public static final Item DEVIL_EYE_RED = registerItem("devil_eye_red",
            new GatewayItem(new Item.Properties().setId(itemKey("devil_eye_red"))));

    public static final Item PORTAL_WARD_1 = registerBlockItem("portal_ward_1", ModBlocks.PORTAL_WARD_1);
    public static final Item PORTAL_WARD_2 = registerBlockItem("portal_ward_2", ModBlocks.PORTAL_WARD_2);
    public static final Item PORTAL_WARD_3 = registerBlockItem("portal_ward_3", ModBlocks.PORTAL_WARD_3);
    public static final Item PORTAL_WARD_4 = registerBlockItem("portal_ward_4", ModBlocks.PORTAL_WARD_4);
    public static final Item PORTAL_WARD_5 = registerBlockItem("portal_ward_5", ModBlocks.PORTAL_WARD_5);

    /**
     * The profile id stored on the stack comes from keyProfileId, not from the raw profile id.
     */
    private static EyeData eyeData(GatewayConfig.DifficultyConfig profile) {
        return new EyeData(GatewayConfig.keyProfileId(profile), profile.getColorRGB(),
                profile.getPortalStyle(), profile.getEyeDesign());
    }

    /**
     * Masking drops any alpha. The brightest channel becomes a gray value: 0x6BD2CD has channels
     * 107, 210 and 205, so mixIntensity is 210 * 0x010101 = 0xD2D2D2. Both values go in the colors
     * list, and the design id (portal_orb when unknown) goes in the strings list.
     */
    public static CustomModelData eyeModelData(GatewayConfig.DifficultyConfig profile) {
        int color = profile.getColorRGB() & 0xFFFFFF;
        int red = (color >> 16) & 0xFF;
        int green = (color >> 8) & 0xFF;
        int blue = color & 0xFF;
        // 1 + 256 + 65536 = 0x010101, which copies one byte into all three color channels.
        int mixMultiplier = 1 + (1 << 8) + (1 << 16);
        int mixIntensity = Math.max(red, Math.max(green, blue)) * mixMultiplier;
        return new CustomModelData(
                List.of(),
                List.of(),
                List.of(EyeDesign.fromId(profile.getEyeDesign()).getId()),
                List.of(color, mixIntensity));
    }

    public static Component eyeName(GatewayConfig.DifficultyConfig profile) {
        String name = profile.getDisplayName();
        // Known gate names and the colored eye item keys map to fixed key item names, which win
        // over every other naming rule.
        String standardKey = switch (name) {
            case "doom.gateway.name.crypt_gate", "item.gateway_of_doom.devil_eye_blue" -> "crypt_key";
            case "doom.gateway.name.inferno_gate", "item.gateway_of_doom.devil_eye_red" -> "inferno_key";
            case "doom.gateway.name.abyss_gate", "item.gateway_of_doom.devil_eye_violet" -> "abyss_key";
            case "doom.gateway.name.runestone_gate" -> "runestone_key";
            case "doom.gateway.name.necromancer_gate" -> "necromancer_key";
            case "doom.gateway.name.maelstrom_portal" -> "maelstrom_key";
            case "doom.gateway.name.golden_rune_gate" -> "golden_rune_key";
            default -> null;
        };
        if (standardKey != null)
            return Component.translatable("item.gateway_of_doom." + standardKey);

        EyeDesign design = EyeDesign.fromId(profile.getEyeDesign());
        boolean themed = switch (design) {
            case ASHENRIFT_EYE, STURMSOG_EYE, GOLDEN_RUNE_EYE, NECROMANCER_EYE -> true;
            default -> false;
        };
        String difficulty = switch (name) {
            case "item.gateway_of_doom.devil_eye_blue" -> "easy";
            case "item.gateway_of_doom.devil_eye_red" -> "medium";
            case "item.gateway_of_doom.devil_eye_violet" -> "hard";
            default -> null;
        };
        if (themed && difficulty != null)
            return Component.translatable("item.gateway_of_doom.styled_eye",
                    Component.translatable(design.getTranslationKey()),
                    Component.translatable("doom.eye.difficulty." + difficulty));
        if (name != null && !name.isEmpty())
            return Component.translatable(name);
        // A non-themed design with an empty name gives null, and callers then set no name, so the
        // item keeps its registered one.
        return themed ? Component.translatable(design.getTranslationKey()) : null;
    }

    public static ItemStack createEyeStack(GatewayConfig.DifficultyConfig profile, int count) {
        ItemStack eye = new ItemStack(itemForProfile(profile), count);
        eye.set(ModComponents.EYE_DATA, eyeData(profile));
        eye.set(DataComponents.CUSTOM_MODEL_DATA, eyeModelData(profile));
        Component name = eyeName(profile);
        if (name != null)
            eye.set(DataComponents.ITEM_NAME, name);
        return eye;
    }

    /**
     * Loot-table version of createEyeStack. The component values are computed once here from the
     * profile, not each time the entry rolls.
     */
    public static UniformContainerBase.Builder<?> createEyeLootEntry(GatewayConfig.DifficultyConfig profile) {
        UniformContainerBase.Builder<?> entry = LootItem.lootTableItem(itemForProfile(profile))
                .apply(SetComponentsFunction.setComponent(ModComponents.EYE_DATA, eyeData(profile)))
                .apply(SetComponentsFunction.setComponent(DataComponents.CUSTOM_MODEL_DATA, eyeModelData(profile)));
        Component name = eyeName(profile);
        return name == null ? entry : entry.apply(SetComponentsFunction.setComponent(
                DataComponents.ITEM_NAME, name));
    }

    public static final ResourceKey<CreativeModeTab> GATEWAY_GROUP_KEY = ResourceKey.create(
            Registries.CREATIVE_MODE_TAB,
            Identifier.fromNamespaceAndPath("gateway_of_doom", "gateway_of_doom")
    );

    private static Item registerItem(String name, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, Identifier.fromNamespaceAndPath("gateway_of_doom", name),
                item);
    }

    private static Item registerBlockItem(String name, Block block) {
        // useBlockDescriptionPrefix makes the item use the block's translation key as its name.
        return registerItem(name, new BlockItem(block,
                new Item.Properties().setId(itemKey(name)).useBlockDescriptionPrefix()));
    }

    public static void initialize() {
        Registry.register(
                BuiltInRegistries.CREATIVE_MODE_TAB,
                GATEWAY_GROUP_KEY,
                CreativeModeTab.builder(CreativeModeTab.Row.TOP, 0)
                        .icon(ModItems::createCreativeTabIcon)
                        .title(Component.translatable("itemGroup.gateway_of_doom"))
                        .displayItems((context, entries) -> {
                            // Reads the client config every time the tab contents are built.
                            // Legacy default and inactive profiles are skipped, and of the golden
                            // standard profiles only ids ending in _overworld are listed.
                            for (GatewayConfig.DifficultyConfig profile :
                                    GatewayConfig.getClientInstance().getProfiles().values())
                                if (GatewayConfig.getClientInstance().isProfileActive(profile)
                                        && !profile.isLegacyDefault()
                                        && (!GatewayConfig.isGoldenStandard(profile)
                                        || profile.getId().endsWith("_overworld")))
                                    entries.accept(createEyeStack(profile, 1));
                            entries.accept(PORTAL_WARD_1);
                            entries.accept(PORTAL_WARD_2);
                            entries.accept(PORTAL_WARD_3);
                            entries.accept(PORTAL_WARD_4);
                            entries.accept(PORTAL_WARD_5);
                        }).build()
        );
    }

    public static Item itemForProfile(GatewayConfig.DifficultyConfig profile) {
        // Golden standard profiles get the golden rune key item, which GatewayItem forces onto the
        // golden_rune_gate profile; all others get the plain devil eye.
        return GatewayConfig.isGoldenStandard(profile) ? GOLDEN_RUNE_KEY : DEVIL_EYE;
    }

    private static ItemStack createCreativeTabIcon() {
        // The icon profile is built from fixed values in code, so the icon doesn't depend on which
        // profiles are configured.
        GatewayConfig.DifficultyConfig necromancer =
                GatewayConfig.getClientInstance().newProfile(
                        "necromancer_gate", "doom.gateway.name.necromancer_gate", 0x6BD2CD);
        necromancer.setEyeDesign(EyeDesign.NECROMANCER_EYE.getId());
        necromancer.setPortalStyle(PortalStyle.NECROMANCER.getId());
        return createEyeStack(necromancer, 1);
    }
}
