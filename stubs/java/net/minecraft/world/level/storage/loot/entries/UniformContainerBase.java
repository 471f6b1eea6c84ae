// Stand-in for Minecraft's UniformContainerBase: a loot entry that creates a stack and runs its functions on it.
package net.minecraft.world.level.storage.loot.entries;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;

public abstract class UniformContainerBase {
    private final List<LootItemFunction> functions;

    protected UniformContainerBase(List<LootItemFunction> functions) {
        this.functions = functions;
    }

    protected abstract ItemStack createBaseItem();

    public ItemStack createItem() {
        ItemStack stack = createBaseItem();
        for (LootItemFunction f : functions) stack = f.apply(stack);
        return stack;
    }

    public abstract static class Builder<T extends Builder<T>> {
        protected final List<LootItemFunction> functions = new ArrayList<>();

        protected abstract T getThis();

        public T apply(LootItemFunction.Builder function) {
            functions.add(function.build());
            return getThis();
        }

        public abstract UniformContainerBase build();
    }
}
