/*
 * Records long-term culture for realms: traditions, monuments, dynasties, successions and
 * chronicle entries, each checked against the saved data, stored there, and logged as a history
 * event. Each operation has a short overload that passes no diagnostic override, so it yields null
 * or false whenever the long-term culture feature is off; the override skips only that flag, never
 * the other checks. Failed checks return before any event is logged. tick drives pending chronicle
 * processing every 20 ticks and, every 600 ticks, revalidates a rotating slice of monuments
 * against their properties and the loaded world.
 */
package dev.calbero.service;

import dev.calbero.config.CoreFeaturePolicy;
import dev.calbero.world.ChronicleEntry;
import dev.calbero.world.CitizenData;
import dev.calbero.world.CulturalTradition;
import dev.calbero.world.DynastyRecord;
import dev.calbero.world.HistoricalEvent;
import dev.calbero.world.CalbeRoSavedData;
import dev.calbero.world.MonumentRecord;
import dev.calbero.world.PropertyData;
import dev.calbero.world.RealmData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

public final class CultureService {
    /**
     * Game ticks between monument validation passes; tick returns early unless the overworld game
     * time is a multiple of this.
     */
    private static final long VALIDATION_INTERVAL = 600L;
    /**
     * At most this many monuments are checked per pass, and it is also the stride that moves the
     * slice's start from one pass to the next.
     */
    private static final int MONUMENT_BUDGET = 32;
    /**
     * Caps on stored records; a create call is refused once the matching collection's size reaches
     * its cap.
     */
    private static final int MAX_TRADITIONS = 512;
    private static final int MAX_MONUMENTS = 512;
    private static final int MAX_DYNASTIES = 256;
    private static final int MAX_CHRONICLE_ENTRIES = 4096;

    private CultureService() {
    }

    /**
     * Delegates with the override off, so the feature flag decides whether anything is founded.
     */
    public static CulturalTradition foundTradition(
            UUID realmId,
            UUID settlementId,
            UUID sourceEventId,
            String name,
            long gameTime,
            CalbeRoSavedData data
    ) {
        return foundTradition(realmId, settlementId, sourceEventId, name, gameTime, data, false);
    }

    public static CulturalTradition foundTradition(
            UUID realmId,
            UUID settlementId,
            UUID sourceEventId,
            String name,
            long gameTime,
            CalbeRoSavedData data,
            boolean diagnosticOverride
    ) {
        if (!diagnosticOverride && !CoreFeaturePolicy.longTermCultureEnabled()) {
            return null;
        }
        RealmData realm = data.realms().get(realmId);
        HistoricalEvent source = event(sourceEventId, data);
        // Rejects an unknown realm, a settlement outside it, a missing source event, an event tied
        // to another settlement (events with no settlement pass), a null or blank name, a full
        // collection, or a source event already used by any tradition, so each event founds at
        // most one tradition; that last check scans every tradition.
        if (realm == null
                || !realm.settlements().contains(settlementId)
                || source == null
                || source.settlementId() != null && !source.settlementId().equals(settlementId)
                || name == null
                || name.isBlank()
                || data.culturalTraditions().size() >= MAX_TRADITIONS
                || data.culturalTraditions().values().stream()
                .anyMatch(value -> value.sourceEventId().equals(sourceEventId))) {
            return null;
        }
        CulturalTradition tradition = new CulturalTradition(
                UUID.randomUUID(),
                realmId,
                settlementId,
                sourceEventId,
                name,
                gameTime
        );
        data.putCulturalTradition(tradition);
        data.addEvent(HistoricalEvent.of(
                gameTime,
                HistoricalEvent.Type.TRADITION_FOUNDED,
                settlementId,
                "A tradition was founded from recorded event " + sourceEventId + "."
        ));
        return tradition;
    }

    public static MonumentRecord dedicateMonument(
            MinecraftServer server,
            UUID settlementId,
            UUID propertyId,
            UUID traditionId,
            long gameTime,
            CalbeRoSavedData data
    ) {
        return dedicateMonument(server, settlementId, propertyId, traditionId, gameTime, data, false);
    }

    /**
     * The tradition link is optional: a null traditionId dedicates a monument tied to no
     * tradition.
     */
    public static MonumentRecord dedicateMonument(
            MinecraftServer server,
            UUID settlementId,
            UUID propertyId,
            UUID traditionId,
            long gameTime,
            CalbeRoSavedData data,
            boolean diagnosticOverride
    ) {
        if (!diagnosticOverride && !CoreFeaturePolicy.longTermCultureEnabled()) {
            return null;
        }
        PropertyData property = data.properties().get(propertyId);
        CulturalTradition tradition = traditionId == null
                ? null
                : data.culturalTraditions().get(traditionId);
        // The world check runs last; the block at the property anchor must be in a loaded chunk
        // and not air, so a property in an unloaded area cannot be dedicated.
        if (property == null
                || !property.active()
                || !property.settlementId().equals(settlementId)
                || data.monuments().size() >= MAX_MONUMENTS
                || (traditionId != null && (tradition == null || !tradition.settlementId().equals(settlementId)))
                || !physicalPropertyExists(server, property)) {
            return null;
        }
        // Dimension and anchor are copied from the property now; validateMonuments later compares
        // the property against these copies, so a moved anchor makes the monument invalid.
        MonumentRecord monument = new MonumentRecord(
                UUID.randomUUID(),
                settlementId,
                propertyId,
                traditionId,
                property.dimension(),
                property.anchor(),
                gameTime
        );
        data.putMonument(monument);
        data.addEvent(HistoricalEvent.of(
                gameTime,
                HistoricalEvent.Type.MONUMENT_DEDICATED,
                settlementId,
                "An existing physical building was dedicated as a monument."
        ));
        return monument;
    }

