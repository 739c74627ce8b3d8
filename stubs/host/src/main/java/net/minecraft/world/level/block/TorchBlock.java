// Stand-in for Minecraft's net.minecraft.world.level.block.TorchBlock: a standing torch (no collision); it
// needs a block below that can hold it.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

public class TorchBlock extends Block {
    private static final VoxelShape SHAPE = Block.box(6, 0, 6, 10, 10, 10);

    public TorchBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos) {
        return SHAPE;
    }

    /**
     * Minecraft needs only centre support on the block below; this stub wants a full sturdy top or
     * a fence, wall or iron-bars block.
     */
    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        BlockPos below = pos.below();
        BlockState under = level.getBlockState(below);
        return under.isFaceSturdy(level, below, Direction.UP) || under.getBlock() instanceof FenceBlock
                || under.getBlock() instanceof WallBlock || under.getBlock() instanceof IronBarsBlock;
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState, LevelAccessor level,
            BlockPos pos, BlockPos neighborPos) {
        return direction == Direction.DOWN && !canSurvive(state, level, pos) ? Blocks.AIR.defaultBlockState() : state;
    }
}
