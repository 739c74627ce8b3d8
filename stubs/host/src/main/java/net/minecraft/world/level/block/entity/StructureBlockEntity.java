// Stand-in for Minecraft's net.minecraft.world.level.block.entity.StructureBlockEntity: a structure block's settings (name, mode, size...), kept and saved as loaded.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class StructureBlockEntity extends BlockEntity {
    public StructureBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.STRUCTURE_BLOCK, pos, state);
    }
}
