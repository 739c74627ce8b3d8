/*
 * Places one block from a villager's inventory at a ticket's target position. Each tick it checks
 * the world-mutation policy, the ticket fields and the block id, walks the villager into reach,
 * then adds work progress to the ticket until a minimum is met. It then places the block, consumes
 * one matching item, grants skill practice scaled by the linked construction project's complexity,
 * marks the project position placed and records a historical event. A target that already holds
 * the requested block completes at once without using material.
 */
package dev.calbero.runtime.actions;

import dev.calbero.config.CoreFeaturePolicy;
import dev.calbero.runtime.ActionResult;
import dev.calbero.runtime.VillagerAction;
import dev.calbero.service.EnterpriseService;
import dev.calbero.service.LearningService;
import dev.calbero.world.ActionTicket;
import dev.calbero.world.CitizenData;
import dev.calbero.world.ConstructionProject;
import dev.calbero.world.HistoricalEvent;
import dev.calbero.world.CalbeRoSavedData;
import dev.calbero.world.SkillProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

public final class BuildBlockAction implements VillagerAction {
    /**
     * Squared reach: within 3.5 blocks of the target block's centre.
     */
    private static final double INTERACT_DISTANCE_SQ = 12.25D;

    @Override
    public ActionResult tick(ServerLevel level, Villager villager, CitizenData citizen, ActionTicket action, CalbeRoSavedData data) {
        // With legacy world mutation off, every build ticket fails on its first tick.
        if (!CoreFeaturePolicy.legacyWorldMutationAllowed()) {
            return ActionResult.FAILED;
        }

        BlockPos pos = action.targetPos();
        if (pos == null || action.itemId() == null || action.blockId() == null) {
            return ActionResult.FAILED;
        }
        // An unloaded target chunk is not a failure; the ticket stays RUNNING and waits.
        if (!level.hasChunkAt(pos)) {
            return ActionResult.RUNNING;
        }

        // Comparing the resolved block's key with the ticket's id rejects unknown ids, because the
        // block registry falls back to air instead of returning null; an id without a namespace
        // such as "stone" also fails, since the key string is "minecraft:stone".
        Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(action.blockId()));
        if (block == null || !BuiltInRegistries.BLOCK.getKey(block).toString().equals(action.blockId())) {
            return ActionResult.FAILED;
        }
        // The requested block is already there, so the position is marked placed on the linked
        // project and the action completes without work or material.
        if (level.getBlockState(pos).is(block)) {
            if (action.linkedId() != null) {
                ConstructionProject project = data.constructionProjects().get(action.linkedId());
                if (project != null) {
                    project.markPlaced(pos);
                }
            }
            data.changed();
            return ActionResult.COMPLETE;
        }
        // Anything that is not replaceable, such as a different solid block, fails the ticket
        // instead of being overwritten.
        if (!level.getBlockState(pos).canBeReplaced()) {
            return ActionResult.FAILED;
        }
        if (!near(villager, pos)) {
            move(villager, pos);
            return ActionResult.RUNNING;
        }

        SimpleContainer inventory = villager.getInventory();
        // Material is checked on every work tick, so losing the item mid-work fails the ticket
        // even though progress was recorded.
        int materialSlot = findMaterial(inventory, action.itemId());
        if (materialSlot < 0) {
            return ActionResult.FAILED;
        }

        villager.getNavigation().stop();
        action.advanceWork(1);
        // Swings on every 8th work tick as visible feedback while working.
        if (action.workProgress() % 8 == 0) {
            villager.swing(InteractionHand.MAIN_HAND);
        }
        data.changed();
        // At least 4 work ticks are always needed; with requiredWorkTicks of 2 or 0 the block is
        // placed once progress reaches 4, and with 20 once it reaches 20.
        if (action.workProgress() < Math.max(4, action.requiredWorkTicks())) {
            return ActionResult.RUNNING;
        }

        // The block is placed before the item is taken, so a refused placement fails the ticket
        // and keeps the material.
        if (!level.setBlockAndUpdate(pos, block.defaultBlockState())) {
            return ActionResult.FAILED;
        }
        inventory.removeItem(materialSlot, 1);
        inventory.setChanged();
        villager.swing(InteractionHand.MAIN_HAND);
        ConstructionProject project = action.linkedId() == null ? null : data.constructionProjects().get(action.linkedId());
        // Complexity defaults to 1.0 without a project, giving 7.0 building practice; a project of
        // complexity 3 gives 9.0.
        double complexity = project == null ? 1.0D : project.complexity();
        LearningService.practice(citizen, SkillProfile.Skill.BUILDING, 6.0D + complexity, null, level.getGameTime(), data);
        if (project != null) {
            // Kinds mapped to BUILDING get no extra practice because building was already
            // practised above; a road of complexity 2 adds 4.0 roadbuilding and 3.3
            // infrastructure.
            SkillProfile.Skill skill = switch (project.kind()) {
                case WALL, WATCHTOWER, GATEHOUSE, KEEP, CASTLE -> SkillProfile.Skill.FORTIFICATION;
                case HIGH_RISE, INDUSTRIAL_BUILDING, CIVIC_BUILDING, MIXED_USE_BLOCK -> SkillProfile.Skill.ENGINEERING;
                case ROAD -> SkillProfile.Skill.ROADBUILDING;
                default -> SkillProfile.Skill.BUILDING;
            };
            if (skill != SkillProfile.Skill.BUILDING) {
                LearningService.practice(citizen, skill, 3.0D + complexity * 0.5D, null, level.getGameTime(), data);
            }
            if (project.kind() == ConstructionProject.Kind.ROAD) {
                LearningService.practice(citizen, SkillProfile.Skill.INFRASTRUCTURE, 2.5D + complexity * 0.4D, null, level.getGameTime(), data);
            }
            project.markPlaced(pos);
            EnterpriseService.recordPhysicalConstruction(citizen, action.blockId(), level.getGameTime(), data);
        }
        data.addEvent(HistoricalEvent.of(
                level.getGameTime(),
                HistoricalEvent.Type.BLOCK_BUILT,
                citizen.settlementId(),
                citizen.displayName() + " physically placed " + action.blockId() + " at " + pos + ".",
                citizen.citizenId()));
        data.changed();
        return ActionResult.COMPLETE;
    }

    /**
     * Returns the first non-empty slot whose full registry key equals itemId, or -1; the
     * comparison is exact, so an id without its namespace never matches.
     */
    private static int findMaterial(SimpleContainer inventory, String itemId) {
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (!stack.isEmpty() && BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().equals(itemId)) {
                return slot;
            }
        }
        return -1;
    }

    private static boolean near(Villager villager, BlockPos pos) {
        return villager.distanceToSqr(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D) <= INTERACT_DISTANCE_SQ;
    }

    private static void move(Villager villager, BlockPos pos) {
        // Same throttled repath as in the other actions: only when the path is finished and on
        // every 20th villager tick.
        if (villager.getNavigation().isDone() && villager.tickCount % 20 == 0) {
            villager.getNavigation().moveTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, 0.55D);
        }
    }
}
