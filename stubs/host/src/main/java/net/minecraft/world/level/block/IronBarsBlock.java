// Stand-in for Minecraft's net.minecraft.world.level.block.IronBarsBlock: a thin pane (glass pane, iron
// bars) joining other panes, walls and full faces.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;

public class IronBarsBlock extends CrossCollisionBlock {
    public IronBarsBlock(Properties properties) {
        super(1.0F, 1.0F, 16.0F, 16.0F, properties);
    }

    @Override
    protected boolean connectsTo(BlockState neighbor, boolean sturdy, Direction direction) {
        return neighbor.getBlock() instanceof IronBarsBlock || neighbor.is(BlockTags.WALLS)
                || !isExceptionForConnection(neighbor) && sturdy;
    }
}
