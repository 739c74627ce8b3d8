/*
 * Carries out a purchase at a storage position: the villager walks there, checks that the
 * container holds the requested amount of the item and that its own inventory holds the emerald
 * price, then moves the goods into its inventory and the emeralds into the container. Each
 * transfer is counted, and a shortfall is undone before returning, so a sale is only recorded with
 * the commerce service after both legs move in full. A missing container, missing stock or a
 * failed payment keeps the ticket RUNNING until it is older than the timeout.
 */
package dev.calbero.runtime.actions;

import dev.calbero.runtime.ActionResult;
import dev.calbero.runtime.VillagerAction;
import dev.calbero.service.CommerceService;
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

public final class BuyGoodsAction implements VillagerAction {
    private static final double INTERACT_DISTANCE_SQ = 9.0D;
    /**
     * Measured from the ticket's creation time: 2400 ticks, which is 2 minutes at 20 ticks per
     * second.
     */
    private static final long TIMEOUT = 2400L;

    @Override
    public ActionResult tick(ServerLevel level, Villager villager, CitizenData customer, ActionTicket action, CalbeRoSavedData data) {
        BlockPos storagePos = action.sourcePos();
        // requestedAmount is the number of goods and secondaryAmount is the emerald price; both
        // must be positive.
        if (storagePos == null || action.linkedId() == null || action.itemId() == null
                || action.requestedAmount() <= 0 || action.secondaryAmount() <= 0) {
            return ActionResult.FAILED;
        }
        if (!near(villager, storagePos)) {
            move(villager, storagePos);
            return ActionResult.RUNNING;
        }

        // A null container means nothing usable is at the position, which only fails the ticket
        // once it has timed out.
        Container source = HopperBlockEntity.getContainerAt(level, storagePos);
        if (source == null) {
            return timedOut(level, action) ? ActionResult.FAILED : ActionResult.RUNNING;
        }
        int available = count(source, action.itemId());
        int emeraldsHeld = count(villager.getInventory(), "minecraft:emerald");
        // Both counts are checked before anything moves, so the usual shortage case changes no
        // inventory.
        if (available < action.requestedAmount() || emeraldsHeld < action.secondaryAmount()) {
            return timedOut(level, action) ? ActionResult.FAILED : ActionResult.RUNNING;
        }

        villager.getNavigation().stop();
        int moved = moveMatching(source, villager.getInventory(), action.itemId(), action.requestedAmount());
        // A short goods transfer pulls back whatever arrived and fails at once, without waiting
        // for the timeout.
        if (moved != action.requestedAmount()) {
            if (moved > 0) {
                returnItems(villager.getInventory(), source, action.itemId(), moved);
            }
            return ActionResult.FAILED;
        }
        // On a short payment both legs are reversed and the ticket keeps retrying until timeout;
        // with a price of 5 and only 3 accepted, those 3 emeralds come back and the goods are
        // returned.
        int paid = moveMatching(villager.getInventory(), source, "minecraft:emerald", action.secondaryAmount());
        if (paid != action.secondaryAmount()) {
            if (paid > 0) {
                moveMatching(source, villager.getInventory(), "minecraft:emerald", paid);
            }
            returnItems(villager.getInventory(), source, action.itemId(), moved);
            return timedOut(level, action) ? ActionResult.FAILED : ActionResult.RUNNING;
        }
        CommerceService.recordPhysicalSale(customer,
                action.linkedId(),
                action.itemId(),
                moved,
                paid,
                category(action.context()),
                level.getGameTime(),
                data);
        return ActionResult.COMPLETE;
    }

    /**
     * Category is the text after the first colon of the context: "shop:food" gives "food", and
     * null, no colon or a trailing colon give "goods".
     */
    private static String category(String context) {
        if (context == null) {
            return "goods";
        }
        int colon = context.indexOf(':');
        return colon >= 0 && colon + 1 < context.length() ? context.substring(colon + 1) : "goods";
    }

    private static int count(Container container, String itemId) {
        int total = 0;
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            ItemStack stack = container.getItem(slot);
            if (!stack.isEmpty() && id(stack).equals(itemId)) {
                total += stack.getCount();
            }
        }
        return total;
    }

    /**
     * Moves up to amount matching items and returns how many actually landed in the target; a
     * SimpleContainer target uses its own addItem, any other uses hopper insertion, and leftovers
     * go back into the source.
     */
    private static int moveMatching(Container source, Container target, String itemId, int amount) {
        int moved = 0;
        for (int slot = 0; slot < source.getContainerSize() && moved < amount; slot++) {
            ItemStack stack = source.getItem(slot);
            if (stack.isEmpty() || !id(stack).equals(itemId)) {
                continue;
            }
            // Takes only what is still owed from this slot: with amount 10, 6 already moved and a
            // stack of 16, it takes 4.
            ItemStack taken = source.removeItem(slot, Math.min(amount - moved, stack.getCount()));
            int taken_count = taken.getCount();
            ItemStack remainder = target instanceof SimpleContainer simpleContainer
                    ? simpleContainer.addItem(taken)
                    : HopperBlockEntity.addItem(null, target, taken, null);
            int actuallyMoved = taken_count - remainder.getCount();
            moved += actuallyMoved;
            if (!remainder.isEmpty()) {
                HopperBlockEntity.addItem(null, source, remainder, null);
            }
            // A slot that moved nothing means the target accepts no more, so the loop stops
            // instead of emptying further slots into leftovers.
            if (actuallyMoved == 0) {
                break;
            }
        }
        source.setChanged();
        target.setChanged();
        return moved;
    }

    /**
     * Pushes up to amount of itemId from the villager's inventory into the destination; anything
     * the destination refuses is added back to the inventory, and scanning continues through the
     * remaining slots.
     */
    private static void returnItems(SimpleContainer inventory, Container destination, String itemId, int amount) {
        int remaining = amount;
        for (int slot = 0; slot < inventory.getContainerSize() && remaining > 0; slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack.isEmpty() || !id(stack).equals(itemId)) {
                continue;
            }
            ItemStack taken = inventory.removeItem(slot, Math.min(remaining, stack.getCount()));
            int taken_count = taken.getCount();
            ItemStack remainder = HopperBlockEntity.addItem(null, destination, taken, null);
            int moved = taken_count - remainder.getCount();
            remaining -= moved;
            if (!remainder.isEmpty()) {
                inventory.addItem(remainder);
            }
        }
        inventory.setChanged();
        destination.setChanged();
    }

    private static String id(ItemStack stack) {
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
    }

    private static boolean near(Villager villager, BlockPos pos) {
        return villager.distanceToSqr(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D) <= INTERACT_DISTANCE_SQ;
    }

    private static void move(Villager villager, BlockPos pos) {
        if (villager.getNavigation().isDone() && villager.tickCount % 20 == 0) {
            villager.getNavigation().moveTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, 0.55D);
        }
    }

    /**
     * The comparison is strict, so a ticket exactly 2400 ticks old is still allowed to run.
     */
    private static boolean timedOut(ServerLevel level, ActionTicket action) {
        return level.getGameTime() - action.createdAt() > TIMEOUT;
    }
}
