/*
 * Forwards the end of each server tick to the village director's tick, and a stopping server to
 * its stop, through the mod's event bus subscription.
 */
package dev.calbero.villages;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = LivingVillages.MOD_ID)
public final class LivingVillageEvents {
    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        VillageDirector.tick(event.getServer());
    }

    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) {
        VillageDirector.stop(event.getServer());
    }
}
