// Stand-in for Minecraft's SavedData: a piece of world data kept in <dimension>/data/<name>.dat, written
// by DimensionDataStorage.save() when it was marked dirty.
package net.minecraft.world.level.saveddata;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.util.datafix.DataFixTypes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SavedData {
    private static final Logger LOGGER = LoggerFactory.getLogger("SavedData");
    /** The data version the host writes (Minecraft 1.21.1). */
    public static final int DATA_VERSION = 3955;
    private boolean dirty;

    protected SavedData() {
    }

    public abstract CompoundTag save(CompoundTag tag, HolderLookup.Provider registries);

    public void setDirty() {
        setDirty(true);
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isDirty() {
        return dirty;
    }

    /** Writes {data: save(...), DataVersion} to the file (through a temporary file) and clears the dirty flag. */
    public void save(File file, HolderLookup.Provider registries) {
        if (!dirty) {
            return;
        }
        CompoundTag root = new CompoundTag();
        root.put("data", save(new CompoundTag(), registries));
        root.putInt("DataVersion", DATA_VERSION);
        Path target = file.toPath();
        Path temp = target.resolveSibling(target.getFileName() + ".tmp");
        try {
            Files.createDirectories(target.getParent());
            NbtIo.writeCompressed(root, temp);
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            dirty = false;
        } catch (IOException exception) {
            LOGGER.error("Could not save data {}", this, exception);
        }
    }

    /** How to make the data: a fresh instance, or one read from its saved tag. */
    public record Factory<T extends SavedData>(Supplier<T> constructor,
                                               BiFunction<CompoundTag, HolderLookup.Provider, T> deserializer,
                                               DataFixTypes type) {
        public Factory(Supplier<T> constructor, BiFunction<CompoundTag, HolderLookup.Provider, T> deserializer) {
            this(constructor, deserializer, null);
        }
    }
}
