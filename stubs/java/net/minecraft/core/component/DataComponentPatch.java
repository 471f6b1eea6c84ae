// Stand-in for Minecraft's DataComponentPatch: component values to set on a stack, read by component id.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * Only holds values to set; Minecraft's patch can also remove components, which its codec writes
 * as keys starting with !.
 */
public record DataComponentPatch(Map<DataComponentType<?>, Object> values) {
    @SuppressWarnings("unchecked")
    public static final Codec<DataComponentPatch> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, DataComponentPatch patch) {
            Map<String, T> map = new LinkedHashMap<>();
            patch.values.forEach((type, v) -> map.put(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type).toString(),
                    ((Codec<Object>) type.codec()).encodeStart(ops, v).getOrThrow()));
            return DataResult.success(ops.createMap(map));
        }

        @Override
        public <T> DataResult<DataComponentPatch> parse(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(map -> {
                Map<DataComponentType<?>, Object> values = new LinkedHashMap<>();
                for (Map.Entry<String, T> e : map.entrySet()) {
                    Identifier id = Identifier.tryParse(e.getKey());
                    DataComponentType<?> type = id == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(id);
                    if (type == null || type.codec() == null) return DataResult.error(() -> "Unknown or unsaved component: " + e.getKey());
                    DataResult<?> value = type.codec().parse(ops, e.getValue());
                    if (value.result().isEmpty()) return DataResult.error(() -> "Bad value for component " + e.getKey());
                    values.put(type, value.result().get());
                }
                return DataResult.success(new DataComponentPatch(values));
            });
        }
    };

    public void forEach(BiConsumer<DataComponentType<?>, Object> action) {
        values.forEach(action);
    }
}
