/*
 * Applies skill experience and its effects on citizens. practice adds experience, advances recipe
 * mastery with innovation rolls when mastery crosses a threshold, nudges mind goals and logs
 * level-ups. learnRecipe, exchangeKnowledge and teachBestSkill build on these for study and for
 * two-way conversations between citizens. effectiveWorkTicks turns skill efficiency into a shorter
 * work duration. Each path that alters data marks it changed.
 */
package dev.calbero.service;

import dev.calbero.world.CitizenData;
import dev.calbero.world.HistoricalEvent;
import dev.calbero.world.CalbeRoSavedData;
import dev.calbero.world.SkillProfile;

import java.util.Comparator;
import java.util.Locale;

/**
 * Shared mechanics for learning and teaching: skill practice, recipe study, knowledge exchange between citizens and
 * skill-based work time.
 */
public final class LearningService {
    /**
     * Mastery values at which discoverGeneratedInnovations rolls; index i names method i + 1 and
     * raises the chance.
     */
    private static final double[] INNOVATION_THRESHOLDS = {100.0D, 300.0D, 700.0D, 1500.0D, 3000.0D};

    private LearningService() {
    }

    public static void practice(CitizenData citizen, SkillProfile.Skill skill, double experience, String recipe, long gameTime, CalbeRoSavedData data) {
        if (citizen == null) return;
        // The number of levels gained drives the single level-up event below.
        int levels = citizen.skills().addExperience(skill, experience);
        if (recipe != null && !recipe.isBlank()) {
            citizen.skills().learnRecipe(recipe);
            // Mastery is read before it is added, so the threshold check can see whether this
            // practice crossed a threshold.
            double before = citizen.skills().recipeMastery().getOrDefault(recipe, 0.0D);
            double after = citizen.skills().addRecipeMastery(recipe, experience);
            discoverGeneratedInnovations(citizen, skill, recipe, before, after, gameTime, data);
        }
        adaptMindFromPractice(citizen, skill, experience);
        // One event covers any number of levels gained and reports only the final level.
        if (levels > 0) {
            data.addEvent(HistoricalEvent.of(gameTime, HistoricalEvent.Type.SKILL_LEVEL_UP, citizen.settlementId(),
                    citizen.displayName() + " reached " + skill.name().toLowerCase(Locale.ROOT) + " level "
                            + citizen.skills().level(skill) + ".", citizen.citizenId()));
        }
        data.changed();
    }

    public static void learnRecipe(CitizenData citizen, String recipe, long gameTime, CalbeRoSavedData data) {
        if (citizen == null || recipe == null || recipe.isBlank()) return;
        // Only first-time learning proceeds. It awards RESEARCH experience of 10 + 10 × curiosity,
        // e.g. 15 at curiosity 0.5. That experience is added directly rather than through
        // practice, so it logs no level-up and does not adapt the mind.
        if (citizen.skills().learnRecipe(recipe)) {
            citizen.skills().markStudied(gameTime);
            citizen.skills().addExperience(SkillProfile.Skill.RESEARCH, 10.0D + 10.0D * citizen.skills().curiosity());
            data.addEvent(HistoricalEvent.of(gameTime, HistoricalEvent.Type.RECIPE_LEARNED, citizen.settlementId(),
                    citizen.displayName() + " learned " + recipe + " through physical study.", citizen.citizenId()));
            data.changed();
        }
    }

    /**
     * Both citizens gain 2 social experience. Each then learns the other's most-mastered recipe it
     * lacks, but only if its own curiosity is at least 0.20. Finally, skills are taught in both
     * directions.
     */
    public static void exchangeKnowledge(CitizenData left, CitizenData right, long gameTime, CalbeRoSavedData data) {
        if (left == null || right == null) return;
        practice(left, SkillProfile.Skill.SOCIAL, 2.0D, null, gameTime, data);
        practice(right, SkillProfile.Skill.SOCIAL, 2.0D, null, gameTime, data);

        String rightRecipe = right.skills().knownRecipes().stream()
                .filter(recipe -> !left.skills().knowsRecipe(recipe))
                .max(Comparator.comparingDouble(recipe -> right.skills().recipeMastery().getOrDefault(recipe, 0.0D)))
                .orElse(null);
        if (rightRecipe != null && left.skills().curiosity() >= 0.20D) learnRecipe(left, rightRecipe, gameTime, data);

        String leftRecipe = left.skills().knownRecipes().stream()
                .filter(recipe -> !right.skills().knowsRecipe(recipe))
                .max(Comparator.comparingDouble(recipe -> left.skills().recipeMastery().getOrDefault(recipe, 0.0D)))
                .orElse(null);
        if (leftRecipe != null && right.skills().curiosity() >= 0.20D) learnRecipe(right, leftRecipe, gameTime, data);

        teachBestSkill(left, right, gameTime, data);
        teachBestSkill(right, left, gameTime, data);
    }

