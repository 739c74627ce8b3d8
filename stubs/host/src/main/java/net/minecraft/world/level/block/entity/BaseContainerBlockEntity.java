// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BaseContainerBlockEntity: a block entity
// holding a fixed number of item slots (a Container), saved as the "Items" list with a "Slot" per stack.
package net.minecraft.world.level.block.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BaseContainerBlockEntity extends BlockEntity implements Container {
    private String customName;

    protected BaseContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** A list of {@code size} empty stacks, for subclasses' slot lists. */
    protected static List<ItemStack> emptySlots(int size) {
        return new ArrayList<>(Collections.nCopies(size, ItemStack.EMPTY));
    }

    /** The live slot list (fixed size). */
    protected abstract List<ItemStack> getItems();

    @Override
    public int getContainerSize() {
        return getItems().size();
    }

    @Override
    public boolean isEmpty() {
        for (ItemStack stack : getItems()) {
            if (!stack.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /** The stack in the slot itself (callers may change it in place), EMPTY outside the slots. */
    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < getItems().size() ? getItems().get(slot) : ItemStack.EMPTY;
    }

    /** Takes up to {@code amount} from the slot and returns what was taken. */
    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack stack = getItem(slot);
        if (stack.isEmpty() || amount <= 0) {
            return ItemStack.EMPTY;
        }
        ItemStack taken = stack.split(amount);
        if (stack.isEmpty()) {
            getItems().set(slot, ItemStack.EMPTY);
        }
        setChanged();
        return taken;
    }

    /** Empties the slot and returns its stack. */
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = getItem(slot);
        if (slot >= 0 && slot < getItems().size()) {
            getItems().set(slot, ItemStack.EMPTY);
        }
        return stack;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot < 0 || slot >= getItems().size()) {
            return;
        }
        ItemStack stored = stack == null || stack.isEmpty() ? ItemStack.EMPTY : stack;
        int limit = Math.min(getMaxStackSize(), stored.getMaxStackSize());
        if (stored.getCount() > limit) {
            stored.setCount(limit);
        }
        getItems().set(slot, stored);
        setChanged();
    }

    public void clearContent() {
        Collections.fill(getItems(), ItemStack.EMPTY);
        setChanged();
    }

    public String getCustomName() {
        return customName;
    }

    public void setCustomName(String name) {
        this.customName = name;
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        customName = tag.contains("CustomName", Tag.TAG_STRING) ? tag.getString("CustomName") : null;
        loadAllItems(tag, getItems());
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        if (customName != null) {
            tag.putString("CustomName", customName);
        }
        saveAllItems(tag, getItems());
    }

    /** Writes the non-empty stacks as "Items": [{Slot: n, id, count...}, ...]. */
    public static CompoundTag saveAllItems(CompoundTag tag, List<ItemStack> items) {
        ListTag list = new ListTag();
        for (int slot = 0; slot < items.size(); slot++) {
            ItemStack stack = items.get(slot);
            if (!stack.isEmpty()) {
                CompoundTag entry = new CompoundTag();
                entry.put("Slot", ByteTag.valueOf((byte) slot));
                list.add(stack.save(entry));
            }
        }
        tag.put("Items", list);
        return tag;
    }

    /** Empties the slots and fills them from "Items". */
    public static void loadAllItems(CompoundTag tag, List<ItemStack> items) {
        Collections.fill(items, ItemStack.EMPTY);
        ListTag list = tag.getList("Items", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            int slot = entry.getInt("Slot") & 255;
            if (slot < items.size()) {
                items.set(slot, ItemStack.parseOptional(entry));
            }
        }
    }
}
