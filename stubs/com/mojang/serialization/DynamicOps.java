// Stand-in for DataFixerUpper: DynamicOps, how codecs read and build one serialized form (NBT, JSON).
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

public interface DynamicOps<T> {
    T empty();

    T createNumeric(Number value);

    T createString(String value);

    /** A list of the values, in order. */
    T createList(Stream<T> values);

    /** A map from (string) keys to values, in insertion order. */
    T createMap(Map<T, T> map);

    DataResult<Number> getNumberValue(T input);

    DataResult<String> getStringValue(T input);

    DataResult<Stream<T>> getStream(T input);

    DataResult<MapLike<T>> getMap(T input);

    default T createByte(byte value) {
        return createNumeric(value);
    }

    default T createShort(short value) {
        return createNumeric(value);
    }

    default T createInt(int value) {
        return createNumeric(value);
    }

    default T createLong(long value) {
        return createNumeric(value);
    }

    default T createFloat(float value) {
        return createNumeric(value);
    }

    default T createDouble(double value) {
        return createNumeric(value);
    }

    default T createBoolean(boolean value) {
        return createByte((byte) (value ? 1 : 0));
    }

    default DataResult<Boolean> getBooleanValue(T input) {
        return getNumberValue(input).map(n -> n.byteValue() != 0);
    }

    default T createIntList(IntStream values) {
        return createList(values.mapToObj(this::createInt));
    }

    default DataResult<IntStream> getIntStream(T input) {
        return getStream(input).flatMap(s -> {
            java.util.List<T> items = s.toList();
            int[] out = new int[items.size()];
            for (int i = 0; i < out.length; i++) {
                DataResult<Number> n = getNumberValue(items.get(i));
                if (n.isError()) {
                    return DataResult.error(() -> "Not an int list: " + input);
                }
                out[i] = n.result().get().intValue();
            }
            return DataResult.success(IntStream.of(out));
        });
    }

    default T createMap(Stream<Pair<T, T>> entries) {
        Map<T, T> map = new LinkedHashMap<>();
        entries.forEach(p -> map.put(p.getFirst(), p.getSecond()));
        return createMap(map);
    }

    default DataResult<Stream<Pair<T, T>>> getMapValues(T input) {
        return getMap(input).map(MapLike::entries);
    }

    default T get(T input, String key) {
        return getMap(input).result().map(m -> m.get(key)).orElse(null);
    }


    /** The same value rebuilt in another form (maps, strings, numbers, lists). */
    default <U> U convertTo(DynamicOps<U> out, T input) {
        DataResult<MapLike<T>> map = getMap(input);
        if (map.isSuccess()) {
            Map<U, U> m = new LinkedHashMap<>();
            map.result().get().entries().forEach(p -> m.put(convertTo(out, p.getFirst()), convertTo(out, p.getSecond())));
            return out.createMap(m);
        }
        DataResult<String> str = getStringValue(input);
        if (str.isSuccess()) {
            return out.createString(str.result().get());
        }
        DataResult<Number> num = getNumberValue(input);
        if (num.isSuccess()) {
            return out.createNumeric(num.result().get());
        }
        DataResult<Stream<T>> list = getStream(input);
        if (list.isSuccess()) {
            return out.createList(list.result().get().map(v -> convertTo(out, v)));
        }
        return out.empty();
    }
}
