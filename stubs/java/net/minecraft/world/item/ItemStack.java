// Stand-in for Minecraft's ItemStack: item, count and component values over the item's defaults; saved as id + count.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0);
    /**
     * The count field is not range-checked here, while Minecraft's codec accepts only 1 to 99.
     */
    public static final Codec<ItemStack> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("id").forGetter(s -> BuiltInRegistries.ITEM.getKey(s.getItem()).toString()),
            Codec.INT.optionalFieldOf("count", 1).forGetter(ItemStack::getCount),
            DataComponentPatch.CODEC.optionalFieldOf("components", new DataComponentPatch(Map.of())).forGetter(ItemStack::savedComponents)
    ).apply(i, (id, count, patch) -> {
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(id)), count);
        stack.applyComponents(patch);
        return stack;
    }));

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new HashMap<>();

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public boolean isEmpty() { return item == null || item == Items.AIR || count <= 0; }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int count) { this.count = count; }
    public void grow(int n) { count += n; }
    public void shrink(int n) { count -= n; }
    public int getMaxStackSize() { return getItem().getDefaultMaxStackSize(); }
    public boolean is(Item other) { return getItem() == other; }
    public boolean is(TagKey<Item> tag) { return BuiltInRegistries.ITEM.wrapAsHolder(getItem()).is(tag); }
    public ItemUseAnimation getUseAnimation() { return getItem().getUseAnimation(this); }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<T> type) {
        return components.containsKey(type) ? (T) components.get(type) : getItem().components().get(type);
    }

    public <T> void set(DataComponentType<T> type, T value) { components.put(type, value); }
    public boolean has(DataComponentType<?> type) { return get(type) != null; }

    public ItemStack copy() {
        ItemStack copy = new ItemStack(item, count);
        copy.components.putAll(components);
        return copy;
    }

    public ItemStack split(int n) {
        ItemStack part = copy();
        part.count = Math.min(n, count);
        count -= part.count;
        return part;
    }

    public void applyComponents(DataComponentPatch patch) { patch.forEach(components::put); }

    public void applyComponentsAndValidate(DataComponentPatch patch) {
        applyComponents(patch);
        validateStrict(this).getOrThrow();
    }

    private DataComponentPatch savedComponents() {
        Map<DataComponentType<?>, Object> saved = new HashMap<>(components);
        saved.keySet().removeIf(type -> type.codec() == null);
        return new DataComponentPatch(saved);
    }

    public static DataResult<ItemStack> validateStrict(ItemStack stack) {
        return stack.getCount() > stack.getMaxStackSize() ? DataResult.error(() -> "Too many items: " + stack.getCount()) : DataResult.success(stack);
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        // Compares only the stack's own overrides, so setting a component to the item's default
        // value makes stacks unequal; Minecraft drops such values from the patch, so they stay
        // equal.
        return a.getItem() == b.getItem() && Objects.equals(a.components, b.components);
    }
}
