// Stand-in for MineColonies' ModBuildings: the building types the stand-in knows, by registry path.
package com.minecolonies.api.colony.buildings;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.minecolonies.api.colony.buildings.registry.BuildingEntry;
import com.minecolonies.core.colony.buildings.DefaultBuildingInstance;
import com.minecolonies.core.colony.buildings.workerbuildings.BuildingTownHall;

public final class ModBuildings {
    /**
     * This map holds only the fourteen types declared below; MineColonies itself registers many
     * more building types (baker, blacksmith and others), so get returns null for those here.
     */
    private static final Map<String, BuildingEntry> ENTRIES = new LinkedHashMap<>();

    public static final BuildingEntry TOWNHALL = add(new BuildingEntry("townhall", null, false,
            (type, colony, position) -> new BuildingTownHall(colony, position)));
    public static final BuildingEntry BUILDER = worker("builder", "builder");
    public static final BuildingEntry RESIDENCE = add(new BuildingEntry("residence", null, true, DefaultBuildingInstance::new));
    public static final BuildingEntry WAREHOUSE = worker("warehouse", null);
    public static final BuildingEntry COURIER = worker("courier", "deliveryman");
    public static final BuildingEntry FARMER = worker("farmer", "farmer");
    public static final BuildingEntry MINE = worker("mine", "miner");
    public static final BuildingEntry LUMBERJACK = worker("lumberjack", "lumberjack");
    public static final BuildingEntry FORESTER = worker("forester", "forester");
    public static final BuildingEntry RESTAURANT = worker("restaurant", "cook");
    public static final BuildingEntry FISHERMAN = worker("fisherman", "fisherman");
    public static final BuildingEntry GUARDTOWER = worker("guardtower", "guard");
    public static final BuildingEntry UNIVERSITY = worker("university", "researcher");
    public static final BuildingEntry TAVERN = add(new BuildingEntry("tavern", null, true, DefaultBuildingInstance::new));

    private ModBuildings() {
    }

    /** The type with that registry path ("builder") or full name ("minecolonies:builder"); null when unknown. */
    public static BuildingEntry get(String name) {
        String path = name.startsWith("minecolonies:") ? name.substring("minecolonies:".length()) : name;
        return ENTRIES.get(path);
    }

    public static Collection<BuildingEntry> all() {
        return Collections.unmodifiableCollection(ENTRIES.values());
    }

    private static BuildingEntry worker(String path, String job) {
        return add(new BuildingEntry(path, job, false, DefaultBuildingInstance::new));
    }

    private static BuildingEntry add(BuildingEntry entry) {
        ENTRIES.put(entry.getRegistryName().getPath(), entry);
        return entry;
    }
}
