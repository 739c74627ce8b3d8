// Stand-in for Minecraft's net.minecraft.world.level.block.Mirror: a flip across the X or Z axis applied to
// directions and block states.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Mirror {
    NONE,
    /** Flips north and south. */
    LEFT_RIGHT,
    /** Flips east and west. */
    FRONT_BACK;

    public Direction mirror(Direction direction) {
        if (this == LEFT_RIGHT && direction.getAxis() == Direction.Axis.Z
                || this == FRONT_BACK && direction.getAxis() == Direction.Axis.X) {
            return direction.getOpposite();
        }
        return direction;
    }

    /** Mirrors a value of a rotation split into {@code steps} parts (16 for signs; 0 faces south). */
    public int mirror(int value, int steps) {
        int half = steps / 2;
        return switch (this) {
            case NONE -> value;
            case LEFT_RIGHT -> Math.floorMod(half - value, steps);
            case FRONT_BACK -> Math.floorMod(steps - value, steps);
        };
    }

    /** The rotation this mirror gives a block facing {@code direction}. */
    public Rotation getRotation(Direction direction) {
        return mirror(direction) != direction ? Rotation.CLOCKWISE_180 : Rotation.NONE;
    }
}
