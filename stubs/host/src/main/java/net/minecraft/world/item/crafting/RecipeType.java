// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeType: the kind of station a recipe belongs to,
// registered by id.
package net.minecraft.world.item.crafting;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface RecipeType<T extends Recipe<?>> {
    RecipeType<CraftingRecipe> CRAFTING = register("crafting");
    RecipeType<SmeltingRecipe> SMELTING = register("smelting");
    RecipeType<BlastingRecipe> BLASTING = register("blasting");
    RecipeType<SmokingRecipe> SMOKING = register("smoking");
    RecipeType<CampfireCookingRecipe> CAMPFIRE_COOKING = register("campfire_cooking");
    RecipeType<StonecutterRecipe> STONECUTTING = register("stonecutting");
    RecipeType<SmithingRecipe> SMITHING = register("smithing");

    static <T extends Recipe<?>> RecipeType<T> register(String identifier) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(identifier);
        RecipeType<T> type = simple(id);
        BuiltInRegistries.RECIPE_TYPE.register(ResourceKey.create(Registries.RECIPE_TYPE, id), type);
        return type;
    }

    static <T extends Recipe<?>> RecipeType<T> simple(ResourceLocation id) {
        String name = id.toString();
        return new RecipeType<>() {
            @Override
            public String toString() {
                return name;
            }
        };
    }
}
