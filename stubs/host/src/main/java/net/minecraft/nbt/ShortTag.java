// Stand-in for Minecraft's net.minecraft.nbt.ShortTag: an immutable NBT short value (type id 2).
package net.minecraft.nbt;

public final class ShortTag extends NumericTag {
    private final short value;

    private ShortTag(short value) {
        this.value = value;
    }

    public static ShortTag valueOf(short value) {
        // Every call allocates a new tag, while Minecraft's valueOf reuses cached tags for small
        // values.
        return new ShortTag(value);
    }

    @Override
    public byte getId() { return TAG_SHORT; }

    @Override
    public Number getAsNumber() { return Short.valueOf(value); }

    @Override
    String suffix() { return "s"; }

    @Override
    public int sizeInBytes() { return 10; }
}
