/*
 * Moves a citizen between settlements as a MigrationJourney kept in the save data. request
 * validates the move and stores a TRAVELLING journey; tick, every 100 ticks, passes up to 32
 * journeys to advanceNow. advanceNow cancels a journey whose citizen, settlements or level are
 * gone, waits while the target chunk or the villager is unloaded, queues a move-to ticket while
 * the villager is far away, and calls commitArrival once it is within 10 blocks of the target
 * center. commitArrival transfers membership, clears home and workplace in both the data and the
 * villager's brain, marks the journey ARRIVED and records the history.
 */
package dev.calbero.service;

import dev.calbero.world.ActionTicket;
import dev.calbero.world.CitizenData;
import dev.calbero.world.DiplomaticTreaty;
import dev.calbero.world.HistoricalEvent;
import dev.calbero.world.CalbeRoSavedData;
import dev.calbero.world.MigrationJourney;
import dev.calbero.world.PropertyData;
import dev.calbero.world.SettlementData;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.Villager;

/** Owns the physical, interruptible journey from one settlement to another. */
public final class MigrationService {
    /**
     * Counts every journey visited, including finished ones, because the counter rises before the
     * status check.
     */
    private static final int MAX_ADVANCES_PER_TICK = 32;
    private static final long INTERVAL = 100L;

    private MigrationService() {}

    public static MigrationJourney request(UUID citizenId, UUID targetId,
            long gameTime, CalbeRoSavedData data) {
        CitizenData citizen = data.citizens().get(citizenId);
        SettlementData source = citizen == null ? null : data.settlements().get(citizen.settlementId());
        SettlementData target = data.settlements().get(targetId);
        // The target must be a different settlement in the same dimension with an active territory
        // claim, and the citizen must still be listed by its source.
        if (citizen == null || source == null || target == null || source.id().equals(target.id())
                || !source.dimension().equals(target.dimension()) || !source.citizens().contains(citizenId)
                || TerritoryService.activeClaim(target.id(), data) == null) return null;
        // Allows only one TRAVELLING journey per citizen; arrived or cancelled journeys do not
        // block a new request.
        boolean active = data.migrationJourneys().values().stream()
                .anyMatch(journey -> journey.citizenId().equals(citizenId)
                        && journey.status() == MigrationJourney.Status.TRAVELLING);
        if (active) return null;
        MigrationJourney journey = new MigrationJourney(UUID.randomUUID(), citizenId,
                source.id(), target.id(), source.dimension(), gameTime);
        data.putMigrationJourney(journey);
        data.addEvent(HistoricalEvent.of(gameTime, HistoricalEvent.Type.MIGRATION_STARTED,
                source.id(), citizen.displayName() + " began a physical migration to " + target.name() + ".",
                citizenId));
        return journey;
    }

    public static void tick(MinecraftServer server, CalbeRoSavedData data) {
        long gameTime = server.overworld().getGameTime();
        if (gameTime % INTERVAL != 0L) return;
        int processed = 0;
        // Iterates a snapshot of the journeys, so map changes during the pass do not affect this
        // loop.
        for (MigrationJourney journey : List.copyOf(data.migrationJourneys().values())) {
            if (processed++ >= MAX_ADVANCES_PER_TICK) break;
            if (journey.status() != MigrationJourney.Status.TRAVELLING) continue;
            advanceNow(server, journey, data);
        }
    }

    public static void advanceNow(MinecraftServer server, MigrationJourney journey,
            CalbeRoSavedData data) {
        // Guards direct callers too, since advanceNow is public.
        if (journey.status() != MigrationJourney.Status.TRAVELLING) return;
        CitizenData citizen = data.citizens().get(journey.citizenId());
        SettlementData source = data.settlements().get(journey.sourceSettlementId());
        SettlementData target = data.settlements().get(journey.targetSettlementId());
        ServerLevel level = PropertyService.findLevel(server, journey.dimension());
        // Missing data, or a citizen no longer listed by its source, ends the journey as CANCELLED
        // rather than leaving it travelling.
        if (citizen == null || source == null || target == null || level == null
                || !source.citizens().contains(citizen.citizenId())) {
            journey.setStatus(MigrationJourney.Status.CANCELLED, server.overworld().getGameTime());
            data.changed();
            return;
        }
        // An unloaded target chunk or villager leaves the journey untouched, to be retried on a
        // later pass.
        if (!level.hasChunkAt(target.center())) return;
        Villager villager = CitizenEntityService.findLoaded(level, citizen);
        if (villager == null) return;
        // A squared distance of 100 means within 10 blocks of the target center's block middle.
        boolean nearby = villager.distanceToSqr(target.center().getX() + 0.5,
                target.center().getY(), target.center().getZ() + 0.5) <= 100.0;
        if (!nearby) {
            // A move ticket is added only when the queue is empty, so repeated passes do not stack
            // tickets; the ticket's tag names this journey.
            if (citizen.pendingActions().isEmpty()) {
                citizen.pendingActions().addLast(ActionTicket.moveTo(target.center(),
                        level.getGameTime(), "migration:" + journey.id()));
            }
            data.changed();
            return;
        }
        commitArrival(villager, citizen, source, target, journey, data, level.getGameTime());
    }

    private static void commitArrival(Villager villager, CitizenData citizen, SettlementData source,
            SettlementData target, MigrationJourney journey, CalbeRoSavedData data, long gameTime) {
        UUID citizenId = citizen.citizenId();
        // Stops a second commit if membership has already moved or the citizen's settlement id no
        // longer matches the source.
        if (!source.citizens().contains(citizenId) || target.citizens().contains(citizenId)
                || !source.id().equals(citizen.settlementId())) return;
        PropertyData oldHome = citizen.homePropertyId() == null ? null
                : data.properties().get(citizen.homePropertyId());
        PropertyData oldWork = citizen.workplacePropertyId() == null ? null
                : data.properties().get(citizen.workplacePropertyId());
        // Old properties drop the citizen before its ids are cleared, because the ids are needed
        // to find them.
        if (oldHome != null) oldHome.removeOccupant(citizenId);
        if (oldWork != null) oldWork.removeWorker(citizenId);
        source.removeCitizen(citizenId);
        target.addCitizen(citizenId);
        citizen.setSettlementId(target.id());
        citizen.setHomePropertyId(null);
        citizen.setWorkplacePropertyId(null);
        // Clears the villager's home, job site and meeting point memories, which still point at
        // places in the source settlement.
        villager.getBrain().eraseMemory(MemoryModuleType.HOME);
        villager.getBrain().eraseMemory(MemoryModuleType.JOB_SITE);
        villager.getBrain().eraseMemory(MemoryModuleType.MEETING_POINT);
        journey.setStatus(MigrationJourney.Status.ARRIVED, gameTime);
        data.addEvent(HistoricalEvent.of(gameTime, HistoricalEvent.Type.MIGRATION_COMPLETED,
                target.id(), citizen.displayName() + " arrived from " + source.name()
                        + " with stable identity and ownership.", citizenId));
        // A diplomatic event is recorded only when both settlements belong to realms and the
        // realms differ.
        if (source.realmId() != null && target.realmId() != null
                && !source.realmId().equals(target.realmId())) {
            DiplomacyService.recordEvent(source.realmId(), target.realmId(),
                    DiplomaticTreaty.EventKind.MIGRATION_ACCEPTED, target.id(), citizenId, gameTime, data);
        }
        data.changed();
    }

    public static int maxAdvancesPerTick() { return MAX_ADVANCES_PER_TICK; }
}
