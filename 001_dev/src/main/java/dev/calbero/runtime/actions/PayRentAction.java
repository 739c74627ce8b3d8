/*
 * Has a villager carry emeralds to a counter container and deposit rent there, tick by tick, until
 * the ticket's carriedAmount reaches requestedAmount. carriedAmount serves as the running total
 * paid, so rent can arrive in several batches. Each batch is reported to ConsumerService with the
 * payer, the target settlement and the linked id.
 */
package dev.calbero.runtime.actions;

import dev.calbero.runtime.ActionResult;
import dev.calbero.runtime.VillagerAction;
import dev.calbero.service.ConsumerService;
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

public final class PayRentAction implements VillagerAction {
	private static final double INTERACT_DISTANCE_SQ = 9.0D;

	@Override
	public ActionResult tick(ServerLevel level, Villager villager, CitizenData payer, ActionTicket ticket, CalbeRoSavedData data) {
		BlockPos counter = ticket.targetPos();
		// Counter, linked id and settlement are all needed for the payment record, so a ticket
		// missing any of them fails before doing anything.
		if (counter == null || ticket.linkedId() == null || ticket.targetSettlementId() == null || ticket.requestedAmount() <= 0) return ActionResult.FAILED;
		// Example: requested 12 with 5 already paid gives remaining 7.
		int remaining = Math.max(0, ticket.requestedAmount() - ticket.carriedAmount());
		if (remaining == 0) return ActionResult.COMPLETE;
		// Checked on every tick before walking, so a villager without emeralds never sets out. A
		// partly paid ticket also ends here once the emeralds run out.
		if (count(villager.getInventory(), "minecraft:emerald") <= 0) return ActionResult.FAILED;
		if (!near(villager, counter)) { move(villager, counter); return ActionResult.RUNNING; }
		var counterStorage = HopperBlockEntity.getContainerAt(level, counter);
		// Without a counter container the ticket keeps waiting; this action has no timeout.
		if (counterStorage == null) return ActionResult.RUNNING;
		villager.getNavigation().stop();
		int moved = moveMatching(villager.getInventory(), counterStorage, "minecraft:emerald", remaining);
		// A counter with no room returns RUNNING, so the villager stays beside it and retries.
		if (moved <= 0) return ActionResult.RUNNING;
		ticket.setCarriedAmount(ticket.carriedAmount() + moved);
		ConsumerService.recordPhysicalRentPayment(payer, ticket.targetSettlementId(), ticket.linkedId(), moved, level.getGameTime(), data);
		// Continuing the example: 4 emeralds paid raises carriedAmount to 9 and the ticket keeps
		// running. On the next tick no emeralds remain and it fails with 9 of 12 paid.
		return ticket.carriedAmount() >= ticket.requestedAmount() ? ActionResult.COMPLETE : ActionResult.RUNNING;
	}

	private static int count(Container inventory, String itemId) {
		int count = 0;
		for (int i = 0; i < inventory.getContainerSize(); i++) {
			ItemStack stack = inventory.getItem(i);
			if (!stack.isEmpty() && itemId(stack).equals(itemId)) count += stack.getCount();
		}
		return count;
	}

	/**
	 * Moves up to amount matching items from the carrier into the target by hopper insertion. Any
	 * refused remainder goes back into the carrier, and the loop continues through later slots.
	 */
	private static int moveMatching(SimpleContainer source, Container target, String itemId, int amount) {
		int moved = 0;
		for (int i = 0; i < source.getContainerSize() && moved < amount; i++) {
			ItemStack stack = source.getItem(i);
			if (stack.isEmpty() || !itemId(stack).equals(itemId)) continue;
			ItemStack removed = source.removeItem(i, Math.min(amount - moved, stack.getCount()));
			int before = removed.getCount();
			ItemStack remaining = HopperBlockEntity.addItem(null, target, removed, null);
			moved += before - remaining.getCount();
			if (!remaining.isEmpty()) source.addItem(remaining);
		}
		source.setChanged(); target.setChanged();
		return moved;
	}

	private static String itemId(ItemStack stack) {
		return BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
	}

	private static boolean near(Villager villager, BlockPos pos) {
		return villager.distanceToSqr(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D) <= INTERACT_DISTANCE_SQ;
	}

	private static void move(Villager villager, BlockPos pos) {
		if (villager.getNavigation().isDone() && villager.tickCount % 20 == 0) villager.getNavigation().moveTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, 0.55D);
	}
}
