/*
 * Every 1,600 ticks of overworld time, each realm re-seats one governor per member settlement,
 * then recomputes administrative capacity from those governors, built roads and council
 * attendance, and derives cohesion, centralization and expansion drive from it. Governor
 * assignment runs before the capacity recompute because the capacity averages the governor map.
 * When four days have passed since the realm's last council, loaded, idle governors get a council
 * trip queued toward the capital. Arrivals come back through recordPhysicalCouncilAttendance,
 * which records attendance for the next capacity pass, trains skills and may carry one capital
 * technology home.
 */
package dev.calbero.service;

import dev.calbero.world.ActionTicket;
import dev.calbero.world.CitizenData;
import dev.calbero.world.HistoricalEvent;
import dev.calbero.world.InfrastructureLink;
import dev.calbero.world.CalbeRoSavedData;
import dev.calbero.world.RealmData;
import dev.calbero.world.SettlementData;
import dev.calbero.world.SkillProfile;

import java.util.Comparator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.Villager;

/** Turns regional control into supervised, learnable administration. */
public final class RealmAdministrationService {
    /**
     * Game ticks between administration passes; tick does work only when game time is an exact
     * multiple of this.
     */
    private static final long INTERVAL = 1_600L;
    /**
     * A Minecraft day is 24,000 ticks, so councils are due at most every four days per realm.
     */
    private static final long COUNCIL_CADENCE = 24_000L * 4L;

    private RealmAdministrationService() {
    }

    public static void tick(MinecraftServer server, CalbeRoSavedData data) {
        long gameTime = server.overworld().getGameTime();
        if (gameTime % INTERVAL != 0L) {
            return;
        }
        for (RealmData realm : data.realms().values()) {
            assignGovernors(realm, data);
            // Must follow assignGovernors: capacity averages over the governor map that call has
            // just refreshed.
            recomputeAdministrativeCapacity(realm, data);
            if (gameTime - realm.lastCouncilAt() < COUNCIL_CADENCE) {
                continue;
            }
            scheduleCouncil(server, realm, gameTime, data);
        }
        // Marked dirty on every pass that gets past the interval check, whether or not any realm
        // changed.
        data.changed();
    }

    private static void assignGovernors(RealmData realm, CalbeRoSavedData data) {
        for (UUID settlementId : realm.settlements()) {
            SettlementData settlement = data.settlements().get(settlementId);
            if (settlement == null) {
                continue;
            }
            UUID existingId = settlement.mayorId();
            CitizenData existing = existingId == null ? null : data.citizens().get(existingId);
            // A living recorded mayor always keeps the seat; the skill search runs only when there
            // is no mayor or the mayor is dead.
            CitizenData best = existing != null && !existing.deceased() ? existing : null;
            if (best == null) {
                // The score weighs governance double and long-term thinking triple; e.g.
                // governance 5, management 3, long-term thinking 0.5 scores 10 + 3 + 1.5 = 14.5.
                best = settlement.citizens().stream()
                        .map(data.citizens()::get)
                        .filter(citizen -> citizen != null && !citizen.deceased())
                        .max(Comparator.comparingDouble(citizen -> citizen.skills().level(SkillProfile.Skill.GOVERNANCE) * 2.0
                                + citizen.skills().level(SkillProfile.Skill.MANAGEMENT)
                                + citizen.mind().longTermThinking() * 3.0))
                        .orElse(null);
            }
            // A settlement with no living citizens keeps whatever governor entry it already had.
            if (best == null) {
                continue;
            }
            realm.setGovernor(settlementId, best.citizenId());
        }
    }

    private static void recomputeAdministrativeCapacity(RealmData realm, CalbeRoSavedData data) {
        // Average of governance plus half management over living governors; 0.0 when there are
        // none.
        double governance = realm.governors().values().stream()
                .map(data.citizens()::get)
                .filter(citizen -> citizen != null && !citizen.deceased())
                .mapToDouble(citizen -> citizen.skills().level(SkillProfile.Skill.GOVERNANCE)
                        + citizen.skills().level(SkillProfile.Skill.MANAGEMENT) * 0.5)
                .average().orElse(0.0);
        long roads = data.infrastructureLinks().values().stream()
                .filter(link -> link.status() == InfrastructureLink.Status.BUILT)
                .filter(link -> {
                    SettlementData settlement = data.settlements().get(link.settlementId());
                    return settlement != null && realm.id().equals(settlement.realmId());
                }).count();
        // Fraction of member settlements with a recorded attendance; an empty realm counts as 0.0.
        double attendance = realm.settlements().isEmpty()
                ? 0.0
                : realm.lastAttendance().size() / (double) realm.settlements().size();
        // E.g. governance 6, three built roads and half attendance give 0.15 + 0.30 + 0.111 +
        // 0.175 ≈ 0.74; the log makes extra roads count less and the result is capped at 2.0.
        double capacity = Math.min(2.0, 0.15 + governance * 0.05 + Math.log1p(roads) * 0.08 + attendance * 0.35);
        realm.setAdministrativeCapacity(capacity);
        // Attendance above one half raises cohesion and below it lowers it; full attendance adds
        // only 0.001 per pass.
        realm.reinforceCohesion((attendance - .50) * .002);
        // Reads cohesion after the nudge above, so these two lines depend on that order.
        realm.setCentralization(0.18 + realm.cohesion() * 0.28 + capacity * 0.20);
        realm.setExpansionDrive(0.25 + realm.cohesion() * 0.25 + capacity * 0.20);
    }

