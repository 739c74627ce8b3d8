/*
 * Carries emeralds from a source hopper to a target hopper as a business tax payment, with the
 * ticket's stage field driving the steps. In stage 0 the villager walks to sourcePos and takes
 * exactly requestedAmount emeralds into its inventory, putting back any partial take. Any other
 * stage except 2 delivers what is carried, recording each deposit, until carriedAmount reaches
 * zero. If the target accepts nothing for TARGET_WAIT_TICKS ticks, stage 2 brings the emeralds
 * back to the source and ends as FAILED. Stage, carriedAmount and workProgress on the ticket carry
 * all state between ticks.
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

public final class RemitBusinessTaxAction implements VillagerAction {
    private static final double INTERACT_DISTANCE_SQ = 9.0D;
    /**
     * Stage 0 fails only once the ticket is older than 4800 game ticks (200 × 24); until then a
     * missing hopper or too few emeralds just waits.
     */
    private static final long SOURCE_TIMEOUT = 200L * 24L;

    /**
     * Ticks at the target without a successful deposit before the villager turns back.
     */
    private static final int TARGET_WAIT_TICKS = 180;

    @Override
    public ActionResult tick(ServerLevel level, Villager villager, CitizenData citizen, ActionTicket ticket, CalbeRoSavedData data) {
        if (ticket.sourcePos() == null || ticket.targetPos() == null || ticket.linkedId() == null || ticket.targetSettlementId() == null || ticket.requestedAmount() <= 0) return ActionResult.FAILED;
        // Stage 0: collect the emeralds from the source container.
        if (ticket.stage() == 0) {
            if (!near(villager, ticket.sourcePos())) {
                move(villager, ticket.sourcePos());
                return ActionResult.RUNNING;
            }
            Container taxHopper = HopperBlockEntity.getContainerAt(level, ticket.sourcePos());
            if (taxHopper == null) return sourceTimedOut(level, ticket) ? ActionResult.FAILED : ActionResult.RUNNING;
            // The full amount must be in the hopper before anything moves, so the villager never
            // sets off with a partial payment.
            if (count(taxHopper, "minecraft:emerald") < ticket.requestedAmount()) return sourceTimedOut(level, ticket) ? ActionResult.FAILED : ActionResult.RUNNING;
            int moved = moveMatching(taxHopper, villager.getInventory(), "minecraft:emerald", ticket.requestedAmount());
            if (moved != ticket.requestedAmount()) {
                // On a short move, for example when the villager's inventory filled up, the
                // emeralds already taken go back so the next try starts from the same counts.
                if (moved > 0) returnItems(villager.getInventory(), taxHopper, "minecraft:emerald", moved);
                return sourceTimedOut(level, ticket) ? ActionResult.FAILED : ActionResult.RUNNING;
            }
            ticket.setCarriedAmount(moved);
            ticket.setStage(1);
            // workProgress serves as the wait counter during delivery, so it is cleared when
            // leaving stage 0.
            ticket.setWorkProgress(0);
            return ActionResult.RUNNING;
        }
        // Stage 2: delivery gave up, bring the carried emeralds back.
        if (ticket.stage() == 2) return returnToSource(level, villager, ticket);

        if (ticket.carriedAmount() <= 0) return ActionResult.COMPLETE;
        if (!near(villager, ticket.targetPos())) {
            move(villager, ticket.targetPos());
            return ActionResult.RUNNING;
        }
        Container targetHopper = HopperBlockEntity.getContainerAt(level, ticket.targetPos());
        if (targetHopper == null) return waitOrReturn(ticket);
        int deposited = moveMatching(villager.getInventory(), targetHopper, "minecraft:emerald", ticket.carriedAmount());
        // A tick with nothing deposited counts toward the wait limit.
        if (deposited <= 0) return waitOrReturn(ticket);
        // A successful deposit resets the wait counter, so the limit counts ticks since the last
        // progress.
        ticket.setWorkProgress(0);
        ticket.setCarriedAmount(ticket.carriedAmount() - deposited);
        // Only what was accepted is recorded: carrying 10 with room for 6 records 6 and keeps
        // running with 4 left.
        CommerceService.recordPhysicalBusinessTaxPayment(ticket.linkedId(), ticket.targetSettlementId(), deposited, level.getGameTime(), data);
        return ticket.carriedAmount() <= 0 ? ActionResult.COMPLETE : ActionResult.RUNNING;
    }

    /**
     * Adds one wait tick; at TARGET_WAIT_TICKS it switches to the return stage with a fresh
     * counter, and it always reports RUNNING.
     */
    private static ActionResult waitOrReturn(ActionTicket ticket) {
        ticket.advanceWork(1);
        if (ticket.workProgress() >= TARGET_WAIT_TICKS) {
            ticket.setStage(2);
            ticket.setWorkProgress(0);
        }
        return ActionResult.RUNNING;
    }

    private static ActionResult returnToSource(ServerLevel level, Villager villager, ActionTicket ticket) {
        // Nothing carried means nothing to return, so the action ends at once.
        if (ticket.carriedAmount() <= 0) return ActionResult.FAILED;
        if (!near(villager, ticket.sourcePos())) {
            move(villager, ticket.sourcePos());
            return ActionResult.RUNNING;
        }
        Container sourceHopper = HopperBlockEntity.getContainerAt(level, ticket.sourcePos());
        // No timeout here: the villager waits at the source until its container can be reached.
        if (sourceHopper == null) return ActionResult.RUNNING;
        int returned = moveMatching(villager.getInventory(), sourceHopper, "minecraft:emerald", ticket.carriedAmount());
        ticket.setCarriedAmount(ticket.carriedAmount() - returned);
        // Even a full return ends as FAILED, because the tax never reached the target.
        return ticket.carriedAmount() <= 0 ? ActionResult.FAILED : ActionResult.RUNNING;
    }

    private static int count(Container container, String itemId) {
        int count = 0;
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack stack = container.getItem(i);
            if (!stack.isEmpty() && id(stack).equals(itemId)) count += stack.getCount();
        }
        return count;
    }

    /**
     * Walks source slots in order, taking from each matching stack up to the amount still needed.
     * Requested 10 with stacks of 4 and 8 takes 4, then 6. The villager inventory receives items
     * through addItem and other containers through hopper insertion. The return value counts only
     * what the target accepted.
     */
    private static int moveMatching(Container source, Container target, String itemId, int requested) {
        int moved = 0;
        for (int i = 0; i < source.getContainerSize() && moved < requested; i++) {
            ItemStack stack = source.getItem(i);
            if (stack.isEmpty() || !id(stack).equals(itemId)) continue;
            ItemStack moving = source.removeItem(i, Math.min(requested - moved, stack.getCount()));
            int moving_count = moving.getCount();
            ItemStack remaining;
            if (target instanceof SimpleContainer simple) {
                remaining = simple.addItem(moving);
            } else {
                remaining = HopperBlockEntity.addItem(null, target, moving, null);
            }

            moved += moving_count - remaining.getCount();
            // The part the target refused is pushed back into the source container.
            if (!remaining.isEmpty()) HopperBlockEntity.addItem(null, source, remaining, null);
        }
        source.setChanged();
        target.setChanged();
        return moved;
    }

    /**
     * Undoes a partial stage-0 take by moving up to amount emeralds from the inventory back into
     * the hopper; whatever the hopper refuses is added back to the inventory.
     */
    private static void returnItems(SimpleContainer inventory, Container source, String itemId, int amount) {
        int remaining = amount;
        for (int i = 0; i < inventory.getContainerSize() && remaining > 0; i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack.isEmpty() || !id(stack).equals(itemId)) continue;
            ItemStack removed = inventory.removeItem(i, Math.min(remaining, stack.getCount()));
            int movingCount = removed.getCount();
            ItemStack leftover = HopperBlockEntity.addItem(null, source, removed, null);
            remaining -= movingCount - leftover.getCount();
            if (!leftover.isEmpty()) inventory.addItem(leftover);
        }
        inventory.setChanged();
        source.setChanged();
    }

    private static String id(ItemStack stack) {
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
    }

    private static boolean near(Villager villager, BlockPos pos) {
        return villager.distanceToSqr(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D) <= INTERACT_DISTANCE_SQ;
    }

    private static void move(Villager villager, BlockPos pos) {
        // Requests a path only when the previous path is done and on every 20th tick, at speed
        // modifier 0.55.
        if (villager.getNavigation().isDone() && villager.tickCount % 20 == 0) {
            villager.getNavigation().moveTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, 0.55D);
        }
    }

    private static boolean sourceTimedOut(ServerLevel level, ActionTicket ticket) {
        return level.getGameTime() - ticket.createdAt() > SOURCE_TIMEOUT;
    }
}
