// Stand-in for Minecraft's net.minecraft.world.level.block.entity.SignBlockEntity: a sign's text (front_text, back_text, is_waxed), kept and saved as loaded.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class SignBlockEntity extends BlockEntity {
    public SignBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.SIGN, pos, state);
    }
}
