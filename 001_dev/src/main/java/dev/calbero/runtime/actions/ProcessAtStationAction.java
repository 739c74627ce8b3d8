/*
 * Walks a villager to a crafting table named by its action ticket and, once in reach, swaps a set
 * amount of one inventory item for a set amount of another, then records the production. Each tick
 * returns RUNNING while the chunk is unloaded, while the villager walks, or while there is no room
 * for the output. It returns FAILED when ticket fields are missing, the block is not a crafting
 * table, inputs are short, the output id does not resolve or an insert falls short. It returns
 * COMPLETE after the swap. Inputs are removed only after the count and capacity checks pass.
 */
package dev.calbero.runtime.actions;

import dev.calbero.runtime.ActionResult;
import dev.calbero.runtime.VillagerAction;
import dev.calbero.service.EnterpriseService;
import dev.calbero.world.ActionTicket;
import dev.calbero.world.CitizenData;
import dev.calbero.world.HistoricalEvent;
import dev.calbero.world.CalbeRoSavedData;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

public final class ProcessAtStationAction implements VillagerAction {
    /**
     * Squared reach of 3 blocks, compared against the squared distance to the block centre.
     */
    private static final double INTERACT_DISTANCE_SQ = 9.0D;

    @Override
    public ActionResult tick(ServerLevel level, Villager villager, CitizenData citizen, ActionTicket ticket, CalbeRoSavedData data) {
        BlockPos pos = ticket.targetPos();
        String inputId = ticket.itemId();
        String outputId = ticket.secondaryItemId();
        // itemId is the consumed input and secondaryItemId the produced output, both registry key
        // strings.
        if (pos == null || inputId == null || outputId == null) return ActionResult.FAILED;
        // Unloaded chunk: keep the ticket alive and look again on a later tick instead of reading
        // the block.
        if (!level.hasChunkAt(pos)) return ActionResult.RUNNING;
        if (!level.getBlockState(pos).is(Blocks.CRAFTING_TABLE)) return ActionResult.FAILED;
        if (!near(villager, pos)) {
            move(villager, pos);
            return ActionResult.RUNNING;
        }
        SimpleContainer inventory = villager.getInventory();
        // Inputs are summed across all slots, so stacks of 2 and 1 satisfy a request for 3.
        if (count(inventory, inputId) < ticket.requestedAmount()) return ActionResult.FAILED;
        Item output = BuiltInRegistries.ITEM.get(ResourceLocation.parse(outputId));
        // Comparing the resolved item's key back to outputId rejects ids the registry does not
        // hold, where the lookup falls back to a different item.
        if (output == null || !BuiltInRegistries.ITEM.getKey(output).toString().equals(outputId)) return ActionResult.FAILED;
        // Too little room is treated as temporary: the action keeps running and retries instead of
        // failing.
        if (capacityFor(inventory, output) < ticket.secondaryAmount()) return ActionResult.RUNNING;
        villager.getNavigation().stop();
        remove(inventory, inputId, ticket.requestedAmount());
        int remainingOutput = ticket.secondaryAmount();
        while (remainingOutput > 0) {
            // Output goes in one stack at a time: 100 items with a max stack of 64 are added as
            // 64, then 36.
            int amount = Math.min(remainingOutput, new ItemStack(output).getMaxStackSize());
            ItemStack leftover = inventory.addItem(new ItemStack(output, amount));
            int inserted = amount - leftover.getCount();
            // Any leftover means a chunk did not fully fit, so the tick fails.
            if (inserted <= 0 || !leftover.isEmpty()) return ActionResult.FAILED;
            remainingOutput -= amount;
        }
        inventory.setChanged();
        villager.swing(InteractionHand.MAIN_HAND);
        EnterpriseService.recordPhysicalProduction(citizen, "legacy_process:" + inputId + "->" + outputId, "crafting", outputId, ticket.secondaryAmount(), level.getGameTime(), data);
        data.addEvent(HistoricalEvent.of(level.getGameTime(), HistoricalEvent.Type.PRODUCTION_COMPLETED, citizen.settlementId(), citizen.displayName() + " processed " + ticket.requestedAmount() + "x " + inputId + " into " + ticket.secondaryAmount() + "x " + outputId + " at " + pos + ".", citizen.citizenId()));
        data.changed();
        return ActionResult.COMPLETE;
    }

    /**
     * Sums stack sizes of non-empty slots whose item key equals itemId; an empty inventory gives
     * 0.
     */
    private static int count(SimpleContainer inventory, String itemId) {
        int count = 0;
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (!stack.isEmpty() && BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().equals(itemId)) count += stack.getCount();
        }
        return count;
    }

    /**
     * Takes from slots in order until amount is gone or the slots run out; the caller has already
     * checked count.
     */
    private static void remove(SimpleContainer inventory, String itemId, int amount) {
        int remaining = amount;
        for (int i = 0; i < inventory.getContainerSize() && remaining > 0; i++) {
            ItemStack stack = inventory.getItem(i);
            if (!stack.isEmpty() && BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().equals(itemId)) {
                ItemStack removed = inventory.removeItem(i, Math.min(remaining, stack.getCount()));
                remaining -= removed.getCount();
            }
        }
    }

    /**
     * Each empty slot counts as one full stack of item and each matching stack counts its free
     * space; one empty slot plus a stack of 60 of a 64-max item gives 64 + 4 = 68.
     */
    private static int capacityFor(SimpleContainer inventory, Item item) {
        int capacity = 0;
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack.isEmpty()) {
                capacity += new ItemStack(item).getMaxStackSize();
            } else if (stack.is(item)) {
                capacity += Math.max(0, stack.getMaxStackSize() - stack.getCount());
            }
        }
        return capacity;
    }

    private static boolean near(Villager villager, BlockPos pos) {
        return villager.distanceToSqr(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D) <= INTERACT_DISTANCE_SQ;
    }

    /**
     * Requests a path only when the previous path is done and on every 20th tick of the villager's
     * life, at speed modifier 0.55.
     */
    private static void move(Villager villager, BlockPos pos) {
        if (villager.getNavigation().isDone() && villager.tickCount % 20 == 0) {
            villager.getNavigation().moveTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, 0.55D);
        }
    }
}
