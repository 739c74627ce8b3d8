// Stand-in for NeoForge's IClientItemExtensions: client-side behaviour a mod attaches to one of its items
// (custom rendering in the real game); of(item) finds the registered one.
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.world.item.Item;

public interface IClientItemExtensions {
    IClientItemExtensions DEFAULT = new IClientItemExtensions() {
    };

    static IClientItemExtensions of(Item item) {
        return ClientExtensionsManager.ITEMS.getOrDefault(item, DEFAULT);
    }
}
