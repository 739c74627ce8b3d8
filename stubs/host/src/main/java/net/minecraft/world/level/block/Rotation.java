// Stand-in for Minecraft's net.minecraft.world.level.block.Rotation: a quarter-turn count about the Y axis,
// applied to directions, 16-step rotations, positions and block states.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Rotation {
    NONE,
    CLOCKWISE_90,
    CLOCKWISE_180,
    COUNTERCLOCKWISE_90;

    /** Quarter turns clockwise seen from above. */
    public int quarterTurns() {
        return ordinal();
    }

    public Rotation getRotated(Rotation other) {
        return values()[(ordinal() + other.ordinal()) & 3];
    }

    public Direction rotate(Direction direction) {
        if (direction.getAxis() == Direction.Axis.Y) {
            return direction;
        }
        return switch (this) {
            case NONE -> direction;
            case CLOCKWISE_90 -> direction.getClockWise();
            case CLOCKWISE_180 -> direction.getOpposite();
            case COUNTERCLOCKWISE_90 -> direction.getCounterClockWise();
        };
    }

    /** Rotates a value of a rotation split into {@code steps} parts (16 for signs and banners). */
    public int rotate(int value, int steps) {
        return switch (this) {
            case NONE -> value;
            case CLOCKWISE_90 -> Math.floorMod(value + steps / 4, steps);
            case CLOCKWISE_180 -> Math.floorMod(value + steps / 2, steps);
            case COUNTERCLOCKWISE_90 -> Math.floorMod(value + steps * 3 / 4, steps);
        };
    }
}
