/*
 * Advances postal deliveries every 20 ticks, and each handoff needs the villagers involved to be
 * loaded and close together. requestDelivery opens a delivery once the sender stands at an active
 * post office and paper is consumed. advanceNow then moves it from QUEUED (sender and courier meet
 * at the office) to IN_TRANSIT (the courier carries the information) to DELIVERED (the courier
 * reaches the recipient). When the parties are too far apart, move tickets are queued instead.
 * Finished deliveries are pruned after a retention period, and a static cursor spreads work across
 * passes.
 */
package dev.calbero.service;

import dev.calbero.world.ActionTicket;
import dev.calbero.world.CitizenData;
import dev.calbero.world.HistoricalEvent;
import dev.calbero.world.InformationRecord;
import dev.calbero.world.InstitutionData;
import dev.calbero.world.CalbeRoSavedData;
import dev.calbero.world.PostalDelivery;
import dev.calbero.world.PropertyData;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.Villager;

/** Moves physically carried paper between senders, post offices, carriers, and recipients. */
public final class PostalService {
    private static final long INTERVAL = 20L;
    /**
     * Handoffs need the two villagers within 4 blocks (squared distance 16).
     */
    private static final double HANDOFF_DISTANCE_SQR = 16.0D;
    /**
     * Finished deliveries stay 24000 ticks after their last progress. Unfinished ones are dropped
     * 72000 ticks after creation.
     */
    private static final long RETENTION_TICKS = 20L * 60L * 20L;
    private static final long MAX_ACTIVE_AGE_TICKS = RETENTION_TICKS * 3L;
    private static final int MAX_DELIVERIES = 4_096;
    /**
     * Number of unfinished deliveries to skip on the next pass. It lives only in memory and is
     * shared across all saved data.
     */
    private static int deliveryCursor;

    private PostalService() {
    }

    public static void tick(MinecraftServer server, CalbeRoSavedData data) {
        long now = server.overworld().getGameTime();
        if (now % INTERVAL != 0L) {
            return;
        }
        boolean changed = data.postalDeliveries().entrySet().removeIf(entry -> {
            PostalDelivery delivery = entry.getValue();
            boolean terminal = delivery.status() == PostalDelivery.Status.DELIVERED
                    || delivery.status() == PostalDelivery.Status.CANCELLED;
            return (terminal && now - delivery.lastProgressAt() > RETENTION_TICKS)
                    || (!terminal && now - delivery.createdAt() > MAX_ACTIVE_AGE_TICKS);
        });
        int processed = 0;
        int skipped = 0;
        for (PostalDelivery delivery : data.postalDeliveries().values()) {
            if (delivery.status() == PostalDelivery.Status.DELIVERED
                    || delivery.status() == PostalDelivery.Status.CANCELLED) {
                continue;
            }
            // Unfinished deliveries handled in earlier passes are skipped so that every one gets a turn.
            if (skipped < deliveryCursor) {
                skipped++;
                continue;
            }
            // After the 64th delivery has been advanced the post-increment reaches 65 on the next
            // one, which both breaks the loop and marks this pass as cut short.
            if (processed++ >= 64) {
                break;
            }
            advanceNow(server, delivery, data);
        }
        // For example, with 150 unfinished deliveries, passes handle 0–63 (cursor 64), then 64–127
        // (cursor 128), then 128–149, and the cursor returns to 0.
        deliveryCursor = processed > 64 ? deliveryCursor + 64 : 0;
        // Only pruning is marked here; advanceNow marks the data itself when a status changes.
        if (changed) {
            data.changed();
        }
    }

    /**
     * Returns null unless the sender knows the information, belongs to a settlement with an active
     * post office, is loaded within 6 blocks of its anchor, and paper can be consumed there. Null
     * is also returned once 4096 deliveries exist.
     */
    public static PostalDelivery requestDelivery(MinecraftServer server, UUID informationId, UUID senderId,
            UUID recipientId, UUID courierId, CalbeRoSavedData data) {
        InformationRecord record = data.informationRecords().get(informationId);
        CitizenData sender = data.citizens().get(senderId);
        CitizenData recipient = data.citizens().get(recipientId);
        CitizenData requestedCourier = data.citizens().get(courierId);
        if (record == null || sender == null || recipient == null || requestedCourier == null
                || !record.knows(senderId) || sender.settlementId() == null) {
            return null;
        }
        if (data.postalDeliveries().size() >= MAX_DELIVERIES) {
            return null;
        }
        InstitutionData postOffice = InstitutionService.findActive(sender.settlementId(), InstitutionData.Type.POST_OFFICE, data);
        if (postOffice == null) {
            return null;
        }
        PropertyData property = data.properties().get(postOffice.propertyId());
        ServerLevel level = property == null ? null : PropertyService.findLevel(server, property.dimension());
        Villager senderEntity = CitizenEntityService.findLoaded(level, sender);
        if (level == null || senderEntity == null || senderEntity.blockPosition().distSqr(property.anchor()) > 36.0D
                || !InstitutionService.consumePaper(level, property)) {
            return null;
        }
        PostalDelivery delivery = new PostalDelivery(UUID.randomUUID(), sender.settlementId(), informationId,
                senderId, recipientId, courierId, postOffice.id(), level.getGameTime());
        data.putPostalDelivery(delivery);
        data.addEvent(HistoricalEvent.of(level.getGameTime(), HistoricalEvent.Type.POSTAL_DELIVERY_STARTED,
                sender.settlementId(), "A physical paper dispatch entered the postal system.",
                senderId, recipientId, courierId));
        return delivery;
    }

