// Stand-in for Minecraft's BowItem.
package net.minecraft.world.item;

/**
 * Only the BOW use animation is kept; none of Minecraft's draw-and-shoot handling is here.
 */
public class BowItem extends ProjectileWeaponItem {
    public BowItem(Properties properties) {
        super(properties);
    }

    @Override
    public ItemUseAnimation getUseAnimation(ItemStack stack) { return ItemUseAnimation.BOW; }
}
