// Stand-in for MineColonies' AbstractBuilding: the state every colony building keeps: type, hut position,
// level, box corners (from the type's blueprint when a pack has one, else a default box), settings.
package com.minecolonies.core.colony.buildings;

import java.util.LinkedHashMap;
import java.util.Map;

import com.ldtteam.structurize.blueprints.v1.Blueprint;
import com.ldtteam.structurize.storage.StructurePacks;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.buildings.modules.settings.ISetting;
import com.minecolonies.api.colony.buildings.modules.settings.ISettingKey;
import com.minecolonies.api.colony.buildings.registry.BuildingEntry;
import com.minecolonies.api.colony.workorders.IWorkOrder;
import com.minecolonies.api.colony.workorders.WorkOrderType;
import com.minecolonies.core.colony.Colony;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Tuple;

public abstract class AbstractBuilding implements IBuilding {
    public static final int MAX_LEVEL = 5;
    private final Colony colony;
    private final BuildingEntry type;
    private final BlockPos position;
    private final Map<ISettingKey<?>, ISetting<?>> settings = new LinkedHashMap<>();
    private int level;
    private BlockPos cornerA;
    private BlockPos cornerB;
    private boolean customCorners;

    protected AbstractBuilding(BuildingEntry type, Colony colony, BlockPos position) {
        this.type = type;
        this.colony = colony;
        this.position = position.immutable();
        this.cornerA = this.position.offset(-4, -1, -4);
        this.cornerB = this.position.offset(4, 6, 4);
    }

    @Override
    public Colony getColony() {
        return colony;
    }

    @Override
    public BlockPos getPosition() {
        return position;
    }

    @Override
    public Tuple<BlockPos, BlockPos> getCorners() {
        return new Tuple<>(cornerA, cornerB);
    }

    @Override
    public int getBuildingLevel() {
        return level;
    }

    public void setBuildingLevel(int level) {
        this.level = Math.max(0, Math.min(MAX_LEVEL, level));
        if (!customCorners) {
            recalculateCorners();
        }
        markDirty();
    }

    @Override
    public int getMaxBuildingLevel() {
        return MAX_LEVEL;
    }

    @Override
    public boolean isBuilt() {
        return level > 0;
    }

    @Override
    public boolean isPendingConstruction() {
        for (IWorkOrder order : colony.getWorkManager().getWorkOrders().values()) {
            if (order.getLocation().equals(position) && order.getWorkOrderType() != WorkOrderType.REMOVE) {
                return true;
            }
        }
        return false;
    }

    @Override
    public BuildingEntry getBuildingType() {
        return type;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <S extends ISetting<?>> S getSetting(ISettingKey<S> key) {
        return (S) settings.get(key);
    }

    public Map<ISettingKey<?>, ISetting<?>> getSettings() {
        return settings;
    }

    protected <S extends ISetting<?>> void addSetting(ISettingKey<S> key, S setting) {
        settings.put(key, setting);
    }

    @Override
    public void markDirty() {
        colony.markDirty();
    }

    /** Sets the box by hand (both corners inclusive, any order); later level changes keep it. */
    public void setCorners(BlockPos a, BlockPos b) {
        cornerA = new BlockPos(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()));
        cornerB = new BlockPos(Math.max(a.getX(), b.getX()), Math.max(a.getY(), b.getY()), Math.max(a.getZ(), b.getZ()));
        customCorners = true;
        markDirty();
    }

    /** The file name of this type's blueprint for a level, e.g. "builder2.blueprint". */
    public String blueprintFileName(int forLevel) {
        return type.getRegistryName().getPath() + Math.max(1, forLevel) + ".blueprint";
    }

    /** The box of this type's blueprint for the current level (at least 1) placed on the hut, else 9x8x9 around the hut. */
    public void recalculateCorners() {
        String[] found = StructurePacks.findBlueprint(null, blueprintFileName(level));
        Blueprint blueprint = found == null ? null : StructurePacks.getBlueprint(found[0], found[1]);
        if (blueprint != null) {
            // The blueprint's box is placed here without any rotation or mirror, unlike
            // MineColonies, which turns a building's box by the rotation and mirror its hut was
            // placed with.
            BlockPos origin = blueprint.getOrigin(position);
            cornerA = origin;
            cornerB = origin.offset(blueprint.getSizeX() - 1, blueprint.getSizeY() - 1, blueprint.getSizeZ() - 1);
        } else {
            cornerA = position.offset(-4, -1, -4);
            cornerB = position.offset(4, 6, 4);
        }
    }

    public void write(CompoundTag tag) {
        tag.putString("type", type.getRegistryName().toString());
        tag.putLong("pos", position.asLong());
        tag.putInt("level", level);
        tag.putBoolean("customCorners", customCorners);
        tag.putLong("cornerA", cornerA.asLong());
        tag.putLong("cornerB", cornerB.asLong());
        CompoundTag settingsTag = new CompoundTag();
        settings.forEach((key, setting) -> {
            CompoundTag one = new CompoundTag();
            setting.write(one);
            settingsTag.put(key.getUniqueId().toString(), one);
        });
        tag.put("settings", settingsTag);
    }

    public void read(CompoundTag tag) {
        level = Math.max(0, Math.min(MAX_LEVEL, tag.getInt("level")));
        customCorners = tag.getBoolean("customCorners");
        if (tag.contains("cornerA") && tag.contains("cornerB")) {
            cornerA = BlockPos.of(tag.getLong("cornerA"));
            cornerB = BlockPos.of(tag.getLong("cornerB"));
        } else {
            recalculateCorners();
        }
        CompoundTag settingsTag = tag.getCompound("settings");
        settings.forEach((key, setting) -> {
            if (settingsTag.contains(key.getUniqueId().toString())) {
                setting.read(settingsTag.getCompound(key.getUniqueId().toString()));
            }
        });
    }

    @Override
    public String toString() {
        return type.getRegistryName().getPath() + "@" + position.toShortString() + " level " + level
                + (isBuilt() ? " built" : " not built") + (isPendingConstruction() ? " pending" : "")
                + " box " + cornerA.toShortString() + " .. " + cornerB.toShortString();
    }
}
