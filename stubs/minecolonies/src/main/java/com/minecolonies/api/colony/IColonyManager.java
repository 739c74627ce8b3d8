// Stand-in for MineColonies' IColonyManager: the entry point to the colonies of the running server.
package com.minecolonies.api.colony;

import java.util.List;

import com.minecolonies.core.colony.ColonyManager;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public interface IColonyManager {
    /** The one manager; it serves the colonies of whichever server is running (none between servers). */
    static IColonyManager getInstance() {
        return ColonyManager.INSTANCE;
    }

    /** The colonies whose town hall lies in that level's dimension, by id. */
    List<IColony> getColonies(Level level);

    /** Every colony of the server, by id. */
    List<IColony> getAllColonies();

    /** The colony with that id in that level's dimension, or null. */
    IColony getColonyByWorld(int id, Level level);

    /** The colony in that level whose center is nearest pos horizontally, within maxDistance blocks; or null. */
    IColony getClosestColony(Level level, BlockPos pos, double maxDistance);
}
