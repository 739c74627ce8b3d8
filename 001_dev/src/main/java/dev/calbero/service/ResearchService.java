/*
 * Every 800 ticks each settlement keeps up to two open research projects, proposing a question
 * from a citizen's personal ideas or from its most critical municipal service. If its dimension is
 * loaded and it has an active university or school, the open project with the least evidence that
 * nobody is working on gets one research session queued for the best idle, loaded adult citizen.
 * Sessions finish through completePhysicalSession, which adds evidence to the project and, when
 * the project reports itself established, adds technology evidence to the settlement and nudges
 * its architecture. A settlement without a school or university instead slowly raises its civic
 * planning priority.
 */
package dev.calbero.service;

import dev.calbero.world.ActionTicket;
import dev.calbero.world.CitizenData;
import dev.calbero.world.HistoricalEvent;
import dev.calbero.world.InstitutionData;
import dev.calbero.world.CalbeRoSavedData;
import dev.calbero.world.PropertyData;
import dev.calbero.world.ResearchProject;
import dev.calbero.world.SettlementData;
import dev.calbero.world.SkillProfile;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.Villager;

public final class ResearchService {
    private static final long INTERVAL = 800L;
    /**
     * Proposed and active projects both count toward this limit.
     */
    private static final int MAX_ACTIVE_PER_SETTLEMENT = 2;

    private ResearchService() {
    }

    public static void tick(MinecraftServer server, CalbeRoSavedData data) {
        long gameTime = server.overworld().getGameTime();
        if (gameTime % INTERVAL != 0L) {
            return;
        }
        for (SettlementData settlement : data.settlements().values()) {
            // Runs before the level lookup, so settlements in unloaded dimensions still gain
            // proposals.
            ensureResearchAgenda(settlement, gameTime, data);
            ServerLevel level = PropertyService.findLevel(server, settlement.dimension());
            if (level == null) {
                continue;
            }
            PropertyData anchor = bestInstitution(settlement, data);
            if (anchor == null) {
                // The civic priority is nudged each pass until a school or university exists.
                settlement.urbanPlan().adaptPriority("civic", 0.008);
                continue;
            }
            scheduleResearchers(level, settlement, anchor, gameTime, data);
        }
        data.changed();
    }

    /** Proposes a research project for the settlement if possible; returns whether one was added. */
    public static boolean forceResearchAgenda(SettlementData settlement, long gameTime, CalbeRoSavedData data) {
        if (settlement == null) {
            return false;
        }
        // Whether a project was added is detected by comparing the total project count before and
        // after.
        int before = data.researchProjects().size();
        ensureResearchAgenda(settlement, gameTime, data);
        return data.researchProjects().size() > before;
    }

    private static void ensureResearchAgenda(SettlementData settlement, long gameTime, CalbeRoSavedData data) {
        long active = data.researchProjects().values().stream()
                .filter(project -> project.settlementId().equals(settlement.id()))
                .filter(project -> project.status() == ResearchProject.Status.PROPOSED
                        || project.status() == ResearchProject.Status.ACTIVE)
                .count();
        if (active >= MAX_ACTIVE_PER_SETTLEMENT) {
            return;
        }
        String question = chooseQuestion(settlement, data);
        // Any non-abandoned project counts here, so a completed question is never proposed again;
        // if the chosen question repeats, this pass adds nothing.
        boolean exists = data.researchProjects().values().stream()
                .anyMatch(project -> project.settlementId().equals(settlement.id())
                        && project.technologyId().equals(question) && project.status() != ResearchProject.Status.ABANDONED);
        if (exists) {
            return;
        }
        // The figure handed to the new project grows with the settlement's development and current
        // technology level; e.g. development 2 and level 0.5 give 45 + 24 + 9 = 78.
        double initial = 45 + settlement.developmentLevel() * 12 + settlement.technologyState().level(question) * 18;
        ResearchProject project = new ResearchProject(UUID.randomUUID(), settlement.id(), question,
                "How can " + settlement.name() + " improve " + humanize(question) + " from observed experience?",
                initial, gameTime);
        data.putResearchProject(project);
        data.addEvent(HistoricalEvent.of(gameTime, HistoricalEvent.Type.RESEARCH_PROPOSED, settlement.id(),
                settlement.name() + " proposed research into " + question + " from its own needs and accumulated ideas."));
    }

