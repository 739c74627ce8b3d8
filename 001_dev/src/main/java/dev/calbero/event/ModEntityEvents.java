/*
 * Registers the attribute set for the mod's citizen entity type on the mod event bus, reusing the
 * vanilla villager attributes so citizens get the villager's base stats.
 */
package dev.calbero.event;

import dev.calbero.registry.ModEntityTypes;

import net.minecraft.world.entity.npc.Villager;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;

@EventBusSubscriber(modid = "calbero", bus = EventBusSubscriber.Bus.MOD)
public final class ModEntityEvents {
    private ModEntityEvents() {
    }

    @SubscribeEvent
    public static void createAttributes(final EntityAttributeCreationEvent event) {
        event.put(ModEntityTypes.CITIZEN.get(), Villager.createAttributes().build());
    }
}
