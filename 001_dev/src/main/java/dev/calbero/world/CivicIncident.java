/*
 * Records one settlement emergency, either a health or a fire call, linking a settlement, an
 * institution, a responder and an optional requester to a target position in a named dimension.
 * Status starts at WAITING and changes only through setStatus, which also stamps lastProgressAt
 * with the game time. Until the first status change, lastProgressAt equals createdAt. save writes
 * every field to an NBT compound and load rebuilds an equal incident, falling back to HEALTH and
 * WAITING when a stored enum name is not recognised.
 */
package dev.calbero.world;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

public final class CivicIncident {
    private final UUID id;
    private final UUID settlementId;
    private final UUID institutionId;
    private final UUID requesterId;
    private final UUID responderId;
    private final Type type;
    private final String dimension;
    private final BlockPos target;
    private final long createdAt;
    private long lastProgressAt;
    private Status status = Status.WAITING;

    public CivicIncident(
        UUID id,
        UUID settlementId,
        UUID institutionId,
        UUID requesterId,
        UUID responderId,
        Type type,
        String dimension,
        BlockPos target,
        long createdAt
    ) {
        this.id = id;
        this.settlementId = settlementId;
        this.institutionId = institutionId;
        this.requesterId = requesterId;
        this.responderId = responderId;
        this.type = type;
        this.dimension = dimension;
        // Stores an immutable copy, so a mutable position the caller reuses afterwards cannot
        // shift the incident's target.
        this.target = target.immutable();
        this.createdAt = createdAt;
        // A fresh incident counts its creation as its latest progress, so age-based checks on
        // lastProgressAt start from createdAt.
        this.lastProgressAt = createdAt;
    }

    public UUID id() {
        return id;
    }

    public UUID settlementId() {
        return settlementId;
    }

    public UUID institutionId() {
        return institutionId;
    }

    public UUID requesterId() {
        return requesterId;
    }

    public UUID responderId() {
        return responderId;
    }

    public Type type() {
        return type;
    }

    public String dimension() {
        return dimension;
    }

    public BlockPos target() {
        return target;
    }

    public long createdAt() {
        return createdAt;
    }

    public long lastProgressAt() {
        return lastProgressAt;
    }

    public Status status() {
        return status;
    }

    /**
     * Every call refreshes lastProgressAt, even when the status does not change. No order of
     * transitions is enforced here, so any status may follow any other.
     */
    public void setStatus(Status status, long gameTime) {
        this.status = status;
        this.lastProgressAt = gameTime;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("id", id);
        tag.putUUID("settlement_id", settlementId);
        tag.putUUID("institution_id", institutionId);
        // The requester is the only optional id. Leaving the key out lets load use hasUUID to
        // restore null.
        if (requesterId != null) {
            tag.putUUID("requester_id", requesterId);
        }
        tag.putUUID("responder_id", responderId);
        // Enums are stored by constant name, and load parses them back with valueOf. A renamed
        // constant therefore loads as the fallback value.
        tag.putString("type", type.name());
        tag.putString("dimension", dimension);
        tag.putInt("x", target.getX());
        tag.putInt("y", target.getY());
        tag.putInt("z", target.getZ());
        tag.putLong("created_at", createdAt);
        tag.putLong("last_progress_at", lastProgressAt);
        tag.putString("status", status.name());
        return tag;
    }

    public static CivicIncident load(CompoundTag tag) {
        Type type;
        try {
            // valueOf throws IllegalArgumentException for a name that matches no constant, and
            // that case is mapped to HEALTH instead of failing the load.
            type = Type.valueOf(tag.getString("type"));
        } catch (IllegalArgumentException ignored) {
            type = Type.HEALTH;
        }
        Status status;
        try {
            status = Status.valueOf(tag.getString("status"));
        } catch (IllegalArgumentException ignored) {
            status = Status.WAITING;
        }
        CivicIncident result = new CivicIncident(
            tag.getUUID("id"),
            tag.getUUID("settlement_id"),
            tag.getUUID("institution_id"),
            tag.hasUUID("requester_id") ? tag.getUUID("requester_id") : null,
            tag.getUUID("responder_id"),
            type,
            tag.getString("dimension"),
            new BlockPos(tag.getInt("x"), tag.getInt("y"), tag.getInt("z")),
            tag.getLong("created_at")
        );
        // These are assigned after construction because the constructor would otherwise reset
        // lastProgressAt to createdAt and status to WAITING.
        result.lastProgressAt = tag.getLong("last_progress_at");
        result.status = status;
        return result;
    }

    public enum Type {
        HEALTH,
        FIRE
    }

    public enum Status {
        WAITING,
        RESPONDING,
        RESOLVED,
        CANCELLED
    }
}
