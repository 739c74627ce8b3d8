// Stand-in for Minecraft's net.minecraft.world.level.block.SignBlock: a sign (no collision, WATERLOGGED) of a
// wood type, with a SignBlockEntity holding its text.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.WoodType;

/**
 * Unlike Minecraft, using the sign does nothing here: no text editing, dyeing or glowing.
 */
public abstract class SignBlock extends BaseEntityBlock {
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;
    private final WoodType type;

    protected SignBlock(WoodType type, Properties properties) {
        super(properties);
        this.type = type;
    }

    public WoodType type() {
        return type;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SignBlockEntity(pos, state);
    }
}
