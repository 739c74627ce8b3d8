/*
 * Records a circular area that a settlement in a realm claims in one dimension: a fixed center, a
 * clamped radius, a creation time and an active or retired status. The overlaps check tests a
 * proposed circle against this claim, and a claim counts only while it is active and in the same
 * dimension. save writes every field into an NBT compound. load feeds the stored values back
 * through the constructor, so the radius clamp applies again, and then restores the status.
 */
package dev.calbero.world;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

public final class TerritoryClaim {
    private final UUID id;
    private final UUID realmId;
    private final UUID settlementId;
    private final String dimension;
    private final BlockPos center;
    private final int radius;
    private final long createdAt;
    private Status status;

    public TerritoryClaim(UUID id, UUID realmId, UUID settlementId, String dimension,
                          BlockPos center, int radius, long createdAt) {
        this.id = id;
        this.realmId = realmId;
        this.settlementId = settlementId;
        this.dimension = dimension;
        this.center = center.immutable();
        // Keeps the radius within 24 to 256, so a requested 10 becomes 24 and 300 becomes 256.
        this.radius = Math.max(24, Math.min(256, radius));
        this.createdAt = createdAt;
        this.status = Status.ACTIVE;
    }

    public UUID id() {
        return id;
    }

    public UUID realmId() {
        return realmId;
    }

    public UUID settlementId() {
        return settlementId;
    }

    public String dimension() {
        return dimension;
    }

    public BlockPos center() {
        return center;
    }

    public int radius() {
        return radius;
    }

    public long createdAt() {
        return createdAt;
    }

    public Status status() {
        return status;
    }

    public void retire() {
        this.status = Status.RETIRED;
    }

    /**
     * Compares the squared horizontal distance between the centers with the squared sum of the
     * radii and ignores Y. For example, this radius is 24 and the other radius 10 is raised to 24,
     * so the minimum is 48. Centers 40 blocks apart on X give 1600, which is below 2304, so the
     * claims overlap. Long arithmetic keeps the squares from overflowing int.
     */
    public boolean overlaps(String otherDimension, BlockPos otherCenter, int otherRadius) {
        // Retired claims and claims in other dimensions never block a new claim.
        if (status != Status.ACTIVE || !dimension.equals(otherDimension)) {
            return false;
        }
        long dx = (long) center.getX() - otherCenter.getX();
        long dz = (long) center.getZ() - otherCenter.getZ();
        long minimumDistance = (long) radius + Math.max(24, otherRadius);
        return dx * dx + dz * dz < minimumDistance * minimumDistance;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("id", id);
        tag.putUUID("realm_id", realmId);
        tag.putUUID("settlement_id", settlementId);
        tag.putString("dimension", dimension);
        tag.putInt("x", center.getX());
        tag.putInt("y", center.getY());
        tag.putInt("z", center.getZ());
        tag.putInt("radius", radius);
        tag.putLong("created_at", createdAt);
        tag.putString("status", status.name());
        return tag;
    }

    public static TerritoryClaim load(CompoundTag tag) {
        TerritoryClaim claim = new TerritoryClaim(
                tag.getUUID("id"),
                tag.getUUID("realm_id"),
                tag.getUUID("settlement_id"),
                tag.getString("dimension"),
                new BlockPos(tag.getInt("x"), tag.getInt("y"), tag.getInt("z")),
                tag.getInt("radius"),
                tag.getLong("created_at"));
        // A saved status name that matches no constant becomes RETIRED, so that claim stops
        // blocking overlap checks.
        try {
            claim.status = Status.valueOf(tag.getString("status"));
        } catch (IllegalArgumentException ignored) {
            claim.status = Status.RETIRED;
        }
        return claim;
    }

    public enum Status {
        ACTIVE, RETIRED
    }
}
