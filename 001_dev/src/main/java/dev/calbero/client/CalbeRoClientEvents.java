/*
 * Registers the client renderer for the citizen entity type. It reuses the vanilla villager
 * renderer, so citizens look like ordinary villagers; the subscriber is bound to the mod bus and
 * runs only on the client.
 */
package dev.calbero.client;

import dev.calbero.CalbeRoMod;
import dev.calbero.registry.ModEntityTypes;

import net.minecraft.client.renderer.entity.VillagerRenderer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = CalbeRoMod.MOD_ID, bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CalbeRoClientEvents {
    private CalbeRoClientEvents() {
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The citizen type has no model of its own; it is drawn by the vanilla villager renderer
        // constructor.
        event.registerEntityRenderer(ModEntityTypes.CITIZEN.get(), VillagerRenderer::new);
    }
}
