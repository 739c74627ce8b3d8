/*
 * Tracks a haul between two settlements as a CaravanShipment keyed by the action ticket that
 * performs it. register creates at most one shipment per ticket. recordPickup acts only on a
 * shipment awaiting pickup and recordDelivery only on one in transit, so they take effect only
 * when called in that order. A delivery between settlements of different realms is also reported
 * to DiplomacyService.
 */
package dev.calbero.service;

import dev.calbero.world.CaravanShipment;
import dev.calbero.world.DiplomaticTreaty;
import dev.calbero.world.HistoricalEvent;
import dev.calbero.world.CalbeRoSavedData;
import dev.calbero.world.SettlementData;

import java.util.Optional;
import java.util.UUID;

/** Registers haulers between settlements as persistent caravan shipments and records their delivery. */
public final class CaravanService {
    private CaravanService() {}

    public static CaravanShipment register(UUID actionTicketId, UUID sourceSettlementId, UUID targetSettlementId,
                                           UUID sourcePropertyId, UUID targetPropertyId, UUID carrierCitizenId,
                                           String itemId, int amount, long gameTime,
                                           CalbeRoSavedData data) {
        // Returns null for a missing ticket id, for a haul within a single settlement, or for a
        // ticket that already has a shipment. Callers must handle a null result.
        if (actionTicketId == null || sourceSettlementId.equals(targetSettlementId)) return null;
        boolean duplicate = data.caravanShipments().values().stream()
                .anyMatch(shipment -> shipment.actionTicketId().equals(actionTicketId));
        if (duplicate) return null;
        CaravanShipment shipment = new CaravanShipment(UUID.randomUUID(), actionTicketId, sourceSettlementId,
                targetSettlementId, sourcePropertyId, targetPropertyId, carrierCitizenId, itemId, amount, gameTime);
        data.putCaravanShipment(shipment);
        data.addEvent(HistoricalEvent.of(gameTime, HistoricalEvent.Type.CARAVAN_REGISTERED, sourceSettlementId,
                "A physical caravan registered " + amount + "x " + itemId
                        + " for settlement " + targetSettlementId + ".", carrierCitizenId));
        return shipment;
    }

    public static void recordPickup(UUID actionTicketId, int carriedAmount, long gameTime, CalbeRoSavedData data) {
        find(actionTicketId, data).ifPresent(shipment -> {
            // A pickup in any other status is ignored, so repeated pickup calls for the same
            // ticket change nothing.
            if (shipment.status() == CaravanShipment.Status.AWAITING_PICKUP) {
                shipment.pickedUp(carriedAmount, gameTime);
                data.changed();
            }
        });
    }

    public static void recordDelivery(UUID actionTicketId, long gameTime, CalbeRoSavedData data) {
        find(actionTicketId, data).ifPresent(shipment -> {
            // Delivery is recorded only from IN_TRANSIT, so a shipment that was never picked up,
            // or was already delivered, is left unchanged.
            if (shipment.status() != CaravanShipment.Status.IN_TRANSIT) return;
            shipment.delivered(gameTime);
            data.changed();
            UUID sourceRealm = realmOf(shipment.sourceSettlementId(), data);
            UUID targetRealm = realmOf(shipment.targetSettlementId(), data);
            // Needs both settlements to exist and belong to realms, and the realms must differ.
            // Trade within one realm produces no diplomatic event.
            if (sourceRealm != null && targetRealm != null && !sourceRealm.equals(targetRealm)) {
                DiplomacyService.recordEvent(sourceRealm, targetRealm,
                        DiplomaticTreaty.EventKind.CARAVAN_DELIVERED, shipment.targetSettlementId(),
                        shipment.carrierCitizenId(), gameTime, data);
            }
        });
    }

    private static Optional<CaravanShipment> find(UUID actionTicketId, CalbeRoSavedData data) {
        return data.caravanShipments().values().stream()
                .filter(shipment -> shipment.actionTicketId().equals(actionTicketId))
                .findFirst();
    }

    private static UUID realmOf(UUID settlementId, CalbeRoSavedData data) {
        // Null when the settlement is unknown, or when it has no realm id.
        return data.settlements().containsKey(settlementId)
                ? data.settlements().get(settlementId).realmId() : null;
    }
}
