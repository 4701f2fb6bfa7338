// Stand-in for Minecraft 1.21.1: Registry, id <-> value <-> int id, with holders and tags (MappedRegistry holds the state).
package net.minecraft.core;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;

public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    @Nullable
    ResourceLocation getKey(T value);

    Optional<ResourceKey<T>> getResourceKey(T value);

    /** The numeric id, -1 when not registered. */
    int getId(@Nullable T value);

    @Nullable
    T byId(int id);

    default T byIdOrThrow(int id) {
        T value = byId(id);
        if (value == null) {
            throw new IllegalArgumentException("No value with id " + id + " in " + key().location());
        }
        return value;
    }

    @Nullable
    T get(@Nullable ResourceLocation id);

    @Nullable
    T get(@Nullable ResourceKey<T> key);

    Optional<T> getOptional(@Nullable ResourceLocation id);

    default Optional<T> getOptional(@Nullable ResourceKey<T> key) {
        return key == null ? Optional.empty() : getOptional(key.location());
    }

    default T getOrThrow(ResourceKey<T> key) {
        return getOptional(key).orElseThrow(() -> new IllegalStateException("Missing key in " + key().location() + ": " + key));
    }

    boolean containsKey(ResourceLocation id);

    default boolean containsKey(ResourceKey<T> key) {
        return containsKey(key.location());
    }

    Set<ResourceLocation> keySet();

    Set<Map.Entry<ResourceKey<T>, T>> entrySet();

    int size();

    Stream<T> stream();

    Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key);

    Optional<Holder.Reference<T>> getHolder(ResourceLocation id);

    Optional<Holder.Reference<T>> getHolder(int id);

    default Holder.Reference<T> getHolderOrThrow(ResourceKey<T> key) {
        return getHolder(key).orElseThrow(() -> new IllegalStateException("Missing key in " + key().location() + ": " + key));
    }

    /** The registered reference for value, or a direct holder when value is not registered. */
    Holder<T> wrapAsHolder(T value);

    Stream<Holder.Reference<T>> holders();

    /** Present once the tag was bound (by data or by the host), even if empty. */
    Optional<HolderSet.Named<T>> getTag(TagKey<T> tag);

    default Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag) {
        return getTag(tag).<Iterable<Holder<T>>>map(s -> s).orElse(java.util.List.of());
    }

    Stream<Pair<TagKey<T>, HolderSet.Named<T>>> getTags();

    default Optional<Holder.Reference<T>> getRandom(RandomSource random) {
        java.util.List<Holder.Reference<T>> all = holders().toList();
        return all.isEmpty() ? Optional.empty() : Optional.of(all.get(random.nextInt(all.size())));
    }

    HolderLookup.RegistryLookup<T> asLookup();

    /** Values by their id string. */
    default Codec<T> byNameCodec() {
        return ResourceLocation.CODEC.comapFlatMap(id -> getOptional(id).map(DataResult::success)
                .orElseGet(() -> DataResult.error(() -> "Unknown registry key in " + key().location() + ": " + id)),
                v -> {
                    ResourceLocation id = getKey(v);
                    if (id == null) {
                        throw new IllegalStateException("Unregistered value in " + key().location() + ": " + v);
                    }
                    return id;
                });
    }

    default Codec<Holder<T>> holderByNameCodec() {
        return ResourceLocation.CODEC.comapFlatMap(id -> getHolder(id).<DataResult<Holder<T>>>map(DataResult::success)
                .orElseGet(() -> DataResult.error(() -> "Unknown registry key in " + key().location() + ": " + id)),
                h -> h.unwrapKey().orElseThrow(() -> new IllegalStateException("Unregistered holder in " + key().location())).location());
    }

    @SuppressWarnings("unchecked")
    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        ((MappedRegistry<V>) registry).register(key, value);
        return value;
    }

    @SuppressWarnings("unchecked")
    static <V, T extends V> T register(Registry<? super T> registry, ResourceLocation id, T value) {
        Registry<V> r = (Registry<V>) registry;
        return register(r, ResourceKey.create(r.key(), id), value);
    }

    static <V, T extends V> T register(Registry<? super T> registry, String id, T value) {
        return register(registry, ResourceLocation.parse(id), value);
    }

    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceKey<T> key, T value) {
        return ((MappedRegistry<T>) registry).register(key, value);
    }

    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceLocation id, T value) {
        return registerForHolder(registry, ResourceKey.create(registry.key(), id), value);
    }
}
