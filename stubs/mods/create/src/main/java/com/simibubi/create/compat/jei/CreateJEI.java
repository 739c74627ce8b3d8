// Stand-in for Create's JEI plugin: registers the subtype interpreter that tells potion fluids apart.
package com.simibubi.create.compat.jei;

import com.simibubi.create.AllFluids;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.helpers.IPlatformFluidHelper;
import mezz.jei.api.registration.ISubtypeRegistration;

import net.minecraft.resources.ResourceLocation;

@JeiPlugin
public class CreateJEI implements IModPlugin {
    @Override
    public ResourceLocation getPluginUid() {
        return ResourceLocation.fromNamespaceAndPath("create", "jei_plugin");
    }

    /**
     * Unlike this stub, Create's JEI plugin also adds its recipe categories.
     */
    @Override
    public <T> void registerFluidSubtypes(ISubtypeRegistration registration, IPlatformFluidHelper<T> platformFluidHelper) {
        registration.registerSubtypeInterpreter(platformFluidHelper.getFluidIngredientType(), AllFluids.POTION,
                ingredient -> "potion:" + ingredient);
    }
}
