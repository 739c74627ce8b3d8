/*
 * Runs settlement elections: a periodic tick starts an election once a settlement is due and has
 * at least two citizens, steers living citizens toward voting while it runs, and tallies the votes
 * into a mayor when its end time passes. Villagers that do not own physical autonomy vote at once
 * as a social overlay. The others get an ATTEND_ELECTION action ticket and cast their vote through
 * castVoteIfPossible once they stand near the gathering point. The static retry map throttles path
 * searches that failed and is cleared for a settlement's citizens when its election ends.
 */
package dev.calbero.service;

import dev.calbero.config.CoreFeaturePolicy;
import dev.calbero.world.ActionTicket;
import dev.calbero.world.CitizenData;
import dev.calbero.world.ElectionData;
import dev.calbero.world.HistoricalEvent;
import dev.calbero.world.CalbeRoSavedData;
import dev.calbero.world.PoliticalFaction;
import dev.calbero.world.SettlementData;
import dev.calbero.world.SkillProfile;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.Villager;

public final class PoliticsService {
    /**
     * At 20 ticks per second an election lasts 2400 ticks (two minutes), dispatch runs every 40
     * ticks, and a failed path search waits 400 ticks before it is retried.
     */
    private static final long ELECTION_DURATION_TICKS = 20L * 60L * 2L;
    private static final long DEFAULT_TERM_TICKS = 168000L;
    private static final long VOTE_DISPATCH_INTERVAL_TICKS = 40L;
    private static final long FAILED_PATH_RETRY_DELAY_TICKS = 20L * 20L;
    private static final int MAX_OVERLAY_VOTES_PER_DISPATCH = 32;
    private static final int MAX_PHYSICAL_PATH_SEARCHES_PER_DISPATCH = 1;
    /**
     * Citizen id mapped to the game time before which no new physical path search is tried for
     * that citizen. It is held only in memory, not in the saved data.
     */
    private static final HashMap<UUID, Long> NEXT_PHYSICAL_VOTE_ATTEMPT = new HashMap<>();

    private PoliticsService() {}

    /**
     * The budget object passes from settlement to settlement, so the caps on overlay votes and
     * path searches hold for the whole server on each dispatch tick, not for each settlement.
     */
    public static void tick(MinecraftServer server, CalbeRoSavedData data) {
        long now = server.overworld().getGameTime();
        boolean voteDispatchTick = Math.floorMod(now, VOTE_DISPATCH_INTERVAL_TICKS) == 0L;
        DispatchBudget budget = new DispatchBudget(MAX_OVERLAY_VOTES_PER_DISPATCH, MAX_PHYSICAL_PATH_SEARCHES_PER_DISPATCH);
        if (voteDispatchTick && Math.floorMod(now, 20L * 60L) == 0L) {
            // Once every 1200 ticks, entries whose retry time has passed are removed so the map
            // does not grow without bound.
            NEXT_PHYSICAL_VOTE_ATTEMPT.entrySet().removeIf(entry -> entry.getValue() <= now);
        }
        for (SettlementData settlement : data.settlements().values()) {
            ElectionData election = settlement.election();
            // A settlement that starts an election skips dispatch on that tick. If startElection
            // finds fewer than two candidates, nextElectionAt is not moved, so a new attempt is
            // made on every tick.
            if (election == null && now >= settlement.nextElectionAt() && settlement.citizens().size() >= 2) {
                startElection(settlement, data, now);
                continue;
            }
            if (election == null) {
                continue;
            }
            if (now >= election.endsAt()) {
                finishElection(settlement, data, now);
            } else if (voteDispatchTick) {
                budget = sendCitizensToVote(server, settlement, data, now, budget);
            }
        }
    }

    /**
     * Returns false when there is no settlement or an election is already running, and also when
     * candidate selection leaves fewer than two candidates.
     */
    public static boolean forceStartElection(SettlementData settlement, CalbeRoSavedData data, long now) {
        if (settlement == null || settlement.election() != null) {
            return false;
        }
        startElection(settlement, data, now);
        return settlement.election() != null;
    }

