/*
 * Drives settlement growth from a periodic server tick. Every 400 game ticks each settlement's
 * material needs are refreshed, its prosperity, development level and plan priorities are
 * recomputed, and, if several gates pass, a planning ticket is queued on its best idle, loaded
 * citizen. completePlanning is the second half: it scores every project kind, reuses or founds a
 * district, generates a project and feeds skill practice, heuristics and style changes back into
 * the planner and the plan. All state lives in CalbeRoSavedData, and the
 * "development_plan:<settlement id>" context string ties a queued ticket to the check that blocks
 * a second one.
 */
package dev.calbero.service;

import dev.calbero.world.ActionTicket;
import dev.calbero.world.CitizenData;
import dev.calbero.world.ConstructionProject;
import dev.calbero.world.HistoricalEvent;
import dev.calbero.world.InfrastructureLink;
import dev.calbero.world.CalbeRoSavedData;
import dev.calbero.world.MunicipalPlan;
import dev.calbero.world.PropertyData;
import dev.calbero.world.SettlementData;
import dev.calbero.world.SkillProfile;
import dev.calbero.world.UrbanPlan;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

public final class DevelopmentService {
    /**
     * Game ticks between assessment passes, which is 20 seconds at Minecraft's 20 ticks per
     * second.
     */
    private static final long ASSESS_INTERVAL = 400L;
    /**
     * Minimum game ticks since the plan was last marked planned before a new session may start.
     * Because the check only runs on multiples of 400, the real wait is between 1800 and 2199
     * ticks.
     */
    private static final long PLAN_COOLDOWN = 1800L;

    /**
     * Holds only static methods and is never instantiated.
     */
    private DevelopmentService() {
    }

    public static void tick(MinecraftServer server, CalbeRoSavedData data) {
        // The overworld clock is used for every settlement, whatever its dimension, so all
        // settlements are assessed on the same tick.
        long now = server.overworld().getGameTime();
        // Runs only when game time is an exact multiple of 400, for example at 400, 800 and 1200.
        if (now % ASSESS_INTERVAL != 0) {
            return;
        }
        for (SettlementData settlement : data.settlements().values()) {
            assessNeeds(settlement, data, now);
            updateDevelopment(settlement, data, now);
            // Three gates must all pass: the cooldown has elapsed, the open project count is below
            // 1 + level / 3 (integer division: levels 1-2 allow 1, levels 3-5 allow 2, level 6
            // allows 3), and no citizen already holds this settlement's planning ticket.
            if (now - settlement.urbanPlan().lastPlannedAt() >= PLAN_COOLDOWN
                    && activeProjects(settlement, data) < Math.max(1, 1 + settlement.developmentLevel() / 3)
                    && !hasPlanningSession(settlement, data)) {
                ServerLevel level = PropertyService.findLevel(server, settlement.dimension());
                // Planning needs the settlement center's chunk loaded; needs and development were
                // already updated above, so skipping here only delays planning.
                if (level == null || !level.hasChunkAt(settlement.center())) continue;
                CitizenData planner = bestLoadedPlanner(level, settlement, data);
                if (planner != null) {
                    // Session length drops by 8 per urban-planning level and 4 per architecture
                    // level, floored at 100. For example, planning 10 and architecture 5 give 360
                    // - 80 - 20 = 260 ticks, while planning 30 would give 120.
                    int ticks = Math.max(100, 360 - planner.skills().level(SkillProfile.Skill.URBAN_PLANNING) * 8
                            - planner.skills().level(SkillProfile.Skill.ARCHITECTURE) * 4);
                    // This context string is exactly what hasPlanningSession searches for, so the
                    // ticket blocks further sessions for this settlement while it stays queued.
                    planner.pendingActions().addLast(ActionTicket.planDevelopment(settlement.center(), ticks, now,
                            "development_plan:" + settlement.id()));
                    planner.mind().setCurrentGoal("plan_settlement_growth", now);
                    data.addEvent(HistoricalEvent.of(now, HistoricalEvent.Type.PLANNING_STARTED, settlement.id(),
                            planner.displayName() + " began a physical planning session for the next settlement development.",
                            planner.citizenId()));
                    // Marks the saved data dirty so the queued ticket and the event persist.
                    data.changed();
                }
            }
        }
    }

