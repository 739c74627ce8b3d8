/*
 * Makes a villager walk to the ticket's patrol point and stay within 4 blocks of it, counting one
 * unit of work for each tick spent there. Once the required work is reached it grants security and
 * fortification practice, reinforces the patrol heuristic and logs a patrol event.
 */
package dev.calbero.runtime.actions;

import dev.calbero.runtime.ActionResult;
import dev.calbero.runtime.VillagerAction;
import dev.calbero.service.LearningService;
import dev.calbero.world.ActionTicket;
import dev.calbero.world.CitizenData;
import dev.calbero.world.HistoricalEvent;
import dev.calbero.world.CalbeRoSavedData;
import dev.calbero.world.SkillProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.Villager;

/** Physical patrol: the villager must reach the patrol point and perform security work there. */
public final class PatrolAction implements VillagerAction {
    /**
     * Squared distance 16.0, so the villager must be within 4 blocks of the point's block centre.
     */
    private static final double OBSERVE_DISTANCE_SQ = 16.0D;

    @Override
    public ActionResult tick(ServerLevel level, Villager villager, CitizenData citizen, ActionTicket ticket, CalbeRoSavedData data) {
        BlockPos pos = ticket.targetPos();
        if (pos == null) return ActionResult.FAILED;
        // An unloaded patrol point keeps the ticket running without progress instead of failing
        // it.
        if (!level.hasChunkAt(pos)) return ActionResult.RUNNING;
        if (villager.distanceToSqr(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D) > OBSERVE_DISTANCE_SQ) {
            if (villager.getNavigation().isDone() && villager.tickCount % 20 == 0) villager.getNavigation().moveTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, 0.6D);
            return ActionResult.RUNNING;
        }
        villager.getNavigation().stop();
        // Progress is stored on the ticket and is not reset if the villager later drifts out of
        // range. With requiredWorkTicks 100, the patrol completes on the hundredth tick spent in
        // range.
        ticket.advanceWork(1);
        data.changed();
        if (ticket.workProgress() < ticket.requiredWorkTicks()) return ActionResult.RUNNING;
        LearningService.practice(citizen, SkillProfile.Skill.SECURITY, 8.0D, null, level.getGameTime(), data);
        LearningService.practice(citizen, SkillProfile.Skill.FORTIFICATION, 2.0D, null, level.getGameTime(), data);
        citizen.mind().reinforceHeuristic("security:patrol", 0.025D);
        data.addEvent(HistoricalEvent.of(level.getGameTime(), HistoricalEvent.Type.PATROL_COMPLETED, citizen.settlementId(), citizen.displayName() + " completed a physical security patrol at " + pos + ".", citizen.citizenId()));
        data.changed();
        return ActionResult.COMPLETE;
    }
}
