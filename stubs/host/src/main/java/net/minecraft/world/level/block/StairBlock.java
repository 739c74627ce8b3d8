// Stand-in for Minecraft's net.minecraft.world.level.block.StairBlock: stairs (FACING = the tall side, HALF,
// SHAPE, WATERLOGGED). The shape turns into inner or outer corners from the stairs in front and behind.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.StairsShape;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Unlike Minecraft, this stub does not override placement or fluid state, so it does not itself
 * pick FACING and HALF from the player or report water when WATERLOGGED.
 */
public class StairBlock extends Block {
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    public static final EnumProperty<Half> HALF = BlockStateProperties.HALF;
    public static final EnumProperty<StairsShape> SHAPE = BlockStateProperties.STAIRS_SHAPE;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;
    protected final BlockState baseState;

    public StairBlock(BlockState baseState, Properties properties) {
        super(properties);
        this.baseState = baseState;
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH).setValue(HALF, Half.BOTTOM)
                .setValue(SHAPE, StairsShape.STRAIGHT).setValue(WATERLOGGED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, HALF, SHAPE, WATERLOGGED);
    }

    public static boolean isStairs(BlockState state) {
        return state.getBlock() instanceof StairBlock;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos) {
        boolean top = state.getValue(HALF) == Half.TOP;
        double slabLow = top ? 8 : 0;
        double stepLow = top ? 0 : 8;
        Direction facing = state.getValue(FACING);
        VoxelShape slab = Block.box(0, slabLow, 0, 16, slabLow + 8, 16);
        VoxelShape step = switch (state.getValue(SHAPE)) {
            case STRAIGHT -> part(facing, null, stepLow);
            case OUTER_LEFT -> part(facing, facing.getCounterClockWise(), stepLow);
            case OUTER_RIGHT -> part(facing, facing.getClockWise(), stepLow);
            case INNER_LEFT -> Shapes.or(part(facing, null, stepLow), part(facing.getOpposite(), facing.getCounterClockWise(), stepLow));
            case INNER_RIGHT -> Shapes.or(part(facing, null, stepLow), part(facing.getOpposite(), facing.getClockWise(), stepLow));
        };
        return Shapes.or(slab, step);
    }

    /** The half of the block towards a (or the quarter towards a and b), eight sixteenths high from y. */
    private static VoxelShape part(Direction a, Direction b, double y) {
        double[] box = {0, 16, 0, 16};
        narrow(box, a);
        if (b != null) {
            narrow(box, b);
        }
        return Block.box(box[0], y, box[2], box[1], y + 8, box[3]);
    }

    private static void narrow(double[] box, Direction direction) {
        switch (direction) {
            case EAST -> box[0] = 8;
            case WEST -> box[1] = 8;
            case SOUTH -> box[2] = 8;
            case NORTH -> box[3] = 8;
            default -> {
            }
        }
    }

    /**
     * Unlike Minecraft, no water tick is scheduled here for a waterlogged stair.
     */
    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState, LevelAccessor level,
            BlockPos pos, BlockPos neighborPos) {
        return direction.getAxis().isHorizontal() ? state.setValue(SHAPE, getStairsShape(state, level, pos)) : state;
    }

    /**
     * Stairs behind the tall side facing across make an outer corner; stairs in front facing across make an
     * inner corner; otherwise straight. A corner is only taken when the side it would turn towards is not
     * already continued by the same stairs.
     */
    public static StairsShape getStairsShape(BlockState state, BlockGetter level, BlockPos pos) {
        Direction facing = state.getValue(FACING);
        BlockState behind = level.getBlockState(pos.relative(facing));
        if (isStairs(behind) && behind.getValue(HALF) == state.getValue(HALF)) {
            Direction other = behind.getValue(FACING);
            if (other.getAxis() != facing.getAxis() && canTakeShape(state, level, pos, other.getOpposite())) {
                return other == facing.getCounterClockWise() ? StairsShape.OUTER_LEFT : StairsShape.OUTER_RIGHT;
            }
        }
        BlockState front = level.getBlockState(pos.relative(facing.getOpposite()));
        if (isStairs(front) && front.getValue(HALF) == state.getValue(HALF)) {
            Direction other = front.getValue(FACING);
            if (other.getAxis() != facing.getAxis() && canTakeShape(state, level, pos, other)) {
                return other == facing.getCounterClockWise() ? StairsShape.INNER_LEFT : StairsShape.INNER_RIGHT;
            }
        }
        return StairsShape.STRAIGHT;
    }

    private static boolean canTakeShape(BlockState state, BlockGetter level, BlockPos pos, Direction side) {
        BlockState neighbor = level.getBlockState(pos.relative(side));
        return !isStairs(neighbor) || neighbor.getValue(FACING) != state.getValue(FACING) || neighbor.getValue(HALF) != state.getValue(HALF);
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        BlockState mirrored = super.mirror(state, mirror);
        if (mirror == Mirror.NONE) {
            return mirrored;
        }
        StairsShape shape = state.getValue(SHAPE);
        StairsShape flipped = switch (shape) {
            case INNER_LEFT -> StairsShape.INNER_RIGHT;
            case INNER_RIGHT -> StairsShape.INNER_LEFT;
            case OUTER_LEFT -> StairsShape.OUTER_RIGHT;
            case OUTER_RIGHT -> StairsShape.OUTER_LEFT;
            case STRAIGHT -> StairsShape.STRAIGHT;
        };
        return mirrored.setValue(SHAPE, flipped);
    }
}
