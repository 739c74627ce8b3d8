/*
 * Every INTERVAL overworld ticks, each settlement keeps or picks a warehouse as its treasury and
 * has its budget categories nudged by municipal service gaps. Citizens owing positive arrears who
 * carry emeralds then get a pay-tax action aimed at the treasury anchor. The emeralds are not
 * taken here; recordPhysicalTaxPayment is the separate entry that books a completed deposit in the
 * settlement ledger and the payer's own economy.
 */
package dev.calbero.service;

import dev.calbero.world.ActionTicket;
import dev.calbero.world.CitizenData;
import dev.calbero.world.HistoricalEvent;
import dev.calbero.world.CalbeRoSavedData;
import dev.calbero.world.MunicipalPlan;
import dev.calbero.world.PropertyData;
import dev.calbero.world.SettlementData;

import java.util.Comparator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;

/** Evolves budgets from municipal needs and executes only physical Minecraft item tax payments. */
public final class FiscalService {
    /**
     * Ticks between fiscal passes; tick acts only when overworld game time is an exact multiple of
     * this.
     */
    private static final long INTERVAL = 600L;

    private FiscalService() {
    }

    public static void tick(MinecraftServer server, CalbeRoSavedData world) {
        long now = server.overworld().getGameTime();
        if (now % INTERVAL != 0L) {
            return;
        }
        for (SettlementData settlement : world.settlements().values()) {
            PropertyData treasury = ensureTreasury(settlement, world, now);
            // The budget is adapted even when no treasury exists, while tax tickets and
            // markAssessed need both a treasury and a loaded level.
            adaptBudget(settlement);
            if (treasury == null) {
                continue;
            }
            ServerLevel level = PropertyService.findLevel(server, settlement.dimension());
            if (level == null) {
                continue;
            }
            for (Map.Entry<UUID, Integer> arrears : settlement.fiscalLedger().taxArrears().entrySet()) {
                if (arrears.getValue() <= 0) {
                    continue;
                }
                CitizenData citizen = world.citizens().get(arrears.getKey());
                // Only citizens with an empty action queue get a ticket, so a tax ticket is never
                // stacked on other queued work, including an earlier tax ticket still waiting.
                if (citizen == null || citizen.deceased() || !citizen.pendingActions().isEmpty()) {
                    continue;
                }
                Villager entity = CitizenEntityService.findLoaded(level, citizen);
                if (entity == null) {
                    continue;
                }
                int carried = count(entity.getInventory(), "minecraft:emerald");
                // The ticket is capped at the emeralds carried. For example, arrears of 12 with 5
                // carried give a ticket for 5, and carrying none skips the citizen. Arrears are
                // not reduced here.
                int amount = Math.min(arrears.getValue(), carried);
                if (amount <= 0) {
                    continue;
                }
                citizen.pendingActions().addLast(ActionTicket.payTax(treasury.anchor(), settlement.id(), amount, now));
            }
            settlement.fiscalLedger().markAssessed(now);
        }
        world.changed();
    }

    /**
     * Keeps the current treasury while it is still an active warehouse. Otherwise it picks a
     * warehouse, preferring civic-linked ones first and then the smallest squared distance to the
     * settlement center. It logs an event only when a new one is designated and returns null if no
     * warehouse exists.
     */
    private static PropertyData ensureTreasury(SettlementData settlement, CalbeRoSavedData world, long now) {
        PropertyData current = settlement.fiscalLedger().treasuryPropertyId() == null ? null
                : world.properties().get(settlement.fiscalLedger().treasuryPropertyId());
        if (current != null && current.active() && current.type() == PropertyData.Type.WAREHOUSE) {
            return current;
        }
        PropertyData candidate = StorageService.warehouses(settlement, world).stream()
                .min(Comparator.comparingInt((PropertyData property) -> isCivicLinked(property, world) ? 0 : 1)
                        .thenComparingDouble(property -> property.anchor().distSqr(settlement.center())))
                .orElse(null);
        if (candidate != null) {
            settlement.fiscalLedger().setTreasuryPropertyId(candidate.id());
            world.addEvent(HistoricalEvent.of(now, HistoricalEvent.Type.TREASURY_DESIGNATED, settlement.id(),
                    settlement.name() + " designated the real container at " + candidate.anchor()
                            + " as its public emerald treasury."));
        }
        return candidate;
    }

