// Stand-in for Minecraft's net.minecraft.nbt.IntTag: an immutable NBT int value (type id 3).
package net.minecraft.nbt;

public final class IntTag extends NumericTag {
    private final int value;

    private IntTag(int value) {
        this.value = value;
    }

    public static IntTag valueOf(int value) {
        return new IntTag(value);
    }

    @Override
    public byte getId() { return TAG_INT; }

    @Override
    public Number getAsNumber() { return Integer.valueOf(value); }

    @Override
    String suffix() { return ""; }

    @Override
    public int sizeInBytes() { return 12; }
}
