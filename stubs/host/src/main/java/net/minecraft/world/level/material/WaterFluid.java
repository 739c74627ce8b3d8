// Stand-in for Minecraft's WaterFluid: water, still (Source) and flowing (Flowing).
package net.minecraft.world.level.material;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;

public abstract class WaterFluid extends FlowingFluid {
    @Override
    public Fluid getSource() {
        return Fluids.WATER;
    }

    @Override
    public Fluid getFlowing() {
        return Fluids.FLOWING_WATER;
    }

    @Override
    public Item getBucket() {
        return item("water_bucket");
    }

    @Override
    public BlockState createLegacyBlock(FluidState state) {
        return Blocks.WATER.defaultBlockState().setValue(LiquidBlock.LEVEL, getLegacyLevel(state));
    }

    /**
     * Empty here; Minecraft's Source and Flowing override isSource and getAmount, which this stub
     * inherits.
     */
    public static class Source extends WaterFluid {
    }

    public static class Flowing extends WaterFluid {
    }
}
