// Stand-in for DataFixerUpper: RecordCodecBuilder, builds a record codec from field codecs and a constructor.
package com.mojang.serialization.codecs;

import com.mojang.datafixers.util.Function3;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.MapLike;
import com.mojang.serialization.RecordBuilder;

import java.util.function.BiFunction;
import java.util.function.Function;

/** One field of O (its getter and map codec); the built record is a RecordCodecBuilder<O, O>. */
public final class RecordCodecBuilder<O, F> {
    private final Function<O, F> getter;
    private final MapCodec<F> codec;

    private RecordCodecBuilder(Function<O, F> getter, MapCodec<F> codec) {
        this.getter = getter;
        this.codec = codec;
    }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) {
        return new RecordCodecBuilder<>(getter, codec);
    }

    public static <O> Codec<O> create(Function<Instance<O>, ? extends RecordCodecBuilder<O, O>> builder) {
        return mapCodec(builder).codec();
    }

    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, ? extends RecordCodecBuilder<O, O>> builder) {
        RecordCodecBuilder<O, O> built = builder.apply(new Instance<>());
        return built.codec;
    }

    public static final class Instance<O> {
        /**
         * Only two- and three-field groups exist in this stub; the library's Instance takes up to
         * sixteen fields.
         */
        public <F1, F2> P2<O, F1, F2> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2) {
            return new P2<>(f1, f2);
        }

        public <F1, F2, F3> P3<O, F1, F2, F3> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2,
                RecordCodecBuilder<O, F3> f3) {
            return new P3<>(f1, f2, f3);
        }

    }

    /** The fields of a group; build() makes the record codec from a constructor over the decoded values. */
    abstract static class Product<O> {
        private final RecordCodecBuilder<O, ?>[] fields;

        @SafeVarargs
        Product(RecordCodecBuilder<O, ?>... fields) {
            this.fields = fields;
        }

        RecordCodecBuilder<O, O> build(Function<Object[], O> constructor) {
            MapCodec<O> codec = new MapCodec<>() {
                @Override
                public <T> DataResult<O> decode(DynamicOps<T> ops, MapLike<T> input) {
                    Object[] values = new Object[fields.length];
                    for (int i = 0; i < fields.length; i++) {
                        DataResult<?> r = fields[i].codec.decode(ops, input);
                        // Decoding stops at the first failing field and gives only its message,
                        // with no partial record, whereas the library decodes every field and
                        // joins their errors.
                        if (r.isError()) {
                            return DataResult.error(r.error().get().messageSupplier());
                        }
                        values[i] = r.result().orElse(null);
                    }
                    return DataResult.success(constructor.apply(values));
                }

                @Override
                public <T> RecordBuilder<T> encode(O input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                    for (RecordCodecBuilder<O, ?> f : fields) {
                        encodeField(f, input, ops, prefix);
                    }
                    return prefix;
                }
            };
            return new RecordCodecBuilder<>(Function.identity(), codec);
        }

        private static <O, F, T> void encodeField(RecordCodecBuilder<O, F> f, O input, DynamicOps<T> ops,
                RecordBuilder<T> prefix) {
            f.codec.encode(f.getter.apply(input), ops, prefix);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T cast(Object o) {
        return (T) o;
    }

    public static final class P2<O, F1, F2> extends Product<O> {
        P2(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2) {
            super(f1, f2);
        }

        /**
         * The instance argument is ignored here, while the library builds the record through it.
         */
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, BiFunction<F1, F2, O> f) {
            return build(v -> f.apply(cast(v[0]), cast(v[1])));
        }
    }

    public static final class P3<O, F1, F2, F3> extends Product<O> {
        P3(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3) {
            super(f1, f2, f3);
        }

        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function3<F1, F2, F3, O> f) {
            return build(v -> f.apply(cast(v[0]), cast(v[1]), cast(v[2])));
        }
    }
}
