/*
 * Tracks one subject's score within one settlement, changed only through apply, which refuses
 * event ids it has already seen. Seen ids are kept in insertion order and trimmed to the newest
 * 256, so deduplication covers a sliding window of recent events. save and load round-trip the
 * ids, score, timestamps and that window through a compound tag.
 */
package dev.calbero.world;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/** Local reputation of a subject within a settlement, built from applied events. */
public final class ReputationRecord {
    /**
     * Size of the remembered window; once an id falls out of it, apply accepts that id again.
     */
    private static final int MAX_EVENT_IDS = 256;
    private final UUID id;
    private final UUID settlementId;
    private final UUID subjectId;
    private final long createdAt;
    private final Set<UUID> appliedEventIds = new LinkedHashSet<>();
    private int score;
    private long updatedAt;

    public ReputationRecord(UUID id, UUID settlementId, UUID subjectId, long createdAt) {
        this.id = id;
        this.settlementId = settlementId;
        this.subjectId = subjectId;
        this.createdAt = createdAt;
        this.updatedAt = createdAt;
    }

    public UUID id() { return id; }
    public UUID settlementId() { return settlementId; }
    public UUID subjectId() { return subjectId; }
    public long createdAt() { return createdAt; }
    public int score() { return score; }
    public long updatedAt() { return updatedAt; }
    /**
     * Returns an unmodifiable copy, so callers cannot edit the set apply relies on; the copy does
     * not promise insertion order.
     */
    public Set<UUID> appliedEventIds() { return Set.copyOf(appliedEventIds); }

    /**
     * A null or already-seen id returns false and changes nothing. Otherwise delta is added and
     * the score clamped to [-100, 100] (95 plus 10 gives 100), and updatedAt moves to gameTime.
     * Then the oldest ids are removed until at most 256 remain, so the 257th distinct event evicts
     * the first.
     */
    public boolean apply(UUID eventId, int delta, long gameTime) {
        if (eventId == null || !appliedEventIds.add(eventId)) return false;
        score = Math.max(-100, Math.min(100, score + delta));
        updatedAt = gameTime;
        while (appliedEventIds.size() > MAX_EVENT_IDS) appliedEventIds.remove(appliedEventIds.iterator().next());
        return true;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("id", id);
        tag.putUUID("settlement_id", settlementId);
        tag.putUUID("subject_id", subjectId);
        tag.putLong("created_at", createdAt);
        tag.putInt("score", score);
        tag.putLong("updated_at", updatedAt);
        ListTag events = new ListTag();
        for (UUID eventId : appliedEventIds) {
            CompoundTag event = new CompoundTag();
            event.putUUID("id", eventId);
            events.add(event);
        }
        tag.put("applied_events", events);
        return tag;
    }

    public static ReputationRecord load(CompoundTag tag) {
        ReputationRecord result = new ReputationRecord(
                tag.getUUID("id"), tag.getUUID("settlement_id"), tag.getUUID("subject_id"),
                tag.getLong("created_at"));
        // The stored score is clamped again, so a value of 150 loads as 100.
        result.score = Math.max(-100, Math.min(100, tag.getInt("score")));
        result.updatedAt = tag.getLong("updated_at");
        ListTag events = tag.getList("applied_events", 10);
        // At most 256 ids are read, matching the cap apply keeps; save writes them oldest first,
        // so the window and its order survive a round trip.
        for (int index = 0; index < events.size() && index < MAX_EVENT_IDS; index++) {
            result.appliedEventIds.add(events.getCompound(index).getUUID("id"));
        }
        return result;
    }
}
