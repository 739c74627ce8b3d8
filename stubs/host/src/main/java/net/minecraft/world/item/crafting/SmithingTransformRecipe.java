// Stand-in for Minecraft's net.minecraft.world.item.crafting.SmithingTransformRecipe: template + base + addition turn
// the base into the result (e.g. netherite upgrades).
package net.minecraft.world.item.crafting;

import com.google.gson.JsonObject;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.item.ItemStack;

public class SmithingTransformRecipe implements SmithingRecipe {
    final Ingredient template;
    final Ingredient base;
    final Ingredient addition;
    final ItemStack result;

    public SmithingTransformRecipe(Ingredient template, Ingredient base, Ingredient addition, ItemStack result) {
        this.template = template;
        this.base = base;
        this.addition = addition;
        this.result = result;
    }

    /** The three inputs: template, base, addition. */
    @Override
    public NonNullList<Ingredient> getIngredients() {
        return NonNullList.of(Ingredient.EMPTY, template, base, addition);
    }

    /**
     * When crafting, the game copies the base item's data, such as its enchantments, onto a new
     * result stack. This stub has no crafting step and only hands back the stored result.
     */
    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return result;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return RecipeSerializer.SMITHING_TRANSFORM;
    }

    /** Host side: {"template", "base", "addition", "result": {"id", "count"}}. */
    static SmithingTransformRecipe fromJson(JsonObject json) {
        return new SmithingTransformRecipe(Ingredient.fromJson(GsonHelper.getNonNull(json, "template"), true),
                Ingredient.fromJson(GsonHelper.getNonNull(json, "base"), true),
                Ingredient.fromJson(GsonHelper.getNonNull(json, "addition"), true),
                RecipeSerializer.resultFromJson(GsonHelper.getAsJsonObject(json, "result")));
    }
}
