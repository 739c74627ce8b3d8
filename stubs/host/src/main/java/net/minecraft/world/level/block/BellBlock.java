// Stand-in for Minecraft's net.minecraft.world.level.block.BellBlock: a bell (FACING, ATTACHMENT, POWERED)
// with a BellBlockEntity; the village meeting point.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.entity.BellBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BellAttachType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BellBlock extends BaseEntityBlock {
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    public static final EnumProperty<BellAttachType> ATTACHMENT = BlockStateProperties.BELL_ATTACHMENT;
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;
    private static final VoxelShape BELL = Shapes.or(Block.box(5, 6, 5, 11, 13, 11), Block.box(4, 4, 4, 12, 6, 12));

    public BellBlock(Properties properties) {
        super(properties);
        // Unlike Minecraft, nothing in this class rings the bell or sets POWERED from redstone.
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH).setValue(ATTACHMENT, BellAttachType.FLOOR).setValue(POWERED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, ATTACHMENT, POWERED);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos) {
        if (state.getValue(ATTACHMENT) != BellAttachType.FLOOR) {
            // Ceiling, single-wall and double-wall bells all get only the bell body here;
            // Minecraft adds the bar or chain that holds each.
            return BELL;
        }
        boolean alongX = state.getValue(FACING).getAxis() == Direction.Axis.X;
        VoxelShape frame = alongX ? Block.box(4, 0, 0, 12, 16, 16) : Block.box(0, 0, 4, 16, 16, 12);
        return frame;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new BellBlockEntity(pos, state);
    }
}
