/*
 * Has a villager carry emeralds to a settlement's counter container and pay tax there, tick by
 * tick, until carriedAmount reaches requestedAmount. carriedAmount is the running total paid, and
 * each deposited batch is reported to FiscalService under the payer's citizen id. The ticket fails
 * once the villager holds no emeralds. It also fails after the timeout while the counter is
 * missing or accepts nothing.
 */
package dev.calbero.runtime.actions;

import dev.calbero.runtime.ActionResult;
import dev.calbero.runtime.VillagerAction;
import dev.calbero.service.FiscalService;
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

public final class PayTaxAction implements VillagerAction {
	private static final double INTERACT_DISTANCE_SQ = 9.0D;
	/**
	 * 2400 ticks, two minutes at 20 ticks per second, counted from ticket creation so walking time
	 * is included. It applies only while the counter is missing or full.
	 */
	private static final long TIMEOUT = 2_400L;

	@Override
	public ActionResult tick(ServerLevel level, Villager villager, CitizenData payer, ActionTicket ticket, CalbeRoSavedData data) {
		BlockPos counter = ticket.targetPos();
		if (counter == null || ticket.targetSettlementId() == null || ticket.requestedAmount() <= 0) return ActionResult.FAILED;
		// Example: requested 10 with 3 already paid gives remaining 7.
		int remaining = Math.max(0, ticket.requestedAmount() - ticket.carriedAmount());
		if (remaining == 0) return ActionResult.COMPLETE;
		// Checked on every tick before walking, so an empty-handed villager never sets out and a
		// partial payer fails once its emeralds are gone.
		if (count(villager.getInventory(), "minecraft:emerald") <= 0) return ActionResult.FAILED;
		if (!near(villager, counter)) { move(villager, counter); return ActionResult.RUNNING; }
		var counterStorage = HopperBlockEntity.getContainerAt(level, counter);
		if (counterStorage == null) return timedOut(level, ticket) ? ActionResult.FAILED : ActionResult.RUNNING;
		villager.getNavigation().stop();
		int moved = moveMatching(villager.getInventory(), counterStorage, "minecraft:emerald", remaining);
		// A full counter keeps the villager waiting beside it until the timeout.
		if (moved <= 0) return timedOut(level, ticket) ? ActionResult.FAILED : ActionResult.RUNNING;
		ticket.setCarriedAmount(ticket.carriedAmount() + moved);
		FiscalService.recordPhysicalTaxPayment(ticket.targetSettlementId(), payer.citizenId(), moved, level.getGameTime(), data);
		// Continuing the example: if 7 are accepted, carriedAmount becomes 10 and the ticket
		// completes. If only 2 fit, it becomes 5 and the ticket keeps running.
		return ticket.carriedAmount() >= ticket.requestedAmount() ? ActionResult.COMPLETE : ActionResult.RUNNING;
	}

	private static int count(SimpleContainer inventory, String itemId) {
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

	private static boolean timedOut(ServerLevel level, ActionTicket ticket) {
		return level.getGameTime() - ticket.createdAt() > TIMEOUT;
	}
}
