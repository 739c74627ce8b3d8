// Stand-in for Minecraft's net.minecraft.world.level.material.FluidState: the fluid in one block — its
// fluid, amount in eighths and whether it is falling. Interned by the fluid, so == compares states.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.state.BlockState;

public final class FluidState {
    private final Fluid type;
    private final int amount;
    private final boolean falling;

    FluidState(Fluid type, int amount, boolean falling) {
        this.type = type;
        this.amount = amount;
        this.falling = falling;
    }

    public Fluid getType() {
        return type;
    }

    public boolean isEmpty() {
        return type.isEmpty();
    }

    public boolean isSource() {
        return type.isSource(this);
    }

    public boolean isSourceOfType(Fluid fluid) {
        return type == fluid && isSource();
    }

    public boolean isFalling() {
        return falling;
    }

    public int getAmount() {
        return amount;
    }

    /** The surface height inside the block: amount / 9. */
    public float getOwnHeight() {
        return amount / 9.0F;
    }

    public boolean is(Fluid fluid) {
        return type == fluid;
    }

    public BlockState createLegacyBlock() {
        return type.createLegacyBlock(this);
    }

    @Override
    public String toString() {
        return type.getClass().getSimpleName() + "{amount=" + amount + (falling ? ", falling" : "") + "}";
    }
}
