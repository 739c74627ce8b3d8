// Stand-in for Minecraft's net.minecraft.world.level.block.DeadBushBlock: a dead bush (on sand or dirt).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public class DeadBushBlock extends BushBlock {
    public DeadBushBlock(Properties properties) {
        super(properties);
    }

    /**
     * Terracotta is refused here, unlike in Minecraft.
     */
    @Override
    protected boolean mayPlaceOn(BlockState state, BlockGetter level, BlockPos pos) {
        return state.is(BlockTags.SAND) || state.is(BlockTags.DIRT);
    }
}
