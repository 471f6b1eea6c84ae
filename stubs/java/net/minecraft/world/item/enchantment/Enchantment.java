// Stand-in for Minecraft's Enchantment: a named entry of the enchantment registry.
package net.minecraft.world.item.enchantment;

public record Enchantment(String name) {
}