    /**
     * Returns without effect if the planner is null, has no settlement, or names a settlement that
     * is not in the data. The steps run in a fixed order: choose a kind, pick a district, generate
     * the project, restart the cooldown, then apply learning and style feedback.
     */
    public static void completePlanning(ServerLevel level, CitizenData planner, CalbeRoSavedData data) {
        if (planner == null || planner.settlementId() == null) return;
        SettlementData settlement = data.settlements().get(planner.settlementId());
        if (settlement == null) return;
        long now = level.getGameTime();
        PlanningChoice choice = chooseNextProject(settlement, planner, data);
        // The district must exist before generation, because the generator receives it as the
        // build location.
        UrbanPlan.District district = districtFor(settlement, choice.districtType(), now, data);
        UUID projectId = ProceduralArchitectureService.generate(level, settlement, district, choice.kind(),
                planner, now, data);
        // Restarts the PLAN_COOLDOWN window that tick checks.
        settlement.urbanPlan().markPlanned(now);
        settlement.markDeveloped(now);
        adaptStyleFromPlanner(settlement, planner, choice);
        // Practice grows with the chosen raw score: a score of 2 gives 26 planning and 12
        // architecture. A negative score, possible for the offset kinds, reduces both amounts.
        LearningService.practice(planner, SkillProfile.Skill.URBAN_PLANNING, 18.0 + choice.score() * 4.0, null, now, data);
        LearningService.practice(planner, SkillProfile.Skill.ARCHITECTURE, 8.0 + choice.score() * 2.0, null, now, data);
        // chooseNextProject adds this "planned:KIND" heuristic to the kind's score, so each
        // completed plan makes the same planner a little more likely to pick that kind again.
        planner.mind().reinforceHeuristic("planned:" + choice.kind().name(), 0.06);
        planner.mind().setCurrentGoal("develop:" + choice.kind().name().toLowerCase(), now);
        data.addEvent(HistoricalEvent.of(now, HistoricalEvent.Type.CITY_PLAN_CREATED, settlement.id(),
                planner.displayName() + " independently planned "
                        + choice.kind().name().toLowerCase().replace('_', ' ')
                        + " in the " + district.type().name().toLowerCase() + " district; project="
                        + projectId + '.', planner.citizenId()));
        data.changed();
    }

