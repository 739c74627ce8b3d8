// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BarrelBlockEntity: a barrel's 27 item slots.
package net.minecraft.world.level.block.entity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Unlike Minecraft's class, no count of players with it open is kept.
 */
public class BarrelBlockEntity extends BaseContainerBlockEntity {
    private final List<ItemStack> items = emptySlots(27);

    public BarrelBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.BARREL, pos, state);
    }

    @Override
    protected List<ItemStack> getItems() {
        return items;
    }
}
