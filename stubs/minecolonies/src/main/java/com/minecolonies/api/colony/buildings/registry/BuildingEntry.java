// Stand-in for MineColonies' BuildingEntry: one building type: registry name (minecolonies:<type>), its hut
// block id, the job its workers get (if any), whether it houses citizens, and how a building of it is made.
package com.minecolonies.api.colony.buildings.registry;

import com.minecolonies.core.colony.Colony;
import com.minecolonies.core.colony.buildings.AbstractBuilding;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

public final class BuildingEntry {
    private final ResourceLocation registryName;
    private final String jobName;
    private final boolean housing;
    private final Factory factory;

    public BuildingEntry(String path, String jobName, boolean housing, Factory factory) {
        this.registryName = ResourceLocation.fromNamespaceAndPath("minecolonies", path);
        this.jobName = jobName;
        this.housing = housing;
        this.factory = factory;
    }

    public ResourceLocation getRegistryName() {
        return registryName;
    }

    /** minecolonies:blockhut<type>, the block registered for this building's hut. */
    public ResourceLocation getBuildingBlockId() {
        return ResourceLocation.fromNamespaceAndPath("minecolonies", "blockhut" + registryName.getPath());
    }

    /** The job a worker of this building gets, or null for buildings without workers. */
    public String getJobName() {
        return jobName;
    }

    public boolean isHousing() {
        return housing;
    }

    public AbstractBuilding produceBuilding(Colony colony, BlockPos position) {
        return factory.create(this, colony, position);
    }

    /** Makes a building of a type for a colony at a hut position. */
    @FunctionalInterface
    public interface Factory {
        AbstractBuilding create(BuildingEntry type, Colony colony, BlockPos position);
    }

    @Override
    public String toString() {
        return registryName.toString();
    }
}