    /**
     * Turns settlement state into pressures, builds a raw score per project kind, and picks the
     * kind whose raw score plus planner heuristic plus personality bias is highest.
     */
    private static PlanningChoice chooseNextProject(SettlementData settlement, CitizenData planner,
                                                    CalbeRoSavedData data) {
        // Floored at 1 so the per-capita ratios below never divide by zero.
        int pop = Math.max(1, settlement.citizens().size());
        // Housing is measured in summed capacity of active homes and residential buildings.
        // Property ids that do not resolve are dropped by the null filter.
        long homes = settlement.properties().stream().map(data.properties()::get)
                .filter(p -> p != null && p.active() && (p.type() == PropertyData.Type.HOME
                        || p.type() == PropertyData.Type.RESIDENTIAL_BUILDING))
                .mapToLong(PropertyData::capacity).sum();
        // Work capacity sums six workplace-like property types.
        long work = settlement.properties().stream().map(data.properties()::get)
                .filter(p -> p != null && p.active() && (p.type() == PropertyData.Type.WORKPLACE
                        || p.type() == PropertyData.Type.PRODUCTION_STATION
                        || p.type() == PropertyData.Type.COMMERCIAL_BUILDING
                        || p.type() == PropertyData.Type.INDUSTRIAL_BUILDING
                        || p.type() == PropertyData.Type.CIVIC_BUILDING
                        || p.type() == PropertyData.Type.MILITARY_FACILITY))
                .mapToLong(PropertyData::capacity).sum();
        // Warehouses, schools and universities are counted by number, not capacity.
        long warehouses = settlement.properties().stream().map(data.properties()::get)
                .filter(p -> p != null && p.active() && p.type() == PropertyData.Type.WAREHOUSE).count();
        long schools = settlement.properties().stream().map(data.properties()::get)
                .filter(p -> p != null && p.active() && p.type() == PropertyData.Type.CIVIC_BUILDING
                        && "SCHOOL".equals(p.buildingKind())).count();
        long universities = settlement.properties().stream().map(data.properties()::get)
                .filter(p -> p != null && p.active() && p.type() == PropertyData.Type.CIVIC_BUILDING
                        && "UNIVERSITY".equals(p.buildingKind())).count();
        // The share of citizens without housing, from 0 to 1. With 10 citizens and capacity 6 this
        // gives 0.4; capacity at or above population gives 0.
        double housePressure = Math.max(0, pop - homes) / (double) pop;
        // One sixth per unmet need plus 0.35 times the unemployed share, capped at 2. With 3 unmet
        // needs, 10 citizens and work capacity 4: 0.5 + 0.6 * 0.35 = 0.71.
        double workPressure = Math.min(2.0, settlement.needs().values().stream()
                .filter(n -> n.missingAmount() > 0).count() / 6.0 + Math.max(0, pop - work) / (double) pop * 0.35);
        // Is 1.5 with no warehouse; otherwise 0.2 per warehouse short of one per ten citizens. For
        // example, 40 citizens with 2 warehouses give (4 - 2) * 0.2 = 0.4.
        double warehousePressure = warehouses == 0 ? 1.5 : Math.max(0, pop / 10.0 - warehouses) * 0.2;
        // Total trade volume over 128, capped at 1.5; a volume of 64 gives 0.5.
        double tradePressure = Math.min(1.5, settlement.tradeVolume().values().stream()
                .mapToLong(Long::longValue).sum() / 128.0);
        // Shortfall against one school per 12 citizens plus the education service gap. For
        // example, 30 citizens with 1 school give 1.5 before the gap.
        double schoolPressure = Math.max(0, pop / 12.0 - schools)
                + settlement.municipalPlan().gap(MunicipalPlan.Service.EDUCATION);
        // Shortfall against one university per four development levels plus the research gap.
        // Level 8 with none gives 2 before the gap.
        double universityPressure = Math.max(0, settlement.developmentLevel() / 4.0 - universities)
                + settlement.municipalPlan().gap(MunicipalPlan.Service.RESEARCH);
        double densityPressure = settlement.urbanPlan().architecture("density");
        double verticalPressure = settlement.urbanPlan().architecture("verticality");
        double defensePressure = settlement.urbanPlan().architecture("defense");
        int architecture = planner.skills().level(SkillProfile.Skill.ARCHITECTURE);
        int engineering = planner.skills().level(SkillProfile.Skill.ENGINEERING);
        int fortification = planner.skills().level(SkillProfile.Skill.FORTIFICATION);
        int planning = planner.skills().level(SkillProfile.Skill.URBAN_PLANNING);
        // Insertion order matters: on equal totals, Stream.max keeps the entry met first, so
        // earlier kinds such as HOUSE win ties.
        Map<ConstructionProject.Kind, Double> candidates = new LinkedHashMap<>();
        candidates.put(ConstructionProject.Kind.HOUSE, housePressure * 2.2 + settlement.urbanPlan().priority("housing"));
        candidates.put(ConstructionProject.Kind.ROW_HOUSE,
                housePressure * 2.0 + densityPressure * 0.8 + architecture * 0.03);
        candidates.put(ConstructionProject.Kind.MULTIFAMILY_HOUSE,
                housePressure * 2.2 + densityPressure + verticalPressure * 0.5 + architecture * 0.04);
        candidates.put(ConstructionProject.Kind.WAREHOUSE, warehousePressure * 2.0
                + settlement.urbanPlan().priority("industry") * 0.5);
        candidates.put(ConstructionProject.Kind.WORKSHOP, workPressure * 1.8
                + settlement.urbanPlan().priority("industry"));
        candidates.put(ConstructionProject.Kind.INDUSTRIAL_BUILDING,
                workPressure * 2.0 + planning * 0.025);
        candidates.put(ConstructionProject.Kind.MARKET, tradePressure * 1.5
                + settlement.urbanPlan().priority("trade"));
        candidates.put(ConstructionProject.Kind.COMMERCIAL_BUILDING, tradePressure * 1.8 + densityPressure * 0.4);
        // Roads have no pressure term and grow 0.14 for every existing district.
        candidates.put(ConstructionProject.Kind.ROAD, settlement.urbanPlan().priority("roads")
                + settlement.urbanPlan().districts().size() * 0.14);
        candidates.put(ConstructionProject.Kind.WATCHTOWER,
                settlement.urbanPlan().priority("defense") + defensePressure + fortification * 0.04);
        candidates.put(ConstructionProject.Kind.WALL,
                settlement.urbanPlan().priority("defense") + defensePressure * 1.2 + engineering * 0.03);
        candidates.put(ConstructionProject.Kind.CIVIC_BUILDING,
                settlement.developmentLevel() * 0.1 + planning * 0.04
                        + settlement.urbanPlan().priority("civic") * 1.5);
        candidates.put(ConstructionProject.Kind.SCHOOL,
                schoolPressure * 1.9 + planner.skills().level(SkillProfile.Skill.RESEARCH) * 0.03
                        + settlement.fiscalLedger().budgetPriorities().getOrDefault("education", 0.0) * 2.0);
        // The -0.8 offset keeps universities behind schools unless research pressure, skill or
        // budget is clearly present.
        candidates.put(ConstructionProject.Kind.UNIVERSITY,
                universityPressure * 1.8 + planner.skills().level(SkillProfile.Skill.RESEARCH) * 0.05
                        + settlement.technologyState().knowledge().size() * 0.025
                        + settlement.fiscalLedger().budgetPriorities().getOrDefault("research", 0.0) * 2.0 - 0.8);
        candidates.put(ConstructionProject.Kind.CLINIC,
                settlement.municipalPlan().gap(MunicipalPlan.Service.HEALTHCARE) * 2.2
                        + settlement.fiscalLedger().budgetPriorities().getOrDefault("healthcare", 0.0) * 2.0);
        candidates.put(ConstructionProject.Kind.FIRE_STATION,
                settlement.municipalPlan().gap(MunicipalPlan.Service.FIRE_RESPONSE) * 2.1
                        + settlement.fiscalLedger().budgetPriorities().getOrDefault("fire_response", 0.0) * 2.0);
        candidates.put(ConstructionProject.Kind.POST_OFFICE,
                settlement.municipalPlan().gap(MunicipalPlan.Service.POSTAL) * 1.9
                        + settlement.fiscalLedger().budgetPriorities().getOrDefault("postal", 0.0) * 2.0);
        candidates.put(ConstructionProject.Kind.COURTHOUSE,
                settlement.municipalPlan().gap(MunicipalPlan.Service.JUSTICE) * 1.9
                        + settlement.fiscalLedger().budgetPriorities().getOrDefault("justice", 0.0) * 2.0);
        candidates.put(ConstructionProject.Kind.MIXED_USE_BLOCK,
                densityPressure + verticalPressure + tradePressure * 0.4 + architecture * 0.04);
        // The -2.2 offset makes high-rises rare. For example, verticality 0.5, density 0.5,
        // architecture 10, planning 10 and prosperity 20 give 1.1 + 0.6 + 0.8 + 0.5 + 0.4 - 2.2 =
        // 1.2.
        candidates.put(ConstructionProject.Kind.HIGH_RISE,
                verticalPressure * 2.2 + densityPressure * 1.2 + architecture * 0.08
                        + planning * 0.05 + settlement.prosperity() * 0.02 - 2.2);
        // Keeps (-1.4) and castles (-3.0) likewise need strong defense pressure, fortification and
        // development before they can outrank cheaper kinds.
        candidates.put(ConstructionProject.Kind.KEEP,
                defensePressure * 1.8 + fortification * 0.08 + engineering * 0.05
                        + settlement.developmentLevel() * 0.1 - 1.4);
        candidates.put(ConstructionProject.Kind.CASTLE,
                defensePressure * 2.4 + fortification * 0.1 + engineering * 0.08
                        + settlement.prosperity() * 0.025 + settlement.developmentLevel() * 0.12 - 3.0);
        // The ranking adds the planner's learned heuristic and personality bias, so two planners
        // in the same settlement can choose different kinds.
        ConstructionProject.Kind kind = candidates.entrySet().stream()
                .max(Comparator.comparingDouble(entry -> entry.getValue()
                        + planner.mind().heuristic("planned:" + entry.getKey().name())
                        + personalityBias(planner, entry.getKey())))
                .map(Map.Entry::getKey)
                .orElse(ConstructionProject.Kind.HOUSE);
        // The returned score is the raw candidate value without heuristic or bias; it scales
        // practice in completePlanning.
        double score = candidates.getOrDefault(kind, 1.0);
        return new PlanningChoice(kind, districtType(kind), score);
    }

