// Stand-in for Minecraft's LootItem: a loot entry giving one stack of an item.
package net.minecraft.world.level.storage.loot.entries;

import java.util.List;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;

public class LootItem extends LootPoolSingletonContainer {
    private final Item item;

    private LootItem(Item item, List<LootItemFunction> functions) {
        super(functions);
        this.item = item;
    }

    @Override
    protected ItemStack createBaseItem() { return new ItemStack(item); }

    /**
     * This builder offers no weight, quality or entry conditions, unlike Minecraft's
     * singleton-entry builder.
     */
    public static LootPoolSingletonContainer.Builder<?> lootTableItem(Item item) {
        return new ItemBuilder(item);
    }

    private static final class ItemBuilder extends LootPoolSingletonContainer.Builder<ItemBuilder> {
        private final Item item;

        ItemBuilder(Item item) {
            this.item = item;
        }

        @Override
        protected ItemBuilder getThis() { return this; }

        @Override
        public LootItem build() { return new LootItem(item, List.copyOf(functions)); }
    }
}
