// Stand-in for Minecraft's net.minecraft.core.Direction: the six block faces, with their axes, unit steps
// and horizontal turning.
package net.minecraft.core;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.util.StringRepresentable;

public enum Direction implements StringRepresentable {
    DOWN(Axis.Y, AxisDirection.NEGATIVE, 0, -1, 0, -1),
    UP(Axis.Y, AxisDirection.POSITIVE, 0, 1, 0, -1),
    NORTH(Axis.Z, AxisDirection.NEGATIVE, 0, 0, -1, 2),
    SOUTH(Axis.Z, AxisDirection.POSITIVE, 0, 0, 1, 0),
    WEST(Axis.X, AxisDirection.NEGATIVE, -1, 0, 0, 1),
    EAST(Axis.X, AxisDirection.POSITIVE, 1, 0, 0, 3);

    private static final Direction[] BY_2D = {SOUTH, WEST, NORTH, EAST};
    private final Axis axis;
    private final AxisDirection axisDirection;
    private final Vec3i normal;
    private final int data2d;

    Direction(Axis axis, AxisDirection axisDirection, int x, int y, int z, int data2d) {
        this.axis = axis;
        this.axisDirection = axisDirection;
        this.normal = new Vec3i(x, y, z);
        this.data2d = data2d;
    }

    public Axis getAxis() {
        return axis;
    }

    public AxisDirection getAxisDirection() {
        return axisDirection;
    }

    public Vec3i getNormal() {
        return normal;
    }

    public int getStepX() {
        return normal.getX();
    }

    public int getStepY() {
        return normal.getY();
    }

    public int getStepZ() {
        return normal.getZ();
    }

    public Direction getOpposite() {
        return switch (this) {
            case DOWN -> UP;
            case UP -> DOWN;
            case NORTH -> SOUTH;
            case SOUTH -> NORTH;
            case WEST -> EAST;
            case EAST -> WEST;
        };
    }

    /** Turned a quarter clockwise seen from above (north -> east); only for horizontal directions. */
    public Direction getClockWise() {
        return switch (this) {
            case NORTH -> EAST;
            case EAST -> SOUTH;
            case SOUTH -> WEST;
            case WEST -> NORTH;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }

    public Direction getCounterClockWise() {
        return switch (this) {
            case NORTH -> WEST;
            case WEST -> SOUTH;
            case SOUTH -> EAST;
            case EAST -> NORTH;
            default -> throw new IllegalStateException("Unable to get CCW facing of " + this);
        };
    }

    /** South 0, west 1, north 2, east 3; -1 for up and down. */
    public int get2DDataValue() {
        return data2d;
    }

    public static Direction from2DDataValue(int value) {
        // This stub wraps negative values with floorMod, so -1 gives EAST (3); Minecraft takes the
        // absolute value of the remainder, so -1 gives WEST (1) there. Values 0 to 3 give the same
        // result in both.
        return BY_2D[Math.floorMod(value, 4)];
    }

    /** The yaw of this direction in degrees (south 0, west 90, north 180, east 270). */
    public float toYRot() {
        return (data2d & 3) * 90.0F;
    }

    public static Direction fromYRot(double yRot) {
        return from2DDataValue((int) Math.floor(yRot / 90.0 + 0.5) & 3);
    }

    public static Direction fromAxisAndDirection(Axis axis, AxisDirection direction) {
        for (Direction value : values()) {
            if (value.axis == axis && value.axisDirection == direction) {
                return value;
            }
        }
        throw new IllegalArgumentException("No such direction: " + axis + " " + direction);
    }

    /** The direction whose unit step is (x, y, z), or null. */
    public static Direction fromDelta(int x, int y, int z) {
        for (Direction value : values()) {
            if (value.getStepX() == x && value.getStepY() == y && value.getStepZ() == z) {
                return value;
            }
        }
        return null;
    }

    public static Direction byName(String name) {
        if (name == null) {
            return null;
        }
        for (Direction value : values()) {
            if (value.getName().equals(name)) {
                return value;
            }
        }
        return null;
    }

    public static Stream<Direction> stream() {
        return Arrays.stream(values());
    }

    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }

    @Override
    public String getSerializedName() {
        return getName();
    }

    @Override
    public String toString() {
        return getName();
    }

    public enum Axis implements StringRepresentable, Predicate<Direction> {
        X, Y, Z;

        public boolean isHorizontal() {
            return this != Y;
        }

        public boolean isVertical() {
            return this == Y;
        }

        public int choose(int x, int y, int z) {
            return this == X ? x : this == Y ? y : z;
        }

        public double choose(double x, double y, double z) {
            return this == X ? x : this == Y ? y : z;
        }

        public String getName() {
            return name().toLowerCase(Locale.ROOT);
        }

        @Override
        public String getSerializedName() {
            return getName();
        }

        @Override
        public boolean test(Direction direction) {
            return direction != null && direction.getAxis() == this;
        }

        public static Axis byName(String name) {
            for (Axis value : values()) {
                if (value.getName().equals(name)) {
                    return value;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return getName();
        }
    }

    public enum AxisDirection {
        /**
         * In this stub toString gives the enum names POSITIVE and NEGATIVE; Minecraft's
         * AxisDirection prints "Towards positive" and "Towards negative".
         */
        POSITIVE(1), NEGATIVE(-1);

        private final int step;

        AxisDirection(int step) {
            this.step = step;
        }

        public int getStep() {
            return step;
        }

        public AxisDirection opposite() {
            return this == POSITIVE ? NEGATIVE : POSITIVE;
        }
    }

    public enum Plane implements Iterable<Direction>, Predicate<Direction> {
        HORIZONTAL(NORTH, EAST, SOUTH, WEST),
        VERTICAL(UP, DOWN);

        private final List<Direction> faces;

        Plane(Direction... faces) {
            this.faces = List.of(faces);
        }

        @Override
        public Iterator<Direction> iterator() {
            return faces.iterator();
        }

        public Stream<Direction> stream() {
            return faces.stream();
        }

        public int length() {
            return faces.size();
        }

        @Override
        public boolean test(Direction direction) {
            return direction != null && faces.contains(direction);
        }
    }
}
