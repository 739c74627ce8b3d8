// Stand-in for Garnished's JEI plugin: loadCategories builds and registers its recipe categories, and
// registerCategories then registers the built list once more.
package net.dakotapride.garnished.registry.JEI;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.registration.IRecipeCategoryRegistration;

import net.minecraft.resources.ResourceLocation;

@JeiPlugin
public class GarnishedJEI implements IModPlugin {
    private final List<IRecipeCategory<?>> categories = new ArrayList<>();

    @Override
    public ResourceLocation getPluginUid() {
        return ResourceLocation.fromNamespaceAndPath("garnished", "jei_plugin");
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        loadCategories(registration);
        registration.addRecipeCategories(categories.toArray(IRecipeCategory[]::new));
    }

    private void loadCategories(IRecipeCategoryRegistration registration) {
        categories.clear();
        categories.add(new Category("cracking"));
        categories.add(new Category("freezing"));
        categories.add(new Category("sanding"));
        registration.addRecipeCategories(categories.toArray(IRecipeCategory[]::new));
    }

    /**
     * This record gives only a recipe type, while JEI's real IRecipeCategory also asks each
     * category for a title, an icon and its layout and drawing.
     */
    private record Category(RecipeType<Object> getRecipeType) implements IRecipeCategory<Object> {
        Category(String name) {
            this(RecipeType.create("garnished", name, Object.class));
        }
    }
}
