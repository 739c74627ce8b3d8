/*
 * Drives civic emergencies from report to resolution inside the shared saved data. report opens an
 * incident only when the settlement has an active clinic (for health) or fire station (for other
 * types), the responder is a known citizen and the dimension resolves. tick runs every 20 game
 * ticks: it prunes stale incidents, then calls advanceNow on up to 64 open incidents, using the
 * static cursor to start later batches further along the map. advanceNow walks a loaded responder
 * toward the target and resolves the incident once the responder stands within four blocks.
 */
package dev.calbero.service;

import dev.calbero.world.ActionTicket;
import dev.calbero.world.CitizenData;
import dev.calbero.world.CivicIncident;
import dev.calbero.world.HistoricalEvent;
import dev.calbero.world.InstitutionData;
import dev.calbero.world.CalbeRoSavedData;
import dev.calbero.world.PropertyData;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class EmergencyService {
    private static final long INTERVAL = 20;
    private static final long RETENTION_TICKS = 24_000;
    private static final long MAX_ACTIVE_AGE_TICKS = 72_000;
    private static final int MAX_INCIDENTS = 4096;
    /**
     * Count of open incidents the next pass skips before advancing any; kept in a static field
     * rather than in the saved data.
     */
    private static int incidentCursor;

    private EmergencyService() {
    }

    public static void tick(MinecraftServer server, CalbeRoSavedData data) {
        long gameTime = server.overworld().getGameTime();
        if (gameTime % INTERVAL != 0) {
            return;
        }
        // Terminal incidents expire RETENTION_TICKS after their last progress, and open ones
        // MAX_ACTIVE_AGE_TICKS after creation; for example, an open incident created at tick 1000
        // is dropped on the first pass after tick 73000.
        boolean changed = data.civicIncidents().entrySet().removeIf(entry -> {
            CivicIncident incident = entry.getValue();
            boolean terminal = incident.status() == CivicIncident.Status.RESOLVED || incident.status() == CivicIncident.Status.CANCELLED;
            return terminal && gameTime - incident.lastProgressAt() > RETENTION_TICKS
                    || !terminal && gameTime - incident.createdAt() > MAX_ACTIVE_AGE_TICKS;
        });
        int progressed = 0;
        int skipped = 0;
        for (CivicIncident incident : data.civicIncidents().values()) {
            if (incident.status() != CivicIncident.Status.RESOLVED && incident.status() != CivicIncident.Status.CANCELLED) {
                // Open incidents handled in earlier passes are skipped so that every one gets a turn.
                if (skipped < incidentCursor) {
                    skipped++;
                    continue;
                }
                // The post-increment lets progressed reach 65 only when a 65th open incident
                // exists past the skipped ones, which is what the cursor update below tests.
                if (progressed++ >= 64) {
                    break;
                }
                advanceNow(server, incident, data);
            }
        }
        // With 200 open incidents and a cursor of 0, the first pass advances 64 and sets the
        // cursor to 64; a pass that finds 64 or fewer past the cursor resets it to 0.
        incidentCursor = progressed > 64 ? incidentCursor + 64 : 0;
        // Only pruning is saved here; advanceNow marks its own changes.
        if (changed) {
            data.changed();
        }
    }

    public static CivicIncident report(MinecraftServer server, UUID settlementId, UUID requesterId, UUID responderId, CivicIncident.Type incidentType, String dimension, BlockPos target, CalbeRoSavedData data) {
        InstitutionData.Type requiredInstitution = incidentType == CivicIncident.Type.HEALTH
                ? InstitutionData.Type.CLINIC
                : InstitutionData.Type.FIRE_STATION;
        // The cap counts every stored incident, terminal ones included, until tick prunes them.
        if (data.civicIncidents().size() >= MAX_INCIDENTS) {
            return null;
        }
        InstitutionData institution = InstitutionService.findActive(settlementId, requiredInstitution, data);
        CitizenData responder = data.citizens().get(responderId);
        // Resolving the target level is a presence check; the target chunk is not loaded here.
        ServerLevel level = PropertyService.findLevel(server, dimension);
        if (institution == null || responder == null || level == null) {
            return null;
        }
        // Creation time comes from the target level's clock, and tick compares it against the
        // overworld's.
        CivicIncident incident = new CivicIncident(UUID.randomUUID(), settlementId, institution.id(), requesterId,
                responderId, incidentType, dimension, target, level.getGameTime());
        data.putCivicIncident(incident);
        data.addEvent(HistoricalEvent.of(level.getGameTime(), HistoricalEvent.Type.EMERGENCY_REPORTED, settlementId,
                incidentType.name().toLowerCase() + " emergency reported without loading its target chunk.", responderId));
        return incident;
    }

    public static void advanceNow(MinecraftServer server, CivicIncident incident, CalbeRoSavedData data) {
        if (incident == null || incident.status() == CivicIncident.Status.RESOLVED || incident.status() == CivicIncident.Status.CANCELLED) {
            return;
        }
        InstitutionData institution = data.institutions().get(incident.institutionId());
        PropertyData property = institution == null ? null : data.properties().get(institution.propertyId());
        ServerLevel level = PropertyService.findLevel(server, incident.dimension());
        CitizenData responder = data.citizens().get(incident.responderId());
        Villager responderEntity = CitizenEntityService.findLoaded(level, responder);
        // Any missing or inactive link, an unloaded responder or an unloaded target chunk leaves
        // the incident untouched for a later pass.
        if (institution == null || !institution.active() || property == null || level == null || responderEntity == null || !level.hasChunkAt(incident.target())) {
            return;
        }
        long gameTime = level.getGameTime();
        // A squared distance above 16 means the responder is more than four blocks away.
        if (responderEntity.blockPosition().distSqr(incident.target()) > 16.0D) {
            incident.setStatus(CivicIncident.Status.RESPONDING, gameTime);
            String context = "emergency:" + incident.id();
            // A move is queued only when the responder has no other pending actions and none under
            // this incident's context, so repeated passes do not stack moves.
            if (responder.pendingActions().isEmpty() && !responder.hasQueuedContext(context)) {
                responder.pendingActions().addLast(ActionTicket.moveTo(incident.target(), gameTime, context));
            }
            data.changed();
            return;
        }
        boolean resolved;
        // Health incidents succeed only if the institution's property yields medicine; other types
        // succeed only if the target block is fire or soul fire, which is then cleared to air.
        if (incident.type() == CivicIncident.Type.HEALTH) {
            resolved = InstitutionService.consumeMedicine(level, property);
        } else {
            BlockState state = level.getBlockState(incident.target());
            resolved = state.is(Blocks.FIRE) || state.is(Blocks.SOUL_FIRE);
            if (resolved) {
                level.setBlockAndUpdate(incident.target(), Blocks.AIR.defaultBlockState());
            }
        }
        // A failed attempt leaves the status as it is, so the next pass tries again.
        if (!resolved) {
            return;
        }
        incident.setStatus(CivicIncident.Status.RESOLVED, gameTime);
        data.addEvent(HistoricalEvent.of(gameTime, HistoricalEvent.Type.EMERGENCY_RESOLVED, incident.settlementId(),
                "A loaded responder resolved the emergency using a validated institution.", incident.responderId()));
        data.changed();
    }
}
