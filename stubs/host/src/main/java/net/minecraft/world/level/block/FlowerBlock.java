// Stand-in for Minecraft's net.minecraft.world.level.block.FlowerBlock: a small flower.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

public class FlowerBlock extends BushBlock {
    private static final VoxelShape SHAPE = Block.box(5, 0, 5, 11, 10, 11);

    /**
     * Unlike Minecraft's FlowerBlock constructor, this one takes no suspicious stew effect or
     * effect duration.
     */
    public FlowerBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos) {
        return SHAPE;
    }
}
