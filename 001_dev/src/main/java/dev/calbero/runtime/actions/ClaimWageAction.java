/*
 * Drives a villager, one tick at a time, to an account container at the ticket's source position
 * and pulls the requested number of emeralds into its own inventory. While the villager is walking
 * it keeps returning RUNNING. Once it is in reach, a missing container or too few emeralds keeps
 * it RUNNING until more than the timeout has passed since the ticket was created, and then it
 * returns FAILED. The transfer is all-or-nothing: a partial move is pushed back into the container
 * and the action fails, while a full move is reported to LaborService as a wage payment before
 * returning COMPLETE.
 */
package dev.calbero.runtime.actions;

import dev.calbero.runtime.ActionResult;
import dev.calbero.runtime.VillagerAction;
import dev.calbero.service.LaborService;
import dev.calbero.world.ActionTicket;
import dev.calbero.world.CitizenData;
import dev.calbero.world.CalbeRoSavedData;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.HopperBlockEntity;

public final class ClaimWageAction implements VillagerAction {
    /**
     * Squared reach, so the villager must be within 3 blocks of the container's centre; comparing
     * squares avoids a square root.
     */
    private static final double INTERACT_DISTANCE_SQ = 9.0D;
    /**
     * Game ticks allowed from ticket creation before waiting on a missing container or short stock
     * becomes failure; 2400 ticks is two minutes at 20 ticks per second.
     */
    private static final long TIMEOUT = 2400L;

    @Override
    public ActionResult tick(ServerLevel level, Villager villager, CitizenData citizen, ActionTicket ticket, CalbeRoSavedData data) {
        // A ticket without an account position, a linked id or a positive amount can never
        // succeed, so it fails at once instead of waiting.
        if (ticket.sourcePos() == null || ticket.linkedId() == null || ticket.requestedAmount() <= 0) return ActionResult.FAILED;
        BlockPos account = ticket.sourcePos();
        // Walking never times out here; timedOut is only consulted once the villager is in reach.
        if (!near(villager, account)) { move(villager, account); return ActionResult.RUNNING; }
        Container container = HopperBlockEntity.getContainerAt(level, account);
        if (container == null) return timedOut(level, ticket) ? ActionResult.FAILED : ActionResult.RUNNING;
        int available = count(container, "minecraft:emerald");
        // Stock is checked before anything moves, so no partial wage is taken; for example, 5
        // requested with 3 present keeps the villager waiting until more arrive or the timeout
        // passes.
        if (available < ticket.requestedAmount()) return timedOut(level, ticket) ? ActionResult.FAILED : ActionResult.RUNNING;
        villager.getNavigation().stop();
        int moved = moveMatching(container, villager.getInventory(), "minecraft:emerald", ticket.requestedAmount());
        // Fewer than requested can move when the villager's inventory fills up; any emeralds
        // already taken go back to the account so neither side keeps a partial payment.
        if (moved != ticket.requestedAmount()) {
            if (moved > 0) returnItems(villager.getInventory(), container, "minecraft:emerald", moved);
            return ActionResult.FAILED;
        }
        // The payment is recorded only after the items have physically moved, tied to the ticket's
        // linked id and the account position.
        LaborService.recordPhysicalWagePayment(citizen, ticket.linkedId(), account, moved, level.getGameTime(), data);
        return ActionResult.COMPLETE;
    }
    /**
     * Sums every matching stack across all slots, so split stacks count together.
     */
    private static int count(Container container, String id) {
        int total = 0;
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            ItemStack stack = container.getItem(slot);
            if (!stack.isEmpty() && id(stack).equals(id)) total += stack.getCount();
        }
        return total;
    }
    /**
     * Takes up to max matching items slot by slot and counts only what the inventory actually
     * accepted; any part it rejects goes back into the source through the hopper insertion helper.
     * Example: max 10 over stacks of 6 and 8 takes 6, then 4.
     */
    private static int moveMatching(Container source, SimpleContainer inventory, String id, int max) {
        int moved = 0;
        for (int slot = 0; slot < source.getContainerSize() && moved < max; slot++) {
            ItemStack stack = source.getItem(slot);
            if (stack.isEmpty() || !id(stack).equals(id)) continue;
            ItemStack extracted = source.removeItem(slot, Math.min(max - moved, stack.getCount()));
            int before = extracted.getCount();
            ItemStack remainder = inventory.addItem(extracted);
            moved += before - remainder.getCount();
            if (!remainder.isEmpty()) HopperBlockEntity.addItem(null, source, remainder, null);
        }
        source.setChanged(); inventory.setChanged();
        return moved;
    }
    /**
     * Takes up to max matching items from the villager and inserts them into the source, counting
     * only what the source accepted; anything refused is put back into the inventory.
     */
    private static void returnItems(SimpleContainer inventory, Container source, String id, int max) {
        int left = max;
        for (int slot = 0; slot < inventory.getContainerSize() && left > 0; slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (!stack.isEmpty() && id(stack).equals(id)) {
                ItemStack taken = inventory.removeItem(slot, Math.min(left, stack.getCount()));
                int before = taken.getCount();
                ItemStack remainder = HopperBlockEntity.addItem(null, source, taken, null);
                left -= before - remainder.getCount();
                if (!remainder.isEmpty()) inventory.addItem(remainder);
            }
        }
        source.setChanged(); inventory.setChanged();
    }
    /**
     * Items are compared by their registry key string, such as minecraft:emerald.
     */
    private static String id(ItemStack stack) { return BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(); }
    private static boolean near(Villager villager, BlockPos pos) { return villager.distanceToSqr(pos.getX() + .5, pos.getY() + .5, pos.getZ() + .5) <= INTERACT_DISTANCE_SQ; }
    /**
     * A new path is requested only when the previous one has finished and on every 20th villager
     * tick, so pathfinding is not restarted each tick.
     */
    private static void move(Villager villager, BlockPos pos) { if (villager.getNavigation().isDone() && villager.tickCount % 20 == 0) villager.getNavigation().moveTo(pos.getX() + .5, pos.getY(), pos.getZ() + .5, .55); }
    /**
     * The comparison is strictly greater than, so the ticket still waits on the tick exactly
     * TIMEOUT after creation.
     */
    private static boolean timedOut(ServerLevel level, ActionTicket ticket) { return level.getGameTime() - ticket.createdAt() > TIMEOUT; }
}
