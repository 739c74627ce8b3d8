// Stand-in for Minecraft's net.minecraft.nbt.StringTag: an immutable NBT string value (type id 8).
package net.minecraft.nbt;

import java.util.Objects;

public final class StringTag implements Tag {
    private final String value;

    private StringTag(String value) {
        this.value = Objects.requireNonNull(value, "value");
    }

    public static StringTag valueOf(String value) {
        return new StringTag(value);
    }

    @Override
    public byte getId() { return TAG_STRING; }

    @Override
    public StringTag copy() { return this; }

    @Override
    public String getAsString() { return value; }

    @Override
    public int sizeInBytes() { return 36 + 2 * value.length(); }

    /** Double-quoted SNBT string with backslash and quote escaped. */
    static String quote(String text) {
        StringBuilder out = new StringBuilder(text.length() + 2).append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // This stub always uses double quotes and escapes each double quote. Minecraft's
            // StringTag switches to single quotes when a double quote comes first in the text.
            if (c == '"' || c == '\\') out.append('\\');
            out.append(c);
        }
        return out.append('"').toString();
    }

    @Override
    public String toString() { return quote(value); }

    @Override
    public boolean equals(Object o) {
        return o instanceof StringTag other && value.equals(other.value);
    }

    @Override
    public int hashCode() { return value.hashCode(); }
}
