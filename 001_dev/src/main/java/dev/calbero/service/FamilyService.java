/*
 * Periodically turns settled two-person households into marriages and links unclaimed baby
 * villagers to a married pair as their recorded parents. When a villager dies, it removes the
 * citizen from its settlement, household, enterprise, contract and faction records and then hands
 * its claims to an heir. tick limits the periodic work to exact multiples of INTERVAL on the
 * overworld clock. reconcileNow then forms marriages before recording lineages, so a pair married
 * earlier in the same pass can already be picked as parents. All of this state lives in the shared
 * CalbeRoSavedData maps, which are edited in place.
 */
package dev.calbero.service;

import dev.calbero.world.CitizenData;
import dev.calbero.world.EmploymentContract;
import dev.calbero.world.EnterpriseData;
import dev.calbero.world.HistoricalEvent;
import dev.calbero.world.HouseholdData;
import dev.calbero.world.CalbeRoSavedData;
import dev.calbero.world.PoliticalFaction;
import dev.calbero.world.PropertyData;
import dev.calbero.world.SettlementData;
import dev.calbero.world.SocialRelation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.Villager;

/** Forms persistent marriages and durable lineage after relationships prove real. */
public final class FamilyService {
    /**
     * Game ticks between reconciliation passes; tick acts only when overworld time is an exact
     * multiple, so with 1000 it runs at times 0, 1000, 2000 and so on.
     */
    private static final long INTERVAL = 1000L;

    private FamilyService() {
    }

    public static void tick(MinecraftServer server, CalbeRoSavedData world) {
        long now = server.overworld().getGameTime();
        if (now % INTERVAL != 0L) {
            return;
        }
        reconcileNow(server, world, now);
        // reconcileNow does not mark the saved data dirty itself, so it is done here after each
        // pass.
        world.changed();
    }

    /** Runs marriage and lineage reconciliation immediately for every settlement whose level is available. */
    public static void reconcileNow(MinecraftServer server, CalbeRoSavedData world, long now) {
        for (SettlementData settlement : world.settlements().values()) {
            // A settlement whose dimension cannot be resolved is skipped entirely, including
            // marriage formation, even though forming marriages does not use the level.
            ServerLevel level = PropertyService.findLevel(server, settlement.dimension());
            if (level == null) {
                continue;
            }
            formMarriages(settlement, world, now);
            recordYoungLineages(level, settlement, world, now);
        }
    }

    /**
     * A household qualifies only if it belongs to this settlement and has exactly two members.
     * Both members must be alive, unmarried and not close family, their scores in both directions
     * must total at least 170, and household stability must be at least 0.55.
     */
    private static void formMarriages(SettlementData settlement, CalbeRoSavedData world, long now) {
        // Iterates over a copy of the household values, so the loop walks a fixed list rather than
        // the live map.
        for (HouseholdData household : new ArrayList<>(world.households().values())) {
            if (!household.settlementId().equals(settlement.id()) || household.members().size() != 2) {
                continue;
            }
            // Which member becomes first depends on set iteration order; the family check and the
            // summed score are symmetric, so only the wording of the event changes.
            UUID[] members = household.members().toArray(UUID[]::new);
            CitizenData first = world.citizens().get(members[0]);
            CitizenData second = world.citizens().get(members[1]);
            if (first == null || second == null || first.deceased() || second.deceased()) {
                continue;
            }
            if (first.spouseId() != null || second.spouseId() != null || isCloseFamily(first, second)) {
                continue;
            }
            SocialRelation aboutSecond = first.relationships().get(second.citizenId());
            SocialRelation aboutFirst = second.relationships().get(first.citizenId());
            // A missing relation counts as 0, so with no feeling returned one side must reach 170
            // alone. For example, scores of 90 and 85 give 175 and pass.
            int relationshipScore = relationshipScore(aboutSecond) + relationshipScore(aboutFirst);
            if (relationshipScore < 170 || household.stability() < 0.55) {
                continue;
            }
            first.setSpouseId(second.citizenId());
            second.setSpouseId(first.citizenId());
            household.reinforceStability(0.12);
            world.addEvent(HistoricalEvent.of(now, HistoricalEvent.Type.MARRIAGE_FORMED, settlement.id(),
                    first.displayName() + " and " + second.displayName() + " formed a persistent marriage after sustained shared life.",
                    first.citizenId(), second.citizenId()));
        }
    }

