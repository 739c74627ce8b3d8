// Stand-in for Minecraft's PathfinderMob: a mob that walks to places it prefers (walk target values).
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public abstract class PathfinderMob extends Mob {
    protected PathfinderMob(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    /** How much the mob likes standing at the position; random positions pick the highest. */
    public float getWalkTargetValue(BlockPos pos) {
        return 0.0F;
    }

    public boolean isPathFinding() {
        return !getNavigation().isDone();
    }
}
