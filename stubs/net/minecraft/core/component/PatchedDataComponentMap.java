// Stand-in for Minecraft 1.21.1: PatchedDataComponentMap, an item's defaults plus its own changes (what an ItemStack holds).
package net.minecraft.core.component;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

public final class PatchedDataComponentMap implements DataComponentMap {
    private final DataComponentMap prototype;
    private final Map<DataComponentType<?>, Optional<?>> patch;

    public PatchedDataComponentMap(DataComponentMap prototype) {
        this(prototype, new LinkedHashMap<>());
    }

    private PatchedDataComponentMap(DataComponentMap prototype, Map<DataComponentType<?>, Optional<?>> patch) {
        this.prototype = prototype;
        this.patch = patch;
    }

    public static PatchedDataComponentMap fromPatch(DataComponentMap prototype, DataComponentPatch patch) {
        PatchedDataComponentMap map = new PatchedDataComponentMap(prototype);
        map.applyPatch(patch);
        return map;
    }

    @SuppressWarnings("unchecked")
    @Nullable
    @Override
    public <T> T get(DataComponentType<? extends T> type) {
        Optional<?> o = patch.get(type);
        return o != null ? (T) o.orElse(null) : prototype.get(type);
    }

    /** Sets value (null removes); returns the previous value. */
    @Nullable
    public <T> T set(DataComponentType<? super T> type, @Nullable T value) {
        @SuppressWarnings("unchecked")
        T old = (T) get(type);
        Object base = prototype.get(type);
        if (Objects.equals(value, base)) {
            patch.remove(type);
        } else {
            patch.put(type, Optional.ofNullable(value));
        }
        return old;
    }

    @Nullable
    public <T> T remove(DataComponentType<? extends T> type) {
        T old = get(type);
        if (prototype.has(type)) {
            patch.put(type, Optional.empty());
        } else {
            patch.remove(type);
        }
        return old;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void applyPatch(DataComponentPatch changes) {
        for (Map.Entry<DataComponentType<?>, Optional<?>> e : changes.entrySet()) {
            if (e.getValue().isPresent()) {
                set((DataComponentType) e.getKey(), e.getValue().get());
            } else {
                remove(e.getKey());
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void setAll(DataComponentMap values) {
        for (DataComponentType<?> t : values.keySet()) {
            set((DataComponentType) t, values.get(t));
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public DataComponentPatch asPatch() {
        DataComponentPatch.Builder b = DataComponentPatch.builder();
        patch.forEach((t, o) -> {
            if (o.isPresent()) {
                b.set((DataComponentType) t, o.get());
            } else {
                b.remove(t);
            }
        });
        return b.build();
    }

    @Override
    public Set<DataComponentType<?>> keySet() {
        Set<DataComponentType<?>> keys = new LinkedHashSet<>(prototype.keySet());
        patch.forEach((t, o) -> {
            if (o.isPresent()) {
                keys.add(t);
            } else {
                keys.remove(t);
            }
        });
        return keys;
    }

    public PatchedDataComponentMap copy() {
        return new PatchedDataComponentMap(prototype, new LinkedHashMap<>(patch));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PatchedDataComponentMap m && m.prototype.equals(prototype) && m.patch.equals(patch);
    }

    @Override
    public int hashCode() {
        return prototype.hashCode() * 31 + patch.hashCode();
    }

    @Override
    public String toString() {
        return "{" + prototype + " + " + patch + "}";
    }
}
