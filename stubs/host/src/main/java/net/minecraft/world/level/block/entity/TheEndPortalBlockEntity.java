// Stand-in for Minecraft's net.minecraft.world.level.block.entity.TheEndPortalBlockEntity: the block entity of an end portal (no data of its own).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class TheEndPortalBlockEntity extends BlockEntity {
    public TheEndPortalBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.END_PORTAL, pos, state);
    }
}