    /**
     * Up to three candidates: first the distinct leaders of this settlement's factions, largest
     * faction first with ties broken by name, then living citizens ranked by governance×2 +
     * management + initiative. For example, two faction leaders plus the highest-scoring citizen
     * who is not already one of them make three.
     */
    private static void startElection(SettlementData settlement, CalbeRoSavedData data, long now) {
        ArrayList<UUID> candidates = new ArrayList<>();
        data.politicalFactions().values().stream()
                .filter(faction -> faction.settlementId().equals(settlement.id()) && faction.leaderId() != null)
                .sorted(Comparator.comparingInt((PoliticalFaction faction) -> faction.members().size()).reversed()
                        .thenComparing(PoliticalFaction::name))
                .map(PoliticalFaction::leaderId).distinct().limit(3).forEach(candidates::add);
        settlement.citizens().stream()
                .map(data.citizens()::get)
                .filter(citizen -> citizen != null && !citizen.deceased())
                .sorted(Comparator.comparingDouble((CitizenData citizen) -> citizen.skills().level(SkillProfile.Skill.GOVERNANCE) * 2.0D
                                + citizen.skills().level(SkillProfile.Skill.MANAGEMENT)
                                + citizen.mind().initiative())
                        .reversed()
                        .thenComparing(citizen -> citizen.citizenId().toString()))
                .map(CitizenData::citizenId)
                .filter(candidate -> !candidates.contains(candidate))
                .limit(Math.max(0, 3 - candidates.size()))
                .forEach(candidates::add);
        // No election, history event or save marking when fewer than two candidates are found.
        if (candidates.size() < 2) {
            return;
        }
        settlement.setElection(new ElectionData(now, now + ELECTION_DURATION_TICKS, candidates));
        data.addEvent(HistoricalEvent.of(now, HistoricalEvent.Type.ELECTION_STARTED, settlement.id(), "Election started."));
        data.changed();
    }

    /**
     * Called only while the settlement has an election. It returns the budget that is left so the
     * next settlement draws from the same pool.
     */
    private static DispatchBudget sendCitizensToVote(MinecraftServer server, SettlementData settlement, CalbeRoSavedData data,
            long now, DispatchBudget budget) {
        int overlayVotesRemaining = budget.overlayVotesRemaining();
        int pathSearchesRemaining = budget.pathSearchesRemaining();
        for (UUID citizenId : settlement.citizens()) {
            CitizenData citizen = data.citizens().get(citizenId);
            if (citizen == null || citizen.deceased() || settlement.election().hasVoted(citizenId)) {
                continue;
            }
            Villager villager = CitizenEntityService.findLoaded(server, citizen);
            if (villager == null) {
                continue;
            }
            // Non-autonomous villagers vote directly. The overlay budget only drops when a vote
            // was actually cast or the citizen had already voted.
            if (!CoreFeaturePolicy.ownsPhysicalAutonomy(villager)) {
                if (overlayVotesRemaining > 0 && castOverlayVoteIfPossible(villager, citizen, data, now)) {
                    overlayVotesRemaining--;
                }
                continue;
            }
            // Citizens are not redirected when the path budget is used up, when they already have
            // any pending action or an election ticket queued, or when a failed search is still
            // cooling down.
            if (pathSearchesRemaining <= 0 || !citizen.pendingActions().isEmpty()
                    || citizen.hasQueuedAction(ActionTicket.Type.ATTEND_ELECTION)
                    || NEXT_PHYSICAL_VOTE_ATTEMPT.getOrDefault(citizenId, 0L) > now) {
                continue;
            }
            // The budget is spent before the search, so a failed search also counts against the
            // single search allowed per dispatch.
            pathSearchesRemaining--;
            BlockPos meeting = NavigationTargetService.reachableNear(villager, settlement.center(), 4, 10);
            if (meeting == null) {
                // A failed search blocks this citizen for 400 ticks. For example, a failure at
                // tick 1000 allows the next try at tick 1400.
                NEXT_PHYSICAL_VOTE_ATTEMPT.put(citizenId, now + FAILED_PATH_RETRY_DELAY_TICKS);
                continue;
            }
            NEXT_PHYSICAL_VOTE_ATTEMPT.remove(citizenId);
            citizen.pendingActions().addLast(ActionTicket.attendElection(meeting, now));
            data.changed();
        }
        return new DispatchBudget(overlayVotesRemaining, pathSearchesRemaining);
    }

    /**
     * Returns true when the citizen has already voted, so callers can treat an earlier vote as
     * success. Autonomous villagers always get false here and must vote physically.
     */
    public static boolean castOverlayVoteIfPossible(Villager villager, CitizenData citizen, CalbeRoSavedData data, long now) {
        if (villager == null || CoreFeaturePolicy.ownsPhysicalAutonomy(villager)) {
            return false;
        }
        SettlementData settlement = data.settlements().get(citizen.settlementId());
        if (settlement == null || settlement.election() == null) {
            return false;
        }
        ElectionData election = settlement.election();
        if (election.hasVoted(citizen.citizenId())) {
            return true;
        }
        UUID candidate = chooseCandidate(citizen, election.candidates(), data);
        election.vote(citizen.citizenId(), candidate);
        data.addEvent(HistoricalEvent.of(now, HistoricalEvent.Type.VOTE_CAST, settlement.id(),
                "A socially simulated citizen vote was recorded without taking over external villager movement.",
                citizen.citizenId(), candidate));
        data.changed();
        return true;
    }

