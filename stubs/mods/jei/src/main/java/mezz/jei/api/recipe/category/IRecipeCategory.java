// Stand-in for JEI's IRecipeCategory: one page of recipes in JEI, named by its recipe type.
package mezz.jei.api.recipe.category;

import mezz.jei.api.recipe.RecipeType;

public interface IRecipeCategory<T> {
    RecipeType<T> getRecipeType();
}
