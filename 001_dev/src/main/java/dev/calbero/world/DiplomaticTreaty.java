/*
 * Tracks the relationship between two realms as a bounded score plus a status, updated one event
 * at a time and stored as NBT. The constructor orders the two realm ids so that either argument
 * order yields the same realmA/realmB pair, and connects checks a pair in either order. applyEvent
 * is the only mutator after construction: it adjusts the score by the event kind's delta, records
 * the event id and time, and recomputes the status. save and load round-trip every field through a
 * CompoundTag.
 */
package dev.calbero.world;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public final class DiplomaticTreaty {
    private final UUID id;
    private final UUID realmA;
    private final UUID realmB;
    private final long createdAt;
    private int relationScore;
    private int eventCount;
    private UUID lastEventId;
    private long updatedAt;
    private Status status;

    public DiplomaticTreaty(UUID id, UUID firstRealm, UUID secondRealm, long createdAt) {
        // Ordering by UUID makes the stored pair canonical, so constructing with (X, Y) or (Y, X)
        // gives the same realmA and realmB; a new treaty starts at score 0 and CONTACT.
        if (firstRealm.compareTo(secondRealm) <= 0) {
            this.realmA = firstRealm;
            this.realmB = secondRealm;
        } else {
            this.realmA = secondRealm;
            this.realmB = firstRealm;
        }
        this.id = id;
        this.createdAt = createdAt;
        this.updatedAt = createdAt;
        this.status = Status.CONTACT;
    }

    public UUID id() { return id; }
    public UUID realmA() { return realmA; }
    public UUID realmB() { return realmB; }
    public long createdAt() { return createdAt; }
    public int relationScore() { return relationScore; }
    public int eventCount() { return eventCount; }
    public UUID lastEventId() { return lastEventId; }
    public long updatedAt() { return updatedAt; }
    public Status status() { return status; }

    public boolean connects(UUID first, UUID second) {
        return realmA.equals(first) && realmB.equals(second) || realmA.equals(second) && realmB.equals(first);
    }

    public boolean applyEvent(UUID eventId, EventKind kind, long gameTime) {
        // Only the most recent event id is remembered, so this rejects a repeat of the last event
        // but not one seen earlier; a rejected event changes nothing and returns false.
        if (eventId == null || eventId.equals(lastEventId)) {
            return false;
        }
        // Clamped to -100..100, so a score of 90 plus CARAVAN_DELIVERED's 12 gives 102, which is
        // stored as 100.
        relationScore = Math.max(-100, Math.min(100, relationScore + kind.scoreDelta()));
        eventCount++;
        lastEventId = eventId;
        updatedAt = gameTime;
        // War and peace events set the status directly, while any other event derives it from the
        // new score, checked from the highest threshold down. A later event can therefore move a
        // treaty out of WAR: after a war at -100, a caravan leaves -88, which is HOSTILE.
        if (kind == EventKind.WAR_DECLARED) {
            status = Status.WAR;
        } else if (kind == EventKind.PEACE_SIGNED) {
            status = Status.PEACE;
        } else {
            status = relationScore >= 50 ? Status.ALLIANCE
                    : relationScore >= 20 ? Status.TRADE_PACT
                    : relationScore <= -50 ? Status.HOSTILE
                    : relationScore <= -20 ? Status.TENSE
                    : Status.CONTACT;
        }
        return true;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("id", id);
        tag.putUUID("realm_a", realmA);
        tag.putUUID("realm_b", realmB);
        tag.putLong("created_at", createdAt);
        tag.putInt("relation_score", relationScore);
        tag.putInt("event_count", eventCount);
        if (lastEventId != null) {
            tag.putUUID("last_event_id", lastEventId);
        }
        tag.putLong("updated_at", updatedAt);
        tag.putString("status", status.name());
        return tag;
    }

    public static DiplomaticTreaty load(CompoundTag tag) {
        DiplomaticTreaty treaty = new DiplomaticTreaty(
                tag.getUUID("id"),
                tag.getUUID("realm_a"),
                tag.getUUID("realm_b"),
                tag.getLong("created_at"));
        treaty.relationScore = tag.getInt("relation_score");
        treaty.eventCount = tag.getInt("event_count");
        treaty.lastEventId = tag.hasUUID("last_event_id") ? tag.getUUID("last_event_id") : null;
        treaty.updatedAt = tag.getLong("updated_at");
        try {
            // A status name that matches no constant falls back to CONTACT rather than failing the
            // load.
            treaty.status = Status.valueOf(tag.getString("status"));
        } catch (IllegalArgumentException ignored) {
            treaty.status = Status.CONTACT;
        }
        return treaty;
    }

    public enum Status { CONTACT, TRADE_PACT, ALLIANCE, TENSE, HOSTILE, WAR, PEACE }

    public enum EventKind {
        CARAVAN_DELIVERED(12), MIGRATION_ACCEPTED(8), COUNCIL_AGREEMENT(20), BORDER_CONFLICT(-25),
        TREATY_BREACH(-35), WAR_DECLARED(-100), PEACE_SIGNED(35);
        private final int scoreDelta;
        EventKind(int scoreDelta) { this.scoreDelta = scoreDelta; }
        public int scoreDelta() { return scoreDelta; }
    }
}
