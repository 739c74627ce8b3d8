// Stand-in for MineColonies' DefaultBuildingInstance: a building with no behaviour of its own beyond the
// common state (every type except the town hall in the stand-in).
package com.minecolonies.core.colony.buildings;

import com.minecolonies.api.colony.buildings.registry.BuildingEntry;
import com.minecolonies.core.colony.Colony;

import net.minecraft.core.BlockPos;

public class DefaultBuildingInstance extends AbstractBuilding {
    public DefaultBuildingInstance(BuildingEntry type, Colony colony, BlockPos position) {
        super(type, colony, position);
    }

}
