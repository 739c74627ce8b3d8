/*
 * Every 200 ticks, rebuilds each settlement's observed stock from the inventories of loaded
 * citizen villagers and from loaded warehouse containers. It then derives a per-item price index
 * from that stock and from trade volume, which decays each pass. recordPlayerTrade adds to trade
 * volume between passes, moves emerald payments into the villager's inventory and credits the
 * citizen's income.
 */
package dev.calbero.service;

import dev.calbero.world.CitizenData;
import dev.calbero.world.HistoricalEvent;
import dev.calbero.world.CalbeRoSavedData;
import dev.calbero.world.PropertyData;
import dev.calbero.world.SettlementData;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;

public final class EconomyService {
    private EconomyService() {}

    public static void tick(MinecraftServer server, CalbeRoSavedData data) {
        long gameTime = server.overworld().getGameTime();
        if (gameTime % 200L != 0L) return;
        Map<UUID, Map<String, Long>> observedBySettlement = new HashMap<>();
        // Each citizen is looked up in every level, and stock is added only where findLoaded
        // returns an entity.
        for (ServerLevel level : server.getAllLevels()) {
            for (CitizenData citizen : data.citizens().values()) {
                if (citizen.settlementId() == null) continue;
                Villager villager = CitizenEntityService.findLoaded(level, citizen);
                if (villager == null) continue;
                addContainerStock(observedBySettlement.computeIfAbsent(citizen.settlementId(), ignored -> new HashMap<>()), villager.getInventory());
            }
        }
        for (SettlementData settlement : data.settlements().values()) {
            // computeIfAbsent gives every settlement a map, even one with no loaded citizens, so
            // warehouse stock has somewhere to go.
            Map<String, Long> observed = observedBySettlement.computeIfAbsent(settlement.id(), ignored -> new HashMap<>());
            for (PropertyData warehouse : StorageService.warehouses(settlement, data)) {
                Container container = StorageService.loadedContainer(server, warehouse);
                if (container == null) continue;
                addContainerStock(observed, container);
            }
        }
        for (SettlementData settlement : data.settlements().values()) {
            Map<String, Long> observed = observedBySettlement.getOrDefault(settlement.id(), Map.of());
            // Observed stock is replaced wholesale, so unseen items drop out, but priceIndex
            // entries are never cleared and keep their last value.
            settlement.observedStock().clear();
            settlement.observedStock().putAll(observed);
            for (String itemId : unionKeys(observed, settlement.tradeVolume())) {
                long stock = observed.getOrDefault(itemId, 0L);
                long demand = settlement.tradeVolume().getOrDefault(itemId, 0L);
                // Price rises with recent trade volume and falls with observed stock, clamped to [0.25, 8].
                double index = Math.max(0.25D, Math.min(8.0D, (1.0D + demand) / (1.0D + stock / 8.0D)));
                settlement.priceIndex().put(itemId, index);
            }
            // Volume decays 10% per pass with integer division: 25 becomes 22, and any value of 1
            // drops to 0.
            settlement.tradeVolume().replaceAll((item, value) -> Math.max(0L, value * 9L / 10L));
        }
        data.changed();
    }

    public static void recordPlayerTrade(Villager villager, MerchantOffer offer,
                                         CalbeRoSavedData data) {
        CitizenData citizen = CitizenEntityService.citizenForEntity(villager, data);
        if (citizen == null || citizen.settlementId() == null) return;
        SettlementData settlement = data.settlements().get(citizen.settlementId());
        if (settlement == null) return;
        ItemStack result = offer.getResult();
        String itemId = BuiltInRegistries.ITEM.getKey(result.getItem()).toString();
        // Volume counts the items the player received, not what they paid.
        settlement.tradeVolume().merge(itemId, (long) result.getCount(), Long::sum);
        // Both cost slots are checked; a missing or non-emerald cost contributes 0.
        int emeraldsRetained = materializeEmeraldPayment(villager, offer.getCostA())
                + materializeEmeraldPayment(villager, offer.getCostB());
        if (emeraldsRetained > 0) citizen.personalEconomy().recordIncome(emeraldsRetained);
        data.addEvent(HistoricalEvent.of(villager.level().getGameTime(), HistoricalEvent.Type.PLAYER_TRADE,
                settlement.id(), "Physical player trade completed: " + result.getCount() + "x " + itemId
                + (emeraldsRetained > 0 ? "; merchant retained " + emeraldsRetained + " emeralds" : ""),
                citizen.citizenId()));
        data.changed();
    }

    private static int materializeEmeraldPayment(Villager villager, ItemStack payment) {
        if (payment == null || payment.isEmpty() || !payment.is(Items.EMERALD)) return 0;
        // A copy is inserted so the offer's stack is untouched; only what fits is counted, e.g. 12
        // paid with 4 left over gives 8.
        ItemStack remainder = villager.getInventory().addItem(payment.copy());
        return payment.getCount() - remainder.getCount();
    }

    private static void addContainerStock(Map<String, Long> target, Container container) {
        // Sums the counts of every non-empty slot under the item's registry id string.
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            ItemStack stack = container.getItem(slot);
            if (stack.isEmpty()) continue;
            String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
            target.merge(id, (long) stack.getCount(), Long::sum);
        }
    }

    /**
     * Builds a new set so neither map is modified.
     */
    private static Set<String> unionKeys(Map<String, Long> first, Map<String, Long> second) {
        HashSet<String> keys = new HashSet<>(first.keySet());
        keys.addAll(second.keySet());
        return keys;
    }
}
