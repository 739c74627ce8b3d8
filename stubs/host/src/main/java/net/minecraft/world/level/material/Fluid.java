// Stand-in for Minecraft's net.minecraft.world.level.material.Fluid: a kind of fluid (empty, water, lava),
// with its interned fluid states, bucket item and the block that holds it.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Fluid {
    protected Fluid() {
    }

    public abstract FluidState defaultFluidState();

    /** The filled bucket; air when there is none. */
    public abstract Item getBucket();

    public abstract boolean isSource(FluidState state);

    /** Eighths of a block: 8 for a source or falling fluid. */
    public abstract int getAmount(FluidState state);

    /** The block state that shows this fluid state in the world (air for the empty fluid). */
    public BlockState createLegacyBlock(FluidState state) {
        return Blocks.AIR.defaultBlockState();
    }

    /** True for the same fluid, flowing or still. */
    public boolean isSame(Fluid other) {
        return other == this;
    }

    public boolean isEmpty() {
        return false;
    }

    /** Looks up an item by id at call time (the item part fills the item registry). */
    protected static Item item(String id) {
        return BuiltInRegistries.ITEM.get(ResourceLocation.withDefaultNamespace(id));
    }
}
