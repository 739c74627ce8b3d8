// Stand-in for Minecraft's net.minecraft.world.level.block.FenceGateBlock: a fence gate (FACING, OPEN,
// POWERED, IN_WALL); closed it blocks like a fence (1.5 high), open it lets everything through.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.WoodType;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class FenceGateBlock extends HorizontalDirectionalBlock {
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;
    public static final BooleanProperty IN_WALL = BlockStateProperties.IN_WALL;
    private final WoodType type;

    public FenceGateBlock(WoodType type, Properties properties) {
        super(properties);
        this.type = type;
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH).setValue(OPEN, false)
                .setValue(POWERED, false).setValue(IN_WALL, false));
    }

    public WoodType type() {
        return type;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, OPEN, POWERED, IN_WALL);
    }

    private static boolean alongX(BlockState state) {
        return state.getValue(FACING).getAxis() == Direction.Axis.Z;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos) {
        double top = state.getValue(IN_WALL) ? 13 : 16;
        double bottom = state.getValue(IN_WALL) ? -3 : 0;
        return alongX(state) ? Block.box(0, Math.max(0, bottom), 6, 16, top, 10) : Block.box(6, Math.max(0, bottom), 0, 10, top, 16);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos) {
        if (state.getValue(OPEN)) {
            return Shapes.empty();
        }
        return alongX(state) ? Block.box(0, 0, 6, 16, 24, 10) : Block.box(6, 0, 0, 10, 24, 16);
    }

    /** True when a fence or wall on {@code direction}'s side of the gate lines up with it (the gate runs across). */
    public static boolean connectsToDirection(BlockState state, Direction direction) {
        return state.getBlock() instanceof FenceGateBlock && state.getValue(FACING).getAxis() != direction.getAxis();
    }

    public static boolean isOpen(BlockState state) {
        return state.getValue(OPEN);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState, LevelAccessor level,
            BlockPos pos, BlockPos neighborPos) {
        if (direction.getAxis() == state.getValue(FACING).getClockWise().getAxis()) {
            boolean wall = neighborState.is(BlockTags.WALLS)
                    || level.getBlockState(pos.relative(direction.getOpposite())).is(BlockTags.WALLS);
            return state.setValue(IN_WALL, wall);
        }
        return state;
    }
}
