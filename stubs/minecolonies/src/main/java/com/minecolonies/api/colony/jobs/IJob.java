// Stand-in for MineColonies' IJob: a citizen's job, named after its kind, tied to one worker building.
package com.minecolonies.api.colony.jobs;

import net.minecraft.core.BlockPos;

public interface IJob {
    /** The job kind, e.g. "builder", "farmer", "deliveryman". */
    String getName();

    /** Position of the worker building the job belongs to. */
    BlockPos getWorkBuilding();
}
