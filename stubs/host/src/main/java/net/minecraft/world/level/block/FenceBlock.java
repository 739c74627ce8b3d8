// Stand-in for Minecraft's net.minecraft.world.level.block.FenceBlock: a fence, 1.5 blocks high for
// collision; joins fences of its kind, fence gates across it and full faces.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;

public class FenceBlock extends CrossCollisionBlock {
    public FenceBlock(Properties properties) {
        super(2.0F, 2.0F, 16.0F, 24.0F, properties);
    }

    @Override
    protected boolean connectsTo(BlockState neighbor, boolean sturdy, Direction direction) {
        return isSameFence(neighbor) || FenceGateBlock.connectsToDirection(neighbor, direction)
                || !isExceptionForConnection(neighbor) && sturdy;
    }

    private boolean isSameFence(BlockState neighbor) {
        return neighbor.getBlock() instanceof FenceBlock
                && neighbor.is(BlockTags.WOODEN_FENCES) == defaultBlockState().is(BlockTags.WOODEN_FENCES);
    }
}