    public static DynastyRecord foundDynasty(
            UUID realmId,
            UUID founderId,
            String name,
            long gameTime,
            CalbeRoSavedData data
    ) {
        return foundDynasty(realmId, founderId, name, gameTime, data, false);
    }

    public static DynastyRecord foundDynasty(
            UUID realmId,
            UUID founderId,
            String name,
            long gameTime,
            CalbeRoSavedData data,
            boolean diagnosticOverride
    ) {
        if (!diagnosticOverride && !CoreFeaturePolicy.longTermCultureEnabled()) {
            return null;
        }
        RealmData realm = data.realms().get(realmId);
        CitizenData founder = data.citizens().get(founderId);
        // The founder must be a living citizen whose settlement belongs to the realm; neither name
        // nor founder is checked against existing dynasties, so one founder may found several.
        if (realm == null
                || founder == null
                || founder.deceased()
                || founder.settlementId() == null
                || !realm.settlements().contains(founder.settlementId())
                || name == null
                || name.isBlank()
                || data.dynasties().size() >= MAX_DYNASTIES) {
            return null;
        }
        DynastyRecord dynasty = new DynastyRecord(UUID.randomUUID(), realmId, name, founderId, gameTime);
        data.putDynasty(dynasty);
        data.addEvent(HistoricalEvent.of(
                gameTime,
                HistoricalEvent.Type.DYNASTY_FOUNDED,
                founder.settlementId(),
                "A dynasty was founded by a durable citizen identity.",
                founderId
        ));
        return dynasty;
    }

    public static boolean recordSuccession(
            UUID dynastyId,
            UUID successorId,
            long gameTime,
            CalbeRoSavedData data
    ) {
        return recordSuccession(dynastyId, successorId, gameTime, data, false);
    }

    public static boolean recordSuccession(
            UUID dynastyId,
            UUID successorId,
            long gameTime,
            CalbeRoSavedData data,
            boolean diagnosticOverride
    ) {
        if (!diagnosticOverride && !CoreFeaturePolicy.longTermCultureEnabled()) {
            return false;
        }
        DynastyRecord dynasty = data.dynasties().get(dynastyId);
        CitizenData successor = data.citizens().get(successorId);
        // The realm is looked up only when the dynasty exists, because dynasty.realmId() would
        // throw on null.
        RealmData realm = dynasty == null ? null : data.realms().get(dynasty.realmId());
        if (dynasty == null
                || successor == null
                || successor.deceased()
                || realm == null
                || successor.settlementId() == null
                || !realm.settlements().contains(successor.settlementId())) {
            return false;
        }
        // The current ruler cannot succeed again, so repeating the call for the ruler returns
        // false.
        if (successorId.equals(dynasty.rulerId())) {
            return false;
        }
        // The successor must descend from an existing dynasty member.
        UUID parentOne = successor.parentOneId();
        UUID parentTwo = successor.parentTwoId();
        // Either parent being a member is enough, and null parents are skipped; for example,
        // parentOne a member and parentTwo null passes.
        boolean verifiedParent = parentOne != null && dynasty.members().contains(parentOne)
                || parentTwo != null && dynasty.members().contains(parentTwo);
        // Short-circuiting means succeed runs only for a verified descendant, and a false result
        // from it also rejects the succession.
        if (!verifiedParent || !dynasty.succeed(successorId, gameTime)) {
            return false;
        }
        data.addEvent(HistoricalEvent.of(
                gameTime,
                HistoricalEvent.Type.DYNASTIC_SUCCESSION,
                successor.settlementId(),
                "A verified descendant succeeded within a dynasty.",
                successorId
        ));
        // The dynasty was changed in place by succeed rather than put again, so the data is marked
        // changed here.
        data.changed();
        return true;
    }

    public static ChronicleEntry recordChronicle(
            UUID realmId,
            UUID settlementId,
            UUID sourceEventId,
            String summary,
            long gameTime,
            CalbeRoSavedData data
    ) {
        return recordChronicle(realmId, settlementId, sourceEventId, summary, gameTime, data, false);
    }

