// Stand-in for MineColonies' IBuilding: one colony building: hut position, box corners, level, type, settings.
package com.minecolonies.api.colony.buildings;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.buildings.modules.settings.ISetting;
import com.minecolonies.api.colony.buildings.modules.settings.ISettingKey;
import com.minecolonies.api.colony.buildings.registry.BuildingEntry;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Tuple;

public interface IBuilding {
    IColony getColony();

    /** The hut block position. */
    BlockPos getPosition();

    /** The building's box as (lowest corner, highest corner), both inclusive. */
    Tuple<BlockPos, BlockPos> getCorners();

    int getBuildingLevel();

    int getMaxBuildingLevel();

    /** True once level 1 or higher was built. */
    boolean isBuilt();

    /** True while the colony keeps a build, upgrade or repair order for this building. */
    boolean isPendingConstruction();

    BuildingEntry getBuildingType();

    /** The building's setting for that key, or null when it has no such setting. */
    <S extends ISetting<?>> S getSetting(ISettingKey<S> key);

    void markDirty();
}
