// Stand-in for MineColonies' IWorkOrder: one kept work order of a colony.
package com.minecolonies.api.colony.workorders;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

public interface IWorkOrder {
    int getID();

    void setID(int id);

    WorkOrderType getWorkOrderType();

    /** Position of the building (hut) the order is for. */
    BlockPos getLocation();

    int getCurrentLevel();

    int getTargetLevel();

    /** Pack and path of the blueprint the builder would use; "" when none was found. */
    String getStructurePack();

    String getStructurePath();

    /** One line for listings. */
    String getDisplayName();

    void write(CompoundTag tag);
}
