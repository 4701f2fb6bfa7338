// Stand-in for Minecraft 1.21.1: DimensionDataStorage, a level's SavedData by name, loaded from and saved to <world>/data/.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new LinkedHashMap<>();
    private final Path dataFolder;
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(Path dataFolder, HolderLookup.Provider registries) {
        this.dataFolder = dataFolder;
        this.registries = registries;
    }

    public Path getDataFile(String name) {
        return dataFolder.resolve(name + ".dat");
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T data = get(factory, name);
        if (data == null) {
            data = factory.constructor().get();
            set(name, data);
        }
        return data;
    }

    /** The data under {@code name}: cached, else read from its file, else null. */
    @Nullable
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData cached = cache.get(name);
        if (cached != null) return (T) cached;
        Path file = getDataFile(name);
        if (!Files.exists(file)) return null;
        try {
            CompoundTag root = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
            // The factory's data-fix type is ignored, so files are read as they are, while
            // Minecraft upgrades older data through its DataFixer by that type.
            T data = factory.deserializer().apply(root.getCompound("data"), registries);
            cache.put(name, data);
            return data;
        } catch (IOException e) {
            // A failed read throws here, while Minecraft logs it and gives null, so
            // computeIfAbsent would build fresh data.
            throw new UncheckedIOException("Could not load data " + file, e);
        }
    }

    public void set(String name, SavedData data) {
        cache.put(name, data);
    }

    /** Saves every dirty data to its file. */
    public void save() {
        cache.forEach((name, data) -> data.save(getDataFile(name), registries));
    }
}
