// Stand-in for Minecraft's Weapon component: marks melee weapons.
package net.minecraft.world.item.component;

public record Weapon(int itemDamagePerAttack) {
}
