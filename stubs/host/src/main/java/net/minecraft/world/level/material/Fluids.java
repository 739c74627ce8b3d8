// Stand-in for Minecraft's net.minecraft.world.level.material.Fluids: the vanilla fluids.
package net.minecraft.world.level.material;

public final class Fluids {
    /**
     * Unlike Minecraft's Fluids, these instances are never registered in the fluid registry.
     */
    public static final Fluid EMPTY = new EmptyFluid();
    public static final FlowingFluid FLOWING_WATER = new WaterFluid.Flowing();
    public static final FlowingFluid WATER = new WaterFluid.Source();
    public static final FlowingFluid FLOWING_LAVA = new LavaFluid.Flowing();
    public static final FlowingFluid LAVA = new LavaFluid.Source();

    private Fluids() {
    }
}