    /**
     * Weights the planner's traits by project group. WATCHTOWER, CIVIC_BUILDING and the housing,
     * workshop, market and mixed-use kinds all fall to the small default bias.
     */
    private static double personalityBias(CitizenData planner, ConstructionProject.Kind kind) {
        double visionary = planner.mind().initiative();
        double longTerm = planner.mind().longTermThinking();
        double risk = planner.mind().riskTolerance();
        return switch (kind) {
            case HIGH_RISE, CASTLE, KEEP -> visionary * 0.35 + risk * 0.3 + longTerm * 0.35;
            case ROAD, WALL, WAREHOUSE, INDUSTRIAL_BUILDING ->
                    longTerm * 0.35 + planner.mind().cooperation() * 0.25;
            case SCHOOL, UNIVERSITY, CLINIC, FIRE_STATION, POST_OFFICE, COURTHOUSE ->
                    longTerm * 0.5 + planner.skills().curiosity() * 0.4 + planner.mind().cooperation() * 0.2;
            default -> visionary * 0.15 + planner.mind().cooperation() * 0.15;
        };
    }

    /**
     * ROAD and any other unlisted kind map to EXPANSION, which makes districtFor found a new
     * district every time.
     */
    private static UrbanPlan.DistrictType districtType(ConstructionProject.Kind kind) {
        return switch (kind) {
            case HOUSE, ROW_HOUSE, MULTIFAMILY_HOUSE, HIGH_RISE -> UrbanPlan.DistrictType.RESIDENTIAL;
            case WORKSHOP, INDUSTRIAL_BUILDING -> UrbanPlan.DistrictType.INDUSTRIAL;
            case WAREHOUSE -> UrbanPlan.DistrictType.LOGISTICS;
            case MARKET, COMMERCIAL_BUILDING -> UrbanPlan.DistrictType.COMMERCIAL;
            case MIXED_USE_BLOCK -> UrbanPlan.DistrictType.MIXED_USE;
            case SCHOOL, UNIVERSITY, CLINIC, FIRE_STATION, POST_OFFICE, COURTHOUSE,
                    CIVIC_BUILDING -> UrbanPlan.DistrictType.CIVIC;
            case WALL, WATCHTOWER, GATEHOUSE, CASTLE, KEEP -> UrbanPlan.DistrictType.MILITARY;
            default -> UrbanPlan.DistrictType.EXPANSION;
        };
    }

