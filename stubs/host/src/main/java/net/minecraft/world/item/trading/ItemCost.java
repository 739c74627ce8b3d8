// Stand-in for Minecraft's net.minecraft.world.item.trading.ItemCost: what a trade asks for, an item and a count.
package net.minecraft.world.item.trading;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class ItemCost {
    private final Item item;
    private final int count;

    public ItemCost(ItemLike item, int count) {
        this.item = item.asItem();
        this.count = count;
    }

    public ItemCost(ItemLike item) {
        this(item, 1);
    }

    public int count() {
        return count;
    }

    /** A new stack of the asked item and count. */
    public ItemStack itemStack() {
        return new ItemStack(item, count);
    }

    /** Whether the stack is of the asked item (its count is not checked). */
    public boolean test(ItemStack stack) {
        return stack.is(item);
    }

    @Override
    public String toString() {
        return count + " " + item;
    }
}
