// Stand-in for Minecraft's LootPool: if all conditions pass, rolls pick entries uniformly; Builder.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.entries.UniformContainerBase;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.level.storage.loot.providers.number.ints.ContextIntProvider;

public class LootPool {
    private final ContextIntProvider rolls;
    private final List<UniformContainerBase> entries;
    private final List<LootItemCondition> conditions;

    private LootPool(ContextIntProvider rolls, List<UniformContainerBase> entries, List<LootItemCondition> conditions) {
        this.rolls = rolls;
        this.entries = entries;
        this.conditions = conditions;
    }

    public static Builder lootPool() { return new Builder(); }

    public void addRandomItems(Consumer<ItemStack> output, RandomSource random) {
        for (LootItemCondition c : conditions) if (!c.test(random)) return;
        // Picks entries uniformly and ignores luck and bonus rolls, while Minecraft weights each
        // pick by the entry's weight and quality.
        for (int i = rolls.getInt(random); i > 0 && !entries.isEmpty(); i--)
            output.accept(entries.get(random.nextInt(entries.size())).createItem());
    }

    public static class Builder {
        private ContextIntProvider rolls = r -> 1;
        private final List<UniformContainerBase> entries = new ArrayList<>();
        private final List<LootItemCondition> conditions = new ArrayList<>();

        public Builder setRolls(ContextIntProvider rolls) {
            this.rolls = rolls;
            return this;
        }

        public Builder add(UniformContainerBase.Builder<?> entry) {
            entries.add(entry.build());
            return this;
        }

        public Builder when(LootItemCondition.Builder condition) {
            conditions.add(condition.build());
            return this;
        }

        public LootPool build() { return new LootPool(rolls, List.copyOf(entries), List.copyOf(conditions)); }
    }
}
