// Stand-in for NeoForge's OnDatapackSyncEvent: posted on the game bus when data pack contents go to players: with
// player null after a data reload (to everyone), or for one joining player.
package net.neoforged.neoforge.event;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.neoforged.bus.api.Event;

public class OnDatapackSyncEvent extends Event {
    private final PlayerList playerList;
    private final ServerPlayer player;

    public OnDatapackSyncEvent(PlayerList playerList, ServerPlayer player) {
        this.playerList = playerList;
        this.player = player;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    /** The joining player, or null when syncing to all players after a reload. */
    public ServerPlayer getPlayer() {
        return player;
    }
}
