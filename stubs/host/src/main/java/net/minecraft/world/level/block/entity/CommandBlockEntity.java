// Stand-in for Minecraft's net.minecraft.world.level.block.entity.CommandBlockEntity: a command block's command and output, kept and saved as loaded (the host runs no command blocks).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class CommandBlockEntity extends BlockEntity {
    public CommandBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.COMMAND_BLOCK, pos, state);
    }
}
