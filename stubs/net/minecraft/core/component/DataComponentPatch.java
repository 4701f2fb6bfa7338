// Stand-in for Minecraft 1.21.1: DataComponentPatch, component changes against an item's defaults (set values and removals).
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

public final class DataComponentPatch {
    public static final DataComponentPatch EMPTY = new DataComponentPatch(Map.of());

    /** Saved as {"ns:id": value, "!ns:id": {}}; transient components are left out. */
    public static final Codec<DataComponentPatch> CODEC = new Codec<>() {
        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, DataComponentPatch patch) {
            Map<T, T> out = new LinkedHashMap<>();
            for (Map.Entry<DataComponentType<?>, Optional<?>> e : patch.map.entrySet()) {
                DataComponentType type = e.getKey();
                ResourceLocation id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
                if (id == null || type.isTransient()) {
                    continue;
                }
                if (e.getValue().isEmpty()) {
                    out.put(ops.createString("!" + id), ops.createMap(Map.of()));
                    continue;
                }
                DataResult<T> value = type.codecOrThrow().encodeStart(ops, e.getValue().get());
                if (value.isError()) {
                    return DataResult.error(() -> "Component " + id + ": " + value.error().get().message());
                }
                out.put(ops.createString(id.toString()), value.result().get());
            }
            return DataResult.success(ops.createMap(out));
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public <T> DataResult<DataComponentPatch> parse(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(m -> {
                Builder b = builder();
                StringBuilder errors = new StringBuilder();
                m.entries().forEach(p -> {
                    String key = ops.getStringValue(p.getFirst()).result().orElse("");
                    boolean removed = key.startsWith("!");
                    ResourceLocation id = ResourceLocation.tryParse(removed ? key.substring(1) : key);
                    DataComponentType type = id == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.get(id);
                    if (type == null) {
                        errors.append("No component with type: '").append(key).append("'; ");
                    } else if (removed) {
                        b.remove(type);
                    } else if (!type.isTransient()) {
                        DataResult<?> v = type.codecOrThrow().parse(ops, p.getSecond());
                        v.result().ifPresentOrElse(val -> b.set(type, val),
                                () -> errors.append(key).append(": ").append(v.error().get().message()).append("; "));
                    }
                });
                DataComponentPatch patch = b.build();
                return errors.length() == 0 ? DataResult.success(patch) : DataResult.error(errors::toString, patch);
            });
        }
    };

    /** Count of set, count of removed, then id + value for each set and id for each removed. */
    public static final StreamCodec<RegistryFriendlyByteBuf, DataComponentPatch> STREAM_CODEC = new StreamCodec<>() {
        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public void encode(RegistryFriendlyByteBuf buf, DataComponentPatch patch) {
            int set = 0;
            for (Optional<?> o : patch.map.values()) {
                set += o.isPresent() ? 1 : 0;
            }
            buf.writeVarInt(set);
            buf.writeVarInt(patch.map.size() - set);
            for (Map.Entry<DataComponentType<?>, Optional<?>> e : patch.map.entrySet()) {
                if (e.getValue().isPresent()) {
                    buf.writeVarInt(BuiltInRegistries.DATA_COMPONENT_TYPE.getId(e.getKey()));
                    ((StreamCodec) e.getKey().streamCodec()).encode(buf, e.getValue().get());
                }
            }
            for (Map.Entry<DataComponentType<?>, Optional<?>> e : patch.map.entrySet()) {
                if (e.getValue().isEmpty()) {
                    buf.writeVarInt(BuiltInRegistries.DATA_COMPONENT_TYPE.getId(e.getKey()));
                }
            }
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public DataComponentPatch decode(RegistryFriendlyByteBuf buf) {
            int set = buf.readVarInt();
            int removed = buf.readVarInt();
            Builder b = builder();
            for (int i = 0; i < set; i++) {
                DataComponentType type = BuiltInRegistries.DATA_COMPONENT_TYPE.byIdOrThrow(buf.readVarInt());
                b.set(type, ((StreamCodec) type.streamCodec()).decode(buf));
            }
            for (int i = 0; i < removed; i++) {
                b.remove(BuiltInRegistries.DATA_COMPONENT_TYPE.byIdOrThrow(buf.readVarInt()));
            }
            return b.build();
        }
    };

    private final Map<DataComponentType<?>, Optional<?>> map;

    DataComponentPatch(Map<DataComponentType<?>, Optional<?>> map) {
        this.map = map;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Set<Map.Entry<DataComponentType<?>, Optional<?>>> entrySet() {
        return java.util.Collections.unmodifiableMap(map).entrySet();
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataComponentPatch p && p.map.equals(map);
    }

    @Override
    public int hashCode() {
        return map.hashCode();
    }

    @Override
    public String toString() {
        return map.toString();
    }

    public static final class Builder {
        private final Map<DataComponentType<?>, Optional<?>> map = new LinkedHashMap<>();

        public <T> Builder set(DataComponentType<T> type, T value) {
            map.put(type, Optional.of(value));
            return this;
        }

        public <T> Builder remove(DataComponentType<T> type) {
            map.put(type, Optional.empty());
            return this;
        }

        public DataComponentPatch build() {
            return map.isEmpty() ? EMPTY : new DataComponentPatch(new LinkedHashMap<>(map));
        }
    }
}
