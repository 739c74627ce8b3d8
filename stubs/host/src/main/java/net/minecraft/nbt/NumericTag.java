// Stand-in for Minecraft's net.minecraft.nbt.NumericTag: base of number tags, converting between number types.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    public abstract Number getAsNumber();

    /**
     * These narrow toward zero, so -1.5 gives -1 here, while Minecraft's float and double tags
     * floor it to -2.
     */
    public long getAsLong() { return getAsNumber().longValue(); }

    public int getAsInt() { return getAsNumber().intValue(); }

    public short getAsShort() { return getAsNumber().shortValue(); }

    public byte getAsByte() { return getAsNumber().byteValue(); }

    public double getAsDouble() { return getAsNumber().doubleValue(); }

    public float getAsFloat() { return getAsNumber().floatValue(); }

    @Override
    public NumericTag copy() {
        return this;
    }

    @Override
    public String getAsString() {
        return getAsNumber().toString();
    }

    /** SNBT number suffix ("b", "s", "", "L", "f", "d"). */
    abstract String suffix();

    @Override
    public String toString() {
        return getAsString() + suffix();
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && getAsNumber().equals(((NumericTag) o).getAsNumber());
    }

    @Override
    public int hashCode() {
        return getId() * 31 + getAsNumber().hashCode();
    }
}
