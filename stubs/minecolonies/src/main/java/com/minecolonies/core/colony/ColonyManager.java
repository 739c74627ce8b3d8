// Stand-in for MineColonies' ColonyManager: the colonies of the running server (loaded from the overworld's
// saved data when the server starts), founding and deleting colonies, and the colony tick (citizen staffing).
package com.minecolonies.core.colony;

import java.util.ArrayList;
import java.util.List;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.buildings.ModBuildings;
import com.minecolonies.core.colony.buildings.AbstractBuilding;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ColonyManager implements IColonyManager {
    public static final ColonyManager INSTANCE = new ColonyManager();
    private static final Logger LOGGER = LoggerFactory.getLogger("MineColonies");
    private MinecraftServer server;
    private ColonySavedData data;

    private ColonyManager() {
    }

    /** Server started: loads (or creates) the colony data of that server. */
    public synchronized void start(MinecraftServer server) {
        this.server = server;
        this.data = server.overworld().getDataStorage().computeIfAbsent(ColonySavedData.factory(this::dimensionKey), ColonySavedData.NAME);
        LOGGER.info("Loaded {} colon{}", data.getColonies().size(), data.getColonies().size() == 1 ? "y" : "ies");
    }

    /** Server stopped: forgets its colonies. */
    public synchronized void stop() {
        server = null;
        data = null;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** Every 20 ticks: staffs each colony's citizens in the colony's level. */
    public void tick(MinecraftServer tickingServer) {
        if (data == null || tickingServer != server || tickingServer.getTickCount() % 20 != 0) {
            return;
        }
        for (Colony colony : List.copyOf(data.getColonies())) {
            ServerLevel world = getWorld(colony);
            if (world != null) {
                colony.updateCitizens(world);
            }
        }
    }

    @Override
    public List<IColony> getColonies(Level level) {
        List<IColony> out = new ArrayList<>();
        if (data != null && level != null) {
            for (Colony colony : data.getColonies()) {
                if (colony.getDimension().equals(level.dimension())) {
                    out.add(colony);
                }
            }
        }
        return out;
    }

    @Override
    public List<IColony> getAllColonies() {
        return data == null ? new ArrayList<>() : new ArrayList<>(data.getColonies());
    }

    @Override
    public IColony getColonyByWorld(int id, Level level) {
        Colony colony = getColony(id);
        return colony != null && level != null && colony.getDimension().equals(level.dimension()) ? colony : null;
    }

    /** The colony with that id in any dimension, or null. */
    public Colony getColony(int id) {
        return data == null ? null : data.get(id);
    }

    @Override
    public IColony getClosestColony(Level level, BlockPos pos, double maxDistance) {
        IColony best = null;
        double bestDistance = maxDistance * maxDistance;
        for (IColony colony : getColonies(level)) {
            double dx = colony.getCenter().getX() - pos.getX();
            double dz = colony.getCenter().getZ() - pos.getZ();
            double distance = dx * dx + dz * dz;
            if (distance <= bestDistance) {
                bestDistance = distance;
                best = colony;
            }
        }
        return best;
    }

    /** Founds a colony in world with a level-1 town hall (and its hut block) at position. */
    public synchronized Colony createColony(ServerLevel world, String name, BlockPos position) {
        requireRunning();
        for (Colony other : data.getColonies()) {
            if (other.getServerBuildingManager().getBuilding(position) != null && other.getDimension().equals(world.dimension())) {
                throw new IllegalArgumentException("colony " + other.getID() + " already has a building at " + position.toShortString());
            }
        }
        Colony colony = new Colony(data.nextId(), name, world.dimension(), position);
        data.add(colony);
        AbstractBuilding townHall = colony.addBuilding(ModBuildings.TOWNHALL, position, 1);
        // Founding puts the town hall hut into the world itself and gives the colony no owner,
        // whereas in MineColonies a player places the hut block and becomes the new colony's
        // owner.
        Colony.placeHut(world, townHall);
        LOGGER.info("Founded colony {}", colony);
        return colony;
    }

    public synchronized Colony deleteColony(int id) {
        requireRunning();
        Colony removed = data.remove(id);
        if (removed != null) {
            LOGGER.info("Deleted colony {}", removed);
        }
        return removed;
    }

    /** The level the colony lies in, or null when no server runs or the dimension is gone. */
    public ServerLevel getWorld(IColony colony) {
        return server == null ? null : server.getLevel(colony.getDimension());
    }

    private ResourceKey<Level> dimensionKey(String id) {
        if (server != null) {
            for (ServerLevel level : server.getAllLevels()) {
                if (level.dimension().location().toString().equals(id)) {
                    return level.dimension();
                }
            }
        }
        return null;
    }

    private void requireRunning() {
        if (data == null) {
            throw new IllegalStateException("no server is running");
        }
    }
}
