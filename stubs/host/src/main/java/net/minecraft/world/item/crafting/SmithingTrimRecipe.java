// Stand-in for Minecraft's net.minecraft.world.item.crafting.SmithingTrimRecipe: template + armor + material put a trim
// on the armor; the result depends on the inputs, so the result shown is a plain iron chestplate.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonObject;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class SmithingTrimRecipe implements SmithingRecipe {
    final Ingredient template;
    final Ingredient base;
    final Ingredient addition;

    public SmithingTrimRecipe(Ingredient template, Ingredient base, Ingredient addition) {
        this.template = template;
        this.base = base;
        this.addition = addition;
    }

    @Override
    public NonNullList<Ingredient> getIngredients() {
        return NonNullList.of(Ingredient.EMPTY, template, base, addition);
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return new ItemStack(Items.IRON_CHESTPLATE);
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return RecipeSerializer.SMITHING_TRIM;
    }

    /** Host side: {"template", "base", "addition"}. */
    static SmithingTrimRecipe fromJson(JsonObject json) {
        return new SmithingTrimRecipe(Ingredient.fromJson(GsonHelper.getNonNull(json, "template"), true),
                Ingredient.fromJson(GsonHelper.getNonNull(json, "base"), true),
                Ingredient.fromJson(GsonHelper.getNonNull(json, "addition"), true));
    }
}
