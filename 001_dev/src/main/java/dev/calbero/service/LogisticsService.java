/*
 * Every 200 game ticks, checks each settlement's citizens and, for any loaded villager holding a
 * large stack, queues a deposit ticket to one warehouse whose container is loaded, then logs a
 * haul event and marks the save data changed. The warehouse is chosen once per settlement by
 * firstLoadedWarehouse, and findExcess picks the stack and amount. requestHaul queues an explicit
 * haul between two properties after checking that both share the citizen's settlement and
 * dimension. Both paths skip a citizen that already has a queued logistics action.
 */
package dev.calbero.service;

import dev.calbero.world.ActionTicket;
import dev.calbero.world.CitizenData;
import dev.calbero.world.HistoricalEvent;
import dev.calbero.world.CalbeRoSavedData;
import dev.calbero.world.PropertyData;
import dev.calbero.world.SettlementData;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;

/** Physical freight service for settlement warehouse containers. */
public final class LogisticsService {
    /**
     * Items a villager keeps for itself; they are subtracted from the stack size before
     * depositing.
     */
    private static final int PERSONAL_RESERVE = 8;
    /**
     * Stacks smaller than this are never deposited, so every chosen stack leaves at least 8 items
     * to move.
     */
    private static final int AUTO_DEPOSIT_THRESHOLD = 16;
    /**
     * Upper bound on one deposit ticket, however large the stack.
     */
    private static final int MAX_AUTO_DEPOSIT = 32;

    private LogisticsService() {}

    public static void tick(MinecraftServer server, CalbeRoSavedData data) {
        long gameTime = server.overworld().getGameTime();
        // Runs on one tick in 200, which is every 10 seconds at the normal 20 ticks per second.
        if (gameTime % 200L != 0L) return;
        for (SettlementData settlement : data.settlements().values()) {
            List<PropertyData> warehouses = StorageService.warehouses(settlement, data);
            if (warehouses.isEmpty()) continue;
            // Picked once per settlement, so all of its citizens deposit into the same warehouse
            // on a pass; with no loaded warehouse the whole settlement is skipped.
            PropertyData depositWarehouse = firstLoadedWarehouse(server, warehouses);
            if (depositWarehouse == null) continue;
            for (UUID citizenId : settlement.citizens()) {
                CitizenData citizen = data.citizens().get(citizenId);
                // Skipping citizens with three or more pending actions keeps this pass from
                // growing a long queue.
                if (citizen == null || citizen.hasQueuedLogisticsAction()
                        || citizen.pendingActions().size() >= 3) continue;
                Villager villager = CitizenEntityService.findLoaded(server, citizen);
                if (villager == null) continue;
                // Only the first qualifying slot is used, so each villager gets at most one ticket
                // per pass.
                DepositCandidate candidate = findExcess(villager.getInventory());
                if (candidate == null) continue;
                citizen.pendingActions().addLast(ActionTicket.depositToStorage(
                        depositWarehouse.anchor(), candidate.itemId(), candidate.amount(), gameTime));
                data.addEvent(HistoricalEvent.of(gameTime, HistoricalEvent.Type.HAUL_STARTED,
                        settlement.id(), citizen.displayName() + " accepted a physical storage deposit job for "
                                + candidate.amount() + "x " + candidate.itemId() + ".", citizen.citizenId()));
                data.changed();
            }
        }
    }

    /** Queues a specific item movement for the citizen between two properties of its settlement. */
    public static boolean requestHaul(CitizenData citizen, PropertyData source, PropertyData destination,
            String itemId, int amount, long assignedAt, CalbeRoSavedData data) {
        // On any failed check it returns false before touching the queue, the event log or the
        // dirty flag.
        if (citizen == null || source == null || destination == null || amount <= 0 || itemId == null
                || citizen.settlementId() == null || !citizen.settlementId().equals(source.settlementId())
                || !citizen.settlementId().equals(destination.settlementId())
                || !source.dimension().equals(destination.dimension())
                || citizen.hasQueuedLogisticsAction()) return false;
        citizen.pendingActions().addLast(ActionTicket.haulItem(
                source.anchor(), destination.anchor(), itemId, amount, assignedAt, "physical_logistics"));
        data.addEvent(HistoricalEvent.of(assignedAt, HistoricalEvent.Type.HAUL_STARTED,
                citizen.settlementId(), "Physical haul requested: "
                        + amount + "x " + itemId + " from " + source.anchor()
                        + " to " + destination.anchor() + ".", citizen.citizenId()));
        data.changed();
        return true;
    }

    /**
     * List order from StorageService.warehouses decides which warehouse is preferred.
     */
    private static PropertyData firstLoadedWarehouse(MinecraftServer server, List<PropertyData> warehouses) {
        for (PropertyData warehouse : warehouses) {
            Container container = StorageService.loadedContainer(server, warehouse);
            if (container != null) return warehouse;
        }
        return null;
    }

    private static DepositCandidate findExcess(SimpleContainer inventory) {
        // Scans slots in order; for example a 20-item stack gives min(32, 20 - 8) = 12, and a
        // 64-item stack gives min(32, 56) = 32.
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack.isEmpty() || stack.getCount() < AUTO_DEPOSIT_THRESHOLD) continue;
            int amount = Math.min(MAX_AUTO_DEPOSIT, stack.getCount() - PERSONAL_RESERVE);
            if (amount > 0) {
                // The item is stored as its registry key string, which is what the deposit ticket
                // carries.
                return new DepositCandidate(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(), amount);
            }
        }
        return null;
    }

    /**
     * Item registry id and count chosen by findExcess for one deposit ticket.
     */
    private record DepositCandidate(String itemId, int amount) {}
}
