// Stand-in for Minecraft's SimpleContainer: an in-memory list of slots that merges added stacks.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final List<ItemStack> items;

    public SimpleContainer(int size) {
        items = new ArrayList<>(Collections.nCopies(size, ItemStack.EMPTY));
    }

    @Override
    public int getContainerSize() {
        return items.size();
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        setChanged();
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack stack = getItem(slot);
        if (stack.isEmpty() || amount <= 0) {
            return ItemStack.EMPTY;
        }
        ItemStack taken = stack.split(amount);
        if (stack.isEmpty()) {
            items.set(slot, ItemStack.EMPTY);
        }
        setChanged();
        return taken;
    }

    /** Merges the stack into matching slots, then empty ones; returns what did not fit. */
    public ItemStack addItem(ItemStack stack) {
        ItemStack remaining = stack.copy();
        for (int slot = 0; slot < items.size() && !remaining.isEmpty(); slot++) {
            ItemStack present = items.get(slot);
            if (!present.isEmpty() && ItemStack.isSameItemSameComponents(present, remaining)) {
                // The merge is capped at the stack's own maximum only, while Minecraft's
                // SimpleContainer also caps it at the container's getMaxStackSize.
                int moved = Math.min(remaining.getCount(), present.getMaxStackSize() - present.getCount());
                if (moved > 0) {
                    present.grow(moved);
                    remaining.shrink(moved);
                }
            }
        }
        for (int slot = 0; slot < items.size() && !remaining.isEmpty(); slot++) {
            if (items.get(slot).isEmpty()) {
                items.set(slot, remaining.copy());
                remaining = ItemStack.EMPTY;
            }
        }
        setChanged();
        return remaining.isEmpty() ? ItemStack.EMPTY : remaining;
    }

    public boolean canAddItem(ItemStack stack) {
        for (ItemStack present : items) {
            if (present.isEmpty() || ItemStack.isSameItemSameComponents(present, stack) && present.getCount() < present.getMaxStackSize()) {
                return true;
            }
        }
        return false;
    }

    /**
     * This does nothing here, while Minecraft's SimpleContainer also notifies the listeners added
     * to it.
     */
    @Override
    public void setChanged() {
    }

    public ListTag createTag() {
        ListTag list = new ListTag();
        for (ItemStack stack : items) {
            if (!stack.isEmpty()) {
                list.add(stack.save(new CompoundTag()));
            }
        }
        return list;
    }

    public void fromTag(ListTag list) {
        Collections.fill(items, ItemStack.EMPTY);
        for (int i = 0; i < list.size(); i++) {
            ItemStack stack = ItemStack.parseOptional(list.getCompound(i));
            if (!stack.isEmpty()) {
                addItem(stack);
            }
        }
    }
}
