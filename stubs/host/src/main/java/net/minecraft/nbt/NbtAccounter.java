// Stand-in for Minecraft's net.minecraft.nbt.NbtAccounter: limits bytes read and nesting depth while NbtIo reads a file.
package net.minecraft.nbt;

import java.io.IOException;

public final class NbtAccounter {
    private static final int MAX_DEPTH = 512;
    private final long quota;
    private long used;
    private int depth;

    private NbtAccounter(long quota) {
        this.quota = quota;
    }

    /** No byte limit; only the nesting depth is checked. */
    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter(Long.MAX_VALUE);
    }

    void accountBytes(long bytes) throws IOException {
        if (bytes < 0 || used + bytes > quota) {
            throw new IOException("NBT data too big: " + (used + bytes) + " bytes, limit " + quota);
        }
        used += bytes;
    }

    void pushDepth() throws IOException {
        if (++depth > MAX_DEPTH) throw new IOException("NBT nested deeper than " + MAX_DEPTH);
    }

    void popDepth() {
        depth--;
    }
}
