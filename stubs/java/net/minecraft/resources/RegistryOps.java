// Stand-in for Minecraft's RegistryOps: another format's ops plus the registries codecs may look up.
package net.minecraft.resources;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.Map;
import java.util.stream.Stream;
import net.minecraft.core.HolderLookup;

/**
 * Only these eight methods are forwarded to the delegate by hand; Minecraft's RegistryOps extends
 * DelegatingOps, which forwards every DynamicOps method.
 */
public record RegistryOps<T>(DynamicOps<T> delegate, HolderLookup.Provider registries) implements DynamicOps<T> {
    public static <T> RegistryOps<T> create(DynamicOps<T> ops, HolderLookup.Provider registries) {
        return new RegistryOps<>(ops, registries);
    }

    @Override public T createNumeric(Number value) { return delegate.createNumeric(value); }
    @Override public DataResult<Number> getNumberValue(T input) { return delegate.getNumberValue(input); }
    @Override public T createString(String value) { return delegate.createString(value); }
    @Override public DataResult<String> getStringValue(T input) { return delegate.getStringValue(input); }
    @Override public T createList(Stream<T> input) { return delegate.createList(input); }
    @Override public DataResult<Stream<T>> getStream(T input) { return delegate.getStream(input); }
    @Override public T createMap(Map<String, T> map) { return delegate.createMap(map); }
    @Override public DataResult<Map<String, T>> getMap(T input) { return delegate.getMap(input); }
}
