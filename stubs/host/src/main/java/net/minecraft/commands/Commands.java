// Stand-in for Minecraft's Commands: the server's command dispatcher, with the host's own commands and
// those mods add through RegisterCommandsEvent; runs a command line and reports errors to the source.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;
import net.minecraft.server.commands.HostCommands;
import net.minecraft.server.commands.ReloadCommand;
import net.minecraft.server.commands.TestCommand;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Commands {
    private static final Logger LOGGER = LoggerFactory.getLogger("Commands");
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /**
     * Vanilla registers its full command set here, filtered by selection; this stub registers
     * three host commands and uses selection only in the event.
     */
    public Commands(CommandSelection selection) {
        HostCommands.register(dispatcher);
        TestCommand.register(dispatcher);
        ReloadCommand.register(dispatcher);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher, selection));
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /** Runs a command line ("/" optional); failures go back to the source as messages. */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        try {
            dispatcher.execute(line, source);
        } catch (CommandSyntaxException exception) {
            // Vanilla sends the raw message and a separate context line; this stub sends
            // getMessage(), which puts both on one line.
            source.sendFailure(Component.literal(exception.getMessage()));
        } catch (RuntimeException exception) {
            LOGGER.error("Command exception: /{}", line, exception);
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command: " + exception));
        }
    }

    public enum CommandSelection {
        ALL,
        DEDICATED,
        INTEGRATED
    }
}
