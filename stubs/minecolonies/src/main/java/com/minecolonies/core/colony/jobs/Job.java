// Stand-in for MineColonies' jobs: a citizen's job, named after its kind, at one worker building.
package com.minecolonies.core.colony.jobs;

import com.minecolonies.api.colony.jobs.IJob;

import net.minecraft.core.BlockPos;

public final class Job implements IJob {
    private final String name;
    private final BlockPos workBuilding;

    public Job(String name, BlockPos workBuilding) {
        this.name = name;
        this.workBuilding = workBuilding.immutable();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public BlockPos getWorkBuilding() {
        return workBuilding;
    }

    @Override
    public String toString() {
        return name + "@" + workBuilding.toShortString();
    }
}
