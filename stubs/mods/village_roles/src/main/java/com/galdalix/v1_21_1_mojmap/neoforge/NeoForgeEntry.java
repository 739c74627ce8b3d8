// Stand-in for Village Roles' NeoForge entry (the Mojang-mapped build's class): sets the mod up on its mod bus
// and reports its roles once the server has started.
package com.galdalix.v1_21_1_mojmap.neoforge;

import com.galdalix.villageroles.VillageRoles;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NeoForgeEntry {
    private static final Logger LOGGER = LoggerFactory.getLogger("VillageRoles");

    public NeoForgeEntry(IEventBus modBus, ModContainer container) {
        LOGGER.info("Village Roles {} set up for mod {}", container.getModInfo().getVersion(), container.getModId());
        NeoForge.EVENT_BUS.addListener(ServerStartedEvent.class,
                event -> LOGGER.info("Village Roles ready with roles {}", VillageRoles.ROLES));
    }
}
