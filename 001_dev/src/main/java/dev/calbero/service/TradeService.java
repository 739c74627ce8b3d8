/*
 * Every 1200 ticks, starts at most one trade haul between settlements. It scans ordered pairs of
 * distinct settlements in the same dimension whose centers lie within 384 blocks and picks the
 * best-valued export for each pair. A pair is used only if it has a loaded source warehouse
 * holding that amount, a loaded destination warehouse and an idle loaded carrier. The first pair
 * that passes queues a haul ticket on the carrier, registers a caravan, sets a trade goal,
 * practises the trade skill, records traffic and logs a history event, and then the tick returns.
 */
package dev.calbero.service;

import dev.calbero.world.ActionTicket;
import dev.calbero.world.CitizenData;
import dev.calbero.world.HistoricalEvent;
import dev.calbero.world.CalbeRoSavedData;
import dev.calbero.world.ProductionNeed;
import dev.calbero.world.PropertyData;
import dev.calbero.world.SettlementData;
import dev.calbero.world.SkillProfile;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;

public final class TradeService {
    /**
     * A squared distance, compared against distSqr between the two settlement centers.
     */
    private static final double MAX_ROUTE_DISTANCE_SQ = 384.0 * 384.0;
    /**
     * The upper bound on items moved in a single haul.
     */
    private static final int MAX_BATCH = 24;

    private TradeService() {
    }

    public static void tick(MinecraftServer server, CalbeRoSavedData data) {
        long time = server.overworld().getGameTime();
        if (time % 1200 != 0) {
            return;
        }
        // The snapshot keeps both loops over a fixed list. Because the tick returns after the
        // first haul, pairs earlier in map iteration order take priority.
        List<SettlementData> settlements = List.copyOf(data.settlements().values());
        for (SettlementData source : settlements) {
            for (SettlementData target : settlements) {
                if (source == target || !source.dimension().equals(target.dimension())
                        || source.center().distSqr(target.center()) > MAX_ROUTE_DISTANCE_SQ) {
                    continue;
                }
                TradeCandidate candidate = findExport(source, target);
                if (candidate == null) {
                    continue;
                }
                PropertyData sourceWarehouse = loadedWarehouseWith(server, source, data, candidate.itemId(), candidate.amount());
                PropertyData destinationWarehouse = loadedWarehouse(server, target, data);
                CitizenData carrier = bestIdleCarrier(server, source, data);
                // Any missing warehouse or carrier skips only this pair, and the loop tries the
                // next target.
                if (sourceWarehouse == null || destinationWarehouse == null || carrier == null) {
                    continue;
                }
                ActionTicket ticket = ActionTicket.interSettlementHaul(sourceWarehouse.anchor(), destinationWarehouse.anchor(),
                        target.id(), candidate.itemId(), candidate.amount(), time);
                carrier.pendingActions().addLast(ticket);
                CaravanService.register(ticket.id(), source.id(), target.id(), sourceWarehouse.id(), destinationWarehouse.id(),
                        carrier.citizenId(), candidate.itemId(), candidate.amount(), time, data);
                carrier.mind().setCurrentGoal("trade:" + candidate.itemId(), time);
                LearningService.practice(carrier, SkillProfile.Skill.TRADE, 3.0, null, time, data);
                InfrastructureService.recordSettlementTraffic(source.id(), time, data);
                data.addEvent(HistoricalEvent.of(time, HistoricalEvent.Type.TRADE_ROUTE_STARTED, source.id(),
                        carrier.displayName() + " departed with " + candidate.amount() + "x " + candidate.itemId()
                                + " for " + target.name() + ".", carrier.citizenId()));
                data.changed();
                // Returns after one haul, so at most one haul starts per 1200-tick pass.
                return;
            }
        }
    }

    private static TradeCandidate findExport(SettlementData source, SettlementData target) {
        // Candidate items are anything the source has observed in stock plus anything the target
        // needs or prices; the set removes duplicates.
        java.util.Set<String> itemIds = new HashSet<>(source.observedStock().keySet());
        itemIds.addAll(target.needs().keySet());
        itemIds.addAll(target.priceIndex().keySet());
        return itemIds.stream()
                .map(itemId -> candidate(source, target, itemId))
                .filter(java.util.Objects::nonNull)
                .max(Comparator.comparingDouble(TradeCandidate::value))
                .orElse(null);
    }

