// Stand-in for Minecraft's net.minecraft.world.level.block.WallBlock: a wall (UP post, NORTH/EAST/SOUTH/WEST
// wall sides, WATERLOGGED), 1.5 blocks high for collision; joins walls, panes, gates across it and full faces.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.WallSide;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class WallBlock extends Block {
    public static final BooleanProperty UP = BlockStateProperties.UP;
    public static final EnumProperty<WallSide> EAST_WALL = BlockStateProperties.EAST_WALL;
    public static final EnumProperty<WallSide> NORTH_WALL = BlockStateProperties.NORTH_WALL;
    public static final EnumProperty<WallSide> SOUTH_WALL = BlockStateProperties.SOUTH_WALL;
    public static final EnumProperty<WallSide> WEST_WALL = BlockStateProperties.WEST_WALL;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;
    private static final Map<Direction, EnumProperty<WallSide>> SIDES =
            Map.of(Direction.NORTH, NORTH_WALL, Direction.EAST, EAST_WALL, Direction.SOUTH, SOUTH_WALL, Direction.WEST, WEST_WALL);

    public WallBlock(Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(UP, true).setValue(NORTH_WALL, WallSide.NONE).setValue(EAST_WALL, WallSide.NONE)
                .setValue(SOUTH_WALL, WallSide.NONE).setValue(WEST_WALL, WallSide.NONE).setValue(WATERLOGGED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(UP, NORTH_WALL, EAST_WALL, WEST_WALL, SOUTH_WALL, WATERLOGGED);
    }

    /**
     * Minecraft's outline makes LOW sides 14 sixteenths high; here all sides reach the post's top.
     */
    private static VoxelShape shape(BlockState state, double top) {
        VoxelShape shape = state.getValue(UP) ? Block.box(4, 0, 4, 12, top, 12) : Shapes.empty();
        if (state.getValue(NORTH_WALL) != WallSide.NONE) {
            shape = Shapes.or(shape, Block.box(5, 0, 0, 11, top, 11));
        }
        if (state.getValue(SOUTH_WALL) != WallSide.NONE) {
            shape = Shapes.or(shape, Block.box(5, 0, 5, 11, top, 16));
        }
        if (state.getValue(WEST_WALL) != WallSide.NONE) {
            shape = Shapes.or(shape, Block.box(0, 0, 5, 11, top, 11));
        }
        if (state.getValue(EAST_WALL) != WallSide.NONE) {
            shape = Shapes.or(shape, Block.box(5, 0, 5, 16, top, 11));
        }
        return shape.isEmpty() ? Block.box(4, 0, 4, 12, top, 12) : shape;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos) {
        return shape(state, 16);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos) {
        return shape(state, 24);
    }

    protected boolean connectsTo(BlockState neighbor, boolean sturdy, Direction direction) {
        return neighbor.is(BlockTags.WALLS) || neighbor.getBlock() instanceof IronBarsBlock
                || FenceGateBlock.connectsToDirection(neighbor, direction) || !isExceptionForConnection(neighbor) && sturdy;
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState, LevelAccessor level,
            BlockPos pos, BlockPos neighborPos) {
        BlockState result = state;
        if (direction.getAxis().isHorizontal()) {
            boolean joined = connectsTo(neighborState, neighborState.isFaceSturdy(level, neighborPos, direction.getOpposite()), direction);
            // Minecraft sets TALL when the block above covers this side; this stub always sets
            // LOW.
            result = result.setValue(SIDES.get(direction), joined ? WallSide.LOW : WallSide.NONE);
        }
        boolean north = result.getValue(NORTH_WALL) != WallSide.NONE;
        boolean south = result.getValue(SOUTH_WALL) != WallSide.NONE;
        boolean east = result.getValue(EAST_WALL) != WallSide.NONE;
        boolean west = result.getValue(WEST_WALL) != WallSide.NONE;
        boolean straight = north && south && !east && !west || east && west && !north && !south;
        BlockState above = direction == Direction.UP ? neighborState : level.getBlockState(pos.above());
        // Minecraft keeps a straight run's post when the wall above has one, or the block above is
        // post-override tagged or covers the post; this stub asks only for a solid non-wall block
        // above.
        return result.setValue(UP, !straight || !above.isAir() && !above.is(BlockTags.WALLS) && above.isSolid());
    }
}
