// Stand-in for Minecraft's net.minecraft.nbt.FloatTag: an immutable NBT float value (type id 5).
package net.minecraft.nbt;

public final class FloatTag extends NumericTag {
    private final float value;

    private FloatTag(float value) {
        this.value = value;
    }

    /**
     * Always a new tag here, while Minecraft reuses one ZERO tag for 0.0F.
     */
    public static FloatTag valueOf(float value) {
        return new FloatTag(value);
    }

    @Override
    public byte getId() { return TAG_FLOAT; }

    @Override
    public Number getAsNumber() { return Float.valueOf(value); }

    @Override
    String suffix() { return "f"; }

    @Override
    public int sizeInBytes() { return 12; }
}
