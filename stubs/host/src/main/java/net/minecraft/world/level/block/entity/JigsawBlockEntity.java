// Stand-in for Minecraft's net.minecraft.world.level.block.entity.JigsawBlockEntity: a jigsaw block's settings (name, target, pool...), kept and saved as loaded.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class JigsawBlockEntity extends BlockEntity {
    public JigsawBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.JIGSAW, pos, state);
    }
}
