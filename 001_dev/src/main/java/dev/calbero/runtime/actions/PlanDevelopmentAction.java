/*
 * Walks a villager to within 4 blocks of a planning site and counts one tick of work for each tick
 * spent there. When the required work is met it completes either infrastructure or development
 * planning, depending on the ticket context.
 */
package dev.calbero.runtime.actions;

import dev.calbero.runtime.ActionResult;
import dev.calbero.runtime.VillagerAction;
import dev.calbero.service.DevelopmentService;
import dev.calbero.service.InfrastructureService;
import dev.calbero.world.ActionTicket;
import dev.calbero.world.CitizenData;
import dev.calbero.world.CalbeRoSavedData;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.Villager;

public final class PlanDevelopmentAction implements VillagerAction {
	private static final double DISTANCE_SQ = 16.0D;

	@Override
	public ActionResult tick(ServerLevel level, Villager villager, CitizenData citizen, ActionTicket ticket, CalbeRoSavedData data) {
		BlockPos pos = ticket.targetPos();
		if (pos == null) return ActionResult.FAILED;
		// An unloaded site keeps the ticket running without progress instead of failing it.
		if (!level.hasChunkAt(pos)) return ActionResult.RUNNING;
		// Squared distance 16.0 means within 4 blocks. While out of range it repaths only when
		// idle and on every 20th tick, at speed 0.5.
		if (villager.distanceToSqr(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D) > DISTANCE_SQ) {
			if (villager.getNavigation().isDone() && villager.tickCount % 20 == 0) villager.getNavigation().moveTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, 0.5D);
			return ActionResult.RUNNING;
		}
		villager.getNavigation().stop();
		ticket.advanceWork(1);
		data.changed();
		if (ticket.workProgress() < ticket.requiredWorkTicks()) return ActionResult.RUNNING;
		// The context prefix infrastructure_plan: selects infrastructure planning; a null or any
		// other context falls back to development planning.
		if (ticket.context() != null && ticket.context().startsWith("infrastructure_plan:")) InfrastructureService.completePlanning(level, citizen, data);
		else DevelopmentService.completePlanning(level, citizen, data);
		return ActionResult.COMPLETE;
	}
}
