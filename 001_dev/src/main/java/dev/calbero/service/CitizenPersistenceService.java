/*
 * Copies the state of loaded villagers into their persisted citizen records. tick runs a pass only
 * when overworld game time is a multiple of the interval; forceRecoveryPass can also be called on
 * its own, returns how many citizens were refreshed, and marks the saved data changed only when
 * that count is above zero.
 */
package dev.calbero.service;

import dev.calbero.world.CitizenData;
import dev.calbero.world.CalbeRoSavedData;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.npc.Villager;

public final class CitizenPersistenceService {
    /**
     * Ticks between passes, so passes run at game times 0, 100, 200 and so on.
     */
    private static final long SNAPSHOT_INTERVAL = 100L;

    private CitizenPersistenceService() {
    }

    public static void tick(MinecraftServer server, CalbeRoSavedData data) {
        if (server.overworld().getGameTime() % SNAPSHOT_INTERVAL != 0L) return;
        forceRecoveryPass(server, data);
    }

    public static int forceRecoveryPass(MinecraftServer server, CalbeRoSavedData data) {
        int refreshed = 0;
        long now = server.overworld().getGameTime();
        for (CitizenData citizen : data.citizens().values()) {
            Villager entity = CitizenEntityService.findLoaded(server, citizen);
            // A citizen without a loaded villager keeps its earlier snapshot.
            if (entity == null) continue;
            citizen.updateEntitySnapshot(entity, entity.level().dimension().location().toString(), now);
            refreshed++;
        }
        if (refreshed > 0) data.changed();
        return refreshed;
    }
}
