// Stand-in for NeoForge's ServerAboutToStartEvent: posted on the game bus by the stand-in server's lifecycle.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerAboutToStartEvent extends ServerLifecycleEvent {
    public ServerAboutToStartEvent(MinecraftServer server) {
        super(server);
    }
}
