// Stand-in for Minecraft's net.minecraft.world.level.block.LeavesBlock: leaves with DISTANCE (1..7) to the
// nearest log, PERSISTENT (placed, never decays) and WATERLOGGED; they hold nothing up (no sturdy face).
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
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class LeavesBlock extends Block {
    public static final int DECAY_DISTANCE = 7;
    public static final IntegerProperty DISTANCE = BlockStateProperties.DISTANCE;
    public static final BooleanProperty PERSISTENT = BlockStateProperties.PERSISTENT;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    public LeavesBlock(Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(DISTANCE, DECAY_DISTANCE).setValue(PERSISTENT, false).setValue(WATERLOGGED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(DISTANCE, PERSISTENT, WATERLOGGED);
    }

    @Override
    protected VoxelShape getBlockSupportShape(BlockState state, BlockGetter level, BlockPos pos) {
        return Shapes.empty();
    }

    /** Distance a neighbour gives: 0 for a log, its own distance for leaves, 7 for anything else. */
    public static int getDistanceAt(BlockState neighbor) {
        if (neighbor.is(BlockTags.LOGS)) {
            return 0;
        }
        return neighbor.getBlock() instanceof LeavesBlock ? neighbor.getValue(DISTANCE) : DECAY_DISTANCE;
    }

    /**
     * Minecraft's LeavesBlock only schedules a tick here and sets DISTANCE when that tick runs.
     * This stub instead recomputes DISTANCE at once from all six sides and schedules no fluid tick
     * for waterlogged leaves.
     */
    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState, LevelAccessor level,
            BlockPos pos, BlockPos neighborPos) {
        int distance = DECAY_DISTANCE;
        for (Direction side : Direction.values()) {
            BlockState around = side == direction ? neighborState : level.getBlockState(pos.relative(side));
            distance = Math.min(distance, getDistanceAt(around) + 1);
            if (distance == 1) {
                break;
            }
        }
        return state.setValue(DISTANCE, distance);
    }
}
