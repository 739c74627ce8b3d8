// Stand-in for Minecraft's net.minecraft.world.level.block.WallSignBlock: a sign on a wall (FACING, WATERLOGGED).
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.WoodType;

/**
 * Unlike Minecraft's class, no shape, survival check or placement rule is overridden here; only
 * the state properties are set.
 */
public class WallSignBlock extends SignBlock {
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    public WallSignBlock(WoodType type, Properties properties) {
        super(type, properties);
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH).setValue(WATERLOGGED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, WATERLOGGED);
    }
}
