// Stand-in for Minecraft's LavaFluid: lava, still (Source) and flowing (Flowing).
package net.minecraft.world.level.material;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;

public abstract class LavaFluid extends FlowingFluid {
    @Override
    public Fluid getSource() {
        return Fluids.LAVA;
    }

    @Override
    public Fluid getFlowing() {
        return Fluids.FLOWING_LAVA;
    }

    @Override
    public Item getBucket() {
        return item("lava_bucket");
    }

    @Override
    public BlockState createLegacyBlock(FluidState state) {
        return Blocks.LAVA.defaultBlockState().setValue(LiquidBlock.LEVEL, getLegacyLevel(state));
    }

    /**
     * Empty here; Minecraft's Source and Flowing override isSource and getAmount, which this stub
     * inherits.
     */
    public static class Source extends LavaFluid {
    }

    public static class Flowing extends LavaFluid {
    }
}
