/*
 * Persists one civic institution of a settlement, tied to a property, with its type, founding time
 * and the result of its latest validation. The owner calls validate to record whether the
 * institution is currently active. save and load round-trip all fields through NBT, and load maps
 * an unknown type to SCHOOL.
 */
package dev.calbero.world;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public final class InstitutionData {
    public enum Type {SCHOOL, UNIVERSITY, CLINIC, FIRE_STATION, POST_OFFICE, COURT}

    private final UUID id;
    private final UUID settlementId;
    private final UUID propertyId;
    private final Type type;
    private final long foundedAt;
    private long lastValidatedAt;
    /**
     * Starts false and stays false until the first validate call, so a newly created institution
     * counts as inactive.
     */
    private boolean active;

    public InstitutionData(UUID id, UUID settlementId, UUID propertyId, Type type, long foundedAt) {
        this.id = id;
        this.settlementId = settlementId;
        this.propertyId = propertyId;
        this.type = type;
        this.foundedAt = foundedAt;
    }

    public UUID id() { return id; }
    public UUID settlementId() { return settlementId; }
    public UUID propertyId() { return propertyId; }
    public Type type() { return type; }
    public long foundedAt() { return foundedAt; }
    public long lastValidatedAt() { return lastValidatedAt; }
    public boolean active() { return active; }

    /**
     * Overwrites the active flag and its timestamp together, so lastValidatedAt marks when the
     * current flag was decided.
     */
    public void validate(boolean active, long gameTime) {
        this.active = active;
        this.lastValidatedAt = gameTime;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("id", id);
        tag.putUUID("settlement_id", settlementId);
        tag.putUUID("property_id", propertyId);
        tag.putString("type", type.name());
        tag.putLong("founded_at", foundedAt);
        tag.putLong("last_validated_at", lastValidatedAt);
        tag.putBoolean("active", active);
        return tag;
    }

    public static InstitutionData load(CompoundTag tag) {
        Type type;
        try {
            type = Type.valueOf(tag.getString("type"));
        } catch (IllegalArgumentException ignored) {
            // A missing or unknown type name falls back to SCHOOL instead of aborting the load.
            type = Type.SCHOOL;
        }
        InstitutionData data = new InstitutionData(tag.getUUID("id"), tag.getUUID("settlement_id"),
                tag.getUUID("property_id"), type, tag.getLong("founded_at"));
        data.lastValidatedAt = tag.getLong("last_validated_at");
        data.active = tag.getBoolean("active");
        return data;
    }
}
