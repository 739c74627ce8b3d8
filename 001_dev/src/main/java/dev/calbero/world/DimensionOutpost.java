/*
 * Links a gateway in an origin dimension, owned by an origin settlement of a realm and a facility
 * property, to a gateway in a target dimension. A new outpost starts as PLANNED. validate sets it
 * to ACTIVE or BLOCKED according to reachability and stamps lastValidatedAt, and no method returns
 * it to PLANNED. save and load round-trip the outpost through NBT, storing each gateway as a
 * nested x, y, z compound through putPos and readPos.
 */
package dev.calbero.world;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

public final class DimensionOutpost {
    private final UUID id;
    private final UUID realmId;
    private final UUID originSettlementId;
    private final UUID facilityPropertyId;
    private final String originDimension;
    private final String targetDimension;
    private final BlockPos originGateway;
    private final BlockPos targetGateway;
    private final long createdAt;
    private long lastValidatedAt;
    private Status status = Status.PLANNED;

    /**
     * The parameters pair each dimension with its gateway, origin then target. This differs from
     * the field order, so callers must pass origin dimension, origin gateway, target dimension and
     * target gateway in that sequence.
     */
    public DimensionOutpost(
        UUID id,
        UUID realmId,
        UUID originSettlementId,
        UUID facilityPropertyId,
        String originDimension,
        BlockPos originGateway,
        String targetDimension,
        BlockPos targetGateway,
        long createdAt
    ) {
        this.id = id;
        this.realmId = realmId;
        this.originSettlementId = originSettlementId;
        this.facilityPropertyId = facilityPropertyId;
        this.originDimension = originDimension;
        this.targetDimension = targetDimension;
        // Both gateways are stored as immutable copies, so reused mutable positions from the
        // caller cannot move them later.
        this.originGateway = originGateway.immutable();
        this.targetGateway = targetGateway.immutable();
        this.createdAt = createdAt;
        // Creation counts as the first validation until validate is called.
        this.lastValidatedAt = createdAt;
    }

    public UUID id() {
        return id;
    }

    public UUID realmId() {
        return realmId;
    }

    public UUID originSettlementId() {
        return originSettlementId;
    }

    public UUID facilityPropertyId() {
        return facilityPropertyId;
    }

    public String originDimension() {
        return originDimension;
    }

    public String targetDimension() {
        return targetDimension;
    }

    public BlockPos originGateway() {
        return originGateway;
    }

    public BlockPos targetGateway() {
        return targetGateway;
    }

    public long createdAt() {
        return createdAt;
    }

    public long lastValidatedAt() {
        return lastValidatedAt;
    }

    public Status status() {
        return status;
    }

    public void validate(boolean reachable, long gameTime) {
        // The result depends only on the reachable flag the caller passes in. Each call overwrites
        // the previous outcome and time.
        this.status = reachable ? Status.ACTIVE : Status.BLOCKED;
        this.lastValidatedAt = gameTime;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("id", id);
        tag.putUUID("realm_id", realmId);
        tag.putUUID("origin_settlement_id", originSettlementId);
        tag.putUUID("facility_property_id", facilityPropertyId);
        tag.putString("origin_dimension", originDimension);
        tag.putString("target_dimension", targetDimension);
        // Gateways go into nested compounds under their own keys, because flat x, y and z keys
        // would collide between the two positions.
        putPos(tag, "origin_gateway", originGateway);
        putPos(tag, "target_gateway", targetGateway);
        tag.putLong("created_at", createdAt);
        tag.putLong("last_validated_at", lastValidatedAt);
        tag.putString("status", status.name());
        return tag;
    }

    public static DimensionOutpost load(CompoundTag tag) {
        DimensionOutpost outpost = new DimensionOutpost(
            tag.getUUID("id"),
            tag.getUUID("realm_id"),
            tag.getUUID("origin_settlement_id"),
            tag.getUUID("facility_property_id"),
            tag.getString("origin_dimension"),
            readPos(tag, "origin_gateway"),
            tag.getString("target_dimension"),
            readPos(tag, "target_gateway"),
            tag.getLong("created_at")
        );
        // Restored after construction because the constructor sets lastValidatedAt to createdAt.
        outpost.lastValidatedAt = tag.getLong("last_validated_at");
        try {
            outpost.status = Status.valueOf(tag.getString("status"));
        } catch (IllegalArgumentException ignored) {
            // An unrecognised status loads as BLOCKED, which keeps the outpost unusable until a
            // later validate call reports it as reachable.
            outpost.status = Status.BLOCKED;
        }
        return outpost;
    }

    private static void putPos(CompoundTag tag, String key, BlockPos pos) {
        CompoundTag value = new CompoundTag();
        value.putInt("x", pos.getX());
        value.putInt("y", pos.getY());
        value.putInt("z", pos.getZ());
        tag.put(key, value);
    }

    /**
     * getCompound returns an empty compound for a missing key, and getInt returns 0 for a missing
     * entry, so an absent gateway loads as position (0, 0, 0).
     */
    private static BlockPos readPos(CompoundTag tag, String key) {
        CompoundTag value = tag.getCompound(key);
        return new BlockPos(value.getInt("x"), value.getInt("y"), value.getInt("z"));
    }

    public enum Status {
        PLANNED,
        ACTIVE,
        BLOCKED
    }
}
