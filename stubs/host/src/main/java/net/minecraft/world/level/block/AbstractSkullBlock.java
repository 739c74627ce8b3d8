// Stand-in for Minecraft's net.minecraft.world.level.block.AbstractSkullBlock: a mob head with a
// SkullBlockEntity.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SkullBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public abstract class AbstractSkullBlock extends BaseEntityBlock {
    /**
     * Unlike Minecraft's, it takes no head type, so no skull here knows its mob.
     */
    protected AbstractSkullBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SkullBlockEntity(pos, state);
    }
}
