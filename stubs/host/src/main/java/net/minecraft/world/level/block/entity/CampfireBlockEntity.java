// Stand-in for Minecraft's net.minecraft.world.level.block.entity.CampfireBlockEntity: the up to four items
// lying on a campfire, saved as "Items". The host does not cook them on its own.
package net.minecraft.world.level.block.entity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public class CampfireBlockEntity extends BlockEntity {
    private final List<ItemStack> items = BaseContainerBlockEntity.emptySlots(4);

    public CampfireBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.CAMPFIRE, pos, state);
    }

    /** The four item places (live list). */
    public List<ItemStack> getItems() {
        return items;
    }

    /** Puts one of the stack in the first free place; false when all four are taken. */
    public boolean placeFood(ItemStack stack) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isEmpty() && !stack.isEmpty()) {
                items.set(i, stack.split(1));
                setChanged();
                return true;
            }
        }
        return false;
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        BaseContainerBlockEntity.loadAllItems(tag, items);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        BaseContainerBlockEntity.saveAllItems(tag, items);
    }
}
