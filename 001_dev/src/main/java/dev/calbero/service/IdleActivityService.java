/*
 * Every 20 ticks, a rotating tenth of citizens is checked, and each loaded villager under physical
 * autonomy that is idle and has no queued actions gets an idle roam move queued.
 */
package dev.calbero.service;

import dev.calbero.config.CoreFeaturePolicy;
import dev.calbero.world.ActionTicket;
import dev.calbero.world.CitizenData;
import dev.calbero.world.CalbeRoSavedData;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.npc.Villager;

public final class IdleActivityService {
    private static final long CHECK_INTERVAL = 20;
    private static final int STAGGER_SLOTS = 10;

    private IdleActivityService() {
    }

    public static void tick(MinecraftServer server, CalbeRoSavedData data) {
        long now = server.overworld().getGameTime();
        if (now % CHECK_INTERVAL != 0) return;
        boolean changed = false;
        long slot = now / CHECK_INTERVAL;
        for (CitizenData citizen : data.citizens().values()) {
            // Spread citizens over several checks so only a fraction is processed each time.
            if (Math.floorMod(citizen.citizenId().hashCode() + (int) slot, STAGGER_SLOTS) != 0) continue;
            Villager villager = CitizenEntityService.findLoaded(server, citizen);
            if (villager != null && scheduleNow(villager, citizen, now)) changed = true;
        }
        if (changed) data.changed();
    }

    /**
     * Returns true only when a ticket was appended; requiring an empty queue means roaming never
     * stacks on other actions.
     */
    public static boolean scheduleNow(Villager villager, CitizenData citizen, long now) {
        if (villager == null || citizen == null || !CoreFeaturePolicy.ownsPhysicalAutonomy(villager)
                || !citizen.pendingActions().isEmpty()) {
            return false;
        }
        if (!villager.getNavigation().isDone()) return false;
        BlockPos destination = NavigationTargetService.idleDestination(villager);
        if (destination == null) return false;
        citizen.pendingActions().addLast(ActionTicket.moveTo(destination, now, "idle:roam"));
        return true;
    }
}
