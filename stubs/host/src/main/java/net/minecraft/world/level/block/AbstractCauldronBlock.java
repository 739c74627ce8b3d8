// Stand-in for Minecraft's net.minecraft.world.level.block.AbstractCauldronBlock: a cauldron (the leatherworker's
// job site): a bowl with a floor at 4/16 and walls up to the top.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class AbstractCauldronBlock extends Block {
    private static final VoxelShape SHAPE = Shapes.or(Block.box(0, 0, 0, 16, 4, 16), Block.box(0, 4, 0, 2, 16, 16),
            Block.box(14, 4, 0, 16, 16, 16), Block.box(2, 4, 0, 14, 16, 2), Block.box(2, 4, 14, 14, 16, 16));

    protected AbstractCauldronBlock(Properties properties) {
        super(properties);
    }

    /** Whether the cauldron is full (a filled layered cauldron, never the empty one). */
    public abstract boolean isFull(BlockState state);

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos) {
        return SHAPE;
    }
}
