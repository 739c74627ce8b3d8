/*
 * Holds one immutable record that ties a summary text and a timestamp to a source event, with an
 * optional realm and settlement. The constructor normalizes the summary through sanitize, and save
 * and load move the record to and from an NBT compound. Because load goes through the constructor,
 * a loaded entry gets the same summary normalization as a new one.
 */
package dev.calbero.world;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public final class ChronicleEntry {
    private final UUID id;
    private final UUID realmId;
    private final UUID settlementId;
    private final UUID sourceEventId;
    private final String summary;
    private final long recordedAt;

    public ChronicleEntry(UUID id, UUID realmId, UUID settlementId, UUID sourceEventId, String summary, long recordedAt) {
        this.id = id;
        this.realmId = realmId;
        this.settlementId = settlementId;
        this.sourceEventId = sourceEventId;
        this.summary = sanitize(summary, 256);
        this.recordedAt = recordedAt;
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

    public String summary() {
        return summary;
    }

    public long recordedAt() {
        return recordedAt;
    }

    /**
     * Realm and settlement ids are written only when set. The id and source event id are always
     * written, and load reads an absent optional id back as null.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("id", this.id);
        if (this.realmId != null) {
            tag.putUUID("realm_id", this.realmId);
        }
        if (this.settlementId != null) {
            tag.putUUID("settlement_id", this.settlementId);
        }
        tag.putUUID("source_event_id", this.sourceEventId);
        tag.putString("summary", this.summary);
        tag.putLong("recorded_at", this.recordedAt);
        return tag;
    }

    /**
     * A missing summary or timestamp key reads back as the empty string or 0 under the CompoundTag
     * getters.
     */
    public static ChronicleEntry load(CompoundTag tag) {
        return new ChronicleEntry(
                tag.getUUID("id"),
                tag.hasUUID("realm_id") ? tag.getUUID("realm_id") : null,
                tag.hasUUID("settlement_id") ? tag.getUUID("settlement_id") : null,
                tag.getUUID("source_event_id"),
                tag.getString("summary"),
                tag.getLong("recorded_at")
        );
    }

    /**
     * Returns the stripped value, or the empty string for null, cut to the first maxLength chars.
     * For example, a 300-char summary with no surrounding whitespace keeps chars 0 to 255.
     */
    private static String sanitize(String value, int maxLength) {
        String result = value == null ? "" : value.strip();
        if (result.length() <= maxLength) {
            return result;
        }
        return result.substring(0, maxLength);
    }
}
