// Stand-in for Minecraft's net.minecraft.commands.arguments.blocks.BlockStateParser: reads block-state text
// "ns:path[k=v,...]" (namespace defaults to minecraft; unnamed properties keep the block's defaults) into an
// interned BlockState, and writes states back in that form.
package net.minecraft.commands.arguments.blocks;

import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import com.mojang.brigadier.StringReader;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Unlike Minecraft's BlockStateParser, which reads through a HolderLookup, throws
 * CommandSyntaxException and also accepts block tags and NBT, this stub reads only an id and
 * properties from BuiltInRegistries.BLOCK and throws IllegalArgumentException.
 */
public final class BlockStateParser {
    private BlockStateParser() {
    }

    /**
     * The state the whole text names. Throws IllegalArgumentException naming the problem for an unknown
     * block, property or value, a repeated property, malformed text or text after the closing bracket.
     */
    public static BlockState parse(String text) {
        StringReader reader = new StringReader(text.strip());
        BlockState state = read(reader);
        if (reader.canRead()) {
            throw new IllegalArgumentException("Unexpected text after block state at " + reader.getCursor() + ": '" + reader.getRemaining() + "'");
        }
        return state;
    }

    /**
     * Reads one block state from the reader's position (as a command argument does), stopping after the id or
     * the closing bracket; the reader is left there.
     */
    public static BlockState read(StringReader reader) {
        int start = reader.getCursor();
        while (reader.canRead() && isIdChar(reader.peek())) {
            reader.skip();
        }
        String idText = reader.getString().substring(start, reader.getCursor());
        if (idText.isEmpty()) {
            throw new IllegalArgumentException("Expected a block id at " + start);
        }
        ResourceLocation id = ResourceLocation.tryParse(idText);
        if (id == null || !BuiltInRegistries.BLOCK.containsKey(id)) {
            throw new IllegalArgumentException("Unknown block '" + idText + "'");
        }
        Block block = BuiltInRegistries.BLOCK.get(id);
        BlockState state = block.defaultBlockState();
        if (!reader.canRead() || reader.peek() != '[') {
            return state;
        }
        reader.skip();
        reader.skipWhitespace();
        Set<String> seen = new HashSet<>();
        if (reader.canRead() && reader.peek() == ']') {
            reader.skip();
            return state;
        }
        while (true) {
            String name = readWord(reader);
            Property<?> property = block.getStateDefinition().getProperty(name);
            if (property == null) {
                throw new IllegalArgumentException("Block " + id + " has no property '" + name + "'");
            }
            if (!seen.add(name)) {
                throw new IllegalArgumentException("Property '" + name + "' of block " + id + " is given twice");
            }
            reader.skipWhitespace();
            if (!reader.canRead() || reader.read() != '=') {
                throw new IllegalArgumentException("Expected '=' after property '" + name + "' of block " + id);
            }
            reader.skipWhitespace();
            String value = readWord(reader);
            state = setValue(state, property, value, id);
            reader.skipWhitespace();
            if (!reader.canRead()) {
                throw new IllegalArgumentException("Expected ']' to close the properties of block " + id);
            }
            char next = reader.read();
            if (next == ']') {
                return state;
            }
            if (next != ',') {
                throw new IllegalArgumentException("Expected ',' or ']' in the properties of block " + id + ", found '" + next + "'");
            }
            reader.skipWhitespace();
        }
    }

    private static <T extends Comparable<T>> BlockState setValue(BlockState state, Property<T> property, String text, ResourceLocation id) {
        Optional<T> value = property.getValue(text);
        if (value.isEmpty()) {
            throw new IllegalArgumentException("Block " + id + " property '" + property.getName() + "' cannot be '" + text
                    + "' (allowed: " + property.getPossibleValues().stream().map(property::getName).toList() + ")");
        }
        return state.setValue(property, value.get());
    }

    private static String readWord(StringReader reader) {
        int start = reader.getCursor();
        while (reader.canRead() && isWordChar(reader.peek())) {
            reader.skip();
        }
        String word = reader.getString().substring(start, reader.getCursor());
        if (word.isEmpty()) {
            throw new IllegalArgumentException("Expected a property name or value at " + start);
        }
        return word;
    }

    /**
     * Uppercase letters are taken into the id text here and left for tryParse to judge;
     * Minecraft's id reader stops at the first uppercase letter.
     */
    private static boolean isIdChar(char c) {
        return c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '-' || c == '.' || c == '/' || c == ':'
                || c >= 'A' && c <= 'Z';
    }

    private static boolean isWordChar(char c) {
        return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '_' || c == '-' || c == '.' || c == '+';
    }

    /** The text form "ns:path[k=v,...]" of the state (properties by name; no brackets without properties). */
    public static String serialize(BlockState state) {
        StringBuilder text = new StringBuilder(BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
        Map<Property<?>, Comparable<?>> values = state.getValues();
        if (!values.isEmpty()) {
            text.append('[');
            boolean first = true;
            for (Map.Entry<Property<?>, Comparable<?>> entry : values.entrySet()) {
                if (!first) {
                    text.append(',');
                }
                first = false;
                text.append(entry.getKey().getName()).append('=').append(valueName(entry.getKey(), entry.getValue()));
            }
            text.append(']');
        }
        return text.toString();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String valueName(Property<T> property, Comparable<?> value) {
        return property.getName((T) value);
    }
}
