// Stand-in for Minecraft's Container: a fixed number of item slots.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public interface Container {
    int getContainerSize();

    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack stack);

    ItemStack removeItem(int slot, int amount);

    void setChanged();

    default boolean isEmpty() {
        for (int slot = 0; slot < getContainerSize(); slot++) {
            if (!getItem(slot).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    default int getMaxStackSize() {
        return 99;
    }

    /** Whether the stack may go into the slot (hoppers and similar automatic insertion ask this). */
    default boolean canPlaceItem(int slot, ItemStack stack) {
        return true;
    }
}
