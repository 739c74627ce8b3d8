// Stand-in for JEI's IPlatformFluidHelper: the loader-specific fluid ingredient type and the bucket volume.
package mezz.jei.api.helpers;

import mezz.jei.api.ingredients.IIngredientTypeWithSubtypes;

import net.minecraft.world.level.material.Fluid;

public interface IPlatformFluidHelper<T> {
    IIngredientTypeWithSubtypes<Fluid, T> getFluidIngredientType();

    long bucketVolume();
}
