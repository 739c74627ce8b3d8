/*
 * Walks a villager to the ticket's source block and moves an exact amount of one item from the
 * container there into the villager's inventory. The runtime calls tick repeatedly, and tick
 * returns RUNNING while the villager is out of reach or the container is missing. Once in reach,
 * tick calls moveMatching. If fewer items arrive than requested, returnItems puts them back, so
 * the withdrawal is all-or-nothing. A full transfer records a pickup event and marks the saved
 * data changed.
 */
package dev.calbero.runtime.actions;

import dev.calbero.runtime.ActionResult;
import dev.calbero.runtime.VillagerAction;
import dev.calbero.world.ActionTicket;
import dev.calbero.world.CitizenData;
import dev.calbero.world.HistoricalEvent;
import dev.calbero.world.CalbeRoSavedData;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.HopperBlockEntity;

public final class WithdrawItemAction implements VillagerAction {
    /**
     * Squared, so near can compare against distanceToSqr without a square root: the villager must
     * be within 3 blocks of the block centre.
     */
    private static final double INTERACT_DISTANCE_SQ = 3.0D * 3.0D;
    /**
     * 1200 game ticks, one minute at 20 ticks per second, counted from the ticket's creation
     * rather than from arrival.
     */
    private static final long TIMEOUT = 20L * 60;

    @Override
    public ActionResult tick(ServerLevel level, Villager villager, CitizenData citizen, ActionTicket ticket, CalbeRoSavedData data) {
        BlockPos source = ticket.sourcePos();
        if (source == null || ticket.itemId() == null || ticket.requestedAmount() <= 0) return ActionResult.FAILED;
        if (!near(villager, source)) {
            move(villager, source);
            return ActionResult.RUNNING;
        }

        Container container = HopperBlockEntity.getContainerAt(level, source);
        // A missing container only fails the action once the ticket is older than TIMEOUT. For
        // example, a ticket created at tick 1000 keeps running through tick 2200 and fails from
        // tick 2201.
        if (container == null) return timedOut(level, ticket) ? ActionResult.FAILED : ActionResult.RUNNING;
        villager.getNavigation().stop();
        int moved = moveMatching(container, villager.getInventory(), ticket.itemId(), ticket.requestedAmount());
        if (moved < ticket.requestedAmount()) {
            // A partial transfer is handed back to the container and the action fails, even when
            // some items moved.
            if (moved > 0) returnItems(villager.getInventory(), container, ticket.itemId(), moved);
            return ActionResult.FAILED;
        }
        data.addEvent(HistoricalEvent.of(level.getGameTime(), HistoricalEvent.Type.HAUL_PICKUP, citizen.settlementId(),
                citizen.displayName() + " physically withdrew " + moved + "x " + ticket.itemId() + " from " + source + ".",
                citizen.citizenId()));
        data.changed();
        return ActionResult.COMPLETE;
    }

    /**
     * Returns how many items the target actually accepted, never more than requestedAmount. For
     * example, a request for 10 with 6 in slot 0 and 8 in slot 3 takes all 6, then 4 of the 8. Any
     * amount the target rejects is written back into the slot it came from.
     */
    private static int moveMatching(Container source, SimpleContainer target, String itemId, int requestedAmount) {
        int moved = 0;
        for (int slot = 0; slot < source.getContainerSize() && moved < requestedAmount; slot++) {
            ItemStack stack = source.getItem(slot);
            if (stack.isEmpty() || !id(stack).equals(itemId)) continue;
            int attemptAmount = Math.min(requestedAmount - moved, stack.getCount());
            ItemStack extracted = source.removeItem(slot, attemptAmount);
            int before = extracted.getCount();
            ItemStack rejected = target.addItem(extracted);
            int accepted = before - rejected.getCount();
            moved += accepted;
            if (!rejected.isEmpty()) {
                ItemStack left = source.getItem(slot);
                if (left.isEmpty()) source.setItem(slot, rejected);
                else left.grow(rejected.getCount());
            }
            // A slot where the target accepted nothing ends the scan, so the count can fall short
            // even when later slots hold matching items.
            if (accepted == 0) break;
        }
        source.setChanged();
        target.setChanged();
        return moved;
    }

    private static void returnItems(SimpleContainer inventory, Container target, String itemId, int amount) {
        int remaining = amount;
        for (int slot = 0; slot < inventory.getContainerSize() && remaining > 0; slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack.isEmpty() || !id(stack).equals(itemId)) continue;
            ItemStack extracted = inventory.removeItem(slot, Math.min(remaining, stack.getCount()));
            int before = extracted.getCount();
            // The null source and direction let the hopper helper insert into any slot of the
            // container. Whatever the container refuses is pushed back into the villager
            // inventory, and remaining stays above zero.
            ItemStack rejected = HopperBlockEntity.addItem(null, target, extracted, null);
            remaining -= before - rejected.getCount();
            if (!rejected.isEmpty()) inventory.addItem(rejected);
        }
        target.setChanged();
        inventory.setChanged();
    }

    private static String id(ItemStack stack) {
        // Gives the registry key in namespace:path form, which is the form ticket item ids are
        // compared against.
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
    }

    private static boolean near(Villager villager, BlockPos pos) {
        return villager.distanceToSqr(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D) <= INTERACT_DISTANCE_SQ;
    }

    private static void move(Villager villager, BlockPos pos) {
        // Repaths only when the current path is finished and on every 20th villager tick, so
        // repeated RUNNING ticks do not restart pathfinding. It aims at the block's X/Z centre at
        // speed 0.55.
        if (villager.getNavigation().isDone() && villager.tickCount % 20 == 0)
            villager.getNavigation().moveTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, 0.55D);
    }

    private static boolean timedOut(ServerLevel level, ActionTicket ticket) {
        return level.getGameTime() - ticket.createdAt() > TIMEOUT;
    }
}
