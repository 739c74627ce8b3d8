/*
 * Keeps settlement information records in the saved data and lets them spread only through
 * physical presence. A citizen can publish a record only if their villager is loaded and belongs
 * to the target settlement. Public news also requires the villager to stand near an active post
 * office or court. Records pass between citizens only when both villagers are loaded within three
 * blocks of each other, and each publication and transfer is logged as a historical event. The
 * store is capped. The periodic tick and every publish evict the oldest records that no pending
 * postal delivery still references.
 */
package dev.calbero.service;

import dev.calbero.world.CitizenData;
import dev.calbero.world.HistoricalEvent;
import dev.calbero.world.InformationRecord;
import dev.calbero.world.InstitutionData;
import dev.calbero.world.CalbeRoSavedData;
import dev.calbero.world.PostalDelivery;
import dev.calbero.world.PropertyData;

import java.util.Comparator;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.Villager;

public final class InformationService {
    /**
     * Squared distance, so the contact range is three blocks without taking a square root.
     */
    private static final double CONTACT_DISTANCE_SQR = 9.0;
    /**
     * Capacity of the record store; trimToCapacity evicts records until the count drops below
     * this.
     */
    private static final int MAX_RECORDS = 4096;

    private InformationService() {
    }

    public static void tick(MinecraftServer server, CalbeRoSavedData data) {
        // Trimming runs only once every 1200 overworld ticks.
        if (server.overworld().getGameTime() % 1200L != 0L) {
            return;
        }
        trimToCapacity(data);
    }

    public static InformationRecord publish(ServerLevel level,
                                            UUID settlementId,
                                            UUID sourceCitizenId,
                                            InformationRecord.Type type,
                                            String content,
                                            CalbeRoSavedData data) {
        CitizenData source = data.citizens().get(sourceCitizenId);
        Villager sourceEntity = CitizenEntityService.findLoaded(level, source);
        // Rejects unknown citizens, citizens whose villager is not loaded in this level, and
        // citizens of a different settlement.
        if (source == null || sourceEntity == null || !settlementId.equals(source.settlementId())) {
            return null;
        }
        if (type == InformationRecord.Type.PUBLIC_NEWS
                && !atPublishingInstitution(sourceEntity, settlementId, data)) {
            return null;
        }
        // Trimming before inserting keeps the store at or below MAX_RECORDS after the put. If
        // every record is protected by a pending delivery, nothing is published.
        if (!trimToCapacity(data)) {
            return null;
        }
        // Null content becomes an empty string, and longer content is cut to its first 512
        // characters; a 600-character message keeps characters 0 to 511.
        InformationRecord record = new InformationRecord(
                UUID.randomUUID(),
                settlementId,
                type,
                sourceCitizenId,
                content == null ? "" : content.substring(0, Math.min(512, content.length())),
                level.getGameTime());
        data.putInformationRecord(record);
        data.addEvent(HistoricalEvent.of(
                level.getGameTime(),
                HistoricalEvent.Type.INFORMATION_PUBLISHED,
                settlementId,
                "Information was published from a physically present source.",
                sourceCitizenId));
        return record;
    }

    public static int shareAllByContact(ServerLevel level,
                                        CitizenData source,
                                        CitizenData target,
                                        CalbeRoSavedData data) {
        if (!physicalContact(level, source, target)) {
            return 0;
        }
        int shared = 0;
        for (InformationRecord record : data.informationRecords().values()) {
            // At most 32 records are handed over per contact; which ones depends on the map's
            // iteration order.
            if (shared >= 32) {
                break;
            }
            // Only records the source carries and the target does not yet carry are candidates.
            if (!record.knows(source.citizenId()) || record.knows(target.citizenId())) {
                continue;
            }
            // addCarrier reporting true is taken as a new carrier, so only real additions are
            // counted and logged.
            if (record.addCarrier(target.citizenId())) {
                shared++;
                data.addEvent(HistoricalEvent.of(
                        level.getGameTime(),
                        HistoricalEvent.Type.INFORMATION_TRANSMITTED,
                        record.settlementId(),
                        "Information passed through a verified physical contact.",
                        source.citizenId(),
                        target.citizenId()));
            }
        }
        // Saved data is marked dirty only when at least one record actually moved.
        if (shared > 0) {
            data.changed();
        }
        return shared;
    }

