// Stand-in for Minecraft's net.minecraft.world.level.block.EntityBlock: a block whose placed states carry a
// block entity; the world creates it with newBlockEntity when the block is set.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public interface EntityBlock {
    /** A new block entity for the state at the position (not yet in a level), or null. */
    BlockEntity newBlockEntity(BlockPos pos, BlockState state);
}
