// Stand-in for MineColonies' WorkOrderType: what a building work order asks the builder to do.
package com.minecolonies.api.colony.workorders;

public enum WorkOrderType {
    BUILD,
    UPGRADE,
    REPAIR,
    REMOVE
}
