// Stand-in for MineColonies' RegisteredStructureManager: keeps a colony's buildings by hut position.
package com.minecolonies.core.colony.managers;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.managers.interfaces.IRegisteredStructureManager;
import com.minecolonies.core.colony.buildings.AbstractBuilding;
import com.minecolonies.core.colony.buildings.workerbuildings.BuildingTownHall;

import net.minecraft.core.BlockPos;

public final class RegisteredStructureManager implements IRegisteredStructureManager {
    private final Map<BlockPos, IBuilding> buildings = new LinkedHashMap<>();

    @Override
    public Map<BlockPos, IBuilding> getBuildings() {
        return Collections.unmodifiableMap(buildings);
    }

    @Override
    public BuildingTownHall getTownHall() {
        for (IBuilding building : buildings.values()) {
            if (building instanceof BuildingTownHall townHall) {
                return townHall;
            }
        }
        return null;
    }

    @Override
    public IBuilding getBuilding(BlockPos position) {
        return buildings.get(position);
    }

    public void addBuilding(AbstractBuilding building) {
        buildings.put(building.getPosition(), building);
    }

    public IBuilding removeBuilding(BlockPos position) {
        return buildings.remove(position);
    }
}
