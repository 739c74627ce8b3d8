// Stand-in for Minecraft's WorldBorder: a square (center, size) outside which blocks may not be changed.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

/**
 * This stub's border is static. Minecraft's border can also change size over time and notifies
 * listeners when it changes.
 */
public class WorldBorder {
    public static final double MAX_SIZE = 5.9999968E7;
    private double centerX;
    private double centerZ;
    private double size = MAX_SIZE;

    public boolean isWithinBounds(BlockPos pos) {
        return isWithinBounds(pos.getX(), pos.getZ(), pos.getX() + 1, pos.getZ() + 1);
    }

    public boolean isWithinBounds(ChunkPos pos) {
        return isWithinBounds(pos.getMinBlockX(), pos.getMinBlockZ(), pos.getMaxBlockX() + 1, pos.getMaxBlockZ() + 1);
    }

    public boolean isWithinBounds(double x, double z) {
        return x >= getMinX() && x < getMaxX() && z >= getMinZ() && z < getMaxZ();
    }

    /** The whole box [minX, maxX) x [minZ, maxZ) lies inside. */
    public boolean isWithinBounds(double minX, double minZ, double maxX, double maxZ) {
        return minX >= getMinX() && maxX <= getMaxX() && minZ >= getMinZ() && maxZ <= getMaxZ();
    }

    public double getMinX() {
        return Math.max(centerX - size / 2.0, -MAX_SIZE / 2.0);
    }

    public double getMaxX() {
        return Math.min(centerX + size / 2.0, MAX_SIZE / 2.0);
    }

    public double getMinZ() {
        return Math.max(centerZ - size / 2.0, -MAX_SIZE / 2.0);
    }

    public double getMaxZ() {
        return Math.min(centerZ + size / 2.0, MAX_SIZE / 2.0);
    }

    public double getCenterX() {
        return centerX;
    }

    public double getCenterZ() {
        return centerZ;
    }

    public void setCenter(double x, double z) {
        this.centerX = x;
        this.centerZ = z;
    }

    public double getSize() {
        return size;
    }

    public void setSize(double size) {
        this.size = Math.max(1.0, Math.min(size, MAX_SIZE));
    }
}
