// Stand-in for JEI's IRecipeCategoryRegistration: each recipe category is registered once, by its uid.
package mezz.jei.api.registration;

import mezz.jei.api.recipe.category.IRecipeCategory;

public interface IRecipeCategoryRegistration {
    void addRecipeCategories(IRecipeCategory<?>... recipeCategories);
}
