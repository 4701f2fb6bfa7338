// Stand-in for DataFixerUpper: DynamicOps, how codecs read and build one serialized form (NBT, JSON).
package com.mojang.serialization;

import java.util.LinkedHashMap;
import java.util.Map;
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

    default T createInt(int value) {
        return createNumeric(value);
    }

    default T createBoolean(boolean value) {
        return createByte((byte) (value ? 1 : 0));
    }

    default DataResult<Boolean> getBooleanValue(T input) {
        return getNumberValue(input).map(n -> n.byteValue() != 0);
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
