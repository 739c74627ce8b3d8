// Stand-in for Minecraft's DimensionDataStorage: the SavedData of one dimension by name, read on first use
// from <data folder>/<name>.dat and written back by save() when dirty.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DimensionDataStorage {
    private static final Logger LOGGER = LoggerFactory.getLogger("DimensionDataStorage");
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

    /** The data under the name: cached, else read from its file, else made new (and kept). */
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T data = get(factory, name);
        if (data == null) {
            data = factory.constructor().get();
            set(name, data);
        }
        return data;
    }

    /** The data under the name, cached or read from its file; null when there is none. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData cached = cache.get(name);
        if (cached != null) {
            return (T) cached;
        }
        T loaded = readSavedData(factory, name);
        if (loaded != null) {
            cache.put(name, loaded);
        }
        return loaded;
    }

    private <T extends SavedData> T readSavedData(SavedData.Factory<T> factory, String name) {
        Path file = getDataFile(name);
        if (!Files.isRegularFile(file)) {
            return null;
        }
        try {
            CompoundTag root = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
            return factory.deserializer().apply(root.getCompound("data"), registries);
        } catch (IOException | RuntimeException exception) {
            LOGGER.error("Error loading saved data: {}", name, exception);
            try {
                Files.copy(file, file.resolveSibling(name + ".dat.bad"), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException copyFailure) {
                LOGGER.error("Could not keep a copy of {}", file, copyFailure);
            }
            return null;
        }
    }

    public void set(String name, SavedData data) {
        cache.put(name, data);
    }

    /** Writes every dirty data to its file. */
    public void save() {
        cache.forEach((name, data) -> {
            if (data != null && data.isDirty()) {
                data.save(getDataFile(name).toFile(), registries);
            }
        });
    }
}
