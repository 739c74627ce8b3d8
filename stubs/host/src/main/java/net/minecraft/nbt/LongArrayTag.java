// Stand-in for Minecraft's net.minecraft.nbt.LongArrayTag: an NBT long[] value (type id 12).
package net.minecraft.nbt;

import java.util.Arrays;

/**
 * Minecraft's LongArrayTag is also a list of LongTag elements, but this stub is not a list and has
 * no size or get.
 */
public final class LongArrayTag implements Tag {
    private final long[] data;

    public LongArrayTag(long[] data) {
        this.data = data;
    }

    /** The stored array itself, not a copy. */
    public long[] getAsLongArray() { return data; }

    @Override
    public byte getId() { return TAG_LONG_ARRAY; }

    @Override
    public LongArrayTag copy() { return new LongArrayTag(data.clone()); }

    @Override
    public String getAsString() { return toString(); }

    @Override
    public int sizeInBytes() { return 24 + 8 * data.length; }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("[L;");
        for (int i = 0; i < data.length; i++) out.append(i == 0 ? "" : ",").append(data[i]).append('L');
        return out.append(']').toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LongArrayTag other && Arrays.equals(data, other.data);
    }

    @Override
    public int hashCode() { return Arrays.hashCode(data); }
}
