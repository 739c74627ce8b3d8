// Stand-in for Create: Nuclear's JEI plugin: registers a subtype interpreter for Create's potion fluid, as
// Create does.
package net.nuclearteam.createnuclear.compat.jei;

import com.simibubi.create.AllFluids;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.helpers.IPlatformFluidHelper;
import mezz.jei.api.registration.ISubtypeRegistration;

import net.minecraft.resources.ResourceLocation;

@JeiPlugin
public class CreateNuclearJEI implements IModPlugin {
    @Override
    public ResourceLocation getPluginUid() {
        return ResourceLocation.fromNamespaceAndPath("createnuclear", "jei_plugin");
    }

    @Override
    public <T> void registerFluidSubtypes(ISubtypeRegistration registration, IPlatformFluidHelper<T> platformFluidHelper) {
        registration.registerSubtypeInterpreter(platformFluidHelper.getFluidIngredientType(), AllFluids.POTION,
                ingredient -> "createnuclear_potion:" + ingredient);
    }
}
