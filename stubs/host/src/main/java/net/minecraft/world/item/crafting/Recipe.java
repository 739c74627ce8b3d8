// Stand-in for Minecraft's net.minecraft.world.item.crafting.Recipe: one data-pack recipe (its inputs, result, type
// and the serializer that read it).
package net.minecraft.world.item.crafting;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public interface Recipe<T extends RecipeInput> {
    /** The stored result; callers copy it before changing it. */
    ItemStack getResultItem(HolderLookup.Provider registries);

    default NonNullList<Ingredient> getIngredients() {
        return NonNullList.create();
    }

    /** Special recipes (dyeing, cloning, ...) compute their result from the inputs. */
    default boolean isSpecial() {
        return false;
    }

    default String getGroup() {
        return "";
    }

    RecipeSerializer<?> getSerializer();

    RecipeType<?> getType();
}
