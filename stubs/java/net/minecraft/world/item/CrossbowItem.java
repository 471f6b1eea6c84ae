// Stand-in for Minecraft's CrossbowItem.
package net.minecraft.world.item;

/**
 * Only the CROSSBOW use animation is kept; none of Minecraft's charging and firing handling is
 * here.
 */
public class CrossbowItem extends ProjectileWeaponItem {
    public CrossbowItem(Properties properties) {
        super(properties);
    }

    @Override
    public ItemUseAnimation getUseAnimation(ItemStack stack) { return ItemUseAnimation.CROSSBOW; }
}
