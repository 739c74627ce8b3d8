// Stand-in for Minecraft's net.minecraft.world.level.block.BaseFireBlock: fire (no collision, replaceable,
// a thin outline on the ground).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BaseFireBlock extends Block {
    private static final VoxelShape SHAPE = Block.box(0, 0, 0, 16, 1, 16);
    /**
     * This value is only stored and returned here; Minecraft's fire also burns entities inside it
     * for this damage.
     */
    private final float fireDamage;

    protected BaseFireBlock(Properties properties, float fireDamage) {
        super(properties);
        this.fireDamage = fireDamage;
    }

    public float getFireDamage() {
        return fireDamage;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos) {
        return SHAPE;
    }
}
