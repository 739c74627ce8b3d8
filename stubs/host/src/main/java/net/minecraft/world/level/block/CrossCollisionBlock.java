// Stand-in for Minecraft's net.minecraft.world.level.block.CrossCollisionBlock: a post with arms towards the
// connected sides (fences, panes, bars): NORTH/EAST/SOUTH/WEST and WATERLOGGED.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class CrossCollisionBlock extends Block {
    public static final BooleanProperty NORTH = BlockStateProperties.NORTH;
    public static final BooleanProperty EAST = BlockStateProperties.EAST;
    public static final BooleanProperty SOUTH = BlockStateProperties.SOUTH;
    public static final BooleanProperty WEST = BlockStateProperties.WEST;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;
    public static final Map<Direction, BooleanProperty> PROPERTY_BY_DIRECTION =
            Map.of(Direction.NORTH, NORTH, Direction.EAST, EAST, Direction.SOUTH, SOUTH, Direction.WEST, WEST);

    private final float nodeWidth;
    private final float extensionWidth;
    private final float height;
    private final float collisionHeight;

    /** Widths are half-widths in sixteenths from the centre; heights in sixteenths. */
    protected CrossCollisionBlock(float nodeWidth, float extensionWidth, float height, float collisionHeight, Properties properties) {
        super(properties);
        this.nodeWidth = nodeWidth;
        this.extensionWidth = extensionWidth;
        this.height = height;
        this.collisionHeight = collisionHeight;
        registerDefaultState(defaultBlockState().setValue(NORTH, false).setValue(EAST, false).setValue(SOUTH, false)
                .setValue(WEST, false).setValue(WATERLOGGED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(NORTH, EAST, SOUTH, WEST, WATERLOGGED);
    }

    /**
     * Node and arms share one top here, while Minecraft's constructor takes separate node and
     * extension heights for the outline.
     */
    private VoxelShape shape(BlockState state, float top) {
        double node0 = 8 - nodeWidth;
        double node1 = 8 + nodeWidth;
        double ext0 = 8 - extensionWidth;
        double ext1 = 8 + extensionWidth;
        VoxelShape shape = Block.box(node0, 0, node0, node1, top, node1);
        if (state.getValue(NORTH)) {
            shape = Shapes.or(shape, Block.box(ext0, 0, 0, ext1, top, node0));
        }
        if (state.getValue(SOUTH)) {
            shape = Shapes.or(shape, Block.box(ext0, 0, node1, ext1, top, 16));
        }
        if (state.getValue(WEST)) {
            shape = Shapes.or(shape, Block.box(0, 0, ext0, node0, top, ext1));
        }
        if (state.getValue(EAST)) {
            shape = Shapes.or(shape, Block.box(node1, 0, ext0, 16, top, ext1));
        }
        return shape;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos) {
        return shape(state, height);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos) {
        // The empty result without collision is this stub's own; Minecraft's version returns the
        // collision shape of the state regardless of that flag.
        return hasCollision ? shape(state, collisionHeight) : Shapes.empty();
    }

    /** Whether this block joins the neighbour on {@code direction}; sturdy = the neighbour's facing side is full. */
    protected abstract boolean connectsTo(BlockState neighbor, boolean sturdy, Direction direction);

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState, LevelAccessor level,
            BlockPos pos, BlockPos neighborPos) {
        if (!direction.getAxis().isHorizontal()) {
            return state;
        }
        boolean sturdy = neighborState.isFaceSturdy(level, neighborPos, direction.getOpposite());
        return state.setValue(PROPERTY_BY_DIRECTION.get(direction), connectsTo(neighborState, sturdy, direction));
    }
}
