/*
 * Tracks a named tradition founded from a source event in one settlement of a realm, and counts
 * how often it has been observed. observe raises the count, capped at one million, stamps the time
 * and reactivates the tradition. setDormant marks it dormant and also stamps the time, so
 * lastObservedAt records the latest status change of either kind. Names are trimmed and cut to 96
 * characters, and save and load round-trip every field through NBT.
 */
package dev.calbero.world;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public final class CulturalTradition {
    private final UUID id;
    private final UUID realmId;
    private final UUID settlementId;
    private final UUID sourceEventId;
    private final String name;
    private final long foundedAt;
    /**
     * The count starts at 1, so founding counts as the first observance.
     */
    private int observances = 1;
    private long lastObservedAt;
    private Status status = Status.ACTIVE;

    public CulturalTradition(UUID id, UUID realmId, UUID settlementId, UUID sourceEventId, String name, long foundedAt) {
        this.id = id;
        this.realmId = realmId;
        this.settlementId = settlementId;
        this.sourceEventId = sourceEventId;
        // The name is stored already cleaned. A null name becomes an empty string, and load passes
        // names through the same cleaning again.
        this.name = sanitize(name, 96);
        this.foundedAt = foundedAt;
        this.lastObservedAt = foundedAt;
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

    public UUID sourceEventId() {
        return sourceEventId;
    }

    public String name() {
        return name;
    }

    public long foundedAt() {
        return foundedAt;
    }

    public int observances() {
        return observances;
    }

    public long lastObservedAt() {
        return lastObservedAt;
    }

    public Status status() {
        return status;
    }

    public void observe(long gameTime) {
        // Math.min caps the count at 1,000,000, which keeps the int from overflowing. At the cap,
        // further calls only update the time and status.
        this.observances = Math.min(1_000_000, this.observances + 1);
        this.lastObservedAt = gameTime;
        this.status = Status.ACTIVE;
    }

    /**
     * lastObservedAt is updated here too even though no observance happened. That makes it the
     * time of the last status change rather than of the last observation.
     */
    public void setDormant(long gameTime) {
        this.status = Status.DORMANT;
        this.lastObservedAt = gameTime;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("id", id);
        tag.putUUID("realm_id", realmId);
        tag.putUUID("settlement_id", settlementId);
        tag.putUUID("source_event_id", sourceEventId);
        tag.putString("name", name);
        tag.putLong("founded_at", foundedAt);
        tag.putInt("observances", observances);
        tag.putLong("last_observed_at", lastObservedAt);
        tag.putString("status", status.name());
        return tag;
    }

    public static CulturalTradition load(CompoundTag tag) {
        CulturalTradition tradition = new CulturalTradition(
            tag.getUUID("id"),
            tag.getUUID("realm_id"),
            tag.getUUID("settlement_id"),
            tag.getUUID("source_event_id"),
            tag.getString("name"),
            tag.getLong("founded_at")
        );
        // Stored counts of 0 or below load as 1, which keeps the same minimum as a new tradition.
        tradition.observances = Math.max(1, tag.getInt("observances"));
        tradition.lastObservedAt = tag.getLong("last_observed_at");
        try {
            tradition.status = Status.valueOf(tag.getString("status"));
        } catch (IllegalArgumentException ignored) {
            // An unrecognised status name loads as DORMANT, not ACTIVE. A later observe call
            // reactivates the tradition.
            tradition.status = Status.DORMANT;
        }
        return tradition;
    }

    /**
     * Strips surrounding whitespace, then keeps at most maxLength characters. For example, "
     * Harvest Feast  " becomes "Harvest Feast", and a 120-character name keeps its first 96.
     */
    private static String sanitize(String value, int maxLength) {
        String cleaned = value == null ? "" : value.strip();
        return cleaned.length() <= maxLength ? cleaned : cleaned.substring(0, maxLength);
    }

    public enum Status {
        ACTIVE,
        DORMANT
    }
}
