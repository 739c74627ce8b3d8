/*
 * Tracks a reported offence within a settlement from report through verdict to restitution or
 * dismissal. judge records the verdict event and moves the case to RESTITUTION_PENDING when
 * restitution is owed, otherwise straight to RESOLVED. beginRestitutionCommit then claims the
 * pending restitution, after which retryRestitution, requireReview or resolve set the next stage.
 * Every transition stamps updatedAt with the given game time, and save/load persist the full
 * record through NBT.
 */
package dev.calbero.world;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/**
 * Persistent record of a reported dispute and its adjudication lifecycle.
 */
public final class LegalCase {
    public enum Offense {
        /**
         * Penalties rise with severity: 12 for theft, 20 for assault, 28 for sabotage.
         */
        THEFT(12), ASSAULT(20), SABOTAGE(28);

        private final int reputationPenalty;

        Offense(int reputationPenalty) {
            this.reputationPenalty = reputationPenalty;
        }

        public int reputationPenalty() {
            return reputationPenalty;
        }
    }

    public enum Status {
        REPORTED,
        RESTITUTION_PENDING,
        RESTITUTION_COMMIT_PENDING,
        RESTITUTION_REVIEW_REQUIRED,
        RESOLVED,
        DISMISSED
    }

    private final UUID id;
    private final UUID settlementId;
    private final UUID accusedId;
    private final UUID victimId;
    private final UUID witnessId;
    private final Offense offense;
    private final int restitutionAmount;
    private final long createdAt;
    private long updatedAt;
    private UUID verdictEventId;
    private Status status = Status.REPORTED;

    public LegalCase(UUID id, UUID settlementId, UUID accusedId, UUID victimId, UUID witnessId,
                     Offense offense, int restitutionAmount, long createdAt) {
        this.id = id;
        this.settlementId = settlementId;
        this.accusedId = accusedId;
        this.victimId = victimId;
        this.witnessId = witnessId;
        this.offense = offense;
        // Restitution is clamped to [0, 64]. A negative request becomes 0 and 100 becomes 64; an
        // amount of 0 later makes judge resolve the case immediately.
        this.restitutionAmount = Math.max(0, Math.min(64, restitutionAmount));
        this.createdAt = createdAt;
        this.updatedAt = createdAt;
    }

    public UUID id() { return id; }
    public UUID settlementId() { return settlementId; }
    public UUID accusedId() { return accusedId; }
    public UUID victimId() { return victimId; }
    public UUID witnessId() { return witnessId; }
    public Offense offense() { return offense; }
    public int restitutionAmount() { return restitutionAmount; }
    public long createdAt() { return createdAt; }
    public long updatedAt() { return updatedAt; }
    public UUID verdictEventId() { return verdictEventId; }
    public Status status() { return status; }

    public void judge(UUID eventId, long gameTime) {
        this.verdictEventId = eventId;
        // An amount of 0 skips the restitution stages entirely, and the case goes straight to
        // RESOLVED.
        this.status = restitutionAmount > 0 ? Status.RESTITUTION_PENDING : Status.RESOLVED;
        this.updatedAt = gameTime;
    }

    /**
     * Acts only from RESTITUTION_PENDING and returns false otherwise, so a second call while a
     * commit is in progress changes nothing. A true result tells the caller this call moved the
     * case into RESTITUTION_COMMIT_PENDING.
     */
    public boolean beginRestitutionCommit(long gameTime) {
        if (status != Status.RESTITUTION_PENDING) return false;
        status = Status.RESTITUTION_COMMIT_PENDING;
        updatedAt = gameTime;
        return true;
    }

    /**
     * Unlike beginRestitutionCommit, this method and the transitions below set their status
     * unconditionally from any state, so checking the current status is left to the caller.
     */
    public void retryRestitution(long gameTime) {
        status = Status.RESTITUTION_PENDING;
        updatedAt = gameTime;
    }

    public void requireReview(long gameTime) {
        status = Status.RESTITUTION_REVIEW_REQUIRED;
        updatedAt = gameTime;
    }

    public void resolve(long gameTime) {
        status = Status.RESOLVED;
        updatedAt = gameTime;
    }

    public void dismiss(long gameTime) {
        status = Status.DISMISSED;
        updatedAt = gameTime;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("id", id);
        tag.putUUID("settlement_id", settlementId);
        tag.putUUID("accused_id", accusedId);
        // Victim is optional and written only when present; accused and witness are written
        // unconditionally.
        if (victimId != null) tag.putUUID("victim_id", victimId);
        tag.putUUID("witness_id", witnessId);
        tag.putString("offense", offense.name());
        tag.putInt("restitution_amount", restitutionAmount);
        tag.putLong("created_at", createdAt);
        tag.putLong("updated_at", updatedAt);
        if (verdictEventId != null) tag.putUUID("verdict_event_id", verdictEventId);
        tag.putString("status", status.name());
        return tag;
    }

    public static LegalCase load(CompoundTag tag) {
        Offense offense;
        try { offense = Offense.valueOf(tag.getString("offense")); } catch (IllegalArgumentException ignored) { offense = Offense.THEFT; }
        Status status;
        // A missing or unreadable status loads as DISMISSED, so a case with an unknown stage is
        // closed rather than resumed in the restitution flow.
        try { status = Status.valueOf(tag.getString("status")); } catch (IllegalArgumentException ignored) { status = Status.DISMISSED; }
        LegalCase value = new LegalCase(tag.getUUID("id"), tag.getUUID("settlement_id"), tag.getUUID("accused_id"),
                tag.hasUUID("victim_id") ? tag.getUUID("victim_id") : null,
                tag.getUUID("witness_id"), offense, tag.getInt("restitution_amount"), tag.getLong("created_at"));
        // The constructor set updatedAt to createdAt and re-clamped the restitution amount. The
        // saved updatedAt and verdict are restored here, and status is applied last over the
        // REPORTED default.
        value.updatedAt = tag.getLong("updated_at");
        value.verdictEventId = tag.hasUUID("verdict_event_id") ? tag.getUUID("verdict_event_id") : null;
        value.status = status;
        return value;
    }
}
