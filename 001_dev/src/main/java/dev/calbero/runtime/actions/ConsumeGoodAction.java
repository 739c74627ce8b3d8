/*
 * Makes a villager consume an item it already carries: it stands still and swings while the
 * ticket's work counter advances by one per tick, then removes the requested amount and reports
 * the consumption to ConsumerService. Missing ticket fields or too few items fail on any tick, so
 * losing items mid-work aborts the action.
 */
package dev.calbero.runtime.actions;

import dev.calbero.runtime.ActionResult;
import dev.calbero.runtime.VillagerAction;
import dev.calbero.service.ConsumerService;
import dev.calbero.world.ActionTicket;
import dev.calbero.world.CitizenData;
import dev.calbero.world.CalbeRoSavedData;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;

public final class ConsumeGoodAction implements VillagerAction {
    @Override public ActionResult tick(ServerLevel level, Villager villager, CitizenData citizen, ActionTicket ticket, CalbeRoSavedData data) {
        if (ticket.itemId() == null || ticket.requestedAmount() <= 0) return ActionResult.FAILED;
        if (count(villager.getInventory(), ticket.itemId()) < ticket.requestedAmount()) return ActionResult.FAILED;
        villager.getNavigation().stop();
        // Swings on every 10th villager tick as a visible cue only; progress does not depend on
        // it.
        if (villager.tickCount % 10 == 0) villager.swing(InteractionHand.MAIN_HAND);
        ticket.advanceWork(1);
        // Progress lives on the ticket, so the saved data is marked changed on each working tick;
        // the final tick falls through to removal instead.
        if (ticket.workProgress() < ticket.requiredWorkTicks()) { data.changed(); return ActionResult.RUNNING; }
        int removed = removeMatching(villager.getInventory(), ticket.itemId(), ticket.requestedAmount());
        if (removed != ticket.requestedAmount()) return ActionResult.FAILED;
        // The category is taken from the ticket context after its first colon.
        ConsumerService.recordPhysicalConsumption(citizen, ticket.itemId(), removed, category(ticket.context()), level.getGameTime(), data);
        return ActionResult.COMPLETE;
    }
    /**
     * Returns the text after the first colon, e.g. "need:food" gives "food"; null, no colon or a
     * trailing colon gives "goods".
     */
    private static String category(String context) {
        if (context == null) return "goods";
        int idx = context.indexOf(':');
        return idx >= 0 && idx + 1 < context.length() ? context.substring(idx + 1) : "goods";
    }
    private static int count(SimpleContainer inventory, String id) {
        int total = 0;
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (!stack.isEmpty() && id(stack).equals(id)) total += stack.getCount();
        }
        return total;
    }
    /**
     * Removes up to max matching items slot by slot and returns how many were taken, so the caller
     * can detect a shortfall.
     */
    private static int removeMatching(SimpleContainer inventory, String id, int max) {
        int removed = 0;
        for (int slot = 0; slot < inventory.getContainerSize() && removed < max; slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (!stack.isEmpty() && id(stack).equals(id)) {
                ItemStack taken = inventory.removeItem(slot, Math.min(max - removed, stack.getCount()));
                removed += taken.getCount();
            }
        }
        inventory.setChanged();
        return removed;
    }
    private static String id(ItemStack stack) { return BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(); }
}
