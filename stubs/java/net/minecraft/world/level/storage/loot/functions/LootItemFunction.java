// Stand-in for Minecraft's LootItemFunction: changes a looted stack.
package net.minecraft.world.level.storage.loot.functions;

import net.minecraft.world.item.ItemStack;

public interface LootItemFunction {
    ItemStack apply(ItemStack stack);

    interface Builder {
        LootItemFunction build();
    }
}
