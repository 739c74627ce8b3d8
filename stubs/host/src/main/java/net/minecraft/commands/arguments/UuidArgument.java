// Stand-in for Minecraft's UuidArgument: parses a UUID command argument.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.UUID;

public final class UuidArgument implements ArgumentType<UUID> {
    private static final SimpleCommandExceptionType INVALID = new SimpleCommandExceptionType(new LiteralMessage("Invalid UUID"));

    public static UuidArgument uuid() {
        return new UuidArgument();
    }

    public static UUID getUuid(CommandContext<?> context, String name) {
        return context.getArgument(name, UUID.class);
    }

    @Override
    public UUID parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        // This stub reads a whole unquoted word; Minecraft's UuidArgument consumes only the
        // leading run of hex digits and dashes.
        String text = reader.readUnquotedString();
        try {
            return UUID.fromString(text);
        } catch (IllegalArgumentException exception) {
            reader.setCursor(start);
            throw INVALID.createWithContext(reader);
        }
    }
}
