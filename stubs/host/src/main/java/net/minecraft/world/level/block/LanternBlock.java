// Stand-in for Minecraft's net.minecraft.world.level.block.LanternBlock: a lantern standing or hanging
// (HANGING, WATERLOGGED).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class LanternBlock extends Block {
    public static final BooleanProperty HANGING = BlockStateProperties.HANGING;
    /**
     * No getFluidState override reads this flag in this stub, unlike Minecraft's lantern, which
     * reports a water source while WATERLOGGED is true.
     */
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;
    private static final VoxelShape STANDING = Shapes.or(Block.box(5, 0, 5, 11, 7, 11), Block.box(6, 7, 6, 10, 9, 10));
    private static final VoxelShape HANGING_SHAPE = Shapes.or(Block.box(5, 1, 5, 11, 8, 11), Block.box(6, 8, 6, 10, 10, 10));

    public LanternBlock(Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(HANGING, false).setValue(WATERLOGGED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(HANGING, WATERLOGGED);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos) {
        return state.getValue(HANGING) ? HANGING_SHAPE : STANDING;
    }
}