    /**
     * Reuses the existing district of the wanted type that lies nearest the settlement center and
     * reinforces it by 0.03. EXPANSION never reuses a district, and a missing type also founds a
     * new one.
     */
    private static UrbanPlan.District districtFor(SettlementData settlement,
                                                  UrbanPlan.DistrictType type,
                                                  long now, CalbeRoSavedData data) {
        UrbanPlan.District existing = settlement.urbanPlan().districts().stream()
                .filter(d -> d.type() == type)
                .min(Comparator.comparingDouble(d -> d.center().distSqr(settlement.center())))
                .orElse(null);
        if (existing != null && type != UrbanPlan.DistrictType.EXPANSION) {
            existing.reinforce(0.03);
            return existing;
        }
        int generation = settlement.urbanPlan().planningGeneration();
        // Distance from the center grows 3 per planning generation from 16, capped at influence
        // radius minus 4, with 14 as the floor that wins over the cap. Generation 2 with radius 60
        // gives min(56, 22) = 22.
        int ring = Math.max(14, Math.min(settlement.influenceRadius() - 4,
                16 + generation * 3));
        // Each district type starts at a different compass sector and shifts one sector per
        // generation; floorMod keeps the index in 0..7.
        int sector = Math.floorMod(type.ordinal() * 3 + generation, 8);
        // Eight compass directions around the settlement center.
        int[][] sectors = {{1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}, {0, -1}, {1, -1}};
        // Diagonal sectors apply the ring on both axes, so they land farther out. Ring 20 in
        // sector 1 gives offset (20, 0, 20), about 28 blocks away.
        int dx = sectors[sector][0] * ring;
        int dz = sectors[sector][1] * ring;
        BlockPos center = settlement.center().offset(dx, 0, dz);
        // The third argument grows by 2 per development level, so level 3 gives 18.
        UrbanPlan.District created = settlement.urbanPlan().addDistrict(type, center,
                12 + settlement.developmentLevel() * 2, 0.5, now);
        data.addEvent(HistoricalEvent.of(now, HistoricalEvent.Type.DISTRICT_FOUNDED, settlement.id(),
                settlement.name() + " founded a new " + type.name().toLowerCase()
                        + " district at " + center + '.'));
        return created;
    }

