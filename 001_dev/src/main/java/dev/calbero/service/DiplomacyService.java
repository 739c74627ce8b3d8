/*
 * Keeps a treaty between pairs of realms and feeds it diplomatic events. recordEvent checks both
 * realms, finds an existing treaty or creates and stores one, builds a historical event, and logs
 * it only when the treaty accepts it.
 */
package dev.calbero.service;

import dev.calbero.world.DiplomaticTreaty;
import dev.calbero.world.HistoricalEvent;
import dev.calbero.world.CalbeRoSavedData;

import java.util.UUID;

public final class DiplomacyService {
    private DiplomacyService() {}

    public static DiplomaticTreaty recordEvent(UUID realmA, UUID realmB, DiplomaticTreaty.EventKind kind,
                                               UUID settlementId, UUID actorId, long gameTime, CalbeRoSavedData data) {
        // Self-pairs and unknown realms return null before any treaty is looked up or created.
        if (realmA == null || realmB == null || realmA.equals(realmB)
                || !data.realms().containsKey(realmA) || !data.realms().containsKey(realmB)) return null;
        // Uses the first treaty whose connects accepts the pair. Otherwise a new treaty is stored
        // at once, even if applyEvent then rejects the event.
        DiplomaticTreaty treaty = data.diplomaticTreaties().values().stream()
                .filter(value -> value.connects(realmA, realmB)).findFirst().orElse(null);
        if (treaty == null) {
            treaty = new DiplomaticTreaty(UUID.randomUUID(), realmA, realmB, gameTime);
            data.putDiplomaticTreaty(treaty);
        }
        HistoricalEvent event = HistoricalEvent.of(gameTime, HistoricalEvent.Type.DIPLOMATIC_EVENT, settlementId,
                kind.name() + " changed relations between " + realmA + " and " + realmB + ".",
                actorId == null ? new UUID[0] : new UUID[] {actorId});
        // The event and the changed() mark happen only when applyEvent returns true; the treaty is
        // returned either way.
        if (treaty.applyEvent(event.id(), kind, gameTime)) {
            data.addEvent(event);
            data.changed();
        }
        return treaty;
    }
}
