/*
 * Drives a villager through a physical item haul, one server tick per call, returning RUNNING
 * until the goods have actually moved or the attempt fails. A HAUL_ITEM ticket in stage 0 walks to
 * the source container, pulls up to the requested amount into the villager's own inventory,
 * records the carried amount and switches to stage 1. Any other ticket goes straight to delivery
 * from what the villager already holds. Delivery walks to the target and pushes matching items
 * into it. On completion it awards logistics practice and records the enterprise logistics, and
 * for inter-settlement trade it also does caravan and traffic bookkeeping.
 */
package dev.calbero.runtime.actions;

import dev.calbero.runtime.ActionResult;
import dev.calbero.runtime.VillagerAction;
import dev.calbero.service.CaravanService;
import dev.calbero.service.EnterpriseService;
import dev.calbero.service.InfrastructureService;
import dev.calbero.service.LearningService;
import dev.calbero.world.ActionTicket;
import dev.calbero.world.CitizenData;
import dev.calbero.world.HistoricalEvent;
import dev.calbero.world.CalbeRoSavedData;
import dev.calbero.world.SkillProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.HopperBlockEntity;

public final class HaulItemAction implements VillagerAction {
	/**
	 * Squared reach: 9.0 lets the villager use a container within 3 blocks of the block centre.
	 */
	private static final double INTERACT_DISTANCE_SQ = 9.0D;
	/**
	 * Ticks counted from ticket creation, not from arrival, so walking time uses up part of it.
	 * Past this limit a missing container fails the ticket, and so does a delivery target that
	 * accepts nothing. 1200 ticks is one minute at the standard 20 ticks per second.
	 */
	private static final long MISSING_CONTAINER_TIMEOUT = 1_200L;

	@Override
	public ActionResult tick(ServerLevel level, Villager villager, CitizenData citizen, ActionTicket ticket, CalbeRoSavedData data) {
		// Target and item are checked even during pickup, so a haul with no destination never
		// takes anything from its source.
		if (ticket.itemId() == null || ticket.targetPos() == null || ticket.requestedAmount() <= 0) return ActionResult.FAILED;
		if (ticket.type() == ActionTicket.Type.HAUL_ITEM && ticket.stage() == 0) {
			return pickup(level, villager, citizen, ticket, data);
		}
		return deliver(level, villager, citizen, ticket, data);
	}

	private ActionResult pickup(ServerLevel level, Villager villager, CitizenData citizen, ActionTicket ticket, CalbeRoSavedData data) {
		BlockPos source = ticket.sourcePos();
		if (source == null) return ActionResult.FAILED;
		// This only requests a path; the container is first touched on a later tick, once the
		// villager is within reach.
		if (!near(villager, source)) { move(villager, source); return ActionResult.RUNNING; }
		var container = HopperBlockEntity.getContainerAt(level, source);
		// A missing source container is waited on rather than failed until the shared timeout
		// expires.
		if (container == null) return timedOut(level, ticket) ? ActionResult.FAILED : ActionResult.RUNNING;
		villager.getNavigation().stop();
		int moved = moveMatchingIntoCarrier(container, villager.getInventory(), ticket.itemId(), ticket.requestedAmount());
		// Nothing taken means the source lacks the item or the carrier has no room; pickup fails
		// at once instead of waiting.
		if (moved <= 0) return ActionResult.FAILED;
		// The carried amount can be below the request when the source ran short. Delivery later
		// uses this figure, not requestedAmount.
		ticket.setCarriedAmount(moved);
		ticket.setStage(1);
		if ("intersettlement_trade".equals(ticket.context())) CaravanService.recordPickup(ticket.id(), moved, level.getGameTime(), data);
		data.addEvent(HistoricalEvent.of(level.getGameTime(), HistoricalEvent.Type.HAUL_PICKUP, citizen.settlementId(), "Carrier physically picked up " + moved + "x " + ticket.itemId() + " from " + source + ".", citizen.citizenId()));
		data.changed();
		return ActionResult.RUNNING;
	}