    private static void scheduleCouncil(MinecraftServer server, RealmData realm, long gameTime, CalbeRoSavedData data) {
        SettlementData capital = data.settlements().get(realm.capitalSettlementId());
        if (capital == null) {
            return;
        }
        ServerLevel capitalLevel = PropertyService.findLevel(server, capital.dimension());
        // No council is scheduled unless the capital's dimension is found and the chunk at its
        // center is loaded.
        if (capitalLevel == null || !capitalLevel.hasChunkAt(capital.center())) {
            return;
        }
        boolean summoned = false;
        for (var entry : realm.governors().entrySet()) {
            CitizenData citizen = data.citizens().get(entry.getValue());
            SettlementData home = data.settlements().get(entry.getKey());
            // Governors that already have queued actions are skipped so a council trip never
            // stacks behind other work.
            if (citizen == null || home == null || citizen.deceased() || !citizen.pendingActions().isEmpty()) {
                continue;
            }
            ServerLevel homeLevel = PropertyService.findLevel(server, home.dimension());
            // Only governors whose home shares the capital's dimension are summoned.
            if (homeLevel == null || !home.dimension().equals(capital.dimension())) {
                continue;
            }
            Villager loaded = CitizenEntityService.findLoaded(homeLevel, citizen);
            if (loaded == null) {
                continue;
            }
            // Skill shortens the council: governance 10 gives 360 - 80 = 280 ticks, and from
            // governance 30 up the 120-tick floor applies.
            int duration = Math.max(120, 360 - citizen.skills().level(SkillProfile.Skill.GOVERNANCE) * 8);
            citizen.pendingActions().addLast(ActionTicket.realmCouncil(capital.center(), realm.id(), duration, gameTime));
            citizen.mind().setCurrentGoal("realm_council:" + realm.id(), gameTime);
            summoned = true;
        }
        // One event per scheduling pass, and only when at least one governor was actually
        // summoned.
        if (summoned) {
            data.addEvent(HistoricalEvent.of(gameTime, HistoricalEvent.Type.REALM_ADMINISTRATION_REFORMED, capital.id(),
                    realm.name() + " summoned member governors to a physical council at capital " + capital.name() + "."));
        }
    }

    /** Records a council arrival by the seated governor of the citizen's home settlement. */
    public static void recordPhysicalCouncilAttendance(CitizenData citizen, UUID realmId, long gameTime,
                                                      CalbeRoSavedData data) {
        RealmData realm = data.realms().get(realmId);
        if (realm == null || citizen == null || citizen.settlementId() == null) {
            return;
        }
        // Only the citizen currently seated for their own home settlement counts; a replaced
        // governor who arrives late gets nothing.
        UUID seatedGovernor = realm.governors().get(citizen.settlementId());
        if (!citizen.citizenId().equals(seatedGovernor)) {
            return;
        }
        // This attendance entry feeds the attendance ratio in the next capacity recompute.
        realm.recordAttendance(citizen.settlementId(), gameTime);
        realm.reinforceCohesion(0.015);
        LearningService.practice(citizen, SkillProfile.Skill.GOVERNANCE, 12.0, null, gameTime, data);
        LearningService.practice(citizen, SkillProfile.Skill.MANAGEMENT, 5.0, null, gameTime, data);
        citizen.mind().reinforceGoal("settlement_growth", 0.006);
        // Null when no lesson applies; the event text then ends without the evidence clause.
        String transferredLesson = transferOneCapitalTechnology(citizen, realm, gameTime, data);
        data.addEvent(HistoricalEvent.of(gameTime, HistoricalEvent.Type.REALM_ADMINISTRATION_REFORMED,
                citizen.settlementId(), citizen.displayName() + " physically attended the realm council of "
                + realm.name() + ", increasing shared administrative knowledge"
                + (transferredLesson == null ? "." : " and carrying home evidence about " + transferredLesson + "."),
                citizen.citizenId()));
        data.changed();
    }

    private static String transferOneCapitalTechnology(CitizenData citizen, RealmData realm, long gameTime, CalbeRoSavedData data) {
        SettlementData capital = data.settlements().get(realm.capitalSettlementId());
        SettlementData home = data.settlements().get(citizen.settlementId());
        // A governor from the capital itself, or with a missing home or capital, has nothing to
        // carry.
        if (capital == null || home == null || capital.id().equals(home.id())) {
            return null;
        }
        // Picks the capital's highest-valued technology at 1.0 or above that the home knows less
        // of; ties go to the lexicographically largest key.
        Map.Entry<String, Double> lesson = capital.technologyState().knowledge().entrySet().stream()
                .filter(entry -> entry.getValue() >= 1.0)
                .filter(entry -> home.technologyState().level(entry.getKey()) < entry.getValue())
                .max(Comparator.comparingDouble(Map.Entry<String, Double>::getValue).thenComparing(Map.Entry::getKey))
                .orElse(null);
        if (lesson == null) {
            return null;
        }
        // Each trip adds a quarter of evidence, so several councils may be needed before the home
        // consolidates the technology.
        boolean promoted = home.technologyState().addEvidence(lesson.getKey(), 0.25, gameTime);
        if (promoted) {
            data.addEvent(HistoricalEvent.of(gameTime, HistoricalEvent.Type.TECHNOLOGY_DISCOVERED, home.id(),
                    home.name() + " consolidated " + lesson.getKey()
                    + " after its governor physically carried knowledge back from the realm council.", citizen.citizenId()));
        }
        // The key is returned even when this trip did not promote it, so the attendance event
        // still names the lesson.
        return lesson.getKey();
    }
}
