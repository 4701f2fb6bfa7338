// Stand-in for Minecraft 1.21.1: SynchedEntityData, the synced fields of an entity holding real values.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> ID_REGISTRY = new HashMap<>();

    private final Object entity;
    private final DataItem<?>[] itemsById;

    SynchedEntityData(Object entity, DataItem<?>[] items) {
        this.entity = entity;
        this.itemsById = items;
    }

    /** Ids are numbered per class chain, after the ids of every superclass. */
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<?> clazz, EntityDataSerializer<T> serializer) {
        int id;
        if (ID_REGISTRY.containsKey(clazz)) {
            id = ID_REGISTRY.get(clazz) + 1;
        } else {
            int base = 0;
            for (Class<?> c = clazz.getSuperclass(); c != null; c = c.getSuperclass()) {
                if (ID_REGISTRY.containsKey(c)) {
                    base = ID_REGISTRY.get(c) + 1;
                    break;
                }
            }
            id = base;
        }
        if (id > 254) throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is 254)");
        ID_REGISTRY.put(clazz, id);
        return serializer.createAccessor(id);
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> getItem(EntityDataAccessor<T> accessor) {
        DataItem<?> item = accessor.id() < itemsById.length ? itemsById[accessor.id()] : null;
        if (item == null) throw new IllegalArgumentException("Data value " + accessor.id() + " was not defined for " + entity.getClass());
        return (DataItem<T>) item;
    }

    public <T> T get(EntityDataAccessor<T> accessor) {
        return getItem(accessor).value;
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        set(accessor, value, false);
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value, boolean force) {
        DataItem<T> item = getItem(accessor);
        if (force || !java.util.Objects.equals(value, item.value)) {
            item.value = value;
            // Marks dirty before calling onSyncedDataUpdated and only calls it for an Entity,
            // whereas Minecraft calls its holder's onSyncedDataUpdated first, then marks the item
            // and the whole data dirty.
            item.dirty = true;
            if (entity instanceof net.minecraft.world.entity.Entity e) e.onSyncedDataUpdated(accessor);
        }
    }

    static final class DataItem<T> {
        T value;
        boolean dirty;

        DataItem(EntityDataAccessor<T> accessor, T value) {
            this.value = value;
        }
    }

    public static class Builder {
        private final Object entity;
        private final DataItem<?>[] items = new DataItem<?>[255];

        public Builder(Object entity) {
            this.entity = entity;
        }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            if (items[accessor.id()] != null) throw new IllegalArgumentException("Duplicate id value for " + accessor.id() + "!");
            items[accessor.id()] = new DataItem<>(accessor, value);
            return this;
        }

        public SynchedEntityData build() {
            int size = 0;
            // Trims trailing empty slots and allows gaps, which fail later in getItem; Minecraft's
            // build throws IllegalStateException if any id is left undefined.
            for (int i = 0; i < items.length; i++) if (items[i] != null) size = i + 1;
            return new SynchedEntityData(entity, java.util.Arrays.copyOf(items, size));
        }
    }
}