    /**
     * Records three groups of needs with fixed priorities: bread at 90, unplaced construction
     * materials at 72, and base goods at 55.
     */
    private static void assessNeeds(SettlementData settlement, CalbeRoSavedData data, long now) {
        int pop = Math.max(1, settlement.citizens().size());
        // Eight bread per citizen with a floor of 24, so 2 citizens give 24 and 5 give 40.
        long foodTarget = Math.max(24, pop * 8L);
        long food = settlement.observedStock().getOrDefault("minecraft:bread", 0L);
        ProductionService.upsertNeed(settlement, "minecraft:bread", foodTarget, food, 90, now, data);
        Map<String, Long> blocks = new LinkedHashMap<>();
        // Counts one unit per unplaced block, by material, across this settlement's projects that
        // are neither complete nor cancelled.
        for (ConstructionProject project : data.constructionProjects().values()) {
            if (!project.settlementId().equals(settlement.id())
                    || project.status() == ConstructionProject.Status.COMPLETE) continue;
            if (project.status() == ConstructionProject.Status.CANCELLED) continue;
            for (ConstructionProject.PlannedBlock block : project.blocks()) {
                if (!block.placed()) blocks.merge(block.materialItemId(), 1L, Long::sum);
            }
        }
        // Each material's target equals its outstanding block count, compared with observed stock.
        blocks.forEach((item, amount) -> ProductionService.upsertNeed(settlement, item, amount,
                settlement.observedStock().getOrDefault(item, 0L), 72, now, data));
        String[] baseItems = {"minecraft:wheat", "minecraft:oak_planks", "minecraft:cobblestone",
                "minecraft:iron_ingot", "minecraft:paper", "minecraft:glass_bottle", "minecraft:water_bucket"};
        // Weights line up with baseItems index by index. The target is weight times population
        // with a floor of 8, so 3 citizens need 24 cobblestone but only 8 iron ingots.
        long[] weights = {4, 6, 8, 1, 2, 1, 1};
        for (int i = 0; i < baseItems.length; i++) {
            long target = Math.max(8, weights[i] * pop);
            ProductionService.upsertNeed(settlement, baseItems[i], target,
                    settlement.observedStock().getOrDefault(baseItems[i], 0L), 55, now, data);
        }
        // Removes only needs that are fully met, untouched for over 6000 ticks (five minutes) and
        // below priority 70. Needs stored at 70 or higher are never removed here.
        settlement.needs().entrySet().removeIf(entry -> entry.getValue().missingAmount() == 0
                && now - entry.getValue().updatedAt() > 20 * 300L
                && entry.getValue().priority() < 70);
    }