    /**
     * Does nothing while the post office is inactive or missing or the courier is not loaded, so a
     * stalled delivery simply waits until pruning removes it.
     */
    public static void advanceNow(MinecraftServer server, PostalDelivery delivery, CalbeRoSavedData data) {
        if (delivery == null || delivery.status() == PostalDelivery.Status.DELIVERED
                || delivery.status() == PostalDelivery.Status.CANCELLED) {
            return;
        }
        InstitutionData postOffice = data.institutions().get(delivery.postOfficeId());
        PropertyData postProperty = postOffice == null ? null : data.properties().get(postOffice.propertyId());
        if (postOffice == null || !postOffice.active() || postProperty == null) {
            return;
        }
        ServerLevel level = PropertyService.findLevel(server, postProperty.dimension());
        if (level == null) {
            return;
        }
        CitizenData sender = data.citizens().get(delivery.senderId());
        CitizenData recipient = data.citizens().get(delivery.recipientId());
        CitizenData courier = data.citizens().get(delivery.courierId());
        Villager courierEntity = CitizenEntityService.findLoaded(level, courier);
        if (courierEntity == null) {
            return;
        }
        long now = level.getGameTime();
        if (delivery.status() == PostalDelivery.Status.QUEUED) {
            Villager senderEntity = CitizenEntityService.findLoaded(level, sender);
            // Both villagers must be within 6 blocks of the office anchor and within 4 blocks of
            // each other. Otherwise each is sent to the anchor and the step ends.
            if (senderEntity == null || senderEntity.blockPosition().distSqr(postProperty.anchor()) > 36.0D
                    || courierEntity.blockPosition().distSqr(postProperty.anchor()) > 36.0D
                    || courierEntity.distanceToSqr(senderEntity) > HANDOFF_DISTANCE_SQR) {
                queueMove(sender, postProperty.anchor(), now, "postal_sender:" + delivery.id());
                queueMove(courier, postProperty.anchor(), now, "postal_pickup:" + delivery.id());
                return;
            }
            InformationRecord record = data.informationRecords().get(delivery.informationId());
            // The courier becomes a carrier, or already knows the information. Either way the
            // delivery goes in transit. With no record it stays QUEUED.
            if (record != null && record.addCarrier(delivery.courierId())) {
                delivery.setStatus(PostalDelivery.Status.IN_TRANSIT, now);
                data.changed();
            } else if (record != null && record.knows(delivery.courierId())) {
                delivery.setStatus(PostalDelivery.Status.IN_TRANSIT, now);
                data.changed();
            }
            return;
        }
        Villager recipientEntity = CitizenEntityService.findLoaded(level, recipient);
        // The recipient must be loaded and in a loaded chunk; otherwise the delivery waits without
        // queuing a move.
        if (recipientEntity == null || !level.hasChunkAt(recipientEntity.blockPosition())) {
            return;
        }
        if (courierEntity.distanceToSqr(recipientEntity) <= HANDOFF_DISTANCE_SQR
                && InformationService.shareByContact(level, delivery.informationId(), courier, recipient, data)) {
            delivery.setStatus(PostalDelivery.Status.DELIVERED, now);
            data.addEvent(HistoricalEvent.of(now, HistoricalEvent.Type.POSTAL_DELIVERY_COMPLETED,
                    delivery.settlementId(), "A postal dispatch reached its recipient through physical contact.",
                    delivery.senderId(), delivery.recipientId(), delivery.courierId()));
            data.changed();
        } else {
            queueMove(courier, recipientEntity.blockPosition(), now, "postal_delivery:" + delivery.id());
        }
    }

    /**
     * A move is queued only for a citizen with no pending actions. The context string carries the
     * delivery id, so the same move is never queued twice for one delivery.
     */
    private static void queueMove(CitizenData citizen, BlockPos target, long now, String context) {
        if (citizen == null || !citizen.pendingActions().isEmpty() || citizen.hasQueuedContext(context)) {
            return;
        }
        citizen.pendingActions().addLast(ActionTicket.moveTo(target, now, context));
    }
}
