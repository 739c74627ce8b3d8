// Stand-in for Create's client mod class: registers client extensions (custom item renderers) for its items.
package com.simibubi.create;

import com.simibubi.create.foundation.item.render.CustomRenderedItemExtension;

import net.minecraft.world.item.Item;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

@Mod(value = Create.ID, dist = Dist.CLIENT)
public final class CreateClient {
    public CreateClient(IEventBus modBus) {
        modBus.addListener(RegisterClientExtensionsEvent.class, CreateClient::registerClientExtensions);
    }

    private static void registerClientExtensions(RegisterClientExtensionsEvent event) {
        // Every item with a custom renderer gets its renderer extension...
        for (DeferredHolder<Item, Item> item : AllItems.CUSTOM_RENDERED) {
            event.registerItem(new CustomRenderedItemExtension(item.getId()), item.get());
        }
        // ...and the potato cannon's own client setup registers its renderer as well.
        event.registerItem(new CustomRenderedItemExtension(AllItems.POTATO_CANNON.getId()), AllItems.POTATO_CANNON.get());
        Create.LOGGER.info("Create client extensions registered for {} items", AllItems.CUSTOM_RENDERED.size());
    }
}
