/*
 * Walks a villager to within 4 blocks of the research site on its ticket and advances the ticket's
 * work by one for each tick it spends there. When progress reaches requiredWorkTicks, it completes
 * the session named by linkedId through ResearchService. A missing position or linkedId fails at
 * once.
 */
package dev.calbero.runtime.actions;

import dev.calbero.runtime.ActionResult;
import dev.calbero.runtime.VillagerAction;
import dev.calbero.service.ResearchService;
import dev.calbero.world.ActionTicket;
import dev.calbero.world.CitizenData;
import dev.calbero.world.CalbeRoSavedData;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.Villager;

public final class ResearchAction implements VillagerAction {
    private static final double WORK_DISTANCE_SQ = 4.0D * 4.0D;

    @Override
    public ActionResult tick(ServerLevel level, Villager villager, CitizenData citizen, ActionTicket ticket, CalbeRoSavedData data) {
        if (ticket.targetPos() == null || ticket.linkedId() == null) return ActionResult.FAILED;
        BlockPos pos = ticket.targetPos();
        if (villager.distanceToSqr(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D) > WORK_DISTANCE_SQ) {
            if (villager.getNavigation().isDone() && villager.tickCount % 20 == 0) {
                // Requests a path only after the last one is done and every 20 ticks, at speed
                // modifier 0.50.
                villager.getNavigation().moveTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, 0.50D);
            }
            return ActionResult.RUNNING;
        }
        villager.getNavigation().stop();
        // Work advances only while in range; walking ticks do not count.
        ticket.advanceWork(1);
        if (ticket.workProgress() < ticket.requiredWorkTicks()) {
            data.changed();
            return ActionResult.RUNNING;
        }
        ResearchService.completePhysicalSession(level, citizen, ticket.linkedId(), data);
        return ActionResult.COMPLETE;
    }
}
