// Stand-in for MineColonies' colony storage: every colony of the server, kept as saved data of the overworld
// (<world>/data/minecolonies_colonies.dat).
package com.minecolonies.core.colony;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ColonySavedData extends SavedData {
    public static final String NAME = "minecolonies_colonies";
    private static final Logger LOGGER = LoggerFactory.getLogger("MineColonies");
    private final Map<Integer, Colony> colonies = new LinkedHashMap<>();

    public ColonySavedData() {
    }

    /** The factory for DimensionDataStorage; dimensions maps a saved dimension id to its level key (null: skip). */
    public static SavedData.Factory<ColonySavedData> factory(Function<String, ResourceKey<Level>> dimensions) {
        return new SavedData.Factory<>(ColonySavedData::new, (tag, provider) -> load(tag, dimensions));
    }

    private static ColonySavedData load(CompoundTag tag, Function<String, ResourceKey<Level>> dimensions) {
        ColonySavedData data = new ColonySavedData();
        ListTag list = tag.getList("colonies", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag one = list.getCompound(i);
            ResourceKey<Level> dimension = dimensions.apply(one.getString("dimension"));
            if (dimension == null) {
                LOGGER.warn("Skipping colony {} of unknown dimension {}", one.getInt("id"), one.getString("dimension"));
                continue;
            }
            data.add(Colony.read(one, dimension));
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag list = new ListTag();
        for (Colony colony : colonies.values()) {
            list.add(colony.write());
        }
        tag.put("colonies", list);
        return tag;
    }

    public Collection<Colony> getColonies() {
        return Collections.unmodifiableCollection(colonies.values());
    }

    public Colony get(int id) {
        return colonies.get(id);
    }

    public int nextId() {
        int max = 0;
        for (int id : colonies.keySet()) {
            max = Math.max(max, id);
        }
        return max + 1;
    }

    public void add(Colony colony) {
        colonies.put(colony.getID(), colony);
        colony.setDirtyListener(this::setDirty);
        setDirty();
    }

    public Colony remove(int id) {
        Colony removed = colonies.remove(id);
        if (removed != null) {
            removed.setDirtyListener(null);
            setDirty();
        }
        return removed;
    }
}
