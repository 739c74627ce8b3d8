// Stand-in for Minecraft's net.minecraft.world.phys.shapes.VoxelShape: a block's shape as a union of boxes
// in block-local coordinates (0..1 for a full block; fences reach 1.5).
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public final class VoxelShape {
    private static final double EPSILON = 1.0E-7;
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = Collections.unmodifiableList(new ArrayList<>(boxes));
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    /** The lowest coordinate on the axis; +infinity for an empty shape. */
    public double min(Direction.Axis axis) {
        double min = Double.POSITIVE_INFINITY;
        for (AABB box : boxes) {
            min = Math.min(min, axis.choose(box.minX, box.minY, box.minZ));
        }
        return min;
    }

    /** The highest coordinate on the axis; -infinity for an empty shape. */
    public double max(Direction.Axis axis) {
        double max = Double.NEGATIVE_INFINITY;
        for (AABB box : boxes) {
            max = Math.max(max, axis.choose(box.maxX, box.maxY, box.maxZ));
        }
        return max;
    }

    /** The box around the whole shape. */
    public AABB bounds() {
        if (isEmpty()) {
            throw new UnsupportedOperationException("No bounds for empty shape.");
        }
        return new AABB(min(Direction.Axis.X), min(Direction.Axis.Y), min(Direction.Axis.Z),
                max(Direction.Axis.X), max(Direction.Axis.Y), max(Direction.Axis.Z));
    }

    /**
     * Returns the stored unmodifiable list, so adding to it throws, whereas Minecraft builds a new
     * mutable list on every call.
     */
    public List<AABB> toAabbs() {
        return boxes;
    }

    /**
     * Reports the boxes exactly as they were given, overlaps included, whereas Minecraft walks the
     * merged boxes of its voxel grid.
     */
    public void forAllBoxes(Shapes.DoubleLineConsumer consumer) {
        for (AABB box : boxes) {
            consumer.consume(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ);
        }
    }

    public VoxelShape move(double dx, double dy, double dz) {
        List<AABB> moved = new ArrayList<>(boxes.size());
        for (AABB box : boxes) {
            moved.add(new AABB(box.minX + dx, box.minY + dy, box.minZ + dz, box.maxX + dx, box.maxY + dy, box.maxZ + dz));
        }
        return new VoxelShape(moved);
    }

    /**
     * Hands back this same shape with its boxes unmerged, whereas Minecraft builds a new shape by
     * joining the boxes together.
     */
    public VoxelShape optimize() {
        return this;
    }

    public VoxelShape singleEncompassing() {
        return isEmpty() ? this : Shapes.create(bounds());
    }

    /**
     * True when the boxes touching the block face on that side cover the whole 1x1 face
     * (a full block on every side; a bottom slab only downwards).
     */
    public boolean isFaceFull(Direction face) {
        // Minecraft keeps this test outside VoxelShape, as the static Block.isFaceFull(shape,
        // face).
        Direction.Axis axis = face.getAxis();
        boolean positive = face.getAxisDirection() == Direction.AxisDirection.POSITIVE;
        Direction.Axis u = axis == Direction.Axis.X ? Direction.Axis.Y : Direction.Axis.X;
        Direction.Axis v = axis == Direction.Axis.Z ? Direction.Axis.Y : Direction.Axis.Z;
        List<double[]> rects = new ArrayList<>();
        TreeSet<Double> us = new TreeSet<>(List.of(0.0, 1.0));
        TreeSet<Double> vs = new TreeSet<>(List.of(0.0, 1.0));
        for (AABB box : boxes) {
            double edge = positive ? axis.choose(box.maxX, box.maxY, box.maxZ) : axis.choose(box.minX, box.minY, box.minZ);
            if (Math.abs(edge - (positive ? 1.0 : 0.0)) > EPSILON) {
                continue;
            }
            double u0 = clamp(u.choose(box.minX, box.minY, box.minZ));
            double u1 = clamp(u.choose(box.maxX, box.maxY, box.maxZ));
            double v0 = clamp(v.choose(box.minX, box.minY, box.minZ));
            double v1 = clamp(v.choose(box.maxX, box.maxY, box.maxZ));
            if (u1 - u0 > EPSILON && v1 - v0 > EPSILON) {
                rects.add(new double[] {u0, u1, v0, v1});
                us.add(u0);
                us.add(u1);
                vs.add(v0);
                vs.add(v1);
            }
        }
        Double[] uCuts = us.toArray(new Double[0]);
        Double[] vCuts = vs.toArray(new Double[0]);
        for (int i = 0; i + 1 < uCuts.length; i++) {
            for (int j = 0; j + 1 < vCuts.length; j++) {
                double cu = (uCuts[i] + uCuts[i + 1]) / 2;
                double cv = (vCuts[j] + vCuts[j + 1]) / 2;
                boolean covered = false;
                for (double[] r : rects) {
                    if (cu >= r[0] && cu <= r[1] && cv >= r[2] && cv <= r[3]) {
                        covered = true;
                        break;
                    }
                }
                if (!covered) {
                    return false;
                }
            }
        }
        return true;
    }

    /** True when the shape fills exactly the unit cube. */
    public boolean isFullBlock() {
        // Minecraft's counterpart is the static Block.isShapeFullBlock rather than a method on the
        // shape.
        if (isEmpty()) {
            return false;
        }
        AABB b = bounds();
        if (Math.abs(b.minX) > EPSILON || Math.abs(b.minY) > EPSILON || Math.abs(b.minZ) > EPSILON
                || Math.abs(b.maxX - 1) > EPSILON || Math.abs(b.maxY - 1) > EPSILON || Math.abs(b.maxZ - 1) > EPSILON) {
            return false;
        }
        TreeSet<Double> xs = new TreeSet<>();
        TreeSet<Double> ys = new TreeSet<>();
        TreeSet<Double> zs = new TreeSet<>();
        for (AABB box : boxes) {
            xs.add(box.minX);
            xs.add(box.maxX);
            ys.add(box.minY);
            ys.add(box.maxY);
            zs.add(box.minZ);
            zs.add(box.maxZ);
        }
        Double[] x = xs.toArray(new Double[0]);
        Double[] y = ys.toArray(new Double[0]);
        Double[] z = zs.toArray(new Double[0]);
        for (int i = 0; i + 1 < x.length; i++) {
            for (int j = 0; j + 1 < y.length; j++) {
                for (int k = 0; k + 1 < z.length; k++) {
                    double cx = (x[i] + x[i + 1]) / 2;
                    double cy = (y[j] + y[j + 1]) / 2;
                    double cz = (z[k] + z[k + 1]) / 2;
                    boolean covered = false;
                    for (AABB box : boxes) {
                        if (cx >= box.minX && cx <= box.maxX && cy >= box.minY && cy <= box.maxY && cz >= box.minZ && cz <= box.maxZ) {
                            covered = true;
                            break;
                        }
                    }
                    if (!covered) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private static double clamp(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }

    @Override
    public String toString() {
        return isEmpty() ? "EMPTY" : "VoxelShape" + boxes;
    }
}
