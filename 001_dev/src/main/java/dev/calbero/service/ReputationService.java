/*
 * Keeps one reputation record per settlement and subject pair, creating it on first use while
 * fewer than 8,192 records exist. The record itself decides whether a delta from a given source
 * event is applied, and data is marked dirty only when it is.
 */
package dev.calbero.service;

import dev.calbero.world.CalbeRoSavedData;
import dev.calbero.world.ReputationRecord;

import java.util.UUID;

public final class ReputationService {
    private static final int MAX_RECORDS = 8192;

    private ReputationService() {
    }

    public static ReputationRecord record(UUID settlementId, UUID subjectId, UUID sourceEventId,
                                          int proposedDelta, long gameTime, CalbeRoSavedData data) {
        // Null ids or a settlement not in the saved data yield null and create nothing.
        if (settlementId == null || subjectId == null || sourceEventId == null || !data.settlements().containsKey(settlementId)) {
            return null;
        }
        // Linear scan over all records; the first matching pair is used.
        ReputationRecord record = data.reputationRecords().values().stream()
                .filter(candidate -> candidate.settlementId().equals(settlementId) && candidate.subjectId().equals(subjectId))
                .findFirst().orElse(null);
        if (record == null) {
            // At the cap new pairs are dropped with null, while pairs that already exist still
            // update.
            if (data.reputationRecords().size() >= MAX_RECORDS) return null;
            record = new ReputationRecord(UUID.randomUUID(), settlementId, subjectId, gameTime);
            data.putReputationRecord(record);
        }
        if (record.apply(sourceEventId, proposedDelta, gameTime)) data.changed();
        return record;
    }

    /**
     * Returns 0 when the pair has no record.
     */
    public static int score(UUID settlementId, UUID subjectId, CalbeRoSavedData data) {
        return data.reputationRecords().values().stream()
                .filter(record -> record.settlementId().equals(settlementId) && record.subjectId().equals(subjectId))
                .mapToInt(ReputationRecord::score)
                .findFirst()
                .orElse(0);
    }
}