    /**
     * The married list is built once, before any child is assigned. Any living citizen with no
     * parent ids whose loaded villager is a baby gets parents. After both ids are set, the child
     * no longer qualifies and is never revisited.
     */
    private static void recordYoungLineages(ServerLevel level, SettlementData settlement, CalbeRoSavedData world, long now) {
        List<CitizenData> marriedCitizens = settlement.citizens().stream().map(world.citizens()::get)
                .filter(citizen -> citizen != null && !citizen.deceased() && citizen.spouseId() != null).toList();
        for (CitizenData child : settlement.citizens().stream().map(world.citizens()::get).filter(Objects::nonNull).toList()) {
            // Both parent ids must be unset, so a child with only one recorded parent is left
            // alone.
            if (child.parentOneId() != null || child.parentTwoId() != null || child.deceased()) {
                continue;
            }
            Villager entity = CitizenEntityService.findLoaded(level, child);
            // Babies whose entity is not currently loaded are retried on a later pass.
            if (entity == null || !entity.isBaby()) {
                continue;
            }
            ParentPair parents = bestParents(child, marriedCitizens, world);
            if (parents == null) {
                continue;
            }
            child.setParentOneId(parents.a().citizenId());
            child.setParentTwoId(parents.b().citizenId());
            parents.a().addChild(child.citizenId());
            parents.b().addChild(child.citizenId());
            // The child joins a household only when both parents share the same non-null household
            // id and that household still exists; otherwise only the parent and child links are
            // written.
            if (parents.a().householdId() != null && parents.a().householdId().equals(parents.b().householdId())) {
                HouseholdData household = world.households().get(parents.a().householdId());
                if (household != null) {
                    household.addMember(child.citizenId(), now);
                    child.setHouseholdId(household.id());
                }
            }
            world.addEvent(HistoricalEvent.of(now, HistoricalEvent.Type.LINEAGE_RECORDED, settlement.id(),
                    child.displayName() + " was recorded as a child of " + parents.a().displayName()
                            + " and " + parents.b().displayName() + ".", child.citizenId(), parents.a().citizenId(), parents.b().citizenId()));
        }
    }

    /**
     * Scores each living married pair: +30 if the partner shares the child's household, +20 if it
     * shares the child's home property, plus 0.15 of that partner's friendship toward the spouse.
     * For example, same household, different home and friendship 80 give 30 + 12 = 42. Strict
     * greater-than keeps the earlier pair on ties, and null is returned when no pair is eligible.
     */
    private static ParentPair bestParents(CitizenData child, List<CitizenData> marriedCitizens, CalbeRoSavedData world) {
        ParentPair best = null;
        for (CitizenData candidate : marriedCitizens) {
            CitizenData spouse = world.citizens().get(candidate.spouseId());
            // Each married pair is visited once, from the partner whose UUID sorts lower; the
            // other partner and anyone listed as their own spouse are skipped. The marriedCitizens filter
            // already guarantees candidate.spouseId() is non-null.
            if (spouse == null || spouse.deceased() || candidate.citizenId().compareTo(spouse.citizenId()) >= 0) {
                continue;
            }
            double score = 0.0;
            if (candidate.householdId() != null && candidate.householdId().equals(child.householdId())) {
                score += 30.0;
            }
            if (candidate.homePropertyId() != null && candidate.homePropertyId().equals(child.homePropertyId())) {
                score += 20.0;
            }
            // Only the lower-UUID partner's friendship toward the spouse is counted, not the
            // spouse's view in return.
            score += candidate.relationshipTo(spouse.citizenId()).friendship() * 0.15;
            if (best == null || score > best.score()) {
                best = new ParentPair(candidate, spouse, score);
            }
        }
        return best;
    }

