// Stand-in for Minecraft 1.21.1: MappedRegistry, the registry that really holds entries, ids and tags (optionally defaulted, like item -> air).
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/**
 * Entries may be registered at any time here; the game's MappedRegistry is frozen after loading
 * and then rejects further registration, and it also runs checks this stub leaves out.
 */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final List<Holder.Reference<T>> byId = new ArrayList<>();
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<T, Integer> toId = new IdentityHashMap<>();
    private final Map<TagKey<T>, HolderSet.Named<T>> tags = new LinkedHashMap<>();
    @Nullable
    private final ResourceLocation defaultKey;

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this(key, null);
    }

    /** With defaultKey set, unknown ids read as that entry and unknown values as that id. */
    public MappedRegistry(ResourceKey<? extends Registry<T>> key, @Nullable ResourceLocation defaultKey) {
        this.key = key;
        this.defaultKey = defaultKey;
    }

    /**
     * Takes only key and value; the game's register also takes RegistrationInfo.
     */
    public Holder.Reference<T> register(ResourceKey<T> entryKey, T value) {
        if (byLocation.containsKey(entryKey.location())) {
            throw new IllegalStateException("Adding duplicate key '" + entryKey + "' to registry");
        }
        if (byValue.containsKey(value)) {
            throw new IllegalStateException("Adding duplicate value '" + value + "' to registry");
        }
        Holder.Reference<T> ref = new Holder.Reference<>(entryKey, value);
        toId.put(value, byId.size());
        byId.add(ref);
        byLocation.put(entryKey.location(), ref);
        byValue.put(value, ref);
        return ref;
    }

    public HolderSet.Named<T> bindTag(TagKey<T> tag, Collection<T> values) {
        List<Holder<T>> members = new ArrayList<>();
        for (T v : values) {
            members.add(wrapAsHolder(v));
        }
        getOrCreateTag(tag).bind(members);
        refreshTags();
        return tags.get(tag);
    }

    /** Adds values to tag (creating it), keeping what it held. */
    @SafeVarargs
    public final HolderSet.Named<T> addToTag(TagKey<T> tag, T... values) {
        List<T> all = new ArrayList<>();
        getOrCreateTag(tag).forEach(h -> all.add(h.value()));
        for (T v : values) {
            if (!all.contains(v)) {
                all.add(v);
            }
        }
        return bindTag(tag, all);
    }

    public HolderSet.Named<T> getOrCreateTag(TagKey<T> tag) {
        return tags.computeIfAbsent(tag, HolderSet.Named::new);
    }

    private void refreshTags() {
        Map<Holder.Reference<T>, Set<TagKey<T>>> byRef = new HashMap<>();
        tags.forEach((tag, set) -> set.forEach(h -> {
            if (h instanceof Holder.Reference<T> r) {
                byRef.computeIfAbsent(r, k -> new HashSet<>()).add(tag);
            }
        }));
        for (Holder.Reference<T> r : byId) {
            r.bindTags(byRef.getOrDefault(r, Set.of()));
        }
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Nullable
    private Holder.Reference<T> defaultRef() {
        return defaultKey == null ? null : byLocation.get(defaultKey);
    }

    @Nullable
    @Override
    public ResourceLocation getKey(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref.key().location() : defaultKey;
    }

    @Override
    public Optional<ResourceKey<T>> getResourceKey(T value) {
        return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key);
    }

    @Override
    public int getId(@Nullable T value) {
        // An unknown value gives -1 even when defaultKey is set, whereas the game's defaulted
        // registry returns the default entry's id for it. Example: with item defaulting to air, an
        // unregistered item gives air's id there but -1 here.
        Integer id = value == null ? null : toId.get(value);
        return id == null ? -1 : id;
    }

    @Nullable
    @Override
    public T byId(int id) {
        if (id >= 0 && id < byId.size()) {
            return byId.get(id).value();
        }
        Holder.Reference<T> d = defaultRef();
        return d == null ? null : d.value();
    }

    @Nullable
    @Override
    public T get(@Nullable ResourceLocation id) {
        Holder.Reference<T> ref = id == null ? null : byLocation.get(id);
        if (ref == null) {
            ref = defaultRef();
        }
        return ref == null ? null : ref.value();
    }

    @Override
    public Optional<T> getOptional(@Nullable ResourceLocation id) {
        return id == null ? Optional.empty() : Optional.ofNullable(byLocation.get(id)).map(Holder.Reference::value);
    }

    @Override
    public boolean containsKey(ResourceLocation id) {
        return byLocation.containsKey(id);
    }

    @Override
    public Set<ResourceLocation> keySet() {
        return java.util.Collections.unmodifiableSet(byLocation.keySet());
    }

    @Override
    public Stream<T> stream() {
        return byId.stream().map(Holder.Reference::value);
    }

    @Override
    public Iterator<T> iterator() {
        return stream().toList().iterator();
    }

    @Override
    public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> entryKey) {
        return getHolder(entryKey.location());
    }

    @Override
    public Optional<Holder.Reference<T>> getHolder(ResourceLocation id) {
        return Optional.ofNullable(byLocation.get(id));
    }

    @Override
    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref : Holder.direct(value);
    }

    @Override
    public Stream<Holder.Reference<T>> holders() {
        return List.copyOf(byId).stream();
    }

    @Override
    public Optional<HolderSet.Named<T>> getTag(TagKey<T> tag) {
        return Optional.ofNullable(tags.get(tag));
    }

    @Override
    public HolderLookup.RegistryLookup<T> asLookup() {
        return lookup;
    }

    private final HolderLookup.RegistryLookup<T> lookup = new HolderLookup.RegistryLookup<>() {
        @Override
        public Optional<Holder.Reference<T>> get(ResourceKey<T> entryKey) {
            return getHolder(entryKey);
        }
    };

    @Override
    public String toString() {
        return "Registry[" + key.location() + " (" + byId.size() + ")]";
    }
}
