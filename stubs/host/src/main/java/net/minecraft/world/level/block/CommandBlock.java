// Stand-in for Minecraft's net.minecraft.world.level.block.CommandBlock: a command block (FACING, CONDITIONAL)
// with its CommandBlockEntity (the host runs no command blocks).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.CommandBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public class CommandBlock extends BaseEntityBlock {
    public static final DirectionProperty FACING = DirectionalBlock.FACING;
    public static final BooleanProperty CONDITIONAL = BlockStateProperties.CONDITIONAL;
    private final boolean automatic;

    public CommandBlock(boolean automatic, Properties properties) {
        super(properties);
        this.automatic = automatic;
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH).setValue(CONDITIONAL, false));
    }

    public boolean isAutomatic() {
        return automatic;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, CONDITIONAL);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The new entity is not given this block's automatic flag, unlike Minecraft, which sets it
        // on the entity here.
        return new CommandBlockEntity(pos, state);
    }
}
