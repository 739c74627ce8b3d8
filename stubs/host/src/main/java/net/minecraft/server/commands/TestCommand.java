// Stand-in for Minecraft's /test command, reduced to "test runall": runs every game test of the loaded mods and
// sends each result, then "N passed, N failed", to the command's source.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.gametest.framework.GameTestRunner;
import net.minecraft.network.chat.Component;

public final class TestCommand {
    private TestCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("test").requires(source -> source.hasPermission(2))
                .then(Commands.literal("runall").executes(context -> {
                    CommandSourceStack source = context.getSource();
                    boolean started = GameTestRunner.runAll(source.getServer(),
                            line -> source.sendSystemMessage(Component.literal(line)), failed -> { });
                    if (!started) {
                        source.sendFailure(Component.literal("Game tests are already running"));
                        return 0;
                    }
                    return 1;
                })));
    }
}
