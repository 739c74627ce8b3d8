/*
 * Walks a villager to the council site on its ticket, then, while it stays within 6 blocks,
 * advances the ticket's work by one per tick. Once progress reaches requiredWorkTicks it reports
 * attendance for linkedId and completes. A missing position or linkedId fails at once.
 */
package dev.calbero.runtime.actions;

import dev.calbero.runtime.ActionResult;
import dev.calbero.runtime.VillagerAction;
import dev.calbero.service.RealmAdministrationService;
import dev.calbero.world.ActionTicket;
import dev.calbero.world.CitizenData;
import dev.calbero.world.CalbeRoSavedData;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.Villager;

public final class RealmCouncilAction implements VillagerAction {
    private static final double SESSION_DISTANCE_SQ = 6.0D * 6.0D;

    @Override
    public ActionResult tick(ServerLevel level, Villager villager, CitizenData citizen, ActionTicket ticket, CalbeRoSavedData data) {
        if (ticket.targetPos() == null || ticket.linkedId() == null) return ActionResult.FAILED;
        BlockPos pos = ticket.targetPos();
        // Beyond 6 blocks (36 squared), the villager paths to the block centre, requesting a new
        // path only after the last one is done and every 20 ticks.
        if (villager.distanceToSqr(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D) > SESSION_DISTANCE_SQ) {
            if (villager.getNavigation().isDone() && villager.tickCount % 20 == 0) {
                villager.getNavigation().moveTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, 0.55D);
            }
            return ActionResult.RUNNING;
        }
        villager.getNavigation().stop();
        ticket.advanceWork(1);
        if (ticket.workProgress() < ticket.requiredWorkTicks()) {
            // Progress is stored on the ticket, so the saved data is flagged changed on each
            // working tick.
            data.changed();
            return ActionResult.RUNNING;
        }
        RealmAdministrationService.recordPhysicalCouncilAttendance(citizen, ticket.linkedId(), level.getGameTime(), data);
        return ActionResult.COMPLETE;
    }
}
