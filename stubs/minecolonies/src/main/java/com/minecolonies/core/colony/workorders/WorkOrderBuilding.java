// Stand-in for MineColonies' WorkOrderBuilding: a build, upgrade, repair or removal order for one building,
// with the levels it goes from and to and the blueprint (pack + path) a builder would use.
package com.minecolonies.core.colony.workorders;

import com.ldtteam.structurize.storage.StructurePacks;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.workorders.IWorkOrder;
import com.minecolonies.api.colony.workorders.WorkOrderType;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

/**
 * Unlike MineColonies' own building work orders, which also record the blueprint's rotation and
 * mirroring and the builder that claims the order, this stub keeps only the type, position,
 * building type, the two levels and the blueprint pack and path.
 */
public class WorkOrderBuilding implements IWorkOrder {
    private int id;
    private final WorkOrderType type;
    private final BlockPos location;
    private final String buildingType;
    private final int currentLevel;
    private final int targetLevel;
    private final String structurePack;
    private final String structurePath;

    private WorkOrderBuilding(WorkOrderType type, BlockPos location, String buildingType, int currentLevel, int targetLevel,
            String structurePack, String structurePath) {
        this.type = type;
        this.location = location.immutable();
        this.buildingType = buildingType;
        this.currentLevel = currentLevel;
        this.targetLevel = targetLevel;
        this.structurePack = structurePack;
        this.structurePath = structurePath;
    }

    /**
     * An order of that type for the building: BUILD and UPGRADE go one level up (refused at the building's
     * maximum), REPAIR keeps the level, REMOVE goes to 0. The blueprint "<type><target level>.blueprint" is looked
     * up in the enabled packs ("" when no pack has it).
     */
    public static WorkOrderBuilding create(WorkOrderType type, IBuilding building) {
        int current = building.getBuildingLevel();
        int target = switch (type) {
            case BUILD, UPGRADE -> current + 1;
            case REPAIR -> current;
            case REMOVE -> 0;
        };
        if (target > building.getMaxBuildingLevel()) {
            throw new IllegalStateException(building.getBuildingType().getRegistryName().getPath() + " at "
                    + building.getPosition().toShortString() + " is already at its maximum level " + current);
        }
        if (type == WorkOrderType.REPAIR && current == 0) {
            throw new IllegalStateException("nothing to repair: the building is not built");
        }
        String typePath = building.getBuildingType().getRegistryName().getPath();
        String[] blueprint = target == 0 ? null : StructurePacks.findBlueprint(null, typePath + target + ".blueprint");
        return new WorkOrderBuilding(type, building.getPosition(), typePath, current, target,
                blueprint == null ? "" : blueprint[0], blueprint == null ? "" : blueprint[1]);
    }

    public static WorkOrderBuilding read(CompoundTag tag) {
        WorkOrderBuilding order = new WorkOrderBuilding(WorkOrderType.valueOf(tag.getString("type")), BlockPos.of(tag.getLong("location")),
                tag.getString("buildingType"), tag.getInt("currentLevel"), tag.getInt("targetLevel"),
                tag.getString("structurePack"), tag.getString("structurePath"));
        order.id = tag.getInt("id");
        return order;
    }

    @Override
    public void write(CompoundTag tag) {
        tag.putInt("id", id);
        tag.putString("type", type.name());
        tag.putLong("location", location.asLong());
        tag.putString("buildingType", buildingType);
        tag.putInt("currentLevel", currentLevel);
        tag.putInt("targetLevel", targetLevel);
        tag.putString("structurePack", structurePack);
        tag.putString("structurePath", structurePath);
    }

    @Override
    public int getID() {
        return id;
    }

    @Override
    public void setID(int id) {
        this.id = id;
    }

    @Override
    public WorkOrderType getWorkOrderType() {
        return type;
    }

    @Override
    public BlockPos getLocation() {
        return location;
    }

    /** Registry path of the building type ("builder"). */
    public String getBuildingType() {
        return buildingType;
    }

    @Override
    public int getCurrentLevel() {
        return currentLevel;
    }

    @Override
    public int getTargetLevel() {
        return targetLevel;
    }

    @Override
    public String getStructurePack() {
        return structurePack;
    }

    @Override
    public String getStructurePath() {
        return structurePath;
    }

    @Override
    public String getDisplayName() {
        return type + " " + buildingType + " at " + location.toShortString() + " level " + currentLevel + " -> " + targetLevel
                + (structurePath.isEmpty() ? " (no blueprint)" : " (blueprint " + structurePack + ":" + structurePath + ")");
    }

    @Override
    public String toString() {
        return "#" + id + " " + getDisplayName();
    }
}
