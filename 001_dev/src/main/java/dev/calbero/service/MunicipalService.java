/*
 * Every 600 game ticks, this compares each settlement's supply of public services against a demand
 * worked out from its population and state, then feeds the results into its municipal plan. tick
 * checks the overworld game time and calls assess for every settlement, then marks the saved data
 * changed once. assess adds up the capacity of active properties, built infrastructure links and
 * active institutions, and passes demand and supply for each service to MunicipalPlan.assess. It
 * then calls finishAssessment and only after that reads gaps and the most critical service back,
 * using them to shift urban priorities, request bread production and record history events.
 */
package dev.calbero.service;

import dev.calbero.world.HistoricalEvent;
import dev.calbero.world.InfrastructureLink;
import dev.calbero.world.InstitutionData;
import dev.calbero.world.CalbeRoSavedData;
import dev.calbero.world.MunicipalPlan;
import dev.calbero.world.PropertyData;
import dev.calbero.world.SettlementData;

import net.minecraft.server.MinecraftServer;

/** Periodically assesses settlement public services against demand and adapts urban priorities to the gaps. */
public final class MunicipalService {
    /**
     * HISTORY_INTERVAL is eight times INTERVAL, so the periodic history check in assess falls on
     * every eighth assessment tick.
     */
    private static final long INTERVAL = 600, HISTORY_INTERVAL = 4_800;

    private MunicipalService() {
    }

    public static void tick(MinecraftServer server, CalbeRoSavedData data) {
        long now = server.overworld().getGameTime();
        // Assessment runs only on ticks that are exact multiples of INTERVAL, such as 600 or 1200;
        // every other tick returns at once.
        if (now % INTERVAL != 0) return;
        for (SettlementData settlement : data.settlements().values()) assess(settlement, now, data);
        // Marked changed once per assessment tick, even when there are no settlements.
        data.changed();
    }

