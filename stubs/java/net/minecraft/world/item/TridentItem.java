// Stand-in for Minecraft's TridentItem.
package net.minecraft.world.item;

/**
 * Only the SPEAR use animation is kept; none of Minecraft's throwing handling is here.
 */
public class TridentItem extends Item {
    public TridentItem(Properties properties) {
        super(properties);
    }

    @Override
    public ItemUseAnimation getUseAnimation(ItemStack stack) { return ItemUseAnimation.SPEAR; }
}
