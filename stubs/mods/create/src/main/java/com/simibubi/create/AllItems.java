// Stand-in for Create's item registry class: Create's items, registered on the mod bus.
package com.simibubi.create;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers every entry as a plain Item with default properties, unlike Create, where items such
 * as the wrench, goggles, potato cannon and super glue have their own item classes.
 */
public final class AllItems {
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, Create.ID);

    public static final DeferredHolder<Item, Item> ANDESITE_ALLOY = item("andesite_alloy");
    public static final DeferredHolder<Item, Item> BRASS_INGOT = item("brass_ingot");
    public static final DeferredHolder<Item, Item> COGWHEEL = item("cogwheel");
    public static final DeferredHolder<Item, Item> BELT_CONNECTOR = item("belt_connector");
    public static final DeferredHolder<Item, Item> WRENCH = item("wrench");
    public static final DeferredHolder<Item, Item> GOGGLES = item("goggles");
    public static final DeferredHolder<Item, Item> POTATO_CANNON = item("potato_cannon");
    public static final DeferredHolder<Item, Item> SUPER_GLUE = item("super_glue");
    public static final DeferredHolder<Item, Item> STURDY_SHEET = item("sturdy_sheet");
    public static final DeferredHolder<Item, Item> CHOCOLATE_BUCKET = item("chocolate_bucket");

    /** Items drawn by a custom renderer on the client. */
    public static final List<DeferredHolder<Item, Item>> CUSTOM_RENDERED = List.of(WRENCH, GOGGLES, POTATO_CANNON);

    private AllItems() {
    }

    private static DeferredHolder<Item, Item> item(String name) {
        return ITEMS.register(name, () -> new Item(new Item.Properties()));
    }
}
