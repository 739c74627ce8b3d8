// Stand-in for MineColonies' ICivilianData: what every colony civilian (citizen or visitor) reports.
package com.minecolonies.api.colony;

public interface ICivilianData {
    String getName();

    /** Id of the colony the civilian belongs to; 0 for none. */
    int getColonyId();

    IColony getColony();

    boolean isChild();

    boolean isAsleep();
}