    public static boolean hasActiveElection(CitizenData citizen, CalbeRoSavedData data) {
        SettlementData settlement = data.settlements().get(citizen.settlementId());
        return settlement != null && settlement.election() != null;
    }

    /**
     * Requires the villager to be within 6 blocks of the block centre of the gathering point
     * (squared distance 36). Returns true without voting again if a vote was already recorded.
     */
    public static boolean castVoteIfPossible(ServerLevel level, Villager villager, CitizenData citizen, BlockPos gatheringPoint, CalbeRoSavedData data) {
        SettlementData settlement = data.settlements().get(citizen.settlementId());
        if (settlement == null || settlement.election() == null || gatheringPoint == null) {
            return false;
        }
        ElectionData election = settlement.election();
        if (election.hasVoted(citizen.citizenId())) {
            return true;
        }
        if (villager.distanceToSqr(gatheringPoint.getX() + 0.5D, gatheringPoint.getY() + 0.5D, gatheringPoint.getZ() + 0.5D) > 36.0D) {
            return false;
        }
        UUID candidate = chooseCandidate(citizen, election.candidates(), data);
        election.vote(citizen.citizenId(), candidate);
        // A successful physical vote ends any retry cooldown for this citizen.
        NEXT_PHYSICAL_VOTE_ATTEMPT.remove(citizen.citizenId());
        data.addEvent(HistoricalEvent.of(level.getGameTime(), HistoricalEvent.Type.VOTE_CAST, settlement.id(),
                "A citizen cast a physical in-world vote.", citizen.citizenId(), candidate));
        data.changed();
        return true;
    }

    /**
     * Scores each candidate as affinity + bias + 15 for self + 35 for sharing the voter's faction
     * + governance×2 capped at 20. For example, affinity 10, bias −3, same faction and governance
     * 4 give 10 − 3 + 35 + 8 = 50.
     */
    private static UUID chooseCandidate(CitizenData citizen, List<UUID> candidates, CalbeRoSavedData data) {
        UUID best = candidates.getFirst();
        int bestScore = Integer.MIN_VALUE;
        for (UUID candidateId : candidates) {
            int relationship = citizen.relationshipTo(candidateId).politicalAffinity();
            // A fixed per-pair value in the range −15 to 15, so the same voter always leans the
            // same way toward the same candidate.
            int deterministicBias = Math.floorMod(citizen.citizenId().hashCode() ^ candidateId.hashCode(), 31) - 15;
            int selfPreference = citizen.citizenId().equals(candidateId) ? 15 : 0;
            CitizenData candidate = data.citizens().get(candidateId);
            int faction = candidate != null && citizen.politicalFactionId() != null && citizen.politicalFactionId().equals(candidate.politicalFactionId()) ? 35 : 0;
            int skill = candidate == null ? 0 : Math.min(20, candidate.skills().level(SkillProfile.Skill.GOVERNANCE) * 2);
            int score = relationship + deterministicBias + selfPreference + faction + skill;
            // Strict comparison keeps the earlier candidate on equal scores.
            if (score > bestScore) {
                bestScore = score;
                best = candidateId;
            }
        }
        return best;
    }

    /**
     * Candidates start at zero so those with no votes can still win. On equal counts, the
     * candidate whose UUID string sorts last wins.
     */
    private static void finishElection(SettlementData settlement, CalbeRoSavedData data, long now) {
        ElectionData election = settlement.election();
        if (election == null) {
            return;
        }
        HashMap<UUID, Integer> counts = new HashMap<>();
        election.candidates().forEach(candidate -> counts.put(candidate, 0));
        election.votes().values().forEach(candidate -> counts.merge(candidate, 1, Integer::sum));
        UUID winner = election.candidates().stream()
                .max(Comparator.comparingInt((UUID candidate) -> counts.getOrDefault(candidate, 0))
                        .thenComparing(UUID::toString)).orElse(election.candidates().getFirst());
        settlement.setMayorId(winner);
        // Retry cooldowns are cleared for every citizen of the settlement before the next
        // election.
        settlement.citizens().forEach(NEXT_PHYSICAL_VOTE_ATTEMPT::remove);
        settlement.clearElection();
        // The next election is 168000 ticks after the end of this one.
        settlement.setNextElectionAt(now + DEFAULT_TERM_TICKS);
        data.addEvent(HistoricalEvent.of(now, HistoricalEvent.Type.ELECTION_FINISHED, settlement.id(),
                "Election finished; mayor elected from validated physical and social-overlay votes.", winner));
        data.changed();
    }

    private record DispatchBudget(int overlayVotesRemaining, int pathSearchesRemaining) {
    }
}
