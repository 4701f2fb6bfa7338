// Stand-in for Minecraft 1.21.1: Registry, id <-> value <-> int id, with holders and tags (MappedRegistry holds the state).
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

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

    Stream<T> stream();

    Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key);

    Optional<Holder.Reference<T>> getHolder(ResourceLocation id);

    default Holder.Reference<T> getHolderOrThrow(ResourceKey<T> key) {
        return getHolder(key).orElseThrow(() -> new IllegalStateException("Missing key in " + key().location() + ": " + key));
    }

    /** The registered reference for value, or a direct holder when value is not registered. */
    Holder<T> wrapAsHolder(T value);

    Stream<Holder.Reference<T>> holders();

    /** Present once the tag was bound (by data or by the host), even if empty. */
    Optional<HolderSet.Named<T>> getTag(TagKey<T> tag);

    HolderLookup.RegistryLookup<T> asLookup();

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