    /**
     * Picks the skill with the largest positive level gap, keeping the earlier enum constant on
     * ties, and teaches nothing below a gap of 2. Gap 4 at curiosity 0.5 gives min(12, 7) × 0.775
     * = 5.425 experience; the 12 cap is reached at gap 8.
     */
    private static void teachBestSkill(CitizenData teacher, CitizenData learner, long gameTime, CalbeRoSavedData data) {
        SkillProfile.Skill best = null;
        int bestGap = 0;
        for (SkillProfile.Skill skill : SkillProfile.Skill.values()) {
            int gap = teacher.skills().level(skill) - learner.skills().level(skill);
            if (gap > bestGap) {
                bestGap = gap;
                best = skill;
            }
        }
        if (best == null || bestGap < 2) return;
        double transfer = Math.min(12.0D, 2.0D + bestGap * 1.25D) * (0.55D + learner.skills().curiosity() * 0.45D);
        practice(learner, best, transfer, null, gameTime, data);
        learner.skills().markStudied(gameTime);
        // The mentor heuristic grows 0.004 per level of gap, capped at 0.04 from gap 10 upward.
        learner.mind().reinforceHeuristic("mentor_skill:" + best.name(), Math.min(0.04D, bestGap * 0.004D));
        learner.mind().reinforceGoal("learn", 0.006D);
        teacher.mind().reinforceHeuristic("teaching:" + best.name(), 0.003D);
        data.addEvent(HistoricalEvent.of(gameTime, HistoricalEvent.Type.KNOWLEDGE_SHARED, learner.settlementId(),
                teacher.displayName() + " taught " + learner.displayName() + " practical " + best.name().toLowerCase(Locale.ROOT)
                        + " knowledge during a physical conversation.", teacher.citizenId(), learner.citizenId()));
        data.changed();
    }

    /**
     * Scales base ticks down by efficiency, with a floor of 20: 200 ticks at efficiency 0.25 gives
     * 150. A null citizen gets the base ticks, but never fewer than 20.
     */
    public static int effectiveWorkTicks(CitizenData citizen, SkillProfile.Skill skill, String recipe, int baseTicks) {
        if (citizen == null) return Math.max(20, baseTicks);
        double efficiency = citizen.skills().efficiencyFor(recipe == null ? "" : recipe, skill);
        return Math.max(20, (int) Math.round(baseTicks * (1.0D - efficiency)));
    }

    private static void adaptMindFromPractice(CitizenData citizen, SkillProfile.Skill skill, double experience) {
        // Negative experience gives no signal; otherwise the signal is experience / 1500, capped
        // at 0.015 from 22.5 experience up. Labor's 0.8 management practice gives about 0.00053.
        double skillSignal = Math.min(0.015D, Math.max(0.0D, experience) / 1500.0D);
        citizen.mind().reinforceHeuristic("skill:" + skill.name(), skillSignal);
        switch (skill) {
            case BUILDING, ENGINEERING, ARCHITECTURE, ROADBUILDING, FORTIFICATION, URBAN_PLANNING -> {
                citizen.mind().reinforceGoal("build", skillSignal * 0.8D);
                citizen.mind().reinforceGoal("settlement_growth", skillSignal * 0.6D);
                citizen.mind().adaptPersonality(skillSignal * 0.08D, 0.0D, skillSignal * 0.05D, skillSignal * 0.12D);
            }
            case CRAFTING, SMITHING, COOKING, FARMING, WOODCUTTING, MINING, LOGISTICS ->
                    citizen.mind().reinforceGoal("work", skillSignal * 0.8D);
            case TRADE -> citizen.mind().reinforceGoal("trade", skillSignal);
            case SOCIAL, GOVERNANCE -> citizen.mind().reinforceGoal("social", skillSignal * 0.7D);
            case RESEARCH -> citizen.mind().reinforceGoal("learn", skillSignal);
            default -> {
            }
        }
    }

    /**
     * Rolls once for every threshold crossed in this update, so one large gain can roll several.
     * Skill SMITHING with recipe "minecraft:iron_sword" crossing 300 names
     * "smithing:iron_sword_method_2". Its chance is 0.04 + 0.025 + 0.01 = 0.075 at curiosity 0.5,
     * capped at 0.18.
     */
    private static void discoverGeneratedInnovations(CitizenData citizen, SkillProfile.Skill skill, String recipe, double before, double after, long gameTime, CalbeRoSavedData data) {
        for (int i = 0; i < INNOVATION_THRESHOLDS.length; i++) {
            double threshold = INNOVATION_THRESHOLDS[i];
            if (before < threshold && after >= threshold) {
                String compactRecipe = recipe.contains(":") ? recipe.substring(recipe.indexOf(':') + 1) : recipe;
                String innovation = skill.name().toLowerCase(Locale.ROOT) + ":" + compactRecipe + "_method_" + (i + 1);
                double chance = Math.min(0.04D + i * 0.025D + citizen.skills().curiosity() * 0.020D, 0.18D);
                if (citizen.skills().discoverInnovation(innovation, chance)) {
                    data.addEvent(HistoricalEvent.of(gameTime, HistoricalEvent.Type.INNOVATION_DISCOVERED, citizen.settlementId(),
                            citizen.displayName() + " developed a personal technique: " + innovation + ".", citizen.citizenId()));
                }
            }
        }
    }
}
