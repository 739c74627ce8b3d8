// Stand-in for Minecraft's dedicated server Main: re-enters itself through the mod launcher (so mixins
// apply), loads the mods, starts the server on a world folder and reads console commands from standard input.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.minecraft.gametest.framework.GameTestRunner;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.launch.ModLauncher;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        if (ModLauncher.relaunch(Dist.DEDICATED_SERVER, Main.class, args)) {
            return;
        }
        // Minecraft takes the world name from level-name in server.properties unless --world is
        // given, but this stub reads no properties file and falls back to "world".
        String world = "world";
        boolean runTests = false;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--world") && i + 1 < args.length) {
                world = args[++i];
            } else if (args[i].equals("--runtests")) {
                runTests = true;
            }
        }
        Path gameDir = Path.of("").toAbsolutePath();
        Bootstrap.bootStrap(Dist.DEDICATED_SERVER, gameDir);
        MinecraftServer server = new MinecraftServer(gameDir.resolve(world));
        server.start();
        if (runTests) {
            GameTestRunner.runAllThenExit(server);
        }
        Thread console = new Thread(() -> readConsole(server), "Server console handler");
        console.setDaemon(true);
        console.start();
        server.waitForStop();
        System.exit(GameTestRunner.exitCode());
    }

    private static void readConsole(MinecraftServer server) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String command = line.trim();
                if (!command.isEmpty()) {
                    server.execute(() -> server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), command));
                }
            }
        } catch (IOException exception) {
            System.err.println("Console read failed: " + exception);
        }
    }
}
