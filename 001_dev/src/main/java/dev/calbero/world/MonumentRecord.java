/*
 * Holds a settlement monument bound to a property, an optional tradition and an anchor block in a
 * named dimension. A new record starts ACTIVE. Each validate call sets ACTIVE or BLOCKED according
 * to whether the structure was found physically present, and stamps the check time. save and load
 * persist the fields through NBT, writing the tradition only when it is set.
 */
package dev.calbero.world;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

public final class MonumentRecord {
    public enum Status {ACTIVE, BLOCKED}

    private final UUID id;
    private final UUID settlementId;
    private final UUID propertyId;
    private final UUID traditionId;
    private final String dimension;
    private final BlockPos anchor;
    private final long dedicatedAt;
    private long lastValidatedAt;
    private Status status = Status.ACTIVE;

    public MonumentRecord(UUID id, UUID settlementId, UUID propertyId, UUID traditionId,
                          String dimension, BlockPos anchor, long dedicatedAt) {
        this.id = id;
        this.settlementId = settlementId;
        this.propertyId = propertyId;
        this.traditionId = traditionId;
        this.dimension = dimension;
        // Stored as an immutable copy, so later changes to a mutable position passed in by the
        // caller do not move the anchor.
        this.anchor = anchor.immutable();
        this.dedicatedAt = dedicatedAt;
        // lastValidatedAt starts at the dedication time, so a new record counts as checked at the
        // moment it was dedicated.
        this.lastValidatedAt = dedicatedAt;
    }

    public UUID id() { return id; }
    public UUID settlementId() { return settlementId; }
    public UUID propertyId() { return propertyId; }
    public UUID traditionId() { return traditionId; }
    public String dimension() { return dimension; }
    public BlockPos anchor() { return anchor; }
    public long dedicatedAt() { return dedicatedAt; }
    public long lastValidatedAt() { return lastValidatedAt; }
    public Status status() { return status; }

    /**
     * Presence alone decides the status, whatever it was before: true gives ACTIVE and false gives
     * BLOCKED.
     */
    public void validate(boolean physicallyPresent, long gameTime) {
        status = physicallyPresent ? Status.ACTIVE : Status.BLOCKED;
        lastValidatedAt = gameTime;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("id", id);
        tag.putUUID("settlement_id", settlementId);
        tag.putUUID("property_id", propertyId);
        if (traditionId != null) tag.putUUID("tradition_id", traditionId);
        tag.putString("dimension", dimension);
        tag.putInt("x", anchor.getX());
        tag.putInt("y", anchor.getY());
        tag.putInt("z", anchor.getZ());
        tag.putLong("dedicated_at", dedicatedAt);
        tag.putLong("last_validated_at", lastValidatedAt);
        tag.putString("status", status.name());
        return tag;
    }

    public static MonumentRecord load(CompoundTag tag) {
        MonumentRecord value = new MonumentRecord(
                tag.getUUID("id"),
                tag.getUUID("settlement_id"),
                tag.getUUID("property_id"),
                tag.hasUUID("tradition_id") ? tag.getUUID("tradition_id") : null,
                tag.getString("dimension"),
                new BlockPos(tag.getInt("x"), tag.getInt("y"), tag.getInt("z")),
                tag.getLong("dedicated_at"));
        // The saved validation time replaces the dedication time that the constructor copied in.
        value.lastValidatedAt = tag.getLong("last_validated_at");
        try {
            value.status = Status.valueOf(tag.getString("status"));
        } catch (IllegalArgumentException ignored) {
            // A missing or unknown status name loads as BLOCKED, and the record stays that way
            // until a validate call reports the monument present.
            value.status = Status.BLOCKED;
        }
        return value;
    }
}
