// Stand-in for DataFixerUpper's Codec: encodes a value to and decodes it from any DynamicOps format.
package com.mojang.serialization;

import com.mojang.datafixers.util.Either;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;

public interface Codec<A> {
    Codec<String> STRING = primitive(DynamicOps::createString, DynamicOps::getStringValue);
    Codec<Integer> INT = primitive(DynamicOps::createNumeric, (ops, t) -> ops.getNumberValue(t).map(Number::intValue));
    Codec<Long> LONG = primitive(DynamicOps::createNumeric, (ops, t) -> ops.getNumberValue(t).map(Number::longValue));
    Codec<Double> DOUBLE = primitive(DynamicOps::createNumeric, (ops, t) -> ops.getNumberValue(t).map(Number::doubleValue));

    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    @SuppressWarnings("unchecked")
    private static <A> Codec<A> primitive(BiFunction<DynamicOps<Object>, A, Object> encode,
                                          BiFunction<DynamicOps<Object>, Object, DataResult<A>> decode) {
        return new Codec<>() {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
                return DataResult.success((T) encode.apply((DynamicOps<Object>) ops, input));
            }

            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                return decode.apply((DynamicOps<Object>) ops, input);
            }
        };
    }

    static Codec<Integer> intRange(int min, int max) {
        Function<Integer, DataResult<Integer>> check = value -> value >= min && value <= max
                ? DataResult.success(value)
                : DataResult.error(() -> "Value " + value + " outside of range [" + min + ":" + max + "]");
        return INT.flatXmap(check, check);
    }

    static <F, S> Codec<Either<F, S>> either(Codec<F> first, Codec<S> second) {
        return new Codec<>() {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Either<F, S> input) {
                return input.map(f -> first.encodeStart(ops, f), s -> second.encodeStart(ops, s));
            }

            public <T> DataResult<Either<F, S>> parse(DynamicOps<T> ops, T input) {
                DataResult<Either<F, S>> left = first.parse(ops, input).map(Either::left);
                return left.isSuccess() ? left : second.parse(ops, input).map(Either::right);
            }
        };
    }

    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> elementCodec) {
        return new Codec<>() {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Map<K, V> input) {
                DataResult<Map<String, T>> result = DataResult.success(new LinkedHashMap<>());
                for (Map.Entry<K, V> entry : input.entrySet()) {
                    // Each key must encode to a string, and the first failing entry ends the whole
                    // encode; DataFixerUpper's map codec keeps keys in the ops' own form and
                    // gathers errors from every entry.
                    result = result.flatMap(map -> keyCodec.encodeStart(ops, entry.getKey()).flatMap(ops::getStringValue)
                            .flatMap(key -> elementCodec.encodeStart(ops, entry.getValue()).map(value -> {
                                map.put(key, value);
                                return map;
                            })));
                }
                return result.map(ops::createMap);
            }

            public <T> DataResult<Map<K, V>> parse(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(entries -> {
                    DataResult<Map<K, V>> result = DataResult.success(new LinkedHashMap<>());
                    for (Map.Entry<String, T> entry : entries.entrySet()) {
                        result = result.flatMap(map -> keyCodec.parse(ops, ops.createString(entry.getKey()))
                                .flatMap(key -> elementCodec.parse(ops, entry.getValue()).map(value -> {
                                    map.put(key, value);
                                    return map;
                                })));
                    }
                    return result;
                });
            }
        };
    }

    default Codec<List<A>> listOf() {
        Codec<A> element = this;
        return new Codec<>() {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, List<A> input) {
                DataResult<List<T>> result = DataResult.success(new ArrayList<>());
                for (A value : input) {
                    result = result.flatMap(list -> element.encodeStart(ops, value).map(t -> {
                        list.add(t);
                        return list;
                    }));
                }
                return result.map(list -> ops.createList(list.stream()));
            }

            public <T> DataResult<List<A>> parse(DynamicOps<T> ops, T input) {
                return ops.getStream(input).flatMap(stream -> {
                    DataResult<List<A>> result = DataResult.success(new ArrayList<>());
                    // Decoding stops at the first element that fails, with no partial list, unlike
                    // DataFixerUpper's list codec, which goes on through the rest and reports
                    // errors alongside a partial result.
                    for (T t : stream.toList()) {
                        result = result.flatMap(list -> element.parse(ops, t).map(value -> {
                            list.add(value);
                            return list;
                        }));
                    }
                    return result.map(List::copyOf);
                });
            }
        };
    }

    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to,
                                  Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> base = this;
        return new Codec<>() {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, S input) {
                return from.apply(input).flatMap(a -> base.encodeStart(ops, a));
            }

            public <T> DataResult<S> parse(DynamicOps<T> ops, T input) {
                return base.parse(ops, input).flatMap(a -> to.apply(a).map(s -> s));
            }
        };
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends A> from) {
        return flatXmap(to, s -> DataResult.success(from.apply(s)));
    }

    default MapCodec<A> fieldOf(String name) {
        return optionalFieldOf(name).flatXmap(
                value -> value.map(DataResult::success).orElseGet(() -> DataResult.error(() -> "No key " + name + " in MapLike")),
                value -> DataResult.success(Optional.of(value)));
    }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return optionalFieldOf(name).flatXmap(
                value -> DataResult.success(value.orElse(defaultValue)),
                value -> DataResult.success(Objects.equals(value, defaultValue) ? Optional.empty() : Optional.of(value)));
    }

    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        Codec<A> codec = this;
        return new MapCodec<>() {
            public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, Map<String, T> input) {
                T value = input.get(name);
                return value == null ? DataResult.success(Optional.empty()) : codec.parse(ops, value).map(Optional::of);
            }

            public <T> DataResult<Map<String, T>> encode(Optional<A> input, DynamicOps<T> ops, Map<String, T> prefix) {
                if (input.isEmpty()) return DataResult.success(prefix);
                return codec.encodeStart(ops, input.get()).map(value -> {
                    prefix.put(name, value);
                    return prefix;
                });
            }
        };
    }
}
