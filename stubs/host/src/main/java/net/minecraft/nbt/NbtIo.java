// Stand-in for Minecraft's net.minecraft.nbt.NbtIo: reads and writes gzip-compressed binary NBT files.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Binary NBT: a named root tag (type id byte, UTF name, payload), big-endian. Payloads: numbers as
 * DataOutput writes them; string as modified UTF-8 with a 2-byte length; list as element id byte,
 * int count, payloads; compound as (id, name, payload) entries ended by a 0 byte; int/long arrays
 * as int count then values.
 */
public final class NbtIo {
    private NbtIo() {
    }

    public static void writeCompressed(CompoundTag tag, Path path) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                new GZIPOutputStream(Files.newOutputStream(path))))) {
            out.writeByte(tag.getId());
            out.writeUTF("");
            writePayload(tag, out);
        }
    }

    public static CompoundTag readCompressed(Path path, NbtAccounter accounter) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                new GZIPInputStream(Files.newInputStream(path))))) {
            byte type = in.readByte();
            if (type != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a compound, found type " + type);
            in.readUTF();
            return (CompoundTag) readPayload(type, in, accounter);
        }
    }

    private static void writePayload(Tag tag, DataOutput out) throws IOException {
        switch (tag) {
            case ByteTag t -> out.writeByte(t.getAsByte());
            case ShortTag t -> out.writeShort(t.getAsShort());
            case IntTag t -> out.writeInt(t.getAsInt());
            case LongTag t -> out.writeLong(t.getAsLong());
            case FloatTag t -> out.writeFloat(t.getAsFloat());
            case DoubleTag t -> out.writeDouble(t.getAsDouble());
            case StringTag t -> out.writeUTF(t.getAsString());
            case IntArrayTag t -> {
                out.writeInt(t.getAsIntArray().length);
                for (int v : t.getAsIntArray()) out.writeInt(v);
            }
            case LongArrayTag t -> {
                out.writeInt(t.getAsLongArray().length);
                for (long v : t.getAsLongArray()) out.writeLong(v);
            }
            case ListTag t -> {
                out.writeByte(t.isEmpty() ? Tag.TAG_END : t.getElementType());
                out.writeInt(t.size());
                for (Tag item : t) writePayload(item, out);
            }
            case CompoundTag t -> {
                for (Map.Entry<String, Tag> e : t.entries().entrySet()) {
                    out.writeByte(e.getValue().getId());
                    out.writeUTF(e.getKey());
                    writePayload(e.getValue(), out);
                }
                out.writeByte(Tag.TAG_END);
            }
            default -> throw new IOException("Cannot write tag type " + tag.getId());
        }
    }

    private static Tag readPayload(byte type, DataInput in, NbtAccounter accounter) throws IOException {
        switch (type) {
            case Tag.TAG_BYTE -> { accounter.accountBytes(9); return ByteTag.valueOf(in.readByte()); }
            case Tag.TAG_SHORT -> { accounter.accountBytes(10); return ShortTag.valueOf(in.readShort()); }
            case Tag.TAG_INT -> { accounter.accountBytes(12); return IntTag.valueOf(in.readInt()); }
            case Tag.TAG_LONG -> { accounter.accountBytes(16); return LongTag.valueOf(in.readLong()); }
            case Tag.TAG_FLOAT -> { accounter.accountBytes(12); return FloatTag.valueOf(in.readFloat()); }
            case Tag.TAG_DOUBLE -> { accounter.accountBytes(16); return DoubleTag.valueOf(in.readDouble()); }
            case Tag.TAG_STRING -> {
                String s = in.readUTF();
                accounter.accountBytes(36 + 2L * s.length());
                return StringTag.valueOf(s);
            }
            case Tag.TAG_INT_ARRAY -> {
                int n = readCount(in);
                accounter.accountBytes(24 + 4L * n);
                int[] data = new int[n];
                for (int i = 0; i < n; i++) data[i] = in.readInt();
                return new IntArrayTag(data);
            }
            case Tag.TAG_LONG_ARRAY -> {
                int n = readCount(in);
                accounter.accountBytes(24 + 8L * n);
                long[] data = new long[n];
                for (int i = 0; i < n; i++) data[i] = in.readLong();
                return new LongArrayTag(data);
            }
            case Tag.TAG_LIST -> {
                byte elementType = in.readByte();
                int n = readCount(in);
                if (elementType == Tag.TAG_END && n > 0) throw new IOException("List of END tags with " + n + " elements");
                accounter.accountBytes(37 + 4L * n);
                accounter.pushDepth();
                ListTag list = new ListTag();
                for (int i = 0; i < n; i++) list.add(readPayload(elementType, in, accounter));
                accounter.popDepth();
                return list;
            }
            case Tag.TAG_COMPOUND -> {
                accounter.accountBytes(48);
                accounter.pushDepth();
                CompoundTag compound = new CompoundTag();
                for (byte t = in.readByte(); t != Tag.TAG_END; t = in.readByte()) {
                    String key = in.readUTF();
                    accounter.accountBytes(60 + 2L * key.length());
                    compound.put(key, readPayload(t, in, accounter));
                }
                accounter.popDepth();
                return compound;
            }
            // Byte arrays (type 7) end up here and fail with an IOException, while Minecraft's
            // NbtIo reads them; writePayload has no case for them either, so writing one also
            // fails, where Minecraft writes it.
            default -> throw new IOException("Unknown or unsupported NBT tag type " + type);
        }
    }

    private static int readCount(DataInput in) throws IOException {
        int n = in.readInt();
        if (n < 0) throw new IOException("Negative NBT length " + n);
        return n;
    }
}
