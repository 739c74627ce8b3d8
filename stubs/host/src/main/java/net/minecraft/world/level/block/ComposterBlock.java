// Stand-in for Minecraft's net.minecraft.world.level.block.ComposterBlock: the composter (LEVEL 0..8; the
// farmer's job site): a hollow box whose floor rises with the level.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ComposterBlock extends Block {
    public static final int READY = 8;
    public static final IntegerProperty LEVEL = BlockStateProperties.LEVEL_COMPOSTER;

    public ComposterBlock(Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(LEVEL, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LEVEL);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos) {
        // The floor is 2+2*level (level 3: 8, level 7: a solid 16); Minecraft uses max(2,
        // 1+2*level), giving 7 and 15.
        double floor = 2 + Math.min(7, state.getValue(LEVEL)) * 2;
        return Shapes.or(Block.box(0, 0, 0, 16, floor, 16), Block.box(0, floor, 0, 2, 16, 16), Block.box(14, floor, 0, 16, 16, 16),
                Block.box(2, floor, 0, 14, 16, 2), Block.box(2, floor, 14, 14, 16, 16));
    }
}
