// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BrewingStandBlockEntity: a brewing stand's
// slots (0-2 bottles, 3 ingredient, 4 blaze powder) and its brew time and fuel, saved with them. The host
// does not brew on its own.
package net.minecraft.world.level.block.entity;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public class BrewingStandBlockEntity extends BaseContainerBlockEntity {
    private static final Set<String> BOTTLES = Set.of("minecraft:potion", "minecraft:splash_potion", "minecraft:lingering_potion",
            "minecraft:glass_bottle");
    private final List<ItemStack> items = emptySlots(5);
    private int brewTime;
    private int fuel;

    public BrewingStandBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.BREWING_STAND, pos, state);
    }

    @Override
    protected List<ItemStack> getItems() {
        return items;
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        String id = String.valueOf(BuiltInRegistries.ITEM.getKey(stack.getItem()));
        if (slot == 4) {
            return id.equals("minecraft:blaze_powder");
        }
        // Minecraft accepts only brewing ingredients in slot 3, but this stub takes any item
        // there; the bottle rule for slots 0 to 2 matches it.
        return slot == 3 || BOTTLES.contains(id) && getItem(slot).isEmpty();
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        brewTime = tag.getInt("BrewTime");
        fuel = tag.getInt("Fuel");
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("BrewTime", brewTime);
        tag.putInt("Fuel", fuel);
    }
}
