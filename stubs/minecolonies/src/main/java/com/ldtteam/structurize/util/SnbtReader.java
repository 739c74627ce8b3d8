// Stand-in for Structurize (no counterpart there): reads the stringified NBT ("SNBT") that the stand-in's text
// blueprints use for block entity data and entities, e.g. {Items:[],CustomName:"Box",Count:3b,Pos:[1.0d,2.0d]}.
package com.ldtteam.structurize.util;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.ShortTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/**
 * Values: compounds {key:value,...} (keys bare or quoted), lists [a,b], int/long arrays [I;1,2] [L;1,2],
 * strings "..." or '...' (backslash escapes), numbers with suffix b, s, l, f, d (no suffix: int, or double
 * when it has a '.' or exponent), true/false as bytes, and any other bare word as a string.
 */
public final class SnbtReader {
    private final String text;
    private int pos;

    private SnbtReader(String text) {
        this.text = text;
    }

    /** Parses a whole compound; throws IllegalArgumentException with the position on malformed text. */
    public static CompoundTag parseCompound(String text) {
        SnbtReader reader = new SnbtReader(text);
        reader.skipSpace();
        CompoundTag tag = reader.readCompound();
        reader.skipSpace();
        if (reader.pos != text.length()) {
            throw reader.error("trailing text");
        }
        return tag;
    }

    private Tag readValue() {
        skipSpace();
        if (pos >= text.length()) {
            throw error("value expected");
        }
        char c = text.charAt(pos);
        if (c == '{') {
            return readCompound();
        }
        if (c == '[') {
            return readList();
        }
        if (c == '"' || c == '\'') {
            return StringTag.valueOf(readQuoted());
        }
        return bareValue(readBare());
    }

    private CompoundTag readCompound() {
        expect('{');
        CompoundTag tag = new CompoundTag();
        skipSpace();
        if (peek() == '}') {
            pos++;
            return tag;
        }
        while (true) {
            skipSpace();
            String key = peek() == '"' || peek() == '\'' ? readQuoted() : readBare();
            if (key.isEmpty()) {
                throw error("key expected");
            }
            skipSpace();
            expect(':');
            tag.put(key, readValue());
            skipSpace();
            if (peek() == ',') {
                pos++;
                continue;
            }
            expect('}');
            return tag;
        }
    }

    private Tag readList() {
        expect('[');
        if (pos + 1 < text.length() && text.charAt(pos + 1) == ';' && "ILB".indexOf(Character.toUpperCase(text.charAt(pos))) >= 0) {
            char kind = Character.toUpperCase(text.charAt(pos));
            pos += 2;
            List<Long> values = new ArrayList<>();
            skipSpace();
            while (peek() != ']') {
                skipSpace();
                String word = readBare();
                String digits = word.replaceAll("[bBlL]$", "");
                try {
                    values.add(Long.parseLong(digits));
                } catch (NumberFormatException exception) {
                    throw error("number expected in array, got '" + word + "'");
                }
                skipSpace();
                if (peek() == ',') {
                    pos++;
                }
                skipSpace();
            }
            pos++;
            if (kind == 'I') {
                return new IntArrayTag(values.stream().mapToInt(Long::intValue).toArray());
            }
            if (kind == 'L') {
                return new LongArrayTag(values.stream().mapToLong(Long::longValue).toArray());
            }
            // Byte arrays written as [B;...] are rejected with an error here, unlike Minecraft's
            // own SNBT parser (TagParser), which reads them into a ByteArrayTag.
            throw error("byte arrays are not supported");
        }
        ListTag list = new ListTag();
        skipSpace();
        if (peek() == ']') {
            pos++;
            return list;
        }
        while (true) {
            list.add(readValue());
            skipSpace();
            if (peek() == ',') {
                pos++;
                continue;
            }
            expect(']');
            return list;
        }
    }

    private String readQuoted() {
        char quote = text.charAt(pos++);
        StringBuilder out = new StringBuilder();
        while (pos < text.length()) {
            char c = text.charAt(pos++);
            if (c == '\\' && pos < text.length()) {
                out.append(text.charAt(pos++));
            } else if (c == quote) {
                return out.toString();
            } else {
                out.append(c);
            }
        }
        throw error("unterminated string");
    }

    private String readBare() {
        int start = pos;
        while (pos < text.length()) {
            char c = text.charAt(pos);
            if (Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' || c == '+') {
                pos++;
            } else {
                break;
            }
        }
        return text.substring(start, pos);
    }

    private static Tag bareValue(String word) {
        if (word.equalsIgnoreCase("true") || word.equalsIgnoreCase("false")) {
            return ByteTag.valueOf(word.equalsIgnoreCase("true"));
        }
        if (word.isEmpty()) {
            return StringTag.valueOf(word);
        }
        char suffix = Character.toLowerCase(word.charAt(word.length() - 1));
        String body = word.substring(0, word.length() - 1);
        try {
            switch (suffix) {
                case 'b':
                    return ByteTag.valueOf(Byte.parseByte(body));
                case 's':
                    return ShortTag.valueOf(Short.parseShort(body));
                case 'l':
                    return LongTag.valueOf(Long.parseLong(body));
                case 'f':
                    return FloatTag.valueOf(Float.parseFloat(body));
                case 'd':
                    return DoubleTag.valueOf(Double.parseDouble(body));
                default:
                    break;
            }
            if (word.matches("[-+]?\\d+")) {
                return IntTag.valueOf(Integer.parseInt(word));
            }
            if (word.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?")) {
                return DoubleTag.valueOf(Double.parseDouble(word));
            }
        } catch (NumberFormatException ignored) {
            // not a number after all: kept as a string below
        }
        return StringTag.valueOf(word);
    }

    private void skipSpace() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    private char peek() {
        return pos < text.length() ? text.charAt(pos) : '\0';
    }

    private void expect(char c) {
        skipSpace();
        if (peek() != c) {
            throw error("'" + c + "' expected");
        }
        pos++;
    }

    private IllegalArgumentException error(String message) {
        return new IllegalArgumentException("SNBT: " + message + " at " + pos + " in " + text);
    }
}
