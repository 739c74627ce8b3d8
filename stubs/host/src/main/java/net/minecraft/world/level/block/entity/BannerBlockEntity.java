// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BannerBlockEntity: a banner's name and patterns, kept and saved as loaded.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class BannerBlockEntity extends BlockEntity {
    public BannerBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.BANNER, pos, state);
    }
}
