// Stand-in for Minecraft's net.minecraft.nbt.ByteTag: an immutable NBT byte value (type id 1).
package net.minecraft.nbt;

public final class ByteTag extends NumericTag {
    private final byte value;

    private ByteTag(byte value) {
        this.value = value;
    }

    public static ByteTag valueOf(byte value) {
        return new ByteTag(value);
    }

    /** Booleans are stored as bytes 1 and 0. */
    public static ByteTag valueOf(boolean value) {
        return new ByteTag(value ? (byte) 1 : (byte) 0);
    }

    @Override
    public byte getId() { return TAG_BYTE; }

    @Override
    public Number getAsNumber() { return Byte.valueOf(value); }

    @Override
    String suffix() { return "b"; }

    @Override
    public int sizeInBytes() { return 9; }
}
