// Stand-in for MineColonies' IColony: one colony, its buildings, work orders and state flags.
package com.minecolonies.api.colony;

import com.minecolonies.api.colony.managers.interfaces.IRegisteredStructureManager;
import com.minecolonies.api.colony.managers.interfaces.IWorkManager;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public interface IColony {
    int getID();

    String getName();

    ResourceKey<Level> getDimension();

    /** The town hall position the colony was founded at. */
    BlockPos getCenter();

    boolean isActive();

    boolean isColonyUnderAttack();

    IRegisteredStructureManager getServerBuildingManager();

    IWorkManager getWorkManager();

    /** Marks the colony's saved data for writing. */
    void markDirty();
}
