// Stand-in for Minecraft's net.minecraft.world.item.crafting.ShapelessRecipe: a crafting recipe whose ingredients may
// lie anywhere in the grid.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.item.ItemStack;

/**
 * The game's ShapelessRecipe also checks whether the grid's items can be paired one to one with
 * these ingredients, and it builds the output. This class declares neither step.
 */
public class ShapelessRecipe implements CraftingRecipe {
    private final String group;
    private final CraftingBookCategory category;
    private final ItemStack result;
    private final NonNullList<Ingredient> ingredients;

    public ShapelessRecipe(String group, CraftingBookCategory category, ItemStack result, NonNullList<Ingredient> ingredients) {
        this.group = group;
        this.category = category;
        this.result = result;
        this.ingredients = ingredients;
    }

    @Override
    public NonNullList<Ingredient> getIngredients() {
        return ingredients;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return result;
    }

    @Override
    public String getGroup() {
        return group;
    }

    @Override
    public CraftingBookCategory category() {
        return category;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return RecipeSerializer.SHAPELESS_RECIPE;
    }

    /** Host side: {"ingredients": [1..9 ingredients], "result": {...}, "group", "category"}. */
    static ShapelessRecipe fromJson(JsonObject json) {
        NonNullList<Ingredient> ingredients = NonNullList.create();
        for (JsonElement element : GsonHelper.getAsJsonArray(json, "ingredients")) {
            ingredients.add(Ingredient.fromJson(element, false));
        }
        if (ingredients.isEmpty()) {
            throw new JsonSyntaxException("No ingredients for shapeless recipe");
        }
        if (ingredients.size() > 9) {
            throw new JsonSyntaxException("Too many ingredients for shapeless recipe. The maximum is: 9");
        }
        return new ShapelessRecipe(GsonHelper.getAsString(json, "group", ""),
                CraftingBookCategory.byName(GsonHelper.getAsString(json, "category", "misc")),
                RecipeSerializer.resultFromJson(GsonHelper.getAsJsonObject(json, "result")), ingredients);
    }
}
