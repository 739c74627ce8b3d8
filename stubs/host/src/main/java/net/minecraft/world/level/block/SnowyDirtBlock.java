// Stand-in for Minecraft's net.minecraft.world.level.block.SnowyDirtBlock: dirt-like ground (podzol, grass,
// mycelium) that shows SNOWY when snow lies on top.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class SnowyDirtBlock extends Block {
    public static final BooleanProperty SNOWY = BlockStateProperties.SNOWY;

    public SnowyDirtBlock(Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(SNOWY, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(SNOWY);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState, LevelAccessor level,
            BlockPos pos, BlockPos neighborPos) {
        if (direction != Direction.UP) {
            return state;
        }
        // Minecraft checks the snow block tag, which also holds powder snow; this stub counts only
        // snow layers and snow blocks.
        return state.setValue(SNOWY, neighborState.getBlock() instanceof SnowLayerBlock || neighborState.is(Blocks.SNOW_BLOCK));
    }
}
