package dev.calbero.runtime.actions;

import dev.calbero.runtime.ActionResult;
import dev.calbero.runtime.VillagerAction;
import dev.calbero.world.ActionTicket;
import dev.calbero.world.CitizenData;
import dev.calbero.world.CalbeRoSavedData;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.Villager;

/**
 * Walks the citizen to the ticket's target through its own navigation and completes on arrival.
 * The handler is one shared instance, so it keeps no per-citizen state; an unreachable target is
 * dropped by the runtime's stall timeout.
 */
public final class MoveToAction implements VillagerAction {
    private final double arrivalDistanceSq;

    /**
     * The arrival distance in blocks, measured to the bottom centre of the target block.
     */
    public MoveToAction(double arrivalDistance) {
        this.arrivalDistanceSq = arrivalDistance * arrivalDistance;
    }

    @Override
    public ActionResult tick(ServerLevel level, Villager villager, CitizenData citizen, ActionTicket ticket, CalbeRoSavedData data) {
        BlockPos pos = ticket.targetPos();
        if (pos == null) return ActionResult.FAILED;
        if (villager.distanceToSqr(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D) <= arrivalDistanceSq) {
            villager.getNavigation().stop();
            return ActionResult.COMPLETE;
        }
        // Repaths only when navigation is idle and only on every 20th tick, like the other walking
        // actions.
        if (villager.getNavigation().isDone() && villager.tickCount % 20 == 0) {
            villager.getNavigation().moveTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, 0.6D);
        }
        return ActionResult.RUNNING;
    }
}
