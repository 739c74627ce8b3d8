// Stand-in for Creating Space's mod class: on the client it builds the remaining-oxygen overlay while the mod
// is constructed and loads its client config at client setup, after which the overlay reloads its settings.
package com.rae.creatingspace;

import com.rae.creatingspace.configs.CSConfigs;
import com.rae.creatingspace.content.life_support.spacesuit.RemainingO2Overlay;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod("creatingspace")
public final class CreatingSpace {
    public static final Logger LOGGER = LoggerFactory.getLogger("CreatingSpace");

    public CreatingSpace(IEventBus modBus, Dist dist) {
        if (dist.isClient()) {
            RemainingO2Overlay overlay = new RemainingO2Overlay();
            LOGGER.info("Remaining O2 overlay registered: {}", overlay);
            modBus.addListener(FMLClientSetupEvent.class, event -> {
                CSConfigs.registerClient();
                overlay.reload();
                LOGGER.info("Remaining O2 overlay reloaded from client config: {}", overlay);
            });
        }
    }
}
