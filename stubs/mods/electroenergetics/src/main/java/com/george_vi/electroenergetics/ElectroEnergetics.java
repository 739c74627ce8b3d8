// Stand-in for Electro Energetics' mod class: registers its electrical items on the mod bus.
package com.george_vi.electroenergetics;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod(ElectroEnergetics.ID)
public final class ElectroEnergetics {
    public static final String ID = "electroenergetics";
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, ID);

    public static final DeferredHolder<Item, Item> SULFUR_HEXAFLUORIDE_BREAKER = item("sulfur_hexafluoride_breaker");
    public static final DeferredHolder<Item, Item> HIGH_VOLTAGE_SWITCH = item("high_voltage_switch");
    public static final DeferredHolder<Item, Item> HIGH_VOLTAGE_CAPACITOR = item("high_voltage_capacitor");
    public static final DeferredHolder<Item, Item> ALTERNATOR_ROTOR = item("alternator_rotor");
    public static final DeferredHolder<Item, Item> STATOR = item("stator");
    public static final DeferredHolder<Item, Item> ALTERNATOR_BRUSHES = item("alternator_brushes");
    public static final DeferredHolder<Item, Item> THREE_PHASE_ALTERNATOR_BRUSHES = item("three_phase_alternator_brushes");

    public ElectroEnergetics(IEventBus modBus) {
        ITEMS.register(modBus);
    }

    private static DeferredHolder<Item, Item> item(String name) {
        return ITEMS.register(name, () -> new Item(new Item.Properties()));
    }
}
