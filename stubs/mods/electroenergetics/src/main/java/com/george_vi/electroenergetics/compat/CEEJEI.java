// Stand-in for Electro Energetics' JEI plugin: gives its breaker, switch and capacitor a search alias each
// (the translation key of the alias text).
package com.george_vi.electroenergetics.compat;

import com.george_vi.electroenergetics.ElectroEnergetics;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.registration.IIngredientAliasRegistration;

import net.minecraft.resources.ResourceLocation;

@JeiPlugin
public class CEEJEI implements IModPlugin {
    @Override
    public ResourceLocation getPluginUid() {
        return ResourceLocation.fromNamespaceAndPath(ElectroEnergetics.ID, "jei_plugin");
    }

    @Override
    public void registerIngredientAliases(IIngredientAliasRegistration registration) {
        registration.addAlias(ElectroEnergetics.SULFUR_HEXAFLUORIDE_BREAKER.get(), "alias.electroenergetics.breaker");
        registration.addAlias(ElectroEnergetics.HIGH_VOLTAGE_SWITCH.get(), "alias.electroenergetics.switch");
        registration.addAlias(ElectroEnergetics.HIGH_VOLTAGE_CAPACITOR.get(), "alias.electroenergetics.capacitor");
    }
}
