/*
 * Turns witnessed crimes into legal cases, has a physical court record verdicts, and moves
 * court-ordered restitution in emeralds between citizens' villager inventories. A case is accepted
 * only when advanced justice is enabled or a diagnostic override is passed, a witness from the
 * same settlement exists, and the settlement's laws make the offense illegal. judge advances a
 * REPORTED case only when an active court institution also passes InstitutionService's physical
 * check right now, then logs a verdict and a reputation penalty. Every 20 ticks, processPendingNow
 * arms cases awaiting restitution and, on a later call, transfers emeralds for armed
 * commit-pending cases, using an in-memory set to link the two steps.
 */
package dev.calbero.service;

import dev.calbero.config.CoreFeaturePolicy;
import dev.calbero.world.CitizenData;
import dev.calbero.world.HistoricalEvent;
import dev.calbero.world.InstitutionData;
import dev.calbero.world.LegalCase;
import dev.calbero.world.CalbeRoSavedData;
import dev.calbero.world.PropertyData;
import dev.calbero.world.SettlementData;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class JusticeService {
    /**
     * At most this many arm or commit steps run per call; cases skipped for other statuses do not
     * count.
     */
    private static final int CASE_BUDGET = 16;
    /**
     * reportCrime refuses new cases once this many are stored; this class never removes cases, so
     * resolved and dismissed ones still count.
     */
    private static final int MAX_CASES = 4096;
    /**
     * A squared distance, so victim and accused must be within 16 blocks of each other; the
     * witness limit below works the same way.
     */
    private static final double MAX_TRANSFER_DISTANCE_SQUARED = 256.0;
    private static final double MAX_WITNESS_DISTANCE_SQUARED = 256.0;
    // Runtime-only: cases armed in this session; a commit-pending case not armed here is sent to review.
    private static final Set<UUID> ARMED_RESTITUTIONS = new HashSet<>();

    private JusticeService() {
    }

    /**
     * Same as the full overload without the diagnostic override.
     */
    public static LegalCase reportCrime(
            UUID settlementId,
            UUID accusedId,
            UUID victimId,
            UUID witnessId,
            LegalCase.Offense offense,
            boolean observed,
            int restitutionAmount,
            long gameTime,
            CalbeRoSavedData data
    ) {
        return reportCrime(settlementId, accusedId, victimId, witnessId, offense,
                observed, restitutionAmount, gameTime, data, false);
    }

    public static LegalCase reportCrime(
            UUID settlementId,
            UUID accusedId,
            UUID victimId,
            UUID witnessId,
            LegalCase.Offense offense,
            boolean observed,
            int restitutionAmount,
            long gameTime,
            CalbeRoSavedData data,
            boolean diagnosticOverride
    ) {
        // The override skips only the feature flag; every check below still applies.
        if (!diagnosticOverride && !CoreFeaturePolicy.advancedJusticeEnabled()) {
            return null;
        }

        SettlementData settlement = data.settlements().get(settlementId);
        CitizenData witness = data.citizens().get(witnessId);
        // A case needs an observed offense, a known settlement, a witness who belongs to it and is
        // not the accused, an accused who is not the victim, a law against the offense, and room
        // under the cap.
        if (!observed || settlement == null || accusedId == null || witness == null
                || accusedId.equals(witnessId) || accusedId.equals(victimId)
                || !settlementId.equals(witness.settlementId()) || offense == null
                || !lawApplies(settlement, offense) || data.legalCases().size() >= MAX_CASES) {
            return null;
        }

        // A null victim is allowed, but a named victim must be a known citizen of the same
        // settlement.
        if (victimId != null) {
            CitizenData victim = data.citizens().get(victimId);
            if (victim == null || !settlementId.equals(victim.settlementId())) {
                return null;
            }
        }

        LegalCase legalCase = new LegalCase(UUID.randomUUID(), settlementId, accusedId, victimId, witnessId,
                offense, restitutionAmount, gameTime);
        data.putLegalCase(legalCase);
        data.addEvent(HistoricalEvent.of(
                gameTime,
                HistoricalEvent.Type.CRIME_REPORTED,
                settlementId,
                "A witnessed " + offense.name().toLowerCase() + " case was reported.",
                victimId == null ? new UUID[]{accusedId, witnessId} : new UUID[]{accusedId, victimId, witnessId}));
        return legalCase;
    }

    /**
     * Same as the full overload without the diagnostic override.
     */
    public static LegalCase reportWitnessedAssault(
            ServerLevel level,
            Entity accused,
            Villager victim,
            CalbeRoSavedData data
    ) {
        return reportWitnessedAssault(level, accused, victim, data, false);
    }

    public static LegalCase reportWitnessedAssault(
            ServerLevel level,
            Entity accused,
            Villager victim,
            CalbeRoSavedData data,
            boolean diagnosticOverride
    ) {
        if (!diagnosticOverride && !CoreFeaturePolicy.advancedJusticeEnabled()) {
            return null;
        }
        // Both entities must be alive, distinct and in the given level; the accused may be any
        // entity, while the victim must be a villager.
        if (level == null || accused == null || victim == null || data == null
                || accused.level() != level || victim.level() != level
                || !accused.isAlive() || !victim.isAlive()
                || accused.getUUID().equals(victim.getUUID())) {
            return null;
        }

        // The victim has to resolve to a citizen record with a settlement, and that settlement
        // decides which laws and witnesses apply.
        UUID victimId = SettlementService.readCitizenIdentity(victim);
        CitizenData victimData = victimId == null ? null : data.citizens().get(victimId);
        if (victimData == null || victimData.settlementId() == null) {
            return null;
        }

        UUID settlementId = victimData.settlementId();
        // An assault by the same accused on the same victim that is still open blocks a new
        // report, so repeated hits add no duplicate cases.
        if (!data.settlements().containsKey(settlementId)
                || hasOpenAssaultCase(settlementId, accused.getUUID(), victimId, data)) {
            return null;
        }

        UUID witnessId = findVisibleWitness(level, accused, victim, settlementId, victimId,
                accused.getUUID(), data);
        if (witnessId == null) {
            return null;
        }

        // Assault is always reported as observed, with no restitution, at the level's current game
        // time.
        return reportCrime(settlementId, accused.getUUID(), victimId, witnessId,
                LegalCase.Offense.ASSAULT, true, 0, level.getGameTime(), data, diagnosticOverride);
    }

    /**
     * Same as the full overload without the diagnostic override.
     */
    public static boolean judge(MinecraftServer server, UUID caseId, CalbeRoSavedData data) {
        return judge(server, caseId, data, false);
    }

    public static boolean judge(MinecraftServer server, UUID caseId, CalbeRoSavedData data, boolean diagnosticOverride) {
        if (!diagnosticOverride && !CoreFeaturePolicy.advancedJusticeEnabled()) {
            return false;
        }
        LegalCase legalCase = data.legalCases().get(caseId);
        // Only REPORTED cases can be judged, so calling again on a judged case returns false.
        if (legalCase == null || legalCase.status() != LegalCase.Status.REPORTED) {
            return false;
        }

        // The active flag is refreshed only on reconciliation, so the court building is scanned
        // again here before any verdict.
        InstitutionData court = InstitutionService.findActive(legalCase.settlementId(), InstitutionData.Type.COURT, data);
        PropertyData property = court == null ? null : data.properties().get(court.propertyId());
        ServerLevel level = property == null ? null : PropertyService.findLevel(server, property.dimension());
        if (property == null || level == null
                || !InstitutionService.validatePhysicalInstitution(level, property, InstitutionData.Type.COURT)) {
            return false;
        }

        long gameTime = server.overworld().getGameTime();
        HistoricalEvent verdict = HistoricalEvent.of(
                gameTime,
                HistoricalEvent.Type.VERDICT_RECORDED,
                legalCase.settlementId(),
                "A physical court recorded a verdict for " + legalCase.offense().name().toLowerCase() + ".",
                legalCase.accusedId(),
                legalCase.witnessId());
        // The case takes the verdict event's id before the event is added to history.
        legalCase.judge(verdict.id(), gameTime);
        data.addEvent(verdict);
        // The offense's penalty is negated, so a penalty of 5 records -5 for the accused.
        ReputationService.record(legalCase.settlementId(), legalCase.accusedId(), verdict.id(),
                -legalCase.offense().reputationPenalty(), gameTime, data);
        data.changed();
        return true;
    }

    /**
     * Unlike judge and reportCrime, tick has no override; processPendingNow itself does not check
     * the feature flag.
     */
    public static void tick(MinecraftServer server, CalbeRoSavedData data) {
        if (!CoreFeaturePolicy.advancedJusticeEnabled()) {
            return;
        }
        long gameTime = server.overworld().getGameTime();
        if (gameTime % 20 != 0) {
            return;
        }

        processPendingNow(server, data, gameTime);
    }

    /**
     * Returns how many arm and commit steps ran, which is at most CASE_BUDGET.
     */
    public static int processPendingNow(MinecraftServer server, CalbeRoSavedData data, long gameTime) {
        int processed = 0;
        for (LegalCase legalCase : data.legalCases().values()) {
            if (processed >= CASE_BUDGET) {
                break;
            }
            if (legalCase.status() == LegalCase.Status.RESTITUTION_PENDING) {
                // A case counts toward the budget only if beginRestitutionCommit accepts it. The
                // continue stops the same case from being transferred in this call.
                if (legalCase.beginRestitutionCommit(gameTime)) {
                    ARMED_RESTITUTIONS.add(legalCase.id());
                    data.changed();
                    processed++;
                }
                continue;
            }
            if (legalCase.status() != LegalCase.Status.RESTITUTION_COMMIT_PENDING) {
                continue;
            }
            // Every commit-pending case uses budget, even when it fails or is sent to review.
            processed++;
            // Removing the id consumes the arm, so each arm permits one transfer attempt. The set
            // is static and not saved, so a commit-pending case that was never armed in this
            // process, e.g. one loaded after a restart, goes to review.
            if (!ARMED_RESTITUTIONS.remove(legalCase.id())) {
                legalCase.requireReview(gameTime);
                data.changed();
                continue;
            }
            // Any failed precondition in the transfer leaves both inventories untouched before
            // retryRestitution is called.
            if (!transferEmeralds(server, legalCase, data)) {
                legalCase.retryRestitution(gameTime);
                data.changed();
                continue;
            }
            legalCase.resolve(gameTime);
            HistoricalEvent event = HistoricalEvent.of(
                    gameTime,
                    HistoricalEvent.Type.RESTITUTION_COMPLETED,
                    legalCase.settlementId(),
                    "Court-ordered restitution moved " + legalCase.restitutionAmount() + " real emeralds without creating items.",
                    legalCase.accusedId(),
                    legalCase.victimId());
            data.addEvent(event);
            // A completed restitution gives the accused +4 reputation, linked to the restitution
            // event.
            ReputationService.record(legalCase.settlementId(), legalCase.accusedId(), event.id(), 4, gameTime, data);
            data.changed();
        }
        return processed;
    }

    /**
     * Empties the armed set so test runs do not share arming state.
     */
    public static void resetRuntimeCommitGuardsForTests() {
        ARMED_RESTITUTIONS.clear();
    }

    /**
     * A witness must be a citizen of the settlement other than the victim or the accused, loaded
     * in this level as a living villager within 16 blocks of the victim, with line of sight to
     * both. Returns null when no one qualifies.
     */
    private static UUID findVisibleWitness(
            ServerLevel level,
            Entity accused,
            Villager victim,
            UUID settlementId,
            UUID victimId,
            UUID accusedId,
            CalbeRoSavedData data
    ) {
        UUID selected = null;
        double selectedDistance = Double.MAX_VALUE;
        for (CitizenData candidate : data.citizens().values()) {
            if (!settlementId.equals(candidate.settlementId())
                    || candidate.citizenId().equals(victimId)
                    || candidate.citizenId().equals(accusedId)
                    || candidate.runtimeEntityId() == null) {
                continue;
            }
            Entity entity = level.getEntity(candidate.runtimeEntityId());
            if (!(entity instanceof Villager witness) || !witness.isAlive()) {
                continue;
            }
            double distance = witness.distanceToSqr(victim);
            if (distance > MAX_WITNESS_DISTANCE_SQUARED || !witness.hasLineOfSight(victim)
                    || !witness.hasLineOfSight(accused)) {
                continue;
            }
            // Nearest witness wins; ties are broken by citizen id.
            if (selected == null || distance < selectedDistance
                    || (distance == selectedDistance && candidate.citizenId().compareTo(selected) < 0)) {
                selected = candidate.citizenId();
                selectedDistance = distance;
            }
        }
        return selected;
    }

    private static boolean hasOpenAssaultCase(
            UUID settlementId,
            UUID accusedId,
            UUID victimId,
            CalbeRoSavedData data
    ) {
        // Open means any status other than RESOLVED or DISMISSED. The equals call is made on the
        // given victim id, so stored cases with no victim simply fail to match.
        return data.legalCases().values().stream().anyMatch(legalCase ->
                legalCase.offense() == LegalCase.Offense.ASSAULT
                        && legalCase.settlementId().equals(settlementId)
                        && legalCase.accusedId().equals(accusedId)
                        && victimId.equals(legalCase.victimId())
                        && legalCase.status() != LegalCase.Status.RESOLVED
                        && legalCase.status() != LegalCase.Status.DISMISSED);
    }

    /**
     * Every check runs before anything is moved, so the transfer either moves the full amount or
     * nothing.
     */
    private static boolean transferEmeralds(MinecraftServer server, LegalCase legalCase, CalbeRoSavedData data) {
        if (legalCase.restitutionAmount() <= 0 || legalCase.victimId() == null
                || legalCase.accusedId().equals(legalCase.victimId())) {
            return false;
        }
        CitizenData accusedData = data.citizens().get(legalCase.accusedId());
        CitizenData victimData = data.citizens().get(legalCase.victimId());
        Villager accused = CitizenEntityService.findLoaded(server, accusedData);
        Villager victim = CitizenEntityService.findLoaded(server, victimData);
        if (accused == null || victim == null || accused.level() != victim.level()
                || accused.distanceToSqr(victim) > MAX_TRANSFER_DISTANCE_SQUARED) {
            return false;
        }

        SimpleContainer source = accused.getInventory();
        SimpleContainer destination = victim.getInventory();
        int amount = legalCase.restitutionAmount();
        // Example: an amount of 70, where the source holds 74 but the destination has one empty
        // slot (64) and one emerald stack of 60 (4 free), gives a capacity of 68, so the call
        // fails before either inventory changes.
        if (countEmeralds(source) < amount || emeraldCapacity(destination) < amount) {
            return false;
        }

        removeEmeralds(source, amount);
        addEmeralds(destination, amount);
        source.setChanged();
        destination.setChanged();
        return true;
    }

    private static int countEmeralds(SimpleContainer inventory) {
        int count = 0;
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack.is(Items.EMERALD)) {
                count += stack.getCount();
            }
        }
        return count;
    }

    /**
     * An empty slot adds a full emerald stack size, a part-filled emerald stack adds its free
     * space, and a slot holding any other item adds nothing.
     */
    private static int emeraldCapacity(SimpleContainer inventory) {
        int capacity = 0;
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack.isEmpty()) {
                capacity += new ItemStack(Items.EMERALD).getMaxStackSize();
            } else if (stack.is(Items.EMERALD)) {
                capacity += stack.getMaxStackSize() - stack.getCount();
            }
        }
        return capacity;
    }

    /**
     * Takes emeralds from slots in order until the amount is met; the earlier count check ensures
     * it is met.
     */
    private static void removeEmeralds(SimpleContainer inventory, int amount) {
        for (int slot = 0; slot < inventory.getContainerSize() && amount > 0; slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (!stack.is(Items.EMERALD)) {
                continue;
            }
            int moved = Math.min(amount, stack.getCount());
            stack.shrink(moved);
            amount -= moved;
        }
    }

    /**
     * Tops up existing emerald stacks first, then fills empty slots with new stacks; the earlier
     * capacity check ensures the amount reaches zero.
     */
    private static void addEmeralds(SimpleContainer inventory, int amount) {
        for (int slot = 0; slot < inventory.getContainerSize() && amount > 0; slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (!stack.is(Items.EMERALD) || stack.getCount() >= stack.getMaxStackSize()) {
                continue;
            }
            int moved = Math.min(amount, stack.getMaxStackSize() - stack.getCount());
            stack.grow(moved);
            amount -= moved;
        }
        for (int slot = 0; slot < inventory.getContainerSize() && amount > 0; slot++) {
            if (!inventory.getItem(slot).isEmpty()) {
                continue;
            }
            int moved = Math.min(amount, new ItemStack(Items.EMERALD).getMaxStackSize());
            inventory.setItem(slot, new ItemStack(Items.EMERALD, moved));
            amount -= moved;
        }
    }

    /**
     * Each offense maps to one law key. A settlement with no entry for that key treats the offense
     * as legal, and reportCrime then refuses the case.
     */
    private static boolean lawApplies(SettlementData settlement, LegalCase.Offense offense) {
        String law = switch (offense) {
            case THEFT -> "stealing_illegal";
            case ASSAULT -> "assault_illegal";
            case SABOTAGE -> "sabotage_illegal";
        };
        return settlement.laws().getOrDefault(law, false);
    }
}