    private static String chooseQuestion(SettlementData settlement, CalbeRoSavedData data) {
        // The contributor is the citizen holding the most personal ideas.
        CitizenData contributor = settlement.citizens().stream().map(data.citizens()::get)
                .filter(citizen -> citizen != null && !citizen.mind().personalIdeas().isEmpty())
                .max(Comparator.comparingInt(citizen -> citizen.mind().personalIdeas().size())).orElse(null);
        // Deterministic per planning generation and contributor; roughly one combination in three
        // picks an emergent question instead of a service-driven one.
        if (contributor != null && Math.floorMod(settlement.urbanPlan().planningGeneration() + contributor.citizenId().hashCode(), 3) == 0) {
            // The alphabetically first idea is used, so the same contributor tends to propose the
            // same question.
            String idea = contributor.mind().personalIdeas().stream().sorted().findFirst().orElse("independent_reasoning");
            return "emergent:" + sanitize(idea);
        }
        // Each critical service maps to one fixed technology id.
        return switch (settlement.municipalPlan().mostCriticalService()) {
            case HOUSING -> "construction:space_efficiency";
            case FOOD_RESERVE -> "agriculture:food_resilience";
            case LOGISTICS -> "logistics:routing";
            case ROADS -> "infrastructure:road_engineering";
            case PUBLIC_SAFETY -> "defense:adaptive_fortification";
            case CIVIC_ADMINISTRATION -> "civic:administrative_methods";
            case EDUCATION -> "education:teaching_methods";
            case HEALTHCARE -> "healthcare:clinical_methods";
            case FIRE_RESPONSE -> "civic:fire_response";
            case POSTAL -> "information:postal_routing";
            case JUSTICE -> "civic:legal_methods";
            case RESEARCH -> "research:knowledge_methods";
        };
    }

    private static void scheduleResearchers(ServerLevel level, SettlementData settlement, PropertyData anchor,
                                            long gameTime, CalbeRoSavedData data) {
        // Ascending evidence, so the least advanced open project is staffed first.
        List<ResearchProject> projects = data.researchProjects().values().stream()
                .filter(project -> project.settlementId().equals(settlement.id()))
                .filter(project -> project.status() == ResearchProject.Status.PROPOSED
                        || project.status() == ResearchProject.Status.ACTIVE)
                .sorted(Comparator.comparingDouble(ResearchProject::evidence)).toList();
        for (ResearchProject project : projects) {
            // A project counts as already staffed when any settlement citizen has its research
            // context queued.
            boolean alreadyWorking = settlement.citizens().stream().map(data.citizens()::get)
                    .filter(citizen -> citizen != null)
                    .anyMatch(citizen -> citizen.hasQueuedContext("research:" + project.id()));
            if (alreadyWorking) {
                continue;
            }
            CitizenData selected = settlement.citizens().stream().map(data.citizens()::get)
                    .filter(citizen -> citizen != null && !citizen.deceased() && citizen.pendingActions().isEmpty())
                    .filter(citizen -> {
                        Villager entity = CitizenEntityService.findLoaded(level, citizen);
                        return entity != null && !entity.isBaby();
                    })
                    .max(Comparator.comparingDouble(citizen -> citizen.skills().level(SkillProfile.Skill.RESEARCH) * 2.0
                            + citizen.skills().curiosity() * 6.0
                            + citizen.mind().longTermThinking() * 5.0
                            + citizen.mind().initiative() * 2.0)).orElse(null);
            // Returning instead of trying the next project is enough because the candidate pool
            // does not depend on the project.
            if (selected == null) {
                return;
            }
            // Skill shortens the session: research 10 gives 420 - 100 = 320 ticks, with a 120-tick
            // floor from research 30 up.
            int duration = Math.max(120, 420 - selected.skills().level(SkillProfile.Skill.RESEARCH) * 10);
            selected.pendingActions().addLast(ActionTicket.research(anchor.anchor(), project.id(), duration, gameTime));
            selected.mind().setCurrentGoal("research:" + project.technologyId(), gameTime);
            // At most one session is scheduled per settlement per pass.
            return;
        }
    }

