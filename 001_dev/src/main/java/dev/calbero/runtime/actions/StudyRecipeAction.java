/*
 * Walks a villager to a station of the ticket's stationKind and, within 3 blocks, looks at it and
 * advances the ticket's work by one per tick. Each tick first checks that the chunk is loaded, the
 * block still matches the station kind and the recipe id is known to the recipe manager. When
 * progress reaches requiredWorkTicks the citizen learns the recipe and the action completes.
 */
package dev.calbero.runtime.actions;

import dev.calbero.runtime.ActionResult;
import dev.calbero.runtime.VillagerAction;
import dev.calbero.service.LearningService;
import dev.calbero.service.ProductionService;
import dev.calbero.world.ActionTicket;
import dev.calbero.world.CitizenData;
import dev.calbero.world.CalbeRoSavedData;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.Villager;

public final class StudyRecipeAction implements VillagerAction {
    private static final double INTERACT_DISTANCE_SQ = 9.0D;

    @Override
    public ActionResult tick(ServerLevel level, Villager villager, CitizenData citizen, ActionTicket ticket, CalbeRoSavedData data) {
        BlockPos pos = ticket.targetPos();
        if (pos == null || ticket.recipeId() == null) return ActionResult.FAILED;
        // Unloaded chunk: wait rather than fail, since the station cannot be checked yet.
        if (!level.hasChunkAt(pos)) return ActionResult.RUNNING;
        if (!ProductionService.stationMatches(level, pos, ticket.stationKind())) return ActionResult.FAILED;
        // A recipe id the recipe manager does not know ends the action.
        if (level.getRecipeManager().byKey(ResourceLocation.parse(ticket.recipeId())).isEmpty()) return ActionResult.FAILED;
        if (!near(villager, pos)) {
            if (villager.getNavigation().isDone() && villager.tickCount % 20 == 0) {
                villager.getNavigation().moveTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, 0.55D);
            }
            return ActionResult.RUNNING;
        }
        villager.getNavigation().stop();
        villager.getLookControl().setLookAt(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D);
        ticket.advanceWork(1);
        // The saved data is flagged on every working tick, the last one included, because progress
        // lives on the ticket.
        data.changed();
        if (ticket.workProgress() < ticket.requiredWorkTicks()) return ActionResult.RUNNING;
        LearningService.learnRecipe(citizen, ticket.recipeId(), level.getGameTime(), data);
        return ActionResult.COMPLETE;
    }

    /**
     * Squared reach of 3 blocks from the block centre.
     */
    private static boolean near(Villager villager, BlockPos pos) {
        return villager.distanceToSqr(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D) <= INTERACT_DISTANCE_SQ;
    }
}
