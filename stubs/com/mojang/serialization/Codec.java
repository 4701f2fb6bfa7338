// Stand-in for DataFixerUpper: Codec, a two-way mapping between a value and any DynamicOps form.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    default MapCodec<A> fieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input) {
                T value = input.get(name);
                if (value == null) {
                    return DataResult.error(() -> "No key " + name + " in map");
                }
                // The field name is put in front of any error from the value here, while the
                // library's field codec passes the element codec's error on unchanged.
                return self.parse(ops, value).mapError(e -> name + ": " + e);
            }

            @Override
            public <T> RecordBuilder<T> encode(A input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                return prefix.add(name, self.encodeStart(ops, input));
            }
        };
    }

    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, MapLike<T> input) {
                T value = input.get(name);
                if (value == null) {
                    return DataResult.success(Optional.empty());
                }
                // As in fieldOf, the field name is put in front of a parse error here, which the
                // library's optional field codec does not do.
                return self.parse(ops, value).map(Optional::of).mapError(e -> name + ": " + e);
            }

            @Override
            public <T> RecordBuilder<T> encode(Optional<A> input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                return input.isPresent() ? prefix.add(name, self.encodeStart(ops, input.get())) : prefix;
            }
        };
    }

    /** Absent reads as the default; a value equal to the default is left out when writing. */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return optionalFieldOf(name).xmap(o -> o.orElse(defaultValue),
                a -> Objects.equals(a, defaultValue) ? Optional.empty() : Optional.of(a));
    }

    default Codec<List<A>> listOf() {
        return list(this);
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to,
            Function<? super S, ? extends A> from) {
        return flatXmap(to, s -> DataResult.success(from.apply(s)));
    }

    @SuppressWarnings("unchecked")
    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to,
            Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, S input) {
                return ((DataResult<A>) from.apply(input)).flatMap(a -> self.encodeStart(ops, a));
            }

            @Override
            public <T> DataResult<S> parse(DynamicOps<T> ops, T input) {
                return self.parse(ops, input).flatMap(a -> (DataResult<S>) to.apply(a));
            }
        };
    }

    default Codec<A> validate(Function<A, DataResult<A>> check) {
        return flatXmap(check, check);
    }

    static <A> Codec<List<A>> list(Codec<A> element) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, List<A> input) {
                List<T> out = new ArrayList<>();
                // Encoding stops at the first element that fails and gives no partial list,
                // whereas the library's list codec adds every element's result and carries on past
                // errors.
                for (A a : input) {
                    DataResult<T> r = element.encodeStart(ops, a);
                    if (r.isError()) {
                        return DataResult.error(() -> "List element: " + r.error().get().message());
                    }
                    out.add(r.result().get());
                }
                return DataResult.success(ops.createList(out.stream()));
            }

            @Override
            public <T> DataResult<List<A>> parse(DynamicOps<T> ops, T input) {
                return ops.getStream(input).flatMap(s -> {
                    List<A> out = new ArrayList<>();
                    StringBuilder errors = new StringBuilder();
                    s.forEach(t -> element.parse(ops, t).result().ifPresentOrElse(out::add,
                            () -> errors.append("bad list element ").append(t).append("; ")));
                    List<A> result = List.copyOf(out);
                    return errors.length() == 0 ? DataResult.success(result)
                            : DataResult.error(errors::toString, result);
                });
            }
        };
    }

    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> valueCodec) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Map<K, V> input) {
                Map<T, T> out = new LinkedHashMap<>();
                for (Map.Entry<K, V> e : input.entrySet()) {
                    DataResult<T> k = keyCodec.encodeStart(ops, e.getKey());
                    DataResult<T> v = valueCodec.encodeStart(ops, e.getValue());
                    // Encoding stops at the first bad entry and does not say whether the key or
                    // the value failed, whereas the library's map codec adds every entry and
                    // carries on past errors.
                    if (k.isError() || v.isError()) {
                        return DataResult.error(() -> "Bad map entry " + e);
                    }
                    out.put(k.result().get(), v.result().get());
                }
                return DataResult.success(ops.createMap(out));
            }

            @Override
            public <T> DataResult<Map<K, V>> parse(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(m -> {
                    Map<K, V> out = new LinkedHashMap<>();
                    StringBuilder errors = new StringBuilder();
                    m.entries().forEach(p -> {
                        Optional<K> k = keyCodec.parse(ops, p.getFirst()).result();
                        Optional<V> v = valueCodec.parse(ops, p.getSecond()).result();
                        if (k.isPresent() && v.isPresent()) {
                            out.put(k.get(), v.get());
                        } else {
                            errors.append("bad map entry ").append(p.getFirst()).append("; ");
                        }
                    });
                    return errors.length() == 0 ? DataResult.success(out) : DataResult.error(errors::toString, out);
                });
            }
        };
    }

    static Codec<Integer> intRange(int min, int max) {
        return INT.validate(i -> i >= min && i <= max ? DataResult.success(i)
                : DataResult.error(() -> "Value " + i + " outside of range [" + min + ":" + max + "]"));
    }

    /** A codec of one scalar: write makes the form, read parses it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <A> Codec<A> scalar(java.util.function.BiFunction<DynamicOps<Object>, A, Object> write,
            java.util.function.BiFunction<DynamicOps<Object>, Object, DataResult<A>> read) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
                return DataResult.success((T) write.apply((DynamicOps<Object>) (DynamicOps) ops, input));
            }

            @Override
            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                return read.apply((DynamicOps<Object>) (DynamicOps) ops, input);
            }
        };
    }

    // The typed create calls keep the stored tag type (ByteTag, IntTag ...) as the real game does.
    Codec<Boolean> BOOL = scalar((ops, v) -> ops.createBoolean(v), (ops, t) -> ops.getBooleanValue(t));
    Codec<Integer> INT = scalar((ops, v) -> ops.createInt(v), (ops, t) -> ops.getNumberValue(t).map(Number::intValue));
    Codec<String> STRING = scalar((ops, v) -> ops.createString(v), (ops, t) -> ops.getStringValue(t));
}