    public static ChronicleEntry recordChronicle(
            UUID realmId,
            UUID settlementId,
            UUID sourceEventId,
            String summary,
            long gameTime,
            CalbeRoSavedData data,
            boolean diagnosticOverride
    ) {
        if (!diagnosticOverride && !CoreFeaturePolicy.longTermCultureEnabled()) {
            return null;
        }
        HistoricalEvent source = event(sourceEventId, data);
        // Realm and settlement are each optional, but any given id must exist, a given settlement
        // must match the event's settlement and belong to a given realm, the summary must be
        // non-blank, the cap must not be reached, and each source event may be chronicled once;
        // the realm get cannot return null because an unknown realm id was already rejected.
        if (source == null
                || realmId != null && !data.realms().containsKey(realmId)
                || settlementId != null && !data.settlements().containsKey(settlementId)
                || source.settlementId() != null
                && settlementId != null
                && !source.settlementId().equals(settlementId)
                || realmId != null
                && settlementId != null
                && !data.realms().get(realmId).settlements().contains(settlementId)
                || summary == null
                || summary.isBlank()
                || data.chronicleEntries().size() >= MAX_CHRONICLE_ENTRIES
                || data.chronicleEntries().values().stream()
                .anyMatch(value -> value.sourceEventId().equals(sourceEventId))) {
            return null;
        }
        ChronicleEntry entry = new ChronicleEntry(
                UUID.randomUUID(),
                realmId,
                settlementId,
                sourceEventId,
                summary,
                gameTime
        );
        data.putChronicleEntry(entry);
        // The logged event carries the settlement id as given, which may be null.
        data.addEvent(HistoricalEvent.of(
                gameTime,
                HistoricalEvent.Type.CHRONICLE_RECORDED,
                settlementId,
                "A chronicle indexed recorded event " + sourceEventId + "."
        ));
        return entry;
    }

    public static void tick(MinecraftServer server, CalbeRoSavedData data) {
        if (!CoreFeaturePolicy.longTermCultureEnabled()) {
            return;
        }
        // Only overworld time drives both schedules.
        long gameTime = server.overworld().getGameTime();
        if (gameTime % 20L == 0L) {
            ChronicleService.processPending(data, gameTime);
        }
        // 600 is a multiple of 20, so on validation ticks chronicle processing runs first and
        // validation follows.
        if (gameTime % VALIDATION_INTERVAL != 0L) {
            return;
        }
        validateMonuments(server, data, gameTime);
    }

    /**
     * Returns how many monuments were checked; callers may run it outside tick.
     */
    public static int validateMonuments(
            MinecraftServer server,
            CalbeRoSavedData data,
            long gameTime
    ) {
        ArrayList<MonumentRecord> values = new ArrayList<>(data.monuments().values());
        // Sorting by id gives the same order on every pass whatever the map's iteration order, so
        // the rotating start eventually covers every monument.
        values.sort(Comparator.comparing(MonumentRecord::id));
        if (values.isEmpty()) {
            return 0;
        }
        // Check a rotating slice of the sorted monuments each interval.
        int count = Math.min(MONUMENT_BUDGET, values.size());
        // Example: with 50 monuments and pass index gameTime / 600 = 3, start is 96 mod 50 = 46
        // and the 32 checked are indices 46 to 49 then 0 to 27; with 32 or fewer monuments all are
        // checked each pass.
        int start = Math.floorMod(
                (gameTime / VALIDATION_INTERVAL) * MONUMENT_BUDGET,
                values.size()
        );
        for (int index = 0; index < count; index++) {
            MonumentRecord monument = values.get((start + index) % values.size());
            PropertyData property = data.properties().get(monument.propertyId());
            // Valid only if the property still exists, is active, is in the same settlement, keeps
            // the recorded dimension and anchor, and the anchor block is loaded and not air.
            boolean valid = property != null
                    && property.active()
                    && property.settlementId().equals(monument.settlementId())
                    && property.dimension().equals(monument.dimension())
                    && property.anchor().equals(monument.anchor())
                    && physicalPropertyExists(server, property);
            monument.validate(valid, gameTime);
        }
        if (count > 0) {
            data.changed();
        }
        return count;
    }

    /**
     * Linear search of the history list by id; a null id or no match gives null, which every
     * caller treats as a rejection.
     */
    private static HistoricalEvent event(UUID id, CalbeRoSavedData data) {
        if (id == null) {
            return null;
        }
        return data.history().stream()
                .filter(value -> value.id().equals(id))
                .findFirst()
                .orElse(null);
    }

    private static boolean physicalPropertyExists(
            MinecraftServer server,
            PropertyData property
    ) {
        // An unknown dimension or an unloaded anchor chunk counts as no building, which refuses
        // dedication and marks a monument invalid during validation.
        ServerLevel level = PropertyService.findLevel(server, property.dimension());
        return level != null
                && level.hasChunkAt(property.anchor())
                && !level.getBlockState(property.anchor()).isAir();
    }
}
