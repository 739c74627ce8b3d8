// Stand-in for Minecraft's net.minecraft.nbt.DoubleTag: an immutable NBT double value (type id 6).
package net.minecraft.nbt;

public final class DoubleTag extends NumericTag {
    private final double value;

    private DoubleTag(double value) {
        this.value = value;
    }

    /**
     * Always a new tag here, while Minecraft reuses one ZERO tag for 0.0.
     */
    public static DoubleTag valueOf(double value) {
        return new DoubleTag(value);
    }

    @Override
    public byte getId() { return TAG_DOUBLE; }

    @Override
    public Number getAsNumber() { return Double.valueOf(value); }

    @Override
    String suffix() { return "d"; }

    @Override
    public int sizeInBytes() { return 16; }
}
