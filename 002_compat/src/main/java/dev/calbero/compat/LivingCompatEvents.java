/*
 * Hooks server lifecycle events to the compatibility runtime. Command registration installs the
 * /livingcompat tree. Server start runs a first scan and, when asked, smoke checks. A datapack
 * sync sent to every player triggers a fresh scan tagged as a reload.
 */
package dev.calbero.compat;

import dev.calbero.compat.command.LivingCompatCommands;
import dev.calbero.compat.patch.SmokeTestChecks;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

@EventBusSubscriber(modid = CalbeRoCompat.MOD_ID)
public final class LivingCompatEvents {
    private LivingCompatEvents() {}

    @SubscribeEvent
    public static void registerCommands(RegisterCommandsEvent event) {
        LivingCompatCommands.register(event);
    }

    @SubscribeEvent
    public static void serverStarted(ServerStartedEvent event) {
        CompatibilityManager.INSTANCE.scan(event.getServer(), "server-started");
        // Boolean.getBoolean reads a JVM system property, so the checks start only when the server
        // is launched with -Dlivingcompat.smokeTest=true. The scan above runs first either way.
        if (Boolean.getBoolean("livingcompat.smokeTest")) {
            SmokeTestChecks.start(event.getServer());
        }
    }

    @SubscribeEvent
    public static void datapackSync(OnDatapackSyncEvent event) {
        // Only re-scan when the sync goes to all players (a datapack reload), not for
        // a single joining player.
        if (event.getPlayer() == null) {
            CompatibilityManager.INSTANCE.scan(event.getPlayerList().getServer(), "datapack-reload");
        }
    }
}
