// Stand-in for Minecraft's LootPoolSingletonContainer: a loot entry giving one stack.
package net.minecraft.world.level.storage.loot.entries;

import java.util.List;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;

public abstract class LootPoolSingletonContainer extends UniformContainerBase {
    protected LootPoolSingletonContainer(List<LootItemFunction> functions) {
        super(functions);
    }

    public abstract static class Builder<T extends Builder<T>> extends UniformContainerBase.Builder<T> {
    }
}
