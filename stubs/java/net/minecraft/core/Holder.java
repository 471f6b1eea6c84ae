// Stand-in for Minecraft's Holder: a registry entry (or a direct value).
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();

    default boolean is(TagKey<T> tag) {
        return false;
    }

    default boolean is(ResourceKey<T> key) {
        return false;
    }

    default java.util.Optional<ResourceKey<T>> unwrapKey() {
        return java.util.Optional.empty();
    }

    record Direct<T>(T value) implements Holder<T> {
    }

    record Reference<T>(Registry<T> registry, ResourceKey<T> key, T value) implements Holder<T> {
        @Override
        public boolean is(TagKey<T> tag) {
            return registry.getTag(tag).contains(key.identifier());
        }

        @Override
        public java.util.Optional<ResourceKey<T>> unwrapKey() {
            return java.util.Optional.of(key);
        }

        @Override
        public boolean is(ResourceKey<T> other) {
            return key.equals(other);
        }
    }
}
