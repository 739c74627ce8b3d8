/*
 * Every 100 game ticks, queues a socialize action for some loaded citizens toward the nearest
 * living villager of their own settlement within 12 blocks. Citizens are staggered by adding their
 * id hash to the tick count, so each one is considered on one pass in five. Only citizens that
 * have a settlement and an empty pending-action queue are eligible, so this code never adds a
 * ticket while another is waiting.
 */
package dev.calbero.service;

import dev.calbero.world.ActionTicket;
import dev.calbero.world.CitizenData;
import dev.calbero.world.CalbeRoSavedData;

import java.util.Comparator;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.phys.AABB;

public final class SocialService {
    private SocialService() {
    }

    public static void tick(MinecraftServer server, CalbeRoSavedData data) {
        long time = server.overworld().getGameTime();
        // The overworld's game time gates the pass for every level.
        if (time % 100 != 0) {
            return;
        }
        for (ServerLevel level : server.getAllLevels()) {
            // Each citizen is tried in every level; findLoaded decides in which level, if any, its
            // entity is present.
            for (CitizenData citizen : data.citizens().values()) {
                Villager actor = CitizenEntityService.findLoaded(level, citizen);
                // Stagger check: for example, a hash of 7 at time 300 gives (7 + 3) mod 5 = 0, so
                // the citizen is eligible, while at time 400 it gives 1 and the citizen is
                // skipped.
                if (actor == null || citizen.settlementId() == null || !citizen.pendingActions().isEmpty()
                        || Math.floorMod(citizen.citizenId().hashCode() + (int) (time / 100), 5) != 0) {
                    continue;
                }
                // The box around the actor's block grows 12 blocks in every direction. The
                // predicate drops the actor itself, dead villagers, and villagers without a
                // citizen record in the same settlement.
                List<Villager> neighbours = level.getEntitiesOfClass(Villager.class, new AABB(actor.blockPosition()).inflate(12.0),
                        other -> {
                            if (other == actor || !other.isAlive()) {
                                return false;
                            }
                            CitizenData otherCitizen = CitizenEntityService.citizenForEntity(other, data);
                            return otherCitizen != null && citizen.settlementId().equals(otherCitizen.settlementId());
                        });
                neighbours.stream().min(Comparator.comparingDouble(candidate -> actor.distanceToSqr(candidate))).ifPresent(other -> {
                    // The record is looked up again because the filter's lookup result is not
                    // kept.
                    CitizenData otherCitizen = CitizenEntityService.citizenForEntity(other, data);
                    if (otherCitizen != null) {
                        citizen.pendingActions().addLast(ActionTicket.socialize(otherCitizen.citizenId(), time));
                    }
                    data.changed();
                });
            }
        }
    }
}
