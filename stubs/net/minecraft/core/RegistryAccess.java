// Stand-in for Minecraft 1.21.1: RegistryAccess, all registries by key; shared() is the one instance the server and levels use.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    Frozen EMPTY = new ImmutableRegistryAccess(Map.of(), false);

    <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key);

    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    @Override
    default <T> Optional<HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
        return this.<T>registry(key).map(Registry::asLookup);
    }

    /**
     * The one registry access of the running game: every built-in registry, plus data-driven ones
     * (biome, structure, enchantment, damage type ...) created empty on first use and filled by the host.
     */
    static Frozen shared() {
        return ImmutableRegistryAccess.SHARED;
    }

    interface Frozen extends RegistryAccess {
    }

    record RegistryEntry<T>(ResourceKey<? extends Registry<T>> key, Registry<T> value) {
    }

    final class ImmutableRegistryAccess implements Frozen {
        static final ImmutableRegistryAccess SHARED = new ImmutableRegistryAccess(new LinkedHashMap<>(), true);

        private final Map<ResourceKey<? extends Registry<?>>, Registry<?>> registries;
        private final boolean shared;

        @SuppressWarnings("unchecked")
        private ImmutableRegistryAccess(Map<? extends ResourceKey<? extends Registry<?>>, ? extends Registry<?>> registries, boolean shared) {
            this.registries = (Map<ResourceKey<? extends Registry<?>>, Registry<?>>) registries;
            this.shared = shared;
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public synchronized <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
            Registry<?> r = registries.get(key);
            // For the shared instance, a key not yet held is filled from the built-in registries
            // or with a new empty MappedRegistry and then kept, so lookup never comes back empty;
            // Minecraft's frozen registry access returns empty for a registry it does not hold.
            if (r == null && shared) {
                r = BuiltInRegistries.REGISTRY.get(key.location());
                if (r == null) {
                    r = new MappedRegistry(key);
                }
                registries.put(key, r);
            }
            return Optional.ofNullable((Registry<E>) r);
        }
    }
}
