// Stand-in for brigadier's com.mojang.brigadier.CommandDispatcher: holds the command tree, matches a
// command line against it (literals before arguments, backtracking between siblings) and runs the command.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private static final SimpleCommandExceptionType UNKNOWN_COMMAND =
            new SimpleCommandExceptionType(new LiteralMessage("Unknown or incomplete command"));
    private static final SimpleCommandExceptionType UNKNOWN_ARGUMENT =
            new SimpleCommandExceptionType(new LiteralMessage("Incorrect argument for command"));
    private static final SimpleCommandExceptionType EXPECTED_SEPARATOR = new SimpleCommandExceptionType(
            new LiteralMessage("Expected whitespace to end one argument, but found trailing data"));

    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /** Builds and adds a top-level literal; an existing literal of the same name gets merged into. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        return (LiteralCommandNode<S>) root.addChild(command.build());
    }

    /** Parses {@code input} (no leading slash) and runs the matched command, returning its result. */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new LinkedHashMap<>();
        CommandNode<S> node = walk(root, reader, source, arguments);
        return node.getCommand().run(new CommandContext<>(source, input, arguments));
    }

    /**
     * Matches the rest of the line below {@code node}; returns the final node (which has a command) and
     * fills {@code arguments}. On failure throws the error of the branch that got furthest.
     */
    private CommandNode<S> walk(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        if (!reader.canRead()) {
            if (node.getCommand() != null) {
                return node;
            }
            throw UNKNOWN_COMMAND.createWithContext(reader);
        }
        if (node != root) {
            reader.skip(); // the single space ending the previous token
        }
        int start = reader.getCursor();
        CommandSyntaxException best = null;
        for (CommandNode<S> child : node.getChildren()) {
            if (child instanceof LiteralCommandNode<S> literal && child.canUse(source)) {
                reader.setCursor(start);
                if (readToken(reader).equals(literal.getLiteral())) {
                    try {
                        return walk(child, reader, source, arguments);
                    } catch (CommandSyntaxException e) {
                        best = furthest(best, e);
                    }
                }
            }
        }
        // Unlike brigadier, which looks only at a literal child whose name matches the token and
        // never at argument siblings, this stub falls back to argument children when the literal
        // branch fails deeper down. It then returns the first branch that parses to a command.
        for (CommandNode<S> child : node.getChildren()) {
            if (child instanceof ArgumentCommandNode<S, ?> argument && child.canUse(source)) {
                reader.setCursor(start);
                Map<String, Object> branch = new LinkedHashMap<>(arguments);
                try {
                    Object value = parseArgument(argument, reader, start);
                    branch.put(argument.getName(), value);
                    CommandNode<S> end = walk(child, reader, source, branch);
                    arguments.putAll(branch);
                    return end;
                } catch (CommandSyntaxException e) {
                    best = furthest(best, e);
                }
            }
        }
        reader.setCursor(start);
        if (best != null) {
            throw best;
        }
        throw (node == root ? UNKNOWN_COMMAND : UNKNOWN_ARGUMENT).createWithContext(reader);
    }

    private Object parseArgument(ArgumentCommandNode<S, ?> argument, StringReader reader, int start)
            throws CommandSyntaxException {
        Object value;
        try {
            value = argument.getType().parse(reader);
        } catch (CommandSyntaxException e) {
            if (e.getInput() != null) {
                throw e;
            }
            throw new CommandSyntaxException(e.getRawMessage(), reader.getString(), start);
        }
        if (reader.canRead() && reader.peek() != ' ') {
            throw EXPECTED_SEPARATOR.createWithContext(reader);
        }
        return value;
    }

    private static String readToken(StringReader reader) {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') {
            reader.skip();
        }
        return reader.getString().substring(start, reader.getCursor());
    }

    private static CommandSyntaxException furthest(CommandSyntaxException best, CommandSyntaxException e) {
        return best == null || e.getCursor() > best.getCursor() ? e : best;
    }
}
