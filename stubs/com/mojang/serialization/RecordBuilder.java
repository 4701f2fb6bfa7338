// Stand-in for DataFixerUpper: RecordBuilder, collects the fields a MapCodec writes.
package com.mojang.serialization;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

public final class RecordBuilder<T> {
    private final DynamicOps<T> ops;
    private final Map<T, T> fields = new LinkedHashMap<>();
    private Supplier<String> error;

    public RecordBuilder(DynamicOps<T> ops) {
        this.ops = ops;
    }

    public RecordBuilder<T> add(String key, T value) {
        fields.put(ops.createString(key), value);
        return this;
    }

    public RecordBuilder<T> add(String key, DataResult<T> value) {
        value.result().ifPresentOrElse(v -> add(key, v),
                () -> withError(() -> key + ": " + value.error().map(DataResult.Error::message).orElse("?")));
        return this;
    }

    public RecordBuilder<T> withError(Supplier<String> message) {
        Supplier<String> old = error;
        error = old == null ? message : () -> old.get() + "; " + message.get();
        return this;
    }

    /** The map, merged over prefix when prefix is a map. */
    public DataResult<T> build(T prefix) {
        Map<T, T> out = new LinkedHashMap<>();
        // A prefix that is not a map is dropped without an error here, whereas the library's merge
        // into a non-map prefix (other than the empty value) fails.
        if (prefix != null) {
            ops.getMap(prefix).result().ifPresent(m -> m.entries().forEach(p -> out.put(p.getFirst(), p.getSecond())));
        }
        out.putAll(fields);
        T map = ops.createMap(out);
        return error == null ? DataResult.success(map) : DataResult.error(error, map);
    }
}
