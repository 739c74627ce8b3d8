// Stand-in for Minecraft's EmptyFluid: the fluid of every block that holds none.
package net.minecraft.world.level.material;

import net.minecraft.world.item.Item;

public class EmptyFluid extends Fluid {
    private final FluidState state = new FluidState(this, 0, false);

    @Override
    public FluidState defaultFluidState() {
        return state;
    }

    @Override
    public Item getBucket() {
        return item("air");
    }

    @Override
    public boolean isSource(FluidState state) {
        return false;
    }

    @Override
    public int getAmount(FluidState state) {
        return 0;
    }

    @Override
    public boolean isEmpty() {
        return true;
    }
}
