// Stand-in for Minecraft's net.minecraft.world.level.block.entity.HopperBlockEntity: only its static helpers
// are provided (the host has no hopper block): finding the container at a position and inserting a stack
// into a container the way a hopper does.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;

public final class HopperBlockEntity {
    private HopperBlockEntity() {
    }

    /**
     * The inventory of the block at the position: a chest (both halves of a double chest), barrel, furnace or
     * any other block entity that is a Container; null when there is none.
     */
    public static Container getContainerAt(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state == null || !state.hasBlockEntity()) {
            return null;
        }
        if (state.getBlock() instanceof ChestBlock chest) {
            return ChestBlock.getContainer(chest, state, level, pos, true);
        }
        BlockEntity entity = level.getBlockEntity(pos);
        return entity instanceof Container container && !entity.isRemoved() ? container : null;
    }

    /**
     * Puts the stack into the container slot by slot, as a hopper does: each slot in order takes what it can
     * (an empty slot up to the stack limit, a slot with the same item up to its limit), skipping slots that do
     * not accept the item. Returns what did not fit (EMPTY when everything went in); the given stack itself
     * is not changed. {@code from} and {@code side} may be null.
     */
    public static ItemStack addItem(Container from, Container to, ItemStack stack, Direction side) {
        if (stack == null || stack.isEmpty()) {
            return ItemStack.EMPTY;
        }
        ItemStack remaining = stack.copy();
        boolean changed = false;
        for (int slot = 0; slot < to.getContainerSize() && !remaining.isEmpty(); slot++) {
            if (!to.canPlaceItem(slot, remaining)) {
                continue;
            }
            ItemStack present = to.getItem(slot);
            int limit = Math.min(to.getMaxStackSize(), remaining.getMaxStackSize());
            if (present.isEmpty()) {
                int moved = Math.min(remaining.getCount(), limit);
                to.setItem(slot, remaining.split(moved));
                changed = true;
            } else if (ItemStack.isSameItemSameComponents(present, remaining)) {
                int moved = Math.min(remaining.getCount(), Math.min(limit, present.getMaxStackSize()) - present.getCount());
                if (moved > 0) {
                    present.grow(moved);
                    remaining.shrink(moved);
                    changed = true;
                }
            }
        }
        if (changed) {
            to.setChanged();
        }
        return remaining.isEmpty() ? ItemStack.EMPTY : remaining;
    }
}