    /**
     * Recomputes prosperity and development level, then nudges plan priorities and architecture
     * weights, which chooseNextProject later reads.
     */
    private static void updateDevelopment(SettlementData settlement, CalbeRoSavedData data, long now) {
        // This can be 0, unlike the floored population in the other methods, which is why housing
        // pressure guards it below.
        int population = settlement.citizens().size();
        long completed = data.constructionProjects().values().stream()
                .filter(project -> project.settlementId().equals(settlement.id())
                        && project.status() == ConstructionProject.Status.COMPLETE)
                .count();
        // Each citizen's readiness is the mean of four skill levels; the average is 0 when no
        // citizen ids resolve.
        double averageReadiness = settlement.citizens().stream()
                .map(data.citizens()::get).filter(java.util.Objects::nonNull)
                .mapToDouble(citizen -> (citizen.skills().level(SkillProfile.Skill.BUILDING)
                        + citizen.skills().level(SkillProfile.Skill.CRAFTING)
                        + citizen.skills().level(SkillProfile.Skill.LOGISTICS)
                        + citizen.skills().level(SkillProfile.Skill.URBAN_PLANNING)) / 4.0)
                .average().orElse(0.0);
        double tradeActivity = settlement.tradeVolume().values().stream().mapToLong(Long::longValue).sum();
        double stockActivity = settlement.observedStock().values().stream().mapToLong(Long::longValue).sum();
        // Recomputed from scratch each pass, so prosperity can fall. Stock 1000 (log1p about
        // 6.91), no trade and 4 completed projects give about 8.31.
        double prosperity = Math.log1p(stockActivity) + Math.log1p(tradeActivity) * 1.5 + completed * 0.35;
        settlement.setProsperity(prosperity);
        // Example: 10 citizens (2 * log1p about 4.80), 4 completed (sqrt 2), readiness 5 (1.75)
        // and 2 districts (0.6) sum to 9.15; divided by 2.5 and floored that is 3, so the level is
        // 4.
        int computedLevel = 1 + (int) Math.floor((Math.log1p(population) * 2.0
                + Math.sqrt(completed) + averageReadiness * 0.35
                + settlement.urbanPlan().districts().size() * 0.3) / 2.5);
        // The level only rises here. Influence radius follows it at 48 + 12 per level, so level 4
        // gives 96.
        if (computedLevel > settlement.developmentLevel()) {
            settlement.setDevelopmentLevel(computedLevel);
            settlement.setInfluenceRadius(48 + computedLevel * 12);
            data.addEvent(HistoricalEvent.of(now, HistoricalEvent.Type.DEVELOPMENT_ADVANCED, settlement.id(),
                    settlement.name() + " organically advanced to development level " + computedLevel + '.'));
        }
        long housing = settlement.properties().stream().map(data.properties()::get)
                .filter(p -> p != null && p.active() && (p.type() == PropertyData.Type.HOME
                        || p.type() == PropertyData.Type.RESIDENTIAL_BUILDING))
                .mapToLong(PropertyData::capacity).sum();
        double housingPressure = population == 0 ? 0
                : Math.max(0, population - housing) / (double) population;
        // Housing priority rises when more than 35% of citizens lack housing and falls otherwise:
        // pressure 0.6 adds 0.01, and pressure 0 subtracts 0.014.
        settlement.urbanPlan().adaptPriority("housing", (housingPressure - 0.35) * 0.04);
        settlement.urbanPlan().adaptPriority("industry", settlement.needs().size() > 6 ? 0.02 : -0.005);
        long roadSegments = data.infrastructureLinks().values().stream()
                .filter(link -> link.settlementId().equals(settlement.id())
                        && link.status() == InfrastructureLink.Status.BUILT).count();
        // Road priority rises while districts outnumber built road links by more than one.
        settlement.urbanPlan().adaptPriority("roads",
                settlement.urbanPlan().districts().size() > roadSegments + 1 ? 0.015 : -0.002);
        // Each alert level adds 0.012. Without an alert, defense creeps up slowly above 18
        // citizens and decays slowly below that.
        settlement.urbanPlan().adaptPriority("defense",
                settlement.defensePlan().alertLevel() > 0 ? 0.012 * settlement.defensePlan().alertLevel()
                        : (population > 18 ? 0.003 : -0.001));
        settlement.urbanPlan().adaptArchitecture("density", housingPressure * 0.015);
        // Verticality gains 0.0008 per citizen beyond 20, plus a small readiness term.
        settlement.urbanPlan().adaptArchitecture("verticality",
                Math.max(0, population - 20) * 0.0008 + averageReadiness * 0.0005);
        settlement.urbanPlan().adaptArchitecture("industry", settlement.needs().size() * 0.0008);
        data.changed();
    }

