// Stand-in for Minecraft's LootTable: pools rolled into item stacks; Builder.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

public class LootTable {
    private final List<LootPool> pools;

    private LootTable(List<LootPool> pools) {
        this.pools = pools;
    }

    public static Builder lootTable() { return new Builder(); }

    public List<ItemStack> getRandomItems(RandomSource random) {
        List<ItemStack> items = new ArrayList<>();
        // Applies no table-level functions and never splits oversized stacks, both of which
        // Minecraft's getRandomItems does.
        for (LootPool pool : pools) pool.addRandomItems(items::add, random);
        return items;
    }

    public static class Builder {
        private final List<LootPool> pools = new ArrayList<>();

        public Builder pool(LootPool pool) {
            pools.add(pool);
            return this;
        }

        public LootTable build() { return new LootTable(List.copyOf(pools)); }
    }
}