	private ActionResult deliver(ServerLevel level, Villager villager, CitizenData citizen, ActionTicket ticket, CalbeRoSavedData data) {
		BlockPos target = ticket.targetPos();
		if (!near(villager, target)) { move(villager, target); return ActionResult.RUNNING; }
		var container = HopperBlockEntity.getContainerAt(level, target);
		if (container == null) return timedOut(level, ticket) ? ActionResult.FAILED : ActionResult.RUNNING;
		villager.getNavigation().stop();
		// HAUL_ITEM delivers what it picked up; other ticket types deliver the full requested
		// amount straight from the villager's inventory.
		int requested = ticket.type() == ActionTicket.Type.HAUL_ITEM ? ticket.carriedAmount() : ticket.requestedAmount();
		if (requested <= 0) return ActionResult.FAILED;
		int available = countMatching(villager.getInventory(), ticket.itemId(), requested);
		// Fails at once if the carrier holds none of the item, rather than waiting like a missing
		// container.
		if (available <= 0) return ActionResult.FAILED;
		int moved = moveMatchingFromCarrier(villager.getInventory(), container, ticket.itemId(), requested);
		// A target with no room keeps the villager waiting beside it until the timeout.
		if (moved <= 0) return timedOut(level, ticket) ? ActionResult.FAILED : ActionResult.RUNNING;
		if (ticket.type() == ActionTicket.Type.HAUL_ITEM) {
			// Partial delivery: with 10 carried and 6 accepted, carriedAmount becomes 4 and the
			// next tick retries with requested 4.
			ticket.setCarriedAmount(Math.max(0, ticket.carriedAmount() - moved));
			if (ticket.carriedAmount() > 0) { data.changed(); return ActionResult.RUNNING; }
		}
		// Practice grows with the batch moved: 20 items give 4.0 + 20 × 0.15 = 7.0.
		LearningService.practice(citizen, SkillProfile.Skill.LOGISTICS, 4.0D + moved * 0.15D, null, level.getGameTime(), data);
		EnterpriseService.recordPhysicalLogistics(citizen, ticket.itemId(), moved, level.getGameTime(), data);
		data.addEvent(HistoricalEvent.of(level.getGameTime(), HistoricalEvent.Type.HAUL_COMPLETED, citizen.settlementId(), "Carrier physically delivered " + moved + "x " + ticket.itemId() + " into storage at " + target + ".", citizen.citizenId()));
		// Trade bookkeeping also needs a target settlement; traffic is then recorded for both the
		// carrier's settlement and the destination.
		if ("intersettlement_trade".equals(ticket.context()) && ticket.targetSettlementId() != null) {
			CaravanService.recordDelivery(ticket.id(), level.getGameTime(), data);
			InfrastructureService.recordSettlementTraffic(citizen.settlementId(), level.getGameTime(), data);
			InfrastructureService.recordSettlementTraffic(ticket.targetSettlementId(), level.getGameTime(), data);
			data.addEvent(HistoricalEvent.of(level.getGameTime(), HistoricalEvent.Type.TRADE_ROUTE_COMPLETED, citizen.settlementId(), "Physical inter-settlement delivery completed: " + moved + "x " + ticket.itemId() + " to settlement " + ticket.targetSettlementId() + ".", citizen.citizenId()));
		}
		data.changed();
		return ActionResult.COMPLETE;
	}

	/**
	 * Takes matching items slot by slot from source into the carrier until amount is reached.
	 * Example: amount 10 with 6 in slot 0 and 8 in slot 3 takes all 6, then 4 from slot 3,
	 * returning 10. The result counts only what the carrier accepted.
	 */
	private static int moveMatchingIntoCarrier(Container source, SimpleContainer target, String itemId, int amount) {
		int moved = 0;
		for (int i = 0; i < source.getContainerSize() && moved < amount; i++) {
			ItemStack stack = source.getItem(i);
			if (stack.isEmpty() || !itemId(stack).equals(itemId)) continue;
			int desired = Math.min(amount - moved, stack.getCount());
			ItemStack taken = source.removeItem(i, desired);
			int before = taken.getCount();
			ItemStack remaining = target.addItem(taken);
			int accepted = before - remaining.getCount();
			moved += accepted;
			// Whatever the carrier refused is first reinserted into the source by hopper
			// insertion. Anything that still does not fit is put back into the slot it came from.
			if (!remaining.isEmpty()) {
				ItemStack back = HopperBlockEntity.addItem(null, source, remaining, null);
				if (!back.isEmpty()) {
					ItemStack slot = source.getItem(i);
					if (slot.isEmpty()) source.setItem(i, back); else slot.grow(back.getCount());
				}
			}
			// The carrier accepted nothing, so it has no room and later slots would fail the same
			// way.
			if (accepted == 0) break;
		}
		source.setChanged(); target.setChanged();
		return moved;
	}

	/**
	 * Same slot-by-slot transfer in the other direction, from carrier into the target by hopper
	 * insertion. Refused items return to the carrier.
	 */
	private static int moveMatchingFromCarrier(SimpleContainer source, Container target, String itemId, int amount) {
		int moved = 0;
		for (int i = 0; i < source.getContainerSize() && moved < amount; i++) {
			ItemStack stack = source.getItem(i);
			if (stack.isEmpty() || !itemId(stack).equals(itemId)) continue;
			int desired = Math.min(amount - moved, stack.getCount());
			ItemStack taken = source.removeItem(i, desired);
			int before = taken.getCount();
			ItemStack remaining = HopperBlockEntity.addItem(null, target, taken, null);
			int accepted = before - remaining.getCount();
			moved += accepted;
			if (!remaining.isEmpty()) source.addItem(remaining);
			if (accepted == 0) break;
		}
		source.setChanged(); target.setChanged();
		return moved;
	}

	/**
	 * Counts matching items but stops at needed: with needed 5 and stacks of 3 and 4 it adds 3,
	 * then min(4, 2) = 2, returning 5.
	 */
	private static int countMatching(SimpleContainer inventory, String itemId, int needed) {
		int count = 0;
		for (int i = 0; i < inventory.getContainerSize() && count < needed; i++) {
			ItemStack stack = inventory.getItem(i);
			if (!stack.isEmpty() && itemId(stack).equals(itemId)) count += Math.min(stack.getCount(), needed - count);
		}
		return count;
	}

	/**
	 * Registry key in namespace:path form, compared as a plain string with the ticket's item id.
	 */
	private static String itemId(ItemStack stack) {
		return BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
	}

	private static boolean near(Villager villager, BlockPos pos) {
		return villager.distanceToSqr(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D) <= INTERACT_DISTANCE_SQ;
	}

	private static void move(Villager villager, BlockPos pos) {
		// Repaths only when the previous path has ended and on every 20th tick of the villager's
		// life, which keeps pathfinding requests sparse.
		if (villager.getNavigation().isDone() && villager.tickCount % 20 == 0) villager.getNavigation().moveTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, 0.55D);
	}

	private static boolean timedOut(ServerLevel level, ActionTicket ticket) {
		return level.getGameTime() - ticket.createdAt() > MISSING_CONTAINER_TIMEOUT;
	}
}
