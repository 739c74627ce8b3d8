// Stand-in for Minecraft's net.minecraft.world.item.crafting.StonecutterRecipe: a stonecutter recipe.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonObject;

import net.minecraft.util.GsonHelper;
import net.minecraft.world.item.ItemStack;

public class StonecutterRecipe extends SingleItemRecipe {
    public StonecutterRecipe(String group, Ingredient ingredient, ItemStack result) {
        super(RecipeType.STONECUTTING, RecipeSerializer.STONECUTTER, group, ingredient, result);
    }

    /** Host side: {"ingredient", "result": {"id", "count"}, "group"}. */
    static StonecutterRecipe fromJson(JsonObject json) {
        return new StonecutterRecipe(GsonHelper.getAsString(json, "group", ""),
                Ingredient.fromJson(GsonHelper.getNonNull(json, "ingredient"), false),
                RecipeSerializer.resultFromJson(GsonHelper.getAsJsonObject(json, "result")));
    }
}
