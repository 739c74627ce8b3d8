// Stand-in for Minecraft's net.minecraft.world.level.block.entity.ChiseledBookShelfBlockEntity: six book
// slots of one book each; filling or emptying a slot updates the block's slot_N_occupied properties.
package net.minecraft.world.level.block.entity;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ChiseledBookShelfBlock;
import net.minecraft.world.level.block.state.BlockState;

public class ChiseledBookShelfBlockEntity extends BaseContainerBlockEntity {
    private static final Set<String> BOOKS = Set.of("minecraft:book", "minecraft:written_book", "minecraft:writable_book",
            "minecraft:enchanted_book", "minecraft:knowledge_book");
    private final List<ItemStack> items = emptySlots(6);
    private int lastInteractedSlot = -1;

    public ChiseledBookShelfBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.CHISELED_BOOKSHELF, pos, state);
    }

    @Override
    protected List<ItemStack> getItems() {
        return items;
    }

    @Override
    public int getMaxStackSize() {
        return 1;
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        return BOOKS.contains(String.valueOf(BuiltInRegistries.ITEM.getKey(stack.getItem()))) && getItem(slot).isEmpty();
    }

    public int getLastInteractedSlot() {
        return lastInteractedSlot;
    }

    /**
     * Minecraft stores only books here, treats an empty stack as removing the book and ignores
     * other items; this stub stores any stack, trimmed to one by getMaxStackSize.
     */
    @Override
    public void setItem(int slot, ItemStack stack) {
        super.setItem(slot, stack);
        lastInteractedSlot = slot;
        updateState();
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack taken = super.removeItem(slot, amount);
        lastInteractedSlot = slot;
        updateState();
        return taken;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        // In Minecraft this goes through removeItem, which also records the slot as last
        // interacted; here lastInteractedSlot keeps its old value.
        ItemStack taken = super.removeItemNoUpdate(slot);
        updateState();
        return taken;
    }

    /** Shows each slot's fill in the block state (stored in the level when there is one). */
    private void updateState() {
        BlockState state = getBlockState();
        if (!(state.getBlock() instanceof ChiseledBookShelfBlock)) {
            return;
        }
        BlockState updated = state;
        for (int slot = 0; slot < items.size(); slot++) {
            updated = updated.setValue(ChiseledBookShelfBlock.SLOT_OCCUPIED_PROPERTIES.get(slot), !items.get(slot).isEmpty());
        }
        if (updated != state) {
            setBlockState(updated);
            if (level != null) {
                level.setBlock(worldPosition, updated, Block.UPDATE_ALL);
            }
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        lastInteractedSlot = tag.contains("last_interacted_slot") ? tag.getInt("last_interacted_slot") : -1;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("last_interacted_slot", lastInteractedSlot);
    }
}