    /**
     * Example: source stock 40 with 5 citizens gives reserve max(8, 10) = 10 and surplus 30.
     * Target stock 6 with no need gives desired max(8, 12) = 12 and shortage 6. The amount is
     * min(24, 30, 6) = 6. Prices of 1.5 at the target and 1.0 at the source give an advantage of
     * 0.5, so the value is 6 × (1 + 0.2 + 0.5) = 10.2.
     */
    private static TradeCandidate candidate(SettlementData source, SettlementData target, String itemId) {
        long sourceStock = source.observedStock().getOrDefault(itemId, 0L);
        long targetStock = target.observedStock().getOrDefault(itemId, 0L);
        ProductionNeed need = target.needs().get(itemId);
        long desired = need == null ? Math.max(8, targetStock * 2) : need.desiredAmount();
        long targetShortage = Math.max(0L, desired - targetStock);
        long sourceReserve = Math.max(8L, source.citizens().size() * 2L);
        long sourceSurplus = Math.max(0L, sourceStock - sourceReserve);
        // Requires a positive shortage and a surplus above 4; the shortage is 0 once target stock
        // reaches the desired amount.
        if (targetShortage <= 0 || sourceSurplus <= 4) {
            return null;
        }
        int amount = (int) Math.max(1L, Math.min(MAX_BATCH, Math.min(sourceSurplus, targetShortage)));
        double priceAdvantage = target.priceIndex().getOrDefault(itemId, 1.0)
                - source.priceIndex().getOrDefault(itemId, 1.0);
        // A need priority of 50 contributes 0.5. A negative price advantage counts as 0, so the
        // value never falls below amount × (1 + priority).
        double priority = need == null ? 0.2 : need.priority() / 100.0;
        return new TradeCandidate(itemId, amount, amount * (1.0 + priority + Math.max(0.0, priceAdvantage)));
    }

    /**
     * Returns the first warehouse, in anchor order, that is loaded and holds at least the amount.
     */
    private static PropertyData loadedWarehouseWith(MinecraftServer server,
                                                    SettlementData settlement,
                                                    CalbeRoSavedData data,
                                                    String itemId,
                                                    int amount) {
        for (PropertyData warehouse : StorageService.warehouses(settlement, data)) {
            Container container = StorageService.loadedContainer(server, warehouse);
            if (container != null && StorageService.count(container, itemId) >= amount) {
                return warehouse;
            }
        }
        return null;
    }

    /**
     * Returns the first loaded warehouse in anchor order; its free space is not checked.
     */
    private static PropertyData loadedWarehouse(MinecraftServer server, SettlementData settlement, CalbeRoSavedData data) {
        return StorageService.warehouses(settlement, data).stream()
                .filter(warehouse -> StorageService.loadedContainer(server, warehouse) != null)
                .findFirst()
                .orElse(null);
    }

    /**
     * Candidates are settlement members that have a record, an empty queue, no queued
     * inter-settlement trade context and a loaded entity. The highest score wins: trade × 2 +
     * logistics + trade goal weight × 2 + initiative + worker logistics affinity.
     */
    private static CitizenData bestIdleCarrier(MinecraftServer server, SettlementData settlement, CalbeRoSavedData data) {
        ServerLevel level = PropertyService.findLevel(server, settlement.dimension());
        if (level == null) {
            return null;
        }
        return settlement.citizens().stream()
                .map(data.citizens()::get)
                .filter(citizen -> citizen != null && citizen.pendingActions().isEmpty()
                        && !citizen.hasQueuedContext("intersettlement_trade"))
                .filter(citizen -> CitizenEntityService.findLoaded(level, citizen) != null)
                .max(Comparator.comparingDouble(citizen -> citizen.skills().level(SkillProfile.Skill.TRADE) * 2.0
                        + citizen.skills().level(SkillProfile.Skill.LOGISTICS)
                        + citizen.mind().goalWeight("trade") * 2.0
                        + citizen.mind().initiative()
                        + EnterpriseService.workerLogisticsAffinity(citizen, data)))
                .orElse(null);
    }

    /**
     * value only ranks the candidates inside findExport; amount is what the ticket carries.
     */
    private record TradeCandidate(String itemId, int amount, double value) {
    }
}
