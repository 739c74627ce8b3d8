// Stand-in for Minecraft's net.minecraft.nbt.LongTag: an immutable NBT long value (type id 4).
package net.minecraft.nbt;

public final class LongTag extends NumericTag {
    private final long value;

    private LongTag(long value) {
        this.value = value;
    }

    public static LongTag valueOf(long value) {
        // Every call allocates a new tag, while Minecraft's valueOf reuses cached tags for small
        // values.
        return new LongTag(value);
    }

    @Override
    public byte getId() { return TAG_LONG; }

    @Override
    public Number getAsNumber() { return Long.valueOf(value); }

    @Override
    String suffix() { return "L"; }

    @Override
    public int sizeInBytes() { return 16; }
}
