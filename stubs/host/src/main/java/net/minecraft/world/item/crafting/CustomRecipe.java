// Stand-in for Minecraft's net.minecraft.world.item.crafting.CustomRecipe: a special crafting recipe (dyeing, book
// cloning, ...) whose result depends on the inputs; it has no fixed ingredients or result.
package net.minecraft.world.item.crafting;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;

public class CustomRecipe implements CraftingRecipe {
    private final CraftingBookCategory category;
    private final RecipeSerializer<?> serializer;

    public CustomRecipe(CraftingBookCategory category, RecipeSerializer<?> serializer) {
        this.category = category;
        this.serializer = serializer;
    }

    @Override
    public boolean isSpecial() {
        return true;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return ItemStack.EMPTY;
    }

    @Override
    public CraftingBookCategory category() {
        return category;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return serializer;
    }
}
