// Stand-in for MineColonies' MinecoloniesAdvancedPathNavigate: the citizen's ground navigator; walkTo hands the
// target block's center to the host's path finding (and refuses while the citizen sleeps); citizens open doors.
package com.minecolonies.core.entity.pathfinding.navigation;

import com.minecolonies.core.entity.citizen.EntityCitizen;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.level.Level;

public class MinecoloniesAdvancedPathNavigate extends GroundPathNavigation {
    private final EntityCitizen citizen;

    public MinecoloniesAdvancedPathNavigate(EntityCitizen citizen, Level level) {
        super(citizen, level);
        this.citizen = citizen;
        setCanOpenDoors(true);
        setCanPassDoors(true);
    }

    /** Starts walking to the center of pos at speed; false when asleep or no path is found. */
    public boolean walkTo(BlockPos pos, double speed) {
        if (citizen.getCitizenData().isAsleep()) {
            return false;
        }
        return moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, speed);
    }
}
