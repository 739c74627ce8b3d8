// Stand-in for Minecraft's player Inventory: 36 main slots (0-8 the hotbar, one selected), 4 armour slots and
// the off-hand slot, as one 41-slot container.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public static final int SELECTION_SIZE = 9;
    public static final int SLOT_OFFHAND = 40;
    public final List<ItemStack> items = new ArrayList<>(Collections.nCopies(INVENTORY_SIZE, ItemStack.EMPTY));
    public final List<ItemStack> armor = new ArrayList<>(Collections.nCopies(4, ItemStack.EMPTY));
    public final List<ItemStack> offhand = new ArrayList<>(Collections.nCopies(1, ItemStack.EMPTY));
    public final Player player;
    public int selected;

    public Inventory(Player player) {
        this.player = player;
    }

    public ItemStack getSelected() {
        return selected >= 0 && selected < SELECTION_SIZE ? items.get(selected) : ItemStack.EMPTY;
    }

    public static int getSelectionSize() {
        return SELECTION_SIZE;
    }

    @Override
    public int getContainerSize() {
        return INVENTORY_SIZE + armor.size() + offhand.size();
    }

    private List<ItemStack> listFor(int slot) {
        if (slot < INVENTORY_SIZE) {
            return items;
        }
        return slot < INVENTORY_SIZE + armor.size() ? armor : offhand;
    }

    private int indexFor(int slot) {
        if (slot < INVENTORY_SIZE) {
            return slot;
        }
        return slot < INVENTORY_SIZE + armor.size() ? slot - INVENTORY_SIZE : slot - INVENTORY_SIZE - armor.size();
    }

    @Override
    public ItemStack getItem(int slot) {
        if (slot < 0 || slot >= getContainerSize()) {
            return ItemStack.EMPTY;
        }
        return listFor(slot).get(indexFor(slot));
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot >= 0 && slot < getContainerSize()) {
            // A null stack is stored as EMPTY here; Minecraft's slot lists reject null instead.
            listFor(slot).set(indexFor(slot), stack == null ? ItemStack.EMPTY : stack);
        }
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack stack = getItem(slot);
        if (stack.isEmpty() || amount <= 0) {
            return ItemStack.EMPTY;
        }
        ItemStack taken = stack.split(amount);
        if (stack.isEmpty()) {
            setItem(slot, ItemStack.EMPTY);
        }
        return taken;
    }

    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = getItem(slot);
        setItem(slot, ItemStack.EMPTY);
        return stack;
    }

    /**
     * Empty here; Minecraft's inventory increments a change counter on each call.
     */
    @Override
    public void setChanged() {
    }

    public boolean stillValid(Player player) {
        return this.player.isAlive() && player.distanceToSqr(this.player) <= 64.0;
    }

    public void clearContent() {
        Collections.fill(items, ItemStack.EMPTY);
        Collections.fill(armor, ItemStack.EMPTY);
        Collections.fill(offhand, ItemStack.EMPTY);
    }

    /**
     * Puts the stack into the main slots: first onto stacks of the same item, then into empty slots. The stack
     * shrinks by what was taken; returns true when all of it fit.
     */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        // Merges into the main slots in order only; Minecraft first tries the selected hotbar slot
        // and the off-hand before the other main slots.
        for (int slot = 0; slot < INVENTORY_SIZE && !stack.isEmpty(); slot++) {
            ItemStack existing = items.get(slot);
            if (!existing.isEmpty() && ItemStack.isSameItemSameComponents(existing, stack)) {
                int room = Math.min(existing.getMaxStackSize(), getMaxStackSize()) - existing.getCount();
                if (room > 0) {
                    int moved = Math.min(room, stack.getCount());
                    existing.grow(moved);
                    stack.shrink(moved);
                }
            }
        }
        for (int slot = 0; slot < INVENTORY_SIZE && !stack.isEmpty(); slot++) {
            if (items.get(slot).isEmpty()) {
                int moved = Math.min(Math.min(stack.getMaxStackSize(), getMaxStackSize()), stack.getCount());
                items.set(slot, stack.copyWithCount(moved));
                stack.shrink(moved);
            }
        }
        return stack.isEmpty();
    }

    /** How many of the item the main, armour and off-hand slots hold. */
    public int countItem(Item item) {
        int count = 0;
        for (int slot = 0; slot < getContainerSize(); slot++) {
            ItemStack stack = getItem(slot);
            if (stack.is(item)) {
                count += stack.getCount();
            }
        }
        return count;
    }

    /**
     * Removes up to maxCount items matching the predicate and returns how many were removed; with maxCount 0
     * only counts them. (The crafting slots argument is not used here.)
     */
    public int clearOrCountMatchingItems(Predicate<ItemStack> predicate, int maxCount, Container craftSlots) {
        int total = 0;
        for (int slot = 0; slot < getContainerSize(); slot++) {
            ItemStack stack = getItem(slot);
            if (stack.isEmpty() || !predicate.test(stack)) {
                continue;
            }
            if (maxCount == 0) {
                total += stack.getCount();
                continue;
            }
            int take = maxCount < 0 ? stack.getCount() : Math.min(stack.getCount(), maxCount - total);
            stack.shrink(take);
            total += take;
            if (stack.isEmpty()) {
                setItem(slot, ItemStack.EMPTY);
            }
            if (maxCount > 0 && total >= maxCount) {
                break;
            }
        }
        return total;
    }

    /** The non-empty slots as [{Slot, item...}]: 0-35 main, 100-103 armour, 150 off-hand. */
    public ListTag save(ListTag list) {
        for (int slot = 0; slot < getContainerSize(); slot++) {
            ItemStack stack = getItem(slot);
            if (!stack.isEmpty()) {
                CompoundTag tag = stack.save(new CompoundTag());
                // Slot is written as an int here; Minecraft writes it as a byte.
                tag.putInt("Slot", slot < INVENTORY_SIZE ? slot : slot < SLOT_OFFHAND ? 100 + slot - INVENTORY_SIZE : 150);
                list.add(tag);
            }
        }
        return list;
    }

    public void load(ListTag list) {
        clearContent();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.getCompound(i);
            int saved = tag.getInt("Slot");
            ItemStack stack = ItemStack.parseOptional(tag);
            if (stack.isEmpty()) {
                continue;
            }
            if (saved >= 0 && saved < INVENTORY_SIZE) {
                items.set(saved, stack);
            } else if (saved >= 100 && saved < 104) {
                armor.set(saved - 100, stack);
            } else if (saved == 150) {
                offhand.set(0, stack);
            }
        }
    }
}
