/*
 * Has a villager break a specific block and collect a fixed item output, but only while the core
 * feature policy allows world mutation. The target must still hold the expected block, and the
 * villager must be in reach, carry the named tool if one is given and have room for the whole
 * output before any work counts. After the ticket's required work ticks, the block is replaced
 * with air, the output is added and the tool takes one point of damage. Woodcutting or mining
 * practice and a historical event are then recorded.
 */
package dev.calbero.runtime.actions;

import dev.calbero.config.CoreFeaturePolicy;
import dev.calbero.runtime.ActionResult;
import dev.calbero.runtime.VillagerAction;
import dev.calbero.service.LearningService;
import dev.calbero.world.ActionTicket;
import dev.calbero.world.CitizenData;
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
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class GatherBlockAction implements VillagerAction {
    /**
     * Squared reach of 3.5 blocks, slightly longer than the 3 blocks used by the station actions.
     */
    private static final double INTERACT_DISTANCE_SQ = 12.25D;

    @Override
    public ActionResult tick(ServerLevel level, Villager villager, CitizenData citizen, ActionTicket ticket, CalbeRoSavedData data) {
        // Terrain is only mutated when the legacy world-mutation policy allows it
        if (!dev.calbero.config.CoreFeaturePolicy.legacyWorldMutationAllowed()) return ActionResult.FAILED;
        BlockPos target = ticket.targetPos();
        if (target == null || ticket.blockId() == null || ticket.itemId() == null) return ActionResult.FAILED;
        // A target in an unloaded chunk is waited on rather than failed.
        if (!level.hasChunkAt(target)) return ActionResult.RUNNING;
        Block expected = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(ticket.blockId()));
        // If the block at the target has changed, for example because it was already broken, the
        // action fails.
        if (!level.getBlockState(target).is(expected)) return ActionResult.FAILED;
        if (!near(villager, target)) {
            // A new path is requested only when idle and on every 20th villager tick.
            if (villager.getNavigation().isDone() && villager.tickCount % 20 == 0) villager.getNavigation().moveTo(target.getX() + .5D, target.getY(), target.getZ() + .5D, .55D);
            return ActionResult.RUNNING;
        }
        SimpleContainer inventory = villager.getInventory();
        // A null or blank tool id means no tool is needed and leaves the slot at -1; otherwise the
        // first slot holding that item is used, and failing to find one fails the action.
        int toolSlot = ticket.secondaryItemId() == null || ticket.secondaryItemId().isBlank() ? -1 : find(inventory, ticket.secondaryItemId());
        if (ticket.secondaryItemId() != null && !ticket.secondaryItemId().isBlank() && toolSlot < 0) return ActionResult.FAILED;
        Item outputItem = BuiltInRegistries.ITEM.get(ResourceLocation.parse(ticket.itemId()));
        // The output is built from the ticket's item id and requested amount, not from the block's
        // drops.
        ItemStack output = new ItemStack(outputItem, ticket.requestedAmount());
        // An empty output, such as from a zero requested amount, or too little room only keeps the
        // action waiting.
        if (output.isEmpty() || capacityFor(inventory, outputItem) < output.getCount()) return ActionResult.RUNNING;
        villager.getNavigation().stop();
        ticket.advanceWork(1);
        // Swings on every 10th unit of progress.
        if (ticket.workProgress() % 10 == 0) villager.swing(InteractionHand.MAIN_HAND);
        data.changed();
        if (ticket.workProgress() < ticket.requiredWorkTicks()) return ActionResult.RUNNING;
        // The block is removed first; if setting air fails, nothing is added to the inventory.
        if (!level.setBlockAndUpdate(target, Blocks.AIR.defaultBlockState())) return ActionResult.FAILED;
        ItemStack remainder = inventory.addItem(output);
        if (!remainder.isEmpty()) return ActionResult.FAILED;
        // The tool slot was found before the work ticks, so damage goes to whatever stack is in
        // that slot now.
        if (toolSlot >= 0) damageTool(inventory.getItem(toolSlot));
        inventory.setChanged();
        // The skill is picked from the block id text: any id containing log or stem, such as
        // minecraft:oak_log, counts as woodcutting, and everything else as mining.
        dev.calbero.world.SkillProfile.Skill skill = ticket.blockId().contains("log") || ticket.blockId().contains("stem") ? dev.calbero.world.SkillProfile.Skill.WOODCUTTING : dev.calbero.world.SkillProfile.Skill.MINING;
        // Practice is 10 plus the work time in seconds; 100 required ticks gives 15.
        LearningService.practice(citizen, skill, 10.0D + ticket.requiredWorkTicks() / 20.0D, null, level.getGameTime(), data);
        data.addEvent(dev.calbero.world.HistoricalEvent.of(level.getGameTime(), dev.calbero.world.HistoricalEvent.Type.RESOURCE_GATHERED, citizen.settlementId(), citizen.displayName() + " physically gathered " + ticket.requestedAmount() + "x " + ticket.itemId() + " from " + ticket.blockId() + " at " + target + ".", citizen.citizenId()));
        data.changed();
        return ActionResult.COMPLETE;
    }

    /**
     * Returns the first slot whose item's registry key equals itemId, or -1.
     */
    private static int find(SimpleContainer inventory, String itemId) { for (int i=0;i<inventory.getContainerSize();i++){ ItemStack s=inventory.getItem(i); if(!s.isEmpty() && BuiltInRegistries.ITEM.getKey(s.getItem()).toString().equals(itemId)) return i; } return -1; }
    /**
     * Sums a full stack for each empty slot plus the headroom in each partial stack of the same
     * item.
     */
    private static int capacityFor(SimpleContainer inventory, Item item) { int capacity=0; for(int i=0;i<inventory.getContainerSize();i++){ ItemStack s=inventory.getItem(i); if(s.isEmpty()) capacity += new ItemStack(item).getMaxStackSize(); else if(s.is(item)) capacity += Math.max(0, s.getMaxStackSize()-s.getCount()); } return capacity; }
    /**
     * Adds one point of damage; when that would reach max damage, the stack shrinks by one
     * instead, breaking one tool.
     */
    private static void damageTool(ItemStack tool) { if(tool.isEmpty() || !tool.isDamageableItem()) return; int damage=tool.getDamageValue()+1; if(damage>=tool.getMaxDamage()) tool.shrink(1); else tool.setDamageValue(damage); }
    private static boolean near(Villager villager, BlockPos pos) { return villager.distanceToSqr(pos.getX()+.5D,pos.getY()+.5D,pos.getZ()+.5D) <= INTERACT_DISTANCE_SQ; }
}
