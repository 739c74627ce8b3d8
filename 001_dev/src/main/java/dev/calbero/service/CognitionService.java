/*
 * Every 600 ticks of overworld time, picks a current goal for each citizen that has a settlement
 * and a loaded villager, then may record a new idea built from the citizen's two most-practised
 * skills. chooseGoal scores eleven pressures, each the citizen's stored goal weight plus terms
 * drawn from the settlement and the citizen's skills. synthesizePersonalIdea feeds back into those
 * weights and heuristics, and it shifts the settlement's architecture when a building-related
 * skill is involved. Because the outer loop is per level, a citizen is handled once for each level
 * where findLoaded returns an entity.
 */
package dev.calbero.service;

import dev.calbero.world.CitizenData;
import dev.calbero.world.ConstructionProject;
import dev.calbero.world.HistoricalEvent;
import dev.calbero.world.InfrastructureLink;
import dev.calbero.world.CalbeRoSavedData;
import dev.calbero.world.SettlementData;
import dev.calbero.world.SkillProfile;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.Villager;

public final class CognitionService {
    private CognitionService() {
    }

    public static void tick(MinecraftServer server, CalbeRoSavedData data) {
        long now = server.overworld().getGameTime();
        // Off-interval ticks return at once and do not mark the data changed.
        if (now % 600L != 0L) return;
        for (ServerLevel level : server.getAllLevels()) {
            for (CitizenData citizen : data.citizens().values()) {
                if (citizen.settlementId() == null) continue;
                Villager entity = CitizenEntityService.findLoaded(level, citizen);
                if (entity == null) continue;
                SettlementData settlement = data.settlements().get(citizen.settlementId());
                // A settlement id with no matching record skips the citizen.
                if (settlement == null) continue;
                String goal = chooseGoal(citizen, settlement, data);
                citizen.mind().setCurrentGoal(goal, now);
                synthesizePersonalIdea(citizen, settlement, now, data);
            }
        }
        data.changed();
    }

    /**
     * The pressures map keeps insertion order, and Stream.max keeps the earlier element on an
     * exact tie, so the goal inserted first wins a tie. The "idle" fallback applies only to an
     * empty map, and this map always holds eleven entries.
     */
    private static String chooseGoal(CitizenData citizen, SettlementData settlement, CalbeRoSavedData data) {
        long bread = settlement.observedStock().getOrDefault("minecraft:bread", 0L);
        // Population is floored at 1 so the survival term never divides by zero.
        int population = Math.max(1, settlement.citizens().size());
        long activeProjects = data.constructionProjects().values().stream()
                .filter(p -> p.settlementId().equals(settlement.id()))
                .filter(p -> p.status() == ConstructionProject.Status.PLANNED || p.status() == ConstructionProject.Status.ACTIVE)
                .count();
        long openNeeds = settlement.needs().values().stream().filter(n -> n.missingAmount() > 0L).count();
        // An empty price index gives 1.0, which makes the trade price term zero.
        double priceMax = settlement.priceIndex().values().stream().mapToDouble(Double::doubleValue).max().orElse(1.0D);
        LinkedHashMap<String, Double> pressures = new LinkedHashMap<>();
        // Example: with 5 citizens and 8 bread, (20 - 8) / 5 * 0.10 adds 0.24. At 4 or more bread
        // per citizen this term is 0.
        pressures.put("survival", citizen.mind().goalWeight("survival") + Math.max(0.0D, (population * 4.0D - bread)) / population * 0.10D);
        // The needs bonus is capped at 2.0, which 17 open needs already reach (2.04).
        pressures.put("work", citizen.mind().goalWeight("work") + Math.min(2.0D, openNeeds * 0.12D));
        pressures.put("learn", citizen.mind().goalWeight("learn") + citizen.skills().curiosity() * 0.70D + citizen.skills().level(SkillProfile.Skill.RESEARCH) * 0.015D);
        pressures.put("build", citizen.mind().goalWeight("build") + activeProjects * 0.35D + citizen.skills().level(SkillProfile.Skill.BUILDING) * 0.025D);
        pressures.put("trade", citizen.mind().goalWeight("trade") + Math.max(0.0D, priceMax - 1.0D) * 0.25D + citizen.skills().level(SkillProfile.Skill.TRADE) * 0.020D);
        // Each missing relationship below four adds 0.10, so a citizen with one relationship gets
        // 0.30.
        pressures.put("social", citizen.mind().goalWeight("social") + Math.max(0, 4 - citizen.relationships().size()) * 0.10D + citizen.mind().cooperation() * 0.25D);
        pressures.put("settlement_growth", citizen.mind().goalWeight("settlement_growth") + settlement.developmentLevel() * 0.04D + citizen.mind().longTermThinking() * 0.45D + citizen.skills().level(SkillProfile.Skill.URBAN_PLANNING) * 0.030D);
        // Counts as housed only when the household record exists and has a dwelling property.
        boolean housed = citizen.householdId() != null && data.households().get(citizen.householdId()) != null && data.households().get(citizen.householdId()).dwellingPropertyId() != null;
        pressures.put("household", citizen.mind().goalWeight("household") + (housed ? 0.0D : 1.0D) + citizen.mind().cooperation() * 0.15D);
        pressures.put("enterprise", citizen.mind().goalWeight("enterprise") + (citizen.enterpriseId() == null ? 0.65D : 0.0D) + citizen.skills().level(SkillProfile.Skill.MANAGEMENT) * 0.025D);
        long builtInfra = data.infrastructureLinks().values().stream().filter(l -> l.settlementId().equals(settlement.id()) && l.status() == InfrastructureLink.Status.BUILT).count();
        // Adds 0.12 for each district beyond the number of built links. The max keeps this term at
        // zero when built links outnumber districts.
        pressures.put("infrastructure", citizen.mind().goalWeight("infrastructure") + Math.max(0L, settlement.urbanPlan().districts().size() - builtInfra) * 0.12D + citizen.skills().level(SkillProfile.Skill.INFRASTRUCTURE) * 0.020D);
        pressures.put("security", citizen.mind().goalWeight("security") + settlement.defensePlan().alertLevel() * 0.45D + citizen.skills().level(SkillProfile.Skill.SECURITY) * 0.025D);
        // The heuristic bonus affects only the comparison and is never stored in the pressures
        // map.
        return pressures.entrySet().stream().max(Comparator.comparingDouble(e -> e.getValue() + citizen.mind().heuristic("goal:" + e.getKey()))).map(Map.Entry::getKey).orElse("idle");
    }

