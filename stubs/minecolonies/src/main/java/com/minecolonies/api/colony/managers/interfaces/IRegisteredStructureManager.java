// Stand-in for MineColonies' IRegisteredStructureManager: the buildings of one colony, by hut position.
package com.minecolonies.api.colony.managers.interfaces;

import java.util.Map;

import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.core.colony.buildings.workerbuildings.BuildingTownHall;

import net.minecraft.core.BlockPos;

public interface IRegisteredStructureManager {
    /** Every building, keyed by hut position, in the order they were added (read-only view). */
    Map<BlockPos, IBuilding> getBuildings();

    /** The town hall, or null when the colony has none. */
    BuildingTownHall getTownHall();

    IBuilding getBuilding(BlockPos position);
}