    /** Credits a completed physical research session to the project and, once established, its settlement. */
    public static void completePhysicalSession(ServerLevel level, CitizenData citizen, UUID projectId, CalbeRoSavedData data) {
        ResearchProject project = data.researchProjects().get(projectId);
        // Completed projects absorb no more sessions; other statuses still accept evidence.
        if (citizen == null || project == null || project.status() == ResearchProject.Status.COMPLETE) {
            return;
        }
        long gameTime = level.getGameTime();
        // E.g. research 5, curiosity 0.5 and long-term thinking 0.5 give 6 + 6 + 2 + 1 = 15
        // evidence, and 8 + 6 = 14 practice.
        double contribution = 6.0 + citizen.skills().level(SkillProfile.Skill.RESEARCH) * 1.2
                + citizen.skills().curiosity() * 4.0 + citizen.mind().longTermThinking() * 2.0;
        boolean established = project.addEvidence(citizen.citizenId(), contribution, gameTime);
        LearningService.practice(citizen, SkillProfile.Skill.RESEARCH, 8.0 + contribution * 0.4, null, gameTime, data);
        citizen.mind().reinforceGoal("learn", 0.008);
        data.addEvent(HistoricalEvent.of(gameTime, HistoricalEvent.Type.RESEARCH_SESSION, project.settlementId(),
                citizen.displayName() + " completed a physical research session and contributed "
                + String.format(java.util.Locale.ROOT, "%.1f", contribution) + " evidence to "
                + project.technologyId() + ".", citizen.citizenId()));
        if (established) {
            SettlementData settlement = data.settlements().get(project.settlementId());
            if (settlement != null) {
                // Each session reported as established adds one full point of settlement
                // technology evidence, and a discovery event is logged only when that call reports
                // a promotion.
                boolean discovered = settlement.technologyState().addEvidence(project.technologyId(), 1.0, gameTime);
                // The architecture nudge follows every established report, whether or not the
                // technology was newly discovered.
                settlement.urbanPlan().adaptArchitecture(technologyStyle(project.technologyId()), 0.02);
                if (discovered) {
                    data.addEvent(HistoricalEvent.of(gameTime, HistoricalEvent.Type.TECHNOLOGY_DISCOVERED, settlement.id(),
                            settlement.name() + " established persistent knowledge: " + project.technologyId()
                                    + ", derived from physical research and local experience.", citizen.citizenId()));
                }
            }
        }
        data.changed();
    }

    private static PropertyData bestInstitution(SettlementData settlement, CalbeRoSavedData data) {
        // A university is preferred over a school; null if neither is active or the institution's
        // property is missing.
        InstitutionData institution = InstitutionService.findActive(settlement.id(), InstitutionData.Type.UNIVERSITY, data);
        if (institution == null) {
            institution = InstitutionService.findActive(settlement.id(), InstitutionData.Type.SCHOOL, data);
        }
        return institution == null ? null : data.properties().get(institution.propertyId());
    }

    private static String technologyStyle(String technologyId) {
        // The first matching substring wins in this order, so "logistics:routing" maps to
        // road_quality and most emergent ids fall through to planning_quality.
        if (technologyId.contains("road") || technologyId.contains("routing")) return "road_quality";
        if (technologyId.contains("fortification") || technologyId.contains("defense")) return "defense";
        if (technologyId.contains("space") || technologyId.contains("construction")) return "density";
        if (technologyId.contains("industry")) return "industry";
        return "planning_quality";
    }

    private static String sanitize(String value) {
        // Runs of other characters collapse to one underscore, e.g. "Better Wells!" becomes
        // "better_wells_", then the result is cut to 64 characters.
        String normalised = value.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9:_-]+", "_");
        return normalised.length() > 64 ? normalised.substring(0, 64) : normalised;
    }

    private static String humanize(String technologyId) {
        // E.g. "agriculture:food_resilience" reads as "agriculture food resilience" in the project
        // question.
        return technologyId.replace(':', ' ').replace('_', ' ');
    }
}
