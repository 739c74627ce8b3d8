/*
 * Copies significant historical events into chronicle entries, keeping at most MAX_ENTRIES of
 * them. processPending takes the next candidate batch from the saved data and keeps only
 * significant events tied to a settlement that still exists. Events already chronicled, matched by
 * source event id, are skipped. It returns how many entries were added, and returns 0 when
 * long-term culture is disabled.
 */
package dev.calbero.service;

import dev.calbero.config.CoreFeaturePolicy;
import dev.calbero.world.ChronicleEntry;
import dev.calbero.world.HistoricalEvent;
import dev.calbero.world.CalbeRoSavedData;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/** Summarizes important events into bounded persistent chronicle entries. */
public final class ChronicleService {
    public static final int MAX_ENTRIES = 4096;

    private ChronicleService() {}

    public static int processPending(CalbeRoSavedData data, long gameTime) {
        if (!CoreFeaturePolicy.longTermCultureEnabled()) return 0;
        // Once the cap is reached, this method adds nothing more, because it never removes
        // entries.
        if (data.chronicleEntries().size() >= MAX_ENTRIES) return 0;
        List<HistoricalEvent> candidates = data.nextChronicleCandidates();
        if (candidates.isEmpty()) return 0;
        // Built from the source event ids of existing entries and extended as entries are added.
        // An event seen in an earlier batch, or twice in one batch, therefore yields at most one
        // entry.
        Set<UUID> indexed = new HashSet<>();
        data.chronicleEntries().values().forEach(entry -> indexed.add(entry.sourceEventId()));
        int added = 0;
        for (HistoricalEvent event : candidates) {
            // The cap is rechecked for each event, so a batch stops exactly at 4096 entries.
            if (data.chronicleEntries().size() >= MAX_ENTRIES) break;
            if (!isSignificant(event.type()) || event.settlementId() == null
                    || !data.settlements().containsKey(event.settlementId()) || indexed.contains(event.id())) continue;
            // An event with null or blank details is summarised by its type name instead.
            String summary = event.details() == null || event.details().isBlank()
                    ? event.type().name() : event.details();
            data.putChronicleEntry(new ChronicleEntry(UUID.randomUUID(), null,
                    event.settlementId(), event.id(), summary, gameTime));
            indexed.add(event.id());
            added++;
        }
        return added;
    }

    public static boolean isSignificant(HistoricalEvent.Type type) {
        return switch (type) {
            case SETTLEMENT_FOUNDED, REALM_FOUNDED, COLONY_FOUNDED,
                    ELECTION_FINISHED, PROJECT_COMPLETED, INFRASTRUCTURE_COMPLETED,
                    MARRIAGE_FORMED, CITIZEN_DIED, INHERITANCE_TRANSFERRED,
                    SCHOOL_FOUNDED, UNIVERSITY_FOUNDED, INSTITUTION_ACTIVATED,
                    EMERGENCY_REPORTED, EMERGENCY_RESOLVED,
                    TECHNOLOGY_DISCOVERED, REALM_ADMINISTRATION_REFORMED,
                    DIPLOMATIC_EVENT, DIMENSION_OUTPOST_ESTABLISHED,
                    VERDICT_RECORDED, RESTITUTION_COMPLETED,
                    WAR_DECLARED, WAR_SUPPLIED, PEACE_SIGNED,
                    TRADITION_FOUNDED, MONUMENT_DEDICATED,
                    DYNASTY_FOUNDED, DYNASTIC_SUCCESSION -> true;
            default -> false;
        };
    }
}
