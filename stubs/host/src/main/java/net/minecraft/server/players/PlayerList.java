// Stand-in for Minecraft's net.minecraft.server.players.PlayerList: the server's list of connected players (events
// such as OnDatapackSyncEvent carry it to reach the server).
package net.minecraft.server.players;

import net.minecraft.server.MinecraftServer;

public class PlayerList {
    private final MinecraftServer server;

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }
}
