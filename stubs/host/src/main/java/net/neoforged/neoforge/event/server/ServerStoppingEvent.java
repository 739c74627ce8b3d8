// Stand-in for NeoForge's ServerStoppingEvent: posted on the game bus by the stand-in server's lifecycle.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStoppingEvent extends ServerLifecycleEvent {
    public ServerStoppingEvent(MinecraftServer server) {
        super(server);
    }
}
