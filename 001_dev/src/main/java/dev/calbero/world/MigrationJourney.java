/*
 * Records one citizen's move from a source settlement to a target settlement within a named
 * dimension; a new journey starts as TRAVELLING. setStatus changes the status to any value and
 * stamps the game time. save and load persist every field through NBT.
 */
package dev.calbero.world;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public final class MigrationJourney {
    public enum Status {TRAVELLING, ARRIVED, CANCELLED}

    private final UUID id;
    private final UUID citizenId;
    private final UUID sourceSettlementId;
    private final UUID targetSettlementId;
    private final String dimension;
    private final long createdAt;
    private long updatedAt;
    private Status status;

    public MigrationJourney(UUID id, UUID citizenId, UUID sourceSettlementId, UUID targetSettlementId,
                            String dimension, long createdAt) {
        this.id = id;
        this.citizenId = citizenId;
        this.sourceSettlementId = sourceSettlementId;
        this.targetSettlementId = targetSettlementId;
        this.dimension = dimension;
        this.createdAt = createdAt;
        // updatedAt begins equal to createdAt, so a journey whose status never changes still
        // reports its creation time as its last update.
        this.updatedAt = createdAt;
        this.status = Status.TRAVELLING;
    }

    public UUID id() { return id; }
    public UUID citizenId() { return citizenId; }
    public UUID sourceSettlementId() { return sourceSettlementId; }
    public UUID targetSettlementId() { return targetSettlementId; }
    public String dimension() { return dimension; }
    public long createdAt() { return createdAt; }
    public long updatedAt() { return updatedAt; }
    public Status status() { return status; }

    /**
     * No transition rules are enforced: any status may follow any other, including a return to
     * TRAVELLING after ARRIVED or CANCELLED.
     */
    public void setStatus(Status status, long gameTime) {
        this.status = status;
        updatedAt = gameTime;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("id", id);
        tag.putUUID("citizen_id", citizenId);
        tag.putUUID("source_settlement_id", sourceSettlementId);
        tag.putUUID("target_settlement_id", targetSettlementId);
        tag.putString("dimension", dimension);
        tag.putLong("created_at", createdAt);
        tag.putLong("updated_at", updatedAt);
        tag.putString("status", status.name());
        return tag;
    }

    public static MigrationJourney load(CompoundTag tag) {
        MigrationJourney journey = new MigrationJourney(tag.getUUID("id"), tag.getUUID("citizen_id"),
                tag.getUUID("source_settlement_id"), tag.getUUID("target_settlement_id"),
                tag.getString("dimension"), tag.getLong("created_at"));
        // The constructor forced TRAVELLING and set updatedAt to createdAt; both are overwritten
        // here with the saved values.
        journey.updatedAt = tag.getLong("updated_at");
        try {
            journey.status = Status.valueOf(tag.getString("status"));
        } catch (IllegalArgumentException ignored) {
            // A missing or unrecognised status loads as CANCELLED, so such a journey is treated as
            // ended instead of resuming travel.
            journey.status = Status.CANCELLED;
        }
        return journey;
    }
}
