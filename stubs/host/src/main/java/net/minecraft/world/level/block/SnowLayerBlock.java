// Stand-in for Minecraft's net.minecraft.world.level.block.SnowLayerBlock: snow layers (LAYERS 1..8, two
// sixteenths each); entities sink one layer deep; a single layer can be replaced.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.VoxelShape;

public class SnowLayerBlock extends Block {
    public static final int MAX_HEIGHT = 8;
    public static final IntegerProperty LAYERS = BlockStateProperties.LAYERS;

    public SnowLayerBlock(Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(LAYERS, 1));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LAYERS);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos) {
        return Block.box(0, 0, 0, 16, state.getValue(LAYERS) * 2, 16);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos) {
        return Block.box(0, 0, 0, 16, (state.getValue(LAYERS) - 1) * 2, 16);
    }

    @Override
    protected VoxelShape getBlockSupportShape(BlockState state, BlockGetter level, BlockPos pos) {
        return getShape(state, level, pos);
    }

    /**
     * Minecraft also lets a held snow item add a layer while LAYERS is below 8; this stub ignores
     * what is held and reports only a single layer as replaceable.
     */
    @Override
    protected boolean canBeReplaced(BlockState state) {
        return state.getValue(LAYERS) == 1;
    }
}
