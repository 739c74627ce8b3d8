/*
 * Walks a villager to a ballot position and casts its vote there. Each tick it fails if the ticket
 * has no target or the citizen's election is no longer active, repaths while farther than 6
 * blocks, and once in range stops moving and completes only if the vote is accepted.
 */
package dev.calbero.runtime.actions;

import dev.calbero.runtime.ActionResult;
import dev.calbero.runtime.VillagerAction;
import dev.calbero.service.PoliticsService;
import dev.calbero.world.ActionTicket;
import dev.calbero.world.CitizenData;
import dev.calbero.world.CalbeRoSavedData;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.Villager;

public final class AttendElectionAction implements VillagerAction {
    @Override
    public ActionResult tick(ServerLevel level, Villager villager, CitizenData citizen, ActionTicket action, CalbeRoSavedData data) {
        BlockPos ballotPos = action.targetPos();
        if (ballotPos == null) {
            return ActionResult.FAILED;
        }
        if (!PoliticsService.hasActiveElection(citizen, data)) {
            villager.getNavigation().stop();
            return ActionResult.FAILED;
        }

        // 36.0 is 6 squared, so voting starts within 6 blocks of the ballot block's centre.
        if (villager.distanceToSqr(ballotPos.getX() + 0.5D, ballotPos.getY() + 0.5D, ballotPos.getZ() + 0.5D) > 36.0D) {
            // Repaths only once the current path is finished and on every 20th villager tick, so a
            // walking villager is not rerouted each tick.
            if (villager.getNavigation().isDone() && villager.tickCount % 20 == 0) {
                villager.getNavigation().moveTo(ballotPos.getX() + 0.5D, ballotPos.getY(), ballotPos.getZ() + 0.5D, 0.6D);
            }
            return ActionResult.RUNNING;
        }

        villager.getNavigation().stop();
        return PoliticsService.castVoteIfPossible(level, villager, citizen, ballotPos, data)
                ? ActionResult.COMPLETE
                : ActionResult.FAILED;
    }
}
