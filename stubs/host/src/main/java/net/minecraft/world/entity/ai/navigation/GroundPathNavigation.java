// Stand-in for Minecraft's GroundPathNavigation: navigation for mobs that walk on the ground, optionally
// opening wooden doors on their way (villagers do).
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class GroundPathNavigation extends PathNavigation {
    public GroundPathNavigation(Mob mob, Level level) {
        super(mob, level);
    }

    /** Walking mobs plan on the ground (or while a path carries them); not while falling freely. */
    @Override
    protected boolean canUpdatePath() {
        return mob.isAlive() && (mob.onGround() || mob.isNoGravity() || isInProgress());
    }

    public void setCanOpenDoors(boolean canOpenDoors) {
        nodeEvaluator.setCanOpenDoors(canOpenDoors);
    }

    public boolean canOpenDoors() {
        return nodeEvaluator.canOpenDoors();
    }

    public void setCanPassDoors(boolean canPassDoors) {
        nodeEvaluator.setCanPassDoors(canPassDoors);
    }

    public boolean canPassDoors() {
        return nodeEvaluator.canPassDoors();
    }
}