    private static void assess(SettlementData settlement, long gameTime, CalbeRoSavedData data) {
        MunicipalPlan plan = settlement.municipalPlan();
        // Captured before this round's assess calls so the end of the method can tell whether the
        // most critical service changed.
        MunicipalPlan.Service previous = plan.mostCriticalService();
        // An empty settlement counts as one citizen, so per-capita demands never drop to zero.
        int population = Math.max(1, settlement.citizens().size());
        // Each capacity sum looks up the settlement's property ids, skipping ids with no record
        // and inactive properties; homes and residential buildings both count as housing.
        double housing = settlement.properties().stream().map(data.properties()::get)
                .filter(p -> p != null && p.active()).filter(p -> p.type() == PropertyData.Type.HOME || p.type() == PropertyData.Type.RESIDENTIAL_BUILDING)
                .mapToInt(PropertyData::capacity).sum();
        double storage = settlement.properties().stream().map(data.properties()::get)
                .filter(p -> p != null && p.active() && p.type() == PropertyData.Type.WAREHOUSE).mapToInt(PropertyData::capacity).sum();
        double civic = settlement.properties().stream().map(data.properties()::get)
                .filter(p -> p != null && p.active() && p.type() == PropertyData.Type.CIVIC_BUILDING).mapToInt(PropertyData::capacity).sum();
        // Only civic buildings of kind SCHOOL or UNIVERSITY count here; those buildings were
        // already counted in civic, so one university adds to civic, education and research.
        double education = settlement.properties().stream().map(data.properties()::get).filter(p -> p != null && p.active() && p.type() == PropertyData.Type.CIVIC_BUILDING)
                .filter(p -> "SCHOOL".equals(p.buildingKind()) || "UNIVERSITY".equals(p.buildingKind())).mapToInt(PropertyData::capacity).sum();
        // Each known technology adds 2, so a university of capacity 10 plus 3 knowledge entries
        // gives 16.
        double research = settlement.properties().stream().map(data.properties()::get).filter(p -> p != null && p.active() && p.type() == PropertyData.Type.CIVIC_BUILDING && "UNIVERSITY".equals(p.buildingKind())).mapToInt(PropertyData::capacity).sum()
                + settlement.technologyState().knowledge().size() * 2;
        // Each guard in the defense plan adds 2 on top of military facility capacity.
        double security = settlement.properties().stream().map(data.properties()::get)
                .filter(p -> p != null && p.active() && p.type() == PropertyData.Type.MILITARY_FACILITY).mapToInt(PropertyData::capacity).sum() + settlement.defensePlan().guards().size() * 2;
        // Each built link belonging to this settlement counts 1 plus its quality, so two links of
        // quality 0.5 give 3.0.
        double roads = data.infrastructureLinks().values().stream()
                .filter(l -> l.settlementId().equals(settlement.id()) && l.status() == InfrastructureLink.Status.BUILT)
                .mapToDouble(l -> 1 + l.quality()).sum();
        double health = institutionCapacity(settlement, InstitutionData.Type.CLINIC, data);
        double fire = institutionCapacity(settlement, InstitutionData.Type.FIRE_STATION, data);
        double post = institutionCapacity(settlement, InstitutionData.Type.POST_OFFICE, data);
        double justice = institutionCapacity(settlement, InstitutionData.Type.COURT, data);
        // Only these four item ids count as food; ids absent from the observed stock add 0.
        long food = settlement.observedStock().getOrDefault("minecraft:bread", 0L) + settlement.observedStock().getOrDefault("minecraft:carrot", 0L)
                + settlement.observedStock().getOrDefault("minecraft:potato", 0L) + settlement.observedStock().getOrDefault("minecraft:baked_potato", 0L);
        // Only a stored Boolean true doubles per-capita need from 4 to 8; for 10 citizens that is
        // 40 or 80.
        double foodNeed = population * (Boolean.TRUE.equals(settlement.laws().getOrDefault("public_granary", false)) ? 8 : 4);
        plan.assess(MunicipalPlan.Service.HOUSING, population, housing);
        plan.assess(MunicipalPlan.Service.FOOD_RESERVE, foodNeed, food);
        // Demand floors keep logistics at 2 or more; 20 citizens with 3 trade entries give 20/5 +
        // 3 = 7.
        plan.assess(MunicipalPlan.Service.LOGISTICS, Math.max(2, population / 5.0 + settlement.tradeVolume().size()), storage);
        plan.assess(MunicipalPlan.Service.ROADS, Math.max(1, settlement.urbanPlan().districts().size() * 0.8), roads);
        // Remembered threat raises safety demand by one unit per 12 of threatMemory.
        plan.assess(MunicipalPlan.Service.PUBLIC_SAFETY, Math.max(1, population / 8.0 + settlement.defensePlan().threatMemory() / 12.0), security);
        plan.assess(MunicipalPlan.Service.CIVIC_ADMINISTRATION, Math.max(1, population / 12.0 + settlement.developmentLevel() * 0.5), civic);
        plan.assess(MunicipalPlan.Service.EDUCATION, Math.max(1, population / 5.0), education);
        plan.assess(MunicipalPlan.Service.HEALTHCARE, Math.max(1, population / 7.0), health);
        plan.assess(MunicipalPlan.Service.FIRE_RESPONSE, Math.max(1, population / 9.0), fire);
        plan.assess(MunicipalPlan.Service.POSTAL, Math.max(1, population / 10.0), post);
        plan.assess(MunicipalPlan.Service.JUSTICE, Math.max(1, population / 14.0), justice);
        plan.assess(MunicipalPlan.Service.RESEARCH, Math.max(1, settlement.developmentLevel() * 1.5), research);
        plan.finishAssessment(gameTime);
        // Each priority moves by the service gap times a weight, and these adjustments repeat on
        // every assessment.
        settlement.urbanPlan().adaptPriority("housing", plan.gap(MunicipalPlan.Service.HOUSING) * 0.02);
        settlement.urbanPlan().adaptPriority("industry", plan.gap(MunicipalPlan.Service.LOGISTICS) * 0.01);
        settlement.urbanPlan().adaptPriority("roads", plan.gap(MunicipalPlan.Service.ROADS) * 0.02);
        settlement.urbanPlan().adaptPriority("defense", plan.gap(MunicipalPlan.Service.PUBLIC_SAFETY) * 0.018);
        settlement.urbanPlan().adaptPriority("civic", plan.gap(MunicipalPlan.Service.CIVIC_ADMINISTRATION) * 0.02);
        // civic is adjusted twice per round: once for administration and once for the weighted sum
        // of six other services.
        settlement.urbanPlan().adaptPriority("civic", plan.gap(MunicipalPlan.Service.EDUCATION) * 0.012 + plan.gap(MunicipalPlan.Service.RESEARCH) * 0.01
                + plan.gap(MunicipalPlan.Service.HEALTHCARE) * 0.01 + plan.gap(MunicipalPlan.Service.FIRE_RESPONSE) * 0.01
                + plan.gap(MunicipalPlan.Service.POSTAL) * 0.008 + plan.gap(MunicipalPlan.Service.JUSTICE) * 0.008);
        // When the food gap exceeds 0.20, bread is requested at the larger of 3 per citizen and
        // current bread plus population; 10 citizens holding 25 bread give max(30, 35) = 35.
        if (plan.gap(MunicipalPlan.Service.FOOD_RESERVE) > 0.20) {
            long need = Math.max(population * 3L, settlement.observedStock().getOrDefault("minecraft:bread", 0L) + population);
            ProductionService.upsertNeed(settlement, "minecraft:bread", need, settlement.observedStock().getOrDefault("minecraft:bread", 0L), 88, gameTime, data);
        }
        // An event is logged when the top gap changed during this call or on every eighth
        // assessment; FOOD_RESERVE is written as "food reserve".
        if (plan.mostCriticalService() != previous || gameTime % HISTORY_INTERVAL == 0) {
            data.addEvent(HistoricalEvent.of(gameTime, HistoricalEvent.Type.CIVIC_SERVICE_ASSESSED, settlement.id(),
                    settlement.name() + " assessed public services; greatest current gap=" + plan.mostCriticalService().name().toLowerCase().replace('_', ' ') + "."));
        }
    }

    /**
     * Sums the capacity of the properties behind this settlement's active institutions of the
     * given type, skipping missing or inactive properties; it returns 0 when none match.
     */
    private static double institutionCapacity(SettlementData settlement, InstitutionData.Type type, CalbeRoSavedData data) {
        return data.institutions().values().stream().filter(i -> i.active() && i.settlementId().equals(settlement.id()) && i.type() == type)
                .map(i -> data.properties().get(i.propertyId())).filter(p -> p != null && p.active()).mapToInt(PropertyData::capacity).sum();
    }
}
