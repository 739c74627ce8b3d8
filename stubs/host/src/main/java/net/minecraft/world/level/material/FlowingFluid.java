// Stand-in for Minecraft's FlowingFluid: a fluid with a still (source) and a flowing form; its states are
// the source, and flowing amounts 1..8, each possibly falling.
package net.minecraft.world.level.material;

public abstract class FlowingFluid extends Fluid {
    private final FluidState[] states = new FluidState[18];

    public abstract Fluid getSource();

    public abstract Fluid getFlowing();

    /** The still form's state (falling or not). */
    public FluidState getSource(boolean falling) {
        return ((FlowingFluid) getSource()).state(8, falling);
    }

    /** The flowing form's state with that amount (1..8). */
    public FluidState getFlowing(int amount, boolean falling) {
        return ((FlowingFluid) getFlowing()).state(Math.max(1, Math.min(8, amount)), falling);
    }

    synchronized FluidState state(int amount, boolean falling) {
        int index = amount * 2 + (falling ? 1 : 0);
        if (states[index] == null) {
            states[index] = new FluidState(this, amount, falling);
        }
        return states[index];
    }

    @Override
    public FluidState defaultFluidState() {
        return this == getSource() ? state(8, false) : state(7, false);
    }

    @Override
    public boolean isSource(FluidState state) {
        return state.getType() == getSource();
    }

    @Override
    public int getAmount(FluidState state) {
        return state.getAmount();
    }

    @Override
    public boolean isSame(Fluid other) {
        return other == getSource() || other == getFlowing();
    }

    /** The LEVEL block-state value (0 source, 1..7 flowing, 8 falling) for a fluid state of this fluid. */
    public static int getLegacyLevel(FluidState state) {
        if (state.isSource()) {
            return 0;
        }
        return state.isFalling() ? 8 : 8 - state.getAmount();
    }
}
