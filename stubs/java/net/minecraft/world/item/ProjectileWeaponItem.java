// Stand-in for Minecraft's ProjectileWeaponItem.
package net.minecraft.world.item;

/**
 * Adds nothing to Item, unlike Minecraft's, which carries the shared ammo and shooting logic.
 */
public abstract class ProjectileWeaponItem extends Item {
    protected ProjectileWeaponItem(Properties properties) {
        super(properties);
    }
}
