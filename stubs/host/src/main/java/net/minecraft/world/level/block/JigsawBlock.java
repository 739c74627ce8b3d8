// Stand-in for Minecraft's net.minecraft.world.level.block.JigsawBlock: a jigsaw block with its
// JigsawBlockEntity (the host leaves out Minecraft's orientation property).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.JigsawBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class JigsawBlock extends Block implements EntityBlock {
    public JigsawBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new JigsawBlockEntity(pos, state);
    }
}
