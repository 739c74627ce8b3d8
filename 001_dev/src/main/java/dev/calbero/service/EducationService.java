/*
 * Every 600 ticks, looks in each settlement whose level is found for citizens who are idle, loaded
 * and either pursuing a learn goal or due under a curiosity-based rotation. For each such student,
 * bestMentor picks a loaded, idle citizen who is at least two levels ahead in some skill. The
 * student is then queued to move to a university or school if one exists, then to socialize with
 * the mentor. The student's goal and heuristic are updated and a mentorship event is logged.
 */
package dev.calbero.service;

import dev.calbero.world.ActionTicket;
import dev.calbero.world.CitizenData;
import dev.calbero.world.HistoricalEvent;
import dev.calbero.world.InstitutionData;
import dev.calbero.world.CalbeRoSavedData;
import dev.calbero.world.PropertyData;
import dev.calbero.world.SettlementData;
import dev.calbero.world.SkillProfile;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.Villager;

/** Pairs idle citizens with more skilled mentors, either deliberately or periodically based on curiosity. */
public final class EducationService {
    /**
     * Ticks between education passes; also numbers the passes for the opportunistic rotation.
     */
    private static final long EDUCATION_INTERVAL = 600L;
    /**
     * Smallest skill-level lead a mentor must have over the student.
     */
    private static final int MIN_MENTOR_LEVEL_GAP = 2;

    private EducationService() {}

    public static void tick(MinecraftServer server, CalbeRoSavedData data) {
        long gameTime = server.overworld().getGameTime();
        if (gameTime % EDUCATION_INTERVAL != 0L) return;

        for (SettlementData settlement : data.settlements().values()) {
            ServerLevel level = PropertyService.findLevel(server, settlement.dimension());
            if (level == null) continue;
            // A university is preferred and a school is the fallback; with neither, place stays
            // null and mentoring proceeds without a move.
            InstitutionData education = InstitutionService.findActive(settlement.id(),
                    InstitutionData.Type.UNIVERSITY, data);
            if (education == null) {
                education = InstitutionService.findActive(settlement.id(), InstitutionData.Type.SCHOOL, data);
            }
            PropertyData place = education == null ? null : data.properties().get(education.propertyId());
            for (CitizenData student : settlement.citizens().stream().map(data.citizens()::get)
                    .filter(value -> value != null).toList()) {
                // Students with queued actions are skipped, so a student paired here is not paired
                // again until its queue empties.
                if (!student.pendingActions().isEmpty()) continue;
                Villager studentEntity = CitizenEntityService.findLoaded(level, student);
                if (studentEntity == null) continue;
                boolean deliberate = "learn".equals(student.mind().currentGoal())
                        || student.mind().currentGoal().startsWith("learn_from:");
                // Curiosity 0 gives a period of 8 passes, 0.6 gives 8-3=5, and 1.2 or more hits
                // the floor of 2.
                int learningEveryIntervals = Math.max(2, 8 - (int) Math.round(student.skills().curiosity() * 5));
                // Adding the id hash to the pass number spreads citizens across different passes;
                // floorMod keeps negative hashes in range.
                boolean opportunistic = Math.floorMod(student.citizenId().hashCode() + (int) (gameTime / EDUCATION_INTERVAL), learningEveryIntervals) == 0;
                if (!deliberate && !opportunistic) continue;
                MentorChoice choice = bestMentor(level, student, settlement, data);
                // A null choice means no loaded, idle citizen leads this student by two levels in
                // any skill.
                if (choice == null || choice.levelGap() < MIN_MENTOR_LEVEL_GAP) continue;
                if (place != null) {
                    student.pendingActions().addLast(ActionTicket.moveTo(place.anchor(), gameTime,
                            "formal_study:" + place.id()));
                    // The mentor gets a teaching move only if idle. Once queued, it also fails
                    // bestMentor's empty-queue test for later students in the same pass.
                    if (choice.mentor().pendingActions().isEmpty()) {
                        choice.mentor().pendingActions().addLast(ActionTicket.moveTo(place.anchor(), gameTime,
                                "formal_teaching:" + place.id()));
                    }
                }
                // Socializing is queued after any move, so the student travels first.
                student.pendingActions().addLast(ActionTicket.socialize(choice.mentor().citizenId(), gameTime));
                student.mind().setCurrentGoal("learn_from:" + choice.skill().name().toLowerCase(), gameTime);
                student.mind().reinforceHeuristic("mentor:" + choice.mentor().citizenId(), 0.01D);
                data.addEvent(HistoricalEvent.of(gameTime, HistoricalEvent.Type.MENTORSHIP_STARTED, settlement.id(),
                        student.displayName() + " sought " + choice.mentor().displayName()
                                + " as a " + choice.skill().name().toLowerCase() + " mentor"
                                + (place == null ? "." : " at " + place.buildingKind().toLowerCase() + "."),
                        student.citizenId(), choice.mentor().citizenId()));
                data.changed();
            }
        }
    }

    /**
     * Example score: gap 3, experience 200, curiosity 0.5, cooperation 0.4, trust 50 gives
     * 9+1+1+0.4+0.5 = 11.9. The curiosity and cooperation terms are equal for every candidate, so
     * gap, experience and trust decide, and ties keep the first found.
     */
    private static MentorChoice bestMentor(ServerLevel level, CitizenData student,
                                           SettlementData settlement, CalbeRoSavedData data) {
        MentorChoice best = null;
        for (CitizenData mentor : settlement.citizens().stream().map(data.citizens()::get)
                .filter(value -> value != null).toList()) {
            // Excludes the student itself, citizens with queued actions and citizens with no
            // loaded entity.
            if (mentor.citizenId().equals(student.citizenId())
                    || !mentor.pendingActions().isEmpty()
                    || CitizenEntityService.findLoaded(level, mentor) == null) continue;
            for (SkillProfile.Skill skill : SkillProfile.Skill.values()) {
                int gap = mentor.skills().level(skill) - student.skills().level(skill);
                if (gap < MIN_MENTOR_LEVEL_GAP) continue;
                double trust = student.relationships().containsKey(mentor.citizenId())
                        ? student.relationships().get(mentor.citizenId()).trust() * 0.01D : 0.0D;
                double score = gap * 3.0D + mentor.skills().experience(skill) * 0.005D
                        + student.skills().curiosity() * 2.0D + student.mind().cooperation() + trust;
                if (best == null || score > best.score()) best = new MentorChoice(mentor, skill, gap, score);
            }
        }
        return best;
    }

    /**
     * Carries the chosen mentor, the skill, its level lead and the score used for comparison.
     */
    private record MentorChoice(CitizenData mentor, SkillProfile.Skill skill, int levelGap, double score) {}
}