    /**
     * Takes the two skills with the most experience. Example: levels 3 and 4 sum to 7, which
     * passes the minimum of 4 and gives grade 7 / 3 = 2, producing
     * "synthesis:<first>+<second>:g2". A higher grade yields a new idea string.
     */
    private static void synthesizePersonalIdea(CitizenData citizen, SettlementData settlement, long now, CalbeRoSavedData data) {
        ArrayList<Map.Entry<SkillProfile.Skill, Double>> ordered = new ArrayList<>(citizen.skills().experience().entrySet());
        // This sorts by experience, highest first. ArrayList.sort is stable, so equal experience
        // keeps the entry-set order.
        ordered.sort(Map.Entry.<SkillProfile.Skill, Double>comparingByValue().reversed());
        if (ordered.size() < 2) return;
        SkillProfile.Skill first = ordered.get(0).getKey();
        SkillProfile.Skill second = ordered.get(1).getKey();
        int level = citizen.skills().level(first) + citizen.skills().level(second);
        if (level < 4) return;
        int grade = level / 3;
        String idea = "synthesis:" + first.name().toLowerCase() + "+" + second.name().toLowerCase() + ":g" + grade;
        // The reinforcements and the event below happen only when addIdea returns true.
        if (!citizen.mind().addIdea(idea)) return;
        citizen.mind().reinforceHeuristic("goal:learn", 0.03D);
        citizen.mind().reinforceGoal("settlement_growth", 0.02D);
        if (isBuildingSkill(first) || isBuildingSkill(second)) {
            citizen.mind().reinforceGoal("build", 0.05D);
            // Each architecture shift is scaled by one of the citizen's mind traits.
            settlement.urbanPlan().adaptArchitecture("density", 0.004D * citizen.mind().initiative());
            settlement.urbanPlan().adaptArchitecture("verticality", 0.003D * citizen.mind().riskTolerance());
            settlement.urbanPlan().adaptArchitecture("road_quality", 0.003D * citizen.mind().longTermThinking());
        }
        data.addEvent(HistoricalEvent.of(now, HistoricalEvent.Type.PERSONAL_IDEA_FORMED, settlement.id(), citizen.displayName() + " synthesized a new personal idea from " + first.name().toLowerCase() + " and " + second.name().toLowerCase() + ": " + idea + ".", citizen.citizenId()));
    }

    /**
     * Eight skills count as building-related, SECURITY among them.
     */
    private static boolean isBuildingSkill(SkillProfile.Skill skill) {
        return skill == SkillProfile.Skill.BUILDING || skill == SkillProfile.Skill.ARCHITECTURE || skill == SkillProfile.Skill.ENGINEERING || skill == SkillProfile.Skill.ROADBUILDING || skill == SkillProfile.Skill.FORTIFICATION || skill == SkillProfile.Skill.URBAN_PLANNING || skill == SkillProfile.Skill.INFRASTRUCTURE || skill == SkillProfile.Skill.SECURITY;
    }
}
