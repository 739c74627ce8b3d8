// Stand-in for Minecraft's net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity: a furnace-like
// block's slots (0 input, 1 fuel, 2 result) and its burn/cook counters, saved with them. The host does not
// run smelting on its own; the counters are kept as stored.
package net.minecraft.world.level.block.entity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public abstract class AbstractFurnaceBlockEntity extends BaseContainerBlockEntity {
    public static final int SLOT_INPUT = 0;
    public static final int SLOT_FUEL = 1;
    public static final int SLOT_RESULT = 2;
    private final List<ItemStack> items = emptySlots(3);
    protected int litTime;
    protected int litDuration;
    protected int cookingProgress;
    protected int cookingTotalTime;

    protected AbstractFurnaceBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    protected List<ItemStack> getItems() {
        return items;
    }

    /** The result slot is filled by smelting only. */
    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        return slot != SLOT_RESULT;
    }

    public boolean isLit() {
        return litTime > 0;
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        litTime = tag.getInt("BurnTime");
        litDuration = tag.getInt("BurnTimeTotal");
        cookingProgress = tag.getInt("CookTime");
        cookingTotalTime = tag.getInt("CookTimeTotal");
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("BurnTime", litTime);
        tag.putInt("BurnTimeTotal", litDuration);
        tag.putInt("CookTime", cookingProgress);
        tag.putInt("CookTimeTotal", cookingTotalTime);
    }
}
