/*
 * Holds one persisted road segment of a settlement between two block positions, with a build
 * status, a usage counter and a quality score. Type and endpoints are fixed at construction.
 * Project, status, traffic and quality are changed afterwards through the setters, recordTraffic
 * and improve. save writes every field into an NBT compound, and load rebuilds a link from one,
 * falling back to defaults for unknown enum names.
 */
package dev.calbero.world;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

public final class InfrastructureLink {
    public enum Type {STREET, ARTERIAL_ROAD, INDUSTRIAL_ROAD, TRADE_ROAD, DEFENSE_ROAD}
    public enum Status {PLANNED, BUILDING, BUILT, DAMAGED}

    private final UUID id;
    private final UUID settlementId;
    private final Type type;
    private final BlockPos from;
    private final BlockPos to;
    private final long createdAt;
    private UUID projectId;
    private Status status = Status.PLANNED;
    private long lastUsedAt;
    private long traffic;
    /**
     * Starting quality for a new link; it already lies inside the [0.05, 1.5] range that improve
     * and load enforce.
     */
    private double quality = 0.25D;

    public InfrastructureLink(UUID id, UUID settlementId, Type type, BlockPos from, BlockPos to, long createdAt) {
        this.id = id;
        this.settlementId = settlementId;
        this.type = type;
        // immutable() snapshots each position, so a mutable BlockPos passed in by the caller
        // cannot later shift the endpoints.
        this.from = from.immutable();
        this.to = to.immutable();
        this.createdAt = createdAt;
    }

    public UUID id() { return id; }
    public UUID settlementId() { return settlementId; }
    public Type type() { return type; }
    public BlockPos from() { return from; }
    public BlockPos to() { return to; }
    public long createdAt() { return createdAt; }
    public UUID projectId() { return projectId; }
    public Status status() { return status; }
    public long lastUsedAt() { return lastUsedAt; }
    public long traffic() { return traffic; }
    public double quality() { return quality; }

    public void setProjectId(UUID projectId) { this.projectId = projectId; }

    public void setStatus(Status status) { this.status = status; }

    /**
     * Each call counts one use and stamps its time; this is the only place the counter is
     * incremented.
     */
    public void recordTraffic(long time) { traffic++; lastUsedAt = time; }

    /**
     * Adds the signed amount, then clamps the sum to [0.05, 1.5]. From 0.25, improve(2.0) gives
     * 1.5 and improve(-1.0) gives 0.05, so quality never reaches zero.
     */
    public void improve(double amount) { quality = Math.max(0.05D, Math.min(1.5D, quality + amount)); }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("id", id);
        tag.putUUID("settlement_id", settlementId);
        tag.putString("type", type.name());
        tag.putInt("from_x", from.getX()); tag.putInt("from_y", from.getY()); tag.putInt("from_z", from.getZ());
        tag.putInt("to_x", to.getX()); tag.putInt("to_y", to.getY()); tag.putInt("to_z", to.getZ());
        tag.putLong("created_at", createdAt);
        tag.putString("status", status.name());
        tag.putLong("last_used_at", lastUsedAt);
        tag.putLong("traffic", traffic);
        tag.putDouble("quality", quality);
        // The project id is optional, so its key is written only when set; load checks for it with
        // hasUUID.
        if (projectId != null) tag.putUUID("project_id", projectId);
        return tag;
    }

    public static InfrastructureLink load(CompoundTag tag) {
        Type type;
        // A missing or unknown type name makes valueOf throw, and the link loads as STREET instead
        // of failing the whole load.
        try { type = Type.valueOf(tag.getString("type")); } catch (IllegalArgumentException ex) { type = Type.STREET; }
        InfrastructureLink link = new InfrastructureLink(tag.getUUID("id"), tag.getUUID("settlement_id"), type,
                new BlockPos(tag.getInt("from_x"), tag.getInt("from_y"), tag.getInt("from_z")),
                new BlockPos(tag.getInt("to_x"), tag.getInt("to_y"), tag.getInt("to_z")), tag.getLong("created_at"));
        if (tag.hasUUID("project_id")) link.projectId = tag.getUUID("project_id");
        // Status is read only when its key exists; otherwise the PLANNED field default stays, and
        // an unrecognised name also falls back to PLANNED.
        if (tag.contains("status")) try { link.status = Status.valueOf(tag.getString("status")); } catch (IllegalArgumentException ignored) { link.status = Status.PLANNED; }
        link.lastUsedAt = tag.getLong("last_used_at");
        link.traffic = tag.getLong("traffic");
        // Stored quality is clamped to the same [0.05, 1.5] range as improve, so an out-of-range
        // saved value is corrected on load; a missing key keeps the 0.25 default.
        if (tag.contains("quality")) link.quality = Math.max(0.05D, Math.min(1.5D, tag.getDouble("quality")));
        return link;
    }
}
