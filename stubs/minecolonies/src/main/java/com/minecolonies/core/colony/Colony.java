// Stand-in for MineColonies' Colony: one colony: id, name, dimension, center (its town hall), active and
// under-attack flags, buildings, work orders; staffs its citizens (auto hiring/housing) and completes orders.
package com.minecolonies.core.colony;

import java.util.ArrayList;
import java.util.List;

import com.ldtteam.structurize.blueprints.v1.Blueprint;
import com.ldtteam.structurize.placement.BlueprintPlacer;
import com.ldtteam.structurize.storage.StructurePacks;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.buildings.ModBuildings;
import com.minecolonies.api.colony.buildings.modules.settings.ISettingKey;
import com.minecolonies.api.colony.buildings.registry.BuildingEntry;
import com.minecolonies.api.colony.workorders.IWorkOrder;
import com.minecolonies.api.colony.workorders.WorkOrderType;
import com.minecolonies.core.colony.buildings.AbstractBuilding;
import com.minecolonies.core.colony.buildings.modules.settings.BoolSetting;
import com.minecolonies.core.colony.buildings.workerbuildings.BuildingTownHall;
import com.minecolonies.core.colony.jobs.Job;
import com.minecolonies.core.colony.managers.RegisteredStructureManager;
import com.minecolonies.core.colony.managers.WorkManager;
import com.minecolonies.core.colony.workorders.WorkOrderBuilding;
import com.minecolonies.core.entity.citizen.EntityCitizen;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Colony implements IColony {
    private static final Logger LOGGER = LoggerFactory.getLogger("MineColonies");
    private final int id;
    private final ResourceKey<Level> dimension;
    private final RegisteredStructureManager buildingManager = new RegisteredStructureManager();
    private final WorkManager workManager = new WorkManager(this);
    private String name;
    private BlockPos center;
    private boolean active = true;
    private boolean underAttack;
    private Runnable dirtyListener = () -> { };

    public Colony(int id, String name, ResourceKey<Level> dimension, BlockPos center) {
        this.id = id;
        this.name = name;
        this.dimension = dimension;
        this.center = center.immutable();
    }

    @Override
    public int getID() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        markDirty();
    }

    @Override
    public ResourceKey<Level> getDimension() {
        return dimension;
    }

    @Override
    public BlockPos getCenter() {
        return center;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
        markDirty();
    }

    @Override
    public boolean isColonyUnderAttack() {
        return underAttack;
    }

    public void setColonyUnderAttack(boolean underAttack) {
        this.underAttack = underAttack;
        markDirty();
    }

    @Override
    public RegisteredStructureManager getServerBuildingManager() {
        return buildingManager;
    }

    @Override
    public WorkManager getWorkManager() {
        return workManager;
    }

    @Override
    public void markDirty() {
        dirtyListener.run();
    }

    /** Called by the colony data that holds this colony, so markDirty reaches the saved data. */
    public void setDirtyListener(Runnable listener) {
        dirtyListener = listener == null ? () -> { } : listener;
    }

    public BuildingTownHall getTownHall() {
        return buildingManager.getTownHall();
    }

    /** A town hall setting's value; false without a town hall. */
    public boolean townHallSetting(ISettingKey<BoolSetting> key) {
        BuildingTownHall townHall = getTownHall();
        BoolSetting setting = townHall == null ? null : townHall.getSetting(key);
        return setting != null && setting.getValue();
    }

    /**
     * Adds a building of that type with its hut at position (a colony has one town hall; one building per
     * position). Its box comes from the type's blueprint for the level when a pack has one.
     */
    public AbstractBuilding addBuilding(BuildingEntry type, BlockPos position, int level) {
        if (buildingManager.getBuilding(position) != null) {
            throw new IllegalArgumentException("there already is a building at " + position.toShortString());
        }
        if (type == ModBuildings.TOWNHALL && getTownHall() != null) {
            throw new IllegalArgumentException("the colony already has a town hall at " + getTownHall().getPosition().toShortString());
        }
        if (level < 0 || level > AbstractBuilding.MAX_LEVEL) {
            throw new IllegalArgumentException("level must be 0.." + AbstractBuilding.MAX_LEVEL);
        }
        AbstractBuilding building = type.produceBuilding(this, position);
        building.setBuildingLevel(level);
        buildingManager.addBuilding(building);
        markDirty();
        return building;
    }

    public IBuilding removeBuilding(BlockPos position) {
        IBuilding removed = buildingManager.removeBuilding(position);
        if (removed != null) {
            markDirty();
        }
        return removed;
    }

    /** Puts the building's hut block (minecolonies:blockhut<type>) at its position; false when the block is missing. */
    public static boolean placeHut(ServerLevel world, IBuilding building) {
        var blockId = building.getBuildingType().getBuildingBlockId();
        if (!BuiltInRegistries.BLOCK.containsKey(blockId)) {
            return false;
        }
        return world.setBlock(building.getPosition(), BuiltInRegistries.BLOCK.get(blockId).defaultBlockState(), 3);
    }

    /**
     * Carries out a kept work order as a finished builder would: BUILD/UPGRADE/REPAIR paste the order's
     * blueprint (when it has one) on the hut, BUILD/UPGRADE raise the level to the target (never lower it);
     * REMOVE drops the building and its hut block. The order is then dropped. Returns what was done.
     */
    public String completeWorkOrder(int orderId, ServerLevel world) {
        IWorkOrder order = workManager.getWorkOrder(orderId);
        if (order == null) {
            throw new IllegalArgumentException("colony " + id + " has no work order #" + orderId);
        }
        IBuilding target = buildingManager.getBuilding(order.getLocation());
        workManager.removeWorkOrder(orderId);
        if (!(target instanceof AbstractBuilding building)) {
            return "work order #" + orderId + " dropped: no building at " + order.getLocation().toShortString();
        }
        if (order.getWorkOrderType() == WorkOrderType.REMOVE) {
            removeBuilding(building.getPosition());
            world.setBlock(building.getPosition(), Blocks.AIR.defaultBlockState(), 3);
            return "removed " + building.getBuildingType().getRegistryName().getPath() + " at " + building.getPosition().toShortString();
        }
        int changed = 0;
        String pasted = "no blueprint";
        if (!order.getStructurePath().isEmpty()) {
            Blueprint blueprint = StructurePacks.getBlueprint(order.getStructurePack(), order.getStructurePath());
            if (blueprint != null) {
                // The blueprint is pasted in one step and uses up no materials, whereas in
                // MineColonies a builder citizen places an order's structure over time from the
                // resources it gathers.
                changed = BlueprintPlacer.place(world, blueprint, building.getPosition());
                pasted = "pasted " + order.getStructurePack() + ":" + order.getStructurePath() + " (" + changed + " blocks)";
            }
        }
        building.setBuildingLevel(order.getWorkOrderType() == WorkOrderType.REPAIR ? building.getBuildingLevel()
                : Math.max(building.getBuildingLevel(), order.getTargetLevel()));
        placeHut(world, building);
        markDirty();
        return order.getWorkOrderType() + " done: " + building + "; " + pasted;
    }

    /** The living citizens in world that belong to this colony. */
    public List<EntityCitizen> getCitizens(ServerLevel world) {
        List<EntityCitizen> out = new ArrayList<>();
        // Citizens are found by scanning the level's entities, so only loaded, living ones count.
        // In MineColonies, by contrast, the colony's citizen manager keeps every citizen's data
        // even while its entity is unloaded.
        for (Entity entity : world.getAllEntities()) {
            if (entity instanceof EntityCitizen citizen && citizen.isAlive() && citizen.getCitizenData().getColonyId() == id) {
                out.add(citizen);
            }
        }
        return out;
    }

    /**
     * Drops jobs and homes whose building is gone, not built or of another kind; then, with the town hall's
     * AUTO_HIRING_MODE on, gives jobless adults a job at a built worker building with room (workers up to its
     * level), and with AUTO_HOUSING_MODE on, homeless adults a home in a built residence with room (residents up
     * to its level).
     */
    public void updateCitizens(ServerLevel world) {
        List<EntityCitizen> citizens = getCitizens(world);
        for (EntityCitizen citizen : citizens) {
            CitizenData data = citizen.getCitizenData();
            Job job = data.getJob();
            if (job != null) {
                IBuilding building = buildingManager.getBuilding(job.getWorkBuilding());
                if (building == null || !building.isBuilt() || !job.getName().equals(building.getBuildingType().getJobName())) {
                    data.setJob(null);
                }
            }
            BlockPos home = data.getHomeBuilding();
            if (home != null) {
                IBuilding building = buildingManager.getBuilding(home);
                if (building == null || !building.isBuilt() || !building.getBuildingType().isHousing()) {
                    data.setHomeBuilding(null);
                }
            }
        }
        if (townHallSetting(BuildingTownHall.AUTO_HIRING_MODE)) {
            for (EntityCitizen citizen : citizens) {
                CitizenData data = citizen.getCitizenData();
                if (data.getJob() != null || data.isChild()) {
                    continue;
                }
                for (IBuilding building : buildingManager.getBuildings().values()) {
                    String jobName = building.getBuildingType().getJobName();
                    if (jobName != null && building.isBuilt() && workersAt(citizens, building.getPosition()) < building.getBuildingLevel()) {
                        data.setJob(new Job(jobName, building.getPosition()));
                        LOGGER.info("Colony {}: {} hired as {} at {}", id, data.getName(), jobName, building.getPosition().toShortString());
                        break;
                    }
                }
            }
        }
        if (townHallSetting(BuildingTownHall.AUTO_HOUSING_MODE)) {
            for (EntityCitizen citizen : citizens) {
                CitizenData data = citizen.getCitizenData();
                if (data.getHomeBuilding() != null || data.isChild()) {
                    continue;
                }
                for (IBuilding building : buildingManager.getBuildings().values()) {
                    if (building.getBuildingType().isHousing() && building.isBuilt()
                            && residentsAt(citizens, building.getPosition()) < building.getBuildingLevel()) {
                        data.setHomeBuilding(building.getPosition());
                        LOGGER.info("Colony {}: {} moved into {}", id, data.getName(), building.getPosition().toShortString());
                        break;
                    }
                }
            }
        }
    }

    private static int workersAt(List<EntityCitizen> citizens, BlockPos position) {
        int count = 0;
        for (EntityCitizen citizen : citizens) {
            Job job = citizen.getCitizenData().getJob();
            count += job != null && job.getWorkBuilding().equals(position) ? 1 : 0;
        }
        return count;
    }

    private static int residentsAt(List<EntityCitizen> citizens, BlockPos position) {
        int count = 0;
        for (EntityCitizen citizen : citizens) {
            count += position.equals(citizen.getCitizenData().getHomeBuilding()) ? 1 : 0;
        }
        return count;
    }

    public CompoundTag write() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("id", id);
        tag.putString("name", name);
        tag.putString("dimension", dimension.location().toString());
        tag.putLong("center", center.asLong());
        tag.putBoolean("active", active);
        tag.putBoolean("underAttack", underAttack);
        ListTag buildings = new ListTag();
        for (IBuilding building : buildingManager.getBuildings().values()) {
            CompoundTag one = new CompoundTag();
            ((AbstractBuilding) building).write(one);
            buildings.add(one);
        }
        tag.put("buildings", buildings);
        ListTag orders = new ListTag();
        for (IWorkOrder order : workManager.getWorkOrders().values()) {
            CompoundTag one = new CompoundTag();
            order.write(one);
            orders.add(one);
        }
        tag.put("workOrders", orders);
        tag.putInt("topWorkOrderId", workManager.getTopWorkOrderId());
        return tag;
    }

    /** Reads a colony written by write(); dimension is the level key matching the saved dimension id. */
    public static Colony read(CompoundTag tag, ResourceKey<Level> dimension) {
        Colony colony = new Colony(tag.getInt("id"), tag.getString("name"), dimension, BlockPos.of(tag.getLong("center")));
        colony.active = !tag.contains("active") || tag.getBoolean("active");
        colony.underAttack = tag.getBoolean("underAttack");
        ListTag buildings = tag.getList("buildings", Tag.TAG_COMPOUND);
        for (int i = 0; i < buildings.size(); i++) {
            CompoundTag one = buildings.getCompound(i);
            BuildingEntry type = ModBuildings.get(one.getString("type"));
            if (type == null) {
                LOGGER.warn("Colony {}: skipping building of unknown type {}", colony.id, one.getString("type"));
                continue;
            }
            AbstractBuilding building = type.produceBuilding(colony, BlockPos.of(one.getLong("pos")));
            building.read(one);
            colony.buildingManager.addBuilding(building);
        }
        ListTag orders = tag.getList("workOrders", Tag.TAG_COMPOUND);
        for (int i = 0; i < orders.size(); i++) {
            colony.workManager.addWorkOrder(WorkOrderBuilding.read(orders.getCompound(i)), true);
        }
        colony.workManager.setTopWorkOrderId(tag.getInt("topWorkOrderId"));
        return colony;
    }

    @Override
    public String toString() {
        return "#" + id + " '" + name + "' in " + dimension.location() + " at " + center.toShortString()
                + (active ? " active" : " inactive") + (underAttack ? " UNDER ATTACK" : "")
                + ", " + buildingManager.getBuildings().size() + " building(s), " + workManager.getWorkOrders().size() + " work order(s)";
    }
}