    /**
     * The step grows with architecture skill and initiative: level 10 with initiative 0.5 gives
     * 0.023. Kinds not listed, such as houses and warehouses, add half of it to density.
     */
    private static void adaptStyleFromPlanner(SettlementData settlement, CitizenData planner,
                                              PlanningChoice choice) {
        double delta = planner.skills().level(SkillProfile.Skill.ARCHITECTURE) * 0.002
                + planner.mind().initiative() * 0.006;
        switch (choice.kind()) {
            case HIGH_RISE, MULTIFAMILY_HOUSE, MIXED_USE_BLOCK ->
                    settlement.urbanPlan().adaptArchitecture("verticality", delta);
            case CASTLE, KEEP, WALL, WATCHTOWER ->
                    settlement.urbanPlan().adaptArchitecture("defense", delta);
            case ROAD -> settlement.urbanPlan().adaptArchitecture("road_quality", delta);
            case INDUSTRIAL_BUILDING, WORKSHOP -> settlement.urbanPlan().adaptArchitecture("industry", delta);
            case SCHOOL, UNIVERSITY, CLINIC, FIRE_STATION, POST_OFFICE, COURTHOUSE,
                    CIVIC_BUILDING -> settlement.urbanPlan().adaptArchitecture("planning_quality", delta);
            case MARKET, COMMERCIAL_BUILDING -> settlement.urbanPlan().adaptArchitecture("commerce", delta);
            default -> settlement.urbanPlan().adaptArchitecture("density", delta * 0.5);
        }
        // The key joins kind, planning generation and the hex hash of the planner's id, so
        // repeated plans of one kind by one planner in one generation produce the same key.
        String idea = "urban:" + choice.kind().name().toLowerCase() + ":g"
                + settlement.urbanPlan().planningGeneration() + ":"
                + Integer.toHexString(planner.citizenId().hashCode());
        if (planner.mind().addIdea(idea)) {
            // Personality changes only when addIdea returns true; high-rises also add 0.003 to the
            // second argument.
            planner.mind().adaptPersonality(0.002, choice.kind() == ConstructionProject.Kind.HIGH_RISE ? 0.003 : 0,
                    0.001, 0.002);
        }
    }

    /**
     * Only PLANNED and ACTIVE projects count toward the cap in tick; finished and cancelled ones
     * free a slot.
     */
    private static int activeProjects(SettlementData settlement, CalbeRoSavedData data) {
        return (int) data.constructionProjects().values().stream()
                .filter(project -> project.settlementId().equals(settlement.id()))
                .filter(project -> project.status() == ConstructionProject.Status.PLANNED
                        || project.status() == ConstructionProject.Status.ACTIVE)
                .count();
    }

    /**
     * True when any resolvable citizen has this settlement's planning context queued.
     */
    private static boolean hasPlanningSession(SettlementData settlement, CalbeRoSavedData data) {
        String context = "development_plan:" + settlement.id();
        return settlement.citizens().stream().map(data.citizens()::get)
                .anyMatch(citizen -> citizen != null && citizen.hasQueuedContext(context));
    }

    /**
     * Only citizens with an empty action queue and a loaded entity qualify. Planning 10,
     * architecture 5, building 8, initiative 0.5 and long-term thinking 0.4 score 20 + 7.5 + 8 + 2
     * + 2 = 39.5; null means no one can plan this pass.
     */
    private static CitizenData bestLoadedPlanner(ServerLevel level, SettlementData settlement,
                                                 CalbeRoSavedData data) {
        return settlement.citizens().stream().map(data.citizens()::get)
                .filter(citizen -> citizen != null && citizen.pendingActions().isEmpty())
                .filter(citizen -> CitizenEntityService.findLoaded(level, citizen) != null)
                .max(Comparator.comparingDouble(citizen ->
                        citizen.skills().level(SkillProfile.Skill.URBAN_PLANNING) * 2.0
                                + citizen.skills().level(SkillProfile.Skill.ARCHITECTURE) * 1.5
                                + citizen.skills().level(SkillProfile.Skill.BUILDING)
                                + citizen.mind().initiative() * 4.0
                                + citizen.mind().longTermThinking() * 5.0))
                .orElse(null);
    }

    /**
     * The districtType is derived from the kind by districtType; the score is the raw candidate
     * value without bias.
     */
    private record PlanningChoice(ConstructionProject.Kind kind, UrbanPlan.DistrictType districtType, double score) {
    }
}
