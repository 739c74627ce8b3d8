/*
 * Converts every recipe held by a RecipeManager into a RecipeDescriptor keyed by recipe id. For
 * each recipe it resolves registry ids for the type, serializer, ingredient items and result, and
 * records each ingredient slot as a sorted list of item ids. It then builds a normalized input
 * signature through RecipeSignature.normalize. A recipe counts as analyzable only if its
 * serializer is in a fixed allow list, it has ingredients, it has no custom ingredient and its
 * result resolves.
 */
package dev.calbero.compat.recipe;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;

public final class RecipeScanner {
    /**
     * Only these serializer ids count as fully analyzable. Any other serializer, including one
     * recorded by class name, makes the recipe non-analyzable.
     */
    private static final Set<String> FULLY_ANALYZABLE_SERIALIZERS = Set.of(
            "minecraft:crafting_shaped",
            "minecraft:crafting_shapeless",
            "minecraft:smelting",
            "minecraft:blasting",
            "minecraft:smoking",
            "minecraft:campfire_cooking",
            "minecraft:smithing_transform",
            "minecraft:smithing_trim"
    );

    public Map<String, RecipeDescriptor> scan(RecipeManager manager, HolderLookup.Provider registries) {
        Map<String, RecipeDescriptor> result = new LinkedHashMap<>();
        // Recipes are described in id order; if two holders share an id, the later one replaces
        // the earlier in the map.
        manager.getRecipes().stream()
                .sorted(Comparator.comparing(holder -> holder.id().toString()))
                .map(holder -> describe(holder, registries))
                .forEach(descriptor -> result.put(descriptor.id(), descriptor));
        // Map.copyOf returns an unmodifiable map with no defined iteration order, so the id sort
        // above is not kept; consumers that need a fixed order must sort by id, as RecipeAnalyzer
        // does on entry.
        return Map.copyOf(result);
    }

    private RecipeDescriptor describe(RecipeHolder<?> holder, HolderLookup.Provider registries) {
        Recipe<?> recipe = holder.value();
        ResourceLocation typeId = BuiltInRegistries.RECIPE_TYPE.getKey(recipe.getType());
        ResourceLocation serializerId = BuiltInRegistries.RECIPE_SERIALIZER.getKey(recipe.getSerializer());
        // Unregistered types and serializers fall back to toString and the class name, so a
        // descriptor is always built; a class-name serializer never matches the allow list.
        String type = typeId == null ? recipe.getType().toString() : typeId.toString();
        String serializer = serializerId == null ? recipe.getSerializer().getClass().getName() : serializerId.toString();
        boolean shaped = recipe instanceof ShapedRecipe;
        boolean unordered = recipe instanceof ShapelessRecipe;
        NonNullList<Ingredient> ingredients = recipe.getIngredients();
        List<List<String>> inputs = new ArrayList<>(ingredients.size());
        boolean incomplete = false;
        boolean hasCustomIngredient = false;
        for (Ingredient ingredient : ingredients) {
            // Blank slots set neither flag. A custom ingredient makes the recipe non-analyzable,
            // while a plain ingredient with no items, such as a tag that resolved to nothing,
            // marks the recipe incomplete.
            hasCustomIngredient |= !ingredient.isEmpty() && ingredient.isCustom();
            incomplete |= !ingredient.isEmpty() && !ingredient.isCustom() && ingredient.hasNoItems();
            List<String> alternatives = new ArrayList<>();
            for (ItemStack item : ingredient.getItems()) {
                ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(item.getItem());
                // Empty stacks (air included) are skipped rather than recorded as "minecraft:air".
                if (itemId != null && !item.isEmpty()) {
                    alternatives.add(itemId.toString());
                }
            }
            // A blank slot stays in inputs as an empty list, which keeps slot positions intact for
            // positional signatures.
            inputs.add(alternatives.stream().distinct().sorted().toList());
        }
        ItemStack output = recipe.getResultItem(registries);
        ResourceLocation outputId = output.isEmpty() ? null : BuiltInRegistries.ITEM.getKey(output.getItem());
        String signatureType = type;
        if (recipe instanceof ShapedRecipe shapedRecipe) {
            // Width and height go into the type part, so a 2x2 and a 3x3 shape with the same
            // flattened ingredients get different signatures, for example "minecraft:crafting#2x2"
            // versus "minecraft:crafting#3x3".
            signatureType = signatureType + "#" + shapedRecipe.getWidth() + "x" + shapedRecipe.getHeight();
        }
        // Every recipe except ShapelessRecipe is normalized positionally, so smelting, smithing
        // and unknown recipe types keep their slot order.
        String normalized = RecipeSignature.normalize(signatureType, inputs, shaped || !unordered);
        // An empty result has no id, which blocks analysis; the descriptor then stores
        // minecraft:air as the output.
        boolean analyzable = FULLY_ANALYZABLE_SERIALIZERS.contains(serializer)
                && !hasCustomIngredient
                && !ingredients.isEmpty()
                && outputId != null;
        return new RecipeDescriptor(
                holder.id().toString(),
                holder.id().getNamespace(),
                type,
                serializer,
                shaped,
                inputs,
                normalized,
                outputId == null ? "minecraft:air" : outputId.toString(),
                output.getCount(),
                incomplete,
                analyzable
        );
    }
}
