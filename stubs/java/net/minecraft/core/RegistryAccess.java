// Stand-in for Minecraft's RegistryAccess: the built-in registries plus the server's data registries.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.biome.Biome;

public class RegistryAccess implements CommandBuildContext {
    private final Map<ResourceKey<?>, Registry<?>> registries = new HashMap<>(BuiltInRegistries.ALL);

    /**
     * Sets up only an empty damage-type registry, bootstrapped enchantments and three fixed
     * biomes; Minecraft fills these data registries from data packs.
     */
    public RegistryAccess() {
        registries.put(Registries.DAMAGE_TYPE, new Registry<>(Registries.DAMAGE_TYPE));
        Registry<Enchantment> enchantments = new Registry<>(Registries.ENCHANTMENT);
        registries.put(Registries.ENCHANTMENT, enchantments);
        Enchantments.bootstrap(enchantments);
        Registry<Biome> biomes = new Registry<>(Registries.BIOME);
        registries.put(Registries.BIOME, biomes);
        Registry.register(biomes, Identifier.withDefaultNamespace("plains"), new Biome(0x3F76E4, 0x77AB2F, 0x91BD59));
        Registry.register(biomes, Identifier.withDefaultNamespace("nether_wastes"), new Biome(0x3F76E4, 0x77AB2F, 0xBFB755));
        Registry.register(biomes, Identifier.withDefaultNamespace("the_end"), new Biome(0x3F76E4, 0x77AB2F, 0x8EB971));
    }

    @SuppressWarnings("unchecked")
    public <T> Optional<Registry<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
        return Optional.ofNullable((Registry<T>) registries.get(key));
    }

    @Override
    public <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
        return this.<T>lookup(key).orElseThrow(() -> new IllegalStateException("Missing registry " + key));
    }
}
