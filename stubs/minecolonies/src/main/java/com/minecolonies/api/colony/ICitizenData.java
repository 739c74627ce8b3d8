// Stand-in for MineColonies' ICitizenData: a citizen's colony data: job, workplace and home.
package com.minecolonies.api.colony;

import com.minecolonies.api.colony.jobs.IJob;

import net.minecraft.core.BlockPos;

public interface ICitizenData extends ICivilianData {
    /** The citizen's job, or null when it has none. */
    IJob getJob();

    /** True when the citizen has a job but no work to do at it. */
    boolean isIdleAtJob();

    /** Position of the worker building, or null. */
    BlockPos getWorkBuilding();

    /** Position of the home building, or null. */
    BlockPos getHomeBuilding();
}
