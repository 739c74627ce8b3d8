/*
 * Walks a villager to a crafting station, has it work there for the ticket's required ticks, and
 * then turns the ingredient manifest in its inventory into the recipe's result item. Before any
 * work counts, the station block must match the ticket's station kind, the recipe must exist, not
 * be special and yield exactly the ticket's secondary item id, and the inventory must hold every
 * manifest amount. On completion it consumes the ingredients, adds the result, grants practice
 * through LearningService, records the production with EnterpriseService and logs a historical
 * event. Progress is kept on the ticket, and the saved data is marked changed on each work tick.
 */
package dev.calbero.runtime.actions;

import dev.calbero.runtime.ActionResult;
import dev.calbero.runtime.VillagerAction;
import dev.calbero.service.EnterpriseService;
import dev.calbero.service.LearningService;
import dev.calbero.service.ProductionService;
import dev.calbero.world.ActionTicket;
import dev.calbero.world.CitizenData;
import dev.calbero.world.HistoricalEvent;
import dev.calbero.world.CalbeRoSavedData;
import dev.calbero.world.SkillProfile;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;

public final class CraftRecipeAction implements VillagerAction {
    /**
     * Squared reach of 3 blocks from the station's centre.
     */
    private static final double INTERACT_DISTANCE_SQ = 9.0D;

    @Override
    public ActionResult tick(ServerLevel level, Villager villager, CitizenData citizen, ActionTicket ticket, CalbeRoSavedData data) {
        BlockPos station = ticket.targetPos();
        if (station == null || ticket.recipeId() == null || ticket.secondaryItemId() == null) return ActionResult.FAILED;
        // A station in an unloaded chunk is waited on rather than treated as a failure.
        if (!level.hasChunkAt(station)) return ActionResult.RUNNING;
        // Fails if the block at the station no longer matches the kind the ticket was planned for.
        if (!ProductionService.stationMatches(level, station, ticket.stationKind())) return ActionResult.FAILED;
        if (!near(villager, station)) { move(villager, station); return ActionResult.RUNNING; }
        RecipeHolder<?> holder = level.getRecipeManager().byKey(ResourceLocation.parse(ticket.recipeId())).orElse(null);
        if (holder == null || holder.value().isSpecial()) return ActionResult.FAILED;
        SimpleContainer inventory = villager.getInventory();
        // Ingredients are checked against the ticket's manifest of item id to count, not the
        // recipe's own ingredient list; any shortfall fails immediately.
        for (Map.Entry<String, Integer> ingredient : ticket.ingredientManifest().entrySet()) if (count(inventory, ingredient.getKey()) < ingredient.getValue()) return ActionResult.FAILED;
        ItemStack result = holder.value().getResultItem(level.registryAccess());
        if (result.isEmpty()) return ActionResult.FAILED;
        String produced = BuiltInRegistries.ITEM.getKey(result.getItem()).toString();
        // Fails when the recipe's output differs from the item the ticket planned to produce.
        if (!produced.equals(ticket.secondaryItemId())) return ActionResult.FAILED;
        int amount = result.getCount();
        // Waits rather than fails while the inventory lacks room for the whole result; a result of
        // 4 needs space for 4 across empty slots and partial stacks of the same item.
        if (capacityFor(inventory, result.getItem()) < amount) return ActionResult.RUNNING;
        villager.getNavigation().stop();
        villager.getLookControl().setLookAt(station.getX() + .5D, station.getY() + .5D, station.getZ() + .5D);
        ticket.advanceWork(1);
        // Swings on every 20th unit of progress, so the animation follows the work counter, not
        // the villager's tick count.
        if (ticket.workProgress() % 20 == 0) villager.swing(InteractionHand.MAIN_HAND);
        data.changed();
        if (ticket.workProgress() < ticket.requiredWorkTicks()) return ActionResult.RUNNING;
        // The manifest is checked again after the work, before anything is removed, so items lost
        // during the work fail the action with the inventory untouched.
        for (Map.Entry<String, Integer> ingredient : ticket.ingredientManifest().entrySet()) if (count(inventory, ingredient.getKey()) < ingredient.getValue()) return ActionResult.FAILED;
        for (Map.Entry<String, Integer> ingredient : ticket.ingredientManifest().entrySet()) remove(inventory, ingredient.getKey(), ingredient.getValue());
        // A copy is added so the stack returned by the recipe is not handed to the inventory
        // itself.
        ItemStack leftover = inventory.addItem(result.copy());
        if (!leftover.isEmpty()) return ActionResult.FAILED;
        inventory.setChanged();
        SkillProfile.Skill skill = ProductionService.skillForStation(ticket.stationKind());
        // Practice is 12 plus the total ingredient count; a manifest of 3 planks and 2 sticks
        // gives 17.
        LearningService.practice(citizen, skill, 12.0D + ticket.ingredientManifest().values().stream().mapToInt(Integer::intValue).sum(), ticket.recipeId(), level.getGameTime(), data);
        EnterpriseService.recordPhysicalProduction(citizen, ticket.recipeId(), ticket.stationKind(), produced, amount, level.getGameTime(), data);
        data.addEvent(dev.calbero.world.HistoricalEvent.of(level.getGameTime(), dev.calbero.world.HistoricalEvent.Type.PRODUCTION_COMPLETED, citizen.settlementId(), citizen.displayName() + " physically completed " + ticket.recipeId() + " and produced " + amount + "x " + produced + ".", citizen.citizenId()));
        data.changed();
        return ActionResult.COMPLETE;
    }

    private static int count(SimpleContainer inventory, String id) {
        int total = 0;
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) { ItemStack stack = inventory.getItem(slot); if (!stack.isEmpty() && BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().equals(id)) total += stack.getCount(); }
        return total;
    }
    /**
     * Removes amount matching items slot by slot; callers check the count first, so the loop is
     * expected to reach zero.
     */
    private static void remove(SimpleContainer inventory, String id, int amount) {
        int left = amount;
        for (int slot = 0; slot < inventory.getContainerSize() && left > 0; slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (!stack.isEmpty() && BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().equals(id)) left -= inventory.removeItem(slot, Math.min(left, stack.getCount())).getCount();
        }
    }
    /**
     * Room for the item is a full stack for each empty slot plus the headroom left in partial
     * stacks of that item; two empty slots and a stack of 60 of a 64-stack item give 64 + 64 + 4 =
     * 132.
     */
    private static int capacityFor(SimpleContainer inventory, Item item) {
        int total = 0;
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack.isEmpty()) total += new ItemStack(item).getMaxStackSize(); else if (stack.is(item)) total += Math.max(0, stack.getMaxStackSize() - stack.getCount());
        }
        return total;
    }
    private static boolean near(Villager villager, BlockPos pos) { return villager.distanceToSqr(pos.getX() + .5D, pos.getY() + .5D, pos.getZ() + .5D) <= INTERACT_DISTANCE_SQ; }
    /**
     * A new path is requested only when the previous one has finished and on every 20th villager
     * tick.
     */
    private static void move(Villager villager, BlockPos pos) { if (villager.getNavigation().isDone() && villager.tickCount % 20 == 0) villager.getNavigation().moveTo(pos.getX() + .5D, pos.getY(), pos.getZ() + .5D, .55D); }
}