    public static void onVillagerDeath(Villager entity, CalbeRoSavedData world) {
        CitizenData dead = CitizenEntityService.citizenForEntity(entity, world);
        // Unknown villagers and citizens already marked deceased return early, so repeated death
        // callbacks do not repeat the cleanup or the events.
        if (dead == null || dead.deceased()) {
            return;
        }
        long now = entity.level().getGameTime();
        UUID settlementId = dead.settlementId();
        dead.markDeceased(now);
        SettlementData settlement = settlementId == null ? null : world.settlements().get(settlementId);
        if (settlement != null) {
            settlement.removeCitizen(dead.citizenId());
            // If the mayor died, the office is cleared and an election is scheduled 20 ticks
            // later.
            if (dead.citizenId().equals(settlement.mayorId())) {
                settlement.setMayorId(null);
                settlement.setNextElectionAt(now + 20L);
            }
        }
        HouseholdData household = dead.householdId() == null ? null : world.households().get(dead.householdId());
        if (household != null) {
            household.removeMember(dead.citizenId(), now);
        }
        EnterpriseData enterprise = dead.enterpriseId() == null ? null : world.enterprises().get(dead.enterpriseId());
        if (enterprise != null) {
            enterprise.removeWorker(dead.citizenId());
        }
        EmploymentContract contract = dead.employmentContractId() == null ? null
                : world.employmentContracts().get(dead.employmentContractId());
        if (contract != null) {
            contract.setStatus(EmploymentContract.Status.ENDED);
        }
        PoliticalFaction faction = dead.politicalFactionId() == null ? null
                : world.politicalFactions().get(dead.politicalFactionId());
        if (faction != null) {
            faction.removeMember(dead.citizenId());
        }
        // The dead citizen's spouse and child links are still intact here, so they can be used to
        // pick the heir. If there is no heir, the claims stay under the deceased owner.
        UUID heir = chooseHeir(dead, world);
        if (heir != null) {
            transferClaims(dead.citizenId(), heir, world, now, settlementId);
        }
        // The death event needs a settlement id, but the data is marked changed either way.
        if (settlementId != null) {
            world.addEvent(HistoricalEvent.of(now, HistoricalEvent.Type.CITIZEN_DIED, settlementId,
                    dead.displayName() + " died; their persistent biography and lineage remain in world history.", dead.citizenId()));
        }
        world.changed();
    }

    /**
     * A living spouse inherits first. Otherwise the living child with the smallest lastSeen value
     * is picked, and null is returned if there is none.
     */
    private static UUID chooseHeir(CitizenData dead, CalbeRoSavedData world) {
        CitizenData spouse = dead.spouseId() == null ? null : world.citizens().get(dead.spouseId());
        if (spouse != null && !spouse.deceased()) {
            return spouse.citizenId();
        }
        return dead.children().stream().map(world.citizens()::get).filter(child -> child != null && !child.deceased())
                .min(Comparator.comparingLong(CitizenData::lastSeen)).map(CitizenData::citizenId).orElse(null);
    }

    /**
     * Scans every property in the world, not just this settlement's, and reassigns only ownership
     * records. For enterprises, transferOwnership is called on each one with the old owner and
     * heir.
     */
    private static void transferClaims(UUID oldOwner, UUID heir, CalbeRoSavedData world, long now, UUID settlementId) {
        for (PropertyData property : world.properties().values()) {
            if (oldOwner.equals(property.ownerCitizenId())) {
                property.setOwnerCitizenId(heir);
            }
        }
        for (EnterpriseData enterprise : world.enterprises().values()) {
            enterprise.transferOwnership(oldOwner, heir);
        }
        if (settlementId != null) {
            world.addEvent(HistoricalEvent.of(now, HistoricalEvent.Type.INHERITANCE_TRANSFERRED, settlementId,
                    "Persistent property and enterprise claims transferred from deceased citizen " + oldOwner
                            + " to heir " + heir + "; physical inventory items were not duplicated.", oldOwner, heir));
        }
    }

    /**
     * Returns friendship + trust + romance floored at zero + half of respect, truncated by integer
     * division. For example, 40, 30, -10 and 25 give 40 + 30 + 0 + 12 = 82.
     */
    private static int relationshipScore(SocialRelation relation) {
        if (relation == null) {
            return 0;
        }
        return relation.friendship() + relation.trust() + Math.max(0, relation.romance()) + relation.respect() / 2;
    }

    /**
     * True when one citizen is recorded as the other's parent or when both share any recorded
     * parent id. Only these direct parent links are checked.
     */
    private static boolean isCloseFamily(CitizenData first, CitizenData second) {
        if (first.parentOneId() != null
                && (first.parentOneId().equals(second.citizenId())
                || first.parentOneId().equals(second.parentOneId())
                || first.parentOneId().equals(second.parentTwoId()))) {
            return true;
        }
        if (first.parentTwoId() != null
                && (first.parentTwoId().equals(second.citizenId())
                || first.parentTwoId().equals(second.parentOneId())
                || first.parentTwoId().equals(second.parentTwoId()))) {
            return true;
        }
        return second.parentOneId() != null && second.parentOneId().equals(first.citizenId())
                || second.parentTwoId() != null && second.parentTwoId().equals(first.citizenId());
    }
    /**
     * Holds the lower-UUID partner as a, its spouse as b, and the score the pair earned for one
     * child.
     */
    private record ParentPair(CitizenData a, CitizenData b, double score) {
    }
}
