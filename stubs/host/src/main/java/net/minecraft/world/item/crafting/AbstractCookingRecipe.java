// Stand-in for Minecraft's net.minecraft.world.item.crafting.AbstractCookingRecipe: one ingredient cooked into a
// result, with experience and cooking time (furnace, blast furnace, smoker, campfire).
package net.minecraft.world.item.crafting;

import com.google.gson.JsonObject;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractCookingRecipe implements Recipe<SingleRecipeInput> {
    protected final RecipeType<?> type;
    protected final CookingBookCategory category;
    protected final String group;
    protected final Ingredient ingredient;
    protected final ItemStack result;
    protected final float experience;
    protected final int cookingTime;

    protected AbstractCookingRecipe(RecipeType<?> type, String group, CookingBookCategory category, Ingredient ingredient,
            ItemStack result, float experience, int cookingTime) {
        this.type = type;
        this.group = group;
        this.category = category;
        this.ingredient = ingredient;
        this.result = result;
        this.experience = experience;
        this.cookingTime = cookingTime;
    }

    @Override
    public NonNullList<Ingredient> getIngredients() {
        NonNullList<Ingredient> ingredients = NonNullList.create();
        ingredients.add(ingredient);
        return ingredients;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return result;
    }

    public float getExperience() {
        return experience;
    }

    public int getCookingTime() {
        return cookingTime;
    }

    public CookingBookCategory category() {
        return category;
    }

    @Override
    public String getGroup() {
        return group;
    }

    @Override
    public RecipeType<?> getType() {
        return type;
    }

    /** Builds a cooking recipe of one kind from its parts. */
    public interface Factory<T extends AbstractCookingRecipe> {
        T create(String group, CookingBookCategory category, Ingredient ingredient, ItemStack result, float experience,
                int cookingTime);
    }

    /** Host side: {"ingredient", "result": {"id"}, "experience", "cookingtime", "group", "category"}. */
    static <T extends AbstractCookingRecipe> T fromJson(JsonObject json, int defaultCookingTime, Factory<T> factory) {
        // This stub reads cooking recipes from JSON with GsonHelper, where Minecraft decodes them
        // through a codec instead.
        return factory.create(GsonHelper.getAsString(json, "group", ""),
                CookingBookCategory.byName(GsonHelper.getAsString(json, "category", "misc")),
                Ingredient.fromJson(GsonHelper.getNonNull(json, "ingredient"), false),
                RecipeSerializer.resultFromJson(GsonHelper.getAsJsonObject(json, "result")),
                GsonHelper.getAsFloat(json, "experience", 0.0F),
                GsonHelper.getAsInt(json, "cookingtime", defaultCookingTime));
    }
}
