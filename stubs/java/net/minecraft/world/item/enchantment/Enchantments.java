// Stand-in for Minecraft's Enchantments: keys of the enchantments the mod names; bootstrap fills a data registry with them.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class Enchantments {
    public static final ResourceKey<Enchantment> FIRE_ASPECT = ResourceKey.create(Registries.ENCHANTMENT, Identifier.withDefaultNamespace("fire_aspect"));

    public static void bootstrap(Registry<Enchantment> registry) {
        Registry.register(registry, FIRE_ASPECT, new Enchantment("fire_aspect"));
    }
}