    public static boolean shareByContact(ServerLevel level,
                                         UUID informationId,
                                         CitizenData source,
                                         CitizenData target,
                                         CalbeRoSavedData data) {
        InformationRecord record = data.informationRecords().get(informationId);
        // A null source is checked as knows(null) here. physicalContact then rejects the null
        // source anyway.
        if (record == null
                || !record.knows(source == null ? null : source.citizenId())
                || !physicalContact(level, source, target)) {
            return false;
        }
        boolean added = record.addCarrier(target.citizenId());
        if (added) {
            data.addEvent(HistoricalEvent.of(
                    level.getGameTime(),
                    HistoricalEvent.Type.INFORMATION_TRANSMITTED,
                    record.settlementId(),
                    "Information passed through a verified physical contact.",
                    source.citizenId(),
                    target.citizenId()));
            data.changed();
        }
        // Returns true also when the target already carried the record, so callers learn whether
        // the target knows it now, not whether this call added it.
        return added || record.knows(target.citizenId());
    }

    private static boolean physicalContact(ServerLevel level, CitizenData source, CitizenData target) {
        // A citizen cannot be in contact with itself, so self-transfers always fail.
        if (source == null || target == null || source.citizenId().equals(target.citizenId())) {
            return false;
        }
        Villager sourceEntity = CitizenEntityService.findLoaded(level, source);
        Villager targetEntity = CitizenEntityService.findLoaded(level, target);
        return sourceEntity != null
                && targetEntity != null
                && sourceEntity.distanceToSqr(targetEntity) <= CONTACT_DISTANCE_SQR;
    }

    private static boolean atPublishingInstitution(Villager source,
                                                   UUID settlementId,
                                                   CalbeRoSavedData data) {
        for (InstitutionData institution : data.institutions().values()) {
            // Because && binds tighter than ||, the last two conditions together skip institutions
            // that are neither a post office nor a court.
            if (!institution.active()
                    || !institution.settlementId().equals(settlementId)
                    || institution.type() != InstitutionData.Type.POST_OFFICE
                    && institution.type() != InstitutionData.Type.COURT) {
                continue;
            }
            PropertyData property = data.properties().get(institution.propertyId());
            // 36.0 is a squared distance: the villager's block must be within six blocks of the
            // institution property's anchor.
            if (property != null && source.blockPosition().distSqr(property.anchor()) <= 36.0) {
                return true;
            }
        }
        return false;
    }

    private static boolean trimToCapacity(CalbeRoSavedData data) {
        boolean changed = false;
        // Each pass removes one record and re-scans all records against all postal deliveries, so
        // cost grows with both counts.
        while (data.informationRecords().size() >= MAX_RECORDS) {
            // Candidates exclude any record referenced by a delivery that is neither DELIVERED nor
            // CANCELLED. Among the rest, the smallest createdAt is evicted.
            InformationRecord oldest = data.informationRecords().values().stream()
                    .filter(record -> data.postalDeliveries().values().stream()
                            .noneMatch(delivery -> delivery.informationId().equals(record.id())
                                    && delivery.status() != PostalDelivery.Status.DELIVERED
                                    && delivery.status() != PostalDelivery.Status.CANCELLED))
                    .min(Comparator.comparingLong(InformationRecord::createdAt))
                    .orElse(null);
            // When every remaining record is protected, trimming gives up and reports failure.
            if (oldest == null) {
                return false;
            }
            data.informationRecords().remove(oldest.id());
            changed = true;
        }
        if (changed) {
            data.changed();
        }
        return true;
    }
}