    /**
     * A warehouse is civic-linked when it has a source project id and some active civic building
     * shares that same id.
     */
    private static boolean isCivicLinked(PropertyData warehouse, CalbeRoSavedData world) {
        if (warehouse.sourceProjectId() == null) {
            return false;
        }
        return world.properties().values().stream().anyMatch(property -> property.active()
                && property.type() == PropertyData.Type.CIVIC_BUILDING
                && warehouse.sourceProjectId().equals(property.sourceProjectId()));
    }

    /**
     * Passes each service's plan gap, scaled by a fixed factor per category, to the ledger; for
     * example, a food reserve gap of 20 gives 20 * 0.015 = 0.3.
     */
    private static void adaptBudget(SettlementData settlement) {
        MunicipalPlan plan = settlement.municipalPlan();
        settlement.fiscalLedger().adaptBudget("food", plan.gap(MunicipalPlan.Service.FOOD_RESERVE) * 0.015);
        settlement.fiscalLedger().adaptBudget("housing", plan.gap(MunicipalPlan.Service.HOUSING) * 0.012);
        settlement.fiscalLedger().adaptBudget("roads", plan.gap(MunicipalPlan.Service.ROADS) * 0.012);
        settlement.fiscalLedger().adaptBudget("security", plan.gap(MunicipalPlan.Service.PUBLIC_SAFETY) * 0.012);
        settlement.fiscalLedger().adaptBudget("administration", plan.gap(MunicipalPlan.Service.CIVIC_ADMINISTRATION) * 0.010);
        settlement.fiscalLedger().adaptBudget("education", plan.gap(MunicipalPlan.Service.EDUCATION) * 0.012);
        settlement.fiscalLedger().adaptBudget("healthcare", plan.gap(MunicipalPlan.Service.HEALTHCARE) * 0.012);
        settlement.fiscalLedger().adaptBudget("fire_response", plan.gap(MunicipalPlan.Service.FIRE_RESPONSE) * 0.012);
        settlement.fiscalLedger().adaptBudget("postal", plan.gap(MunicipalPlan.Service.POSTAL) * 0.010);
        settlement.fiscalLedger().adaptBudget("justice", plan.gap(MunicipalPlan.Service.JUSTICE) * 0.010);
        settlement.fiscalLedger().adaptBudget("research", plan.gap(MunicipalPlan.Service.RESEARCH) * 0.010);
    }

    /** Records a physical emerald tax payment in the settlement ledger and the payer's personal economy. */
    public static void recordPhysicalTaxPayment(UUID settlementId, UUID citizenId, int emeralds, long now, CalbeRoSavedData world) {
        SettlementData settlement = world.settlements().get(settlementId);
        // Unknown settlements and zero or negative amounts are ignored. A missing payer still
        // credits the ledger and logs the event, only the personal record is skipped.
        if (settlement == null || emeralds <= 0) {
            return;
        }
        settlement.fiscalLedger().recordPhysicalTaxPayment(citizenId, emeralds);
        CitizenData payer = world.citizens().get(citizenId);
        if (payer != null) {
            payer.personalEconomy().recordTaxPayment(emeralds);
        }
        world.addEvent(HistoricalEvent.of(now, HistoricalEvent.Type.TAX_PAID, settlement.id(),
                "A citizen physically deposited " + emeralds + " emerald tax items into the civic treasury.", citizenId));
        world.changed();
    }

    /**
     * Sums stack counts across every slot whose registry key string equals itemId exactly, for
     * example "minecraft:emerald".
     */
    private static int count(SimpleContainer container, String itemId) {
        int total = 0;
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack stack = container.getItem(i);
            if (!stack.isEmpty() && BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().equals(itemId)) {
                total += stack.getCount();
            }
        }
        return total;
    }
}
