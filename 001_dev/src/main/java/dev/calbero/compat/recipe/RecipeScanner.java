/*
 * Converts every recipe in a RecipeManager into a RecipeDescriptor keyed by recipe id. scan visits
 * recipes sorted by id and calls describe for each, with one shared string map so repeated ids and
 * signatures are stored once. describe resolves type and serializer keys, turns each ingredient
 * into sorted item ids, builds the input signature and decides whether the recipe is fully
 * analyzable.
 */
package dev.calbero.compat.recipe;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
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
     * Only recipes whose serializer id is in this set can be marked analyzable. Any other
     * serializer makes RecipeAnalyzer treat the recipe type as partially analyzable.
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
        Map<String, String> strings = new HashMap<>(); // локальное интернирование: одинаковые строки хранятся одним экземпляром
        manager.getRecipes().stream()
                .sorted(Comparator.comparing(holder -> holder.id().toString()))
                .map(holder -> describe(holder, registries, strings))
                .forEach(descriptor -> result.put(descriptor.id(), descriptor));
        // Map.copyOf returns an unmodifiable map with unspecified iteration order. RecipeAnalyzer
        // sorts by id itself.
        return Map.copyOf(result);
    }

    private RecipeDescriptor describe(
            RecipeHolder<?> holder,
            HolderLookup.Provider registries,
            Map<String, String> strings
    ) {
        Recipe<?> recipe = holder.value();
        ResourceLocation typeId = BuiltInRegistries.RECIPE_TYPE.getKey(recipe.getType());
        ResourceLocation serializerId = BuiltInRegistries.RECIPE_SERIALIZER.getKey(recipe.getSerializer());
        // Unregistered types fall back to toString and unregistered serializers to their class
        // name, so both strings are always non-null.
        String type = typeId == null ? recipe.getType().toString() : typeId.toString();
        String serializer = serializerId == null ? recipe.getSerializer().getClass().getName() : serializerId.toString();
        boolean shaped = recipe instanceof ShapedRecipe;
        // The ordered flag passed to normalize is false only for ShapelessRecipe. Cooking,
        // smithing and modded recipes are all treated as ordered.
        boolean unordered = recipe instanceof ShapelessRecipe;
        NonNullList<Ingredient> ingredients = recipe.getIngredients();
        List<List<String>> inputs = new ArrayList<>(ingredients.size());
        boolean incomplete = false;
        boolean hasCustomIngredient = false;
        for (Ingredient ingredient : ingredients) {
            // A custom ingredient makes the whole recipe unanalyzable and is never counted as
            // incomplete.
            hasCustomIngredient |= !ingredient.isEmpty() && ingredient.isCustom();
            // Incomplete means a non-empty, non-custom ingredient that resolves to no items.
            incomplete |= !ingredient.isEmpty() && !ingredient.isCustom() && ingredient.hasNoItems();
            List<String> alternatives = new ArrayList<>();
            for (ItemStack item : ingredient.getItems()) {
                ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(item.getItem());
                // Empty stacks and unregistered items are skipped. A slot can end up as an empty
                // list, which is kept so slot positions stay aligned.
                if (itemId != null && !item.isEmpty()) {
                    alternatives.add(canonical(strings, itemId.toString()));
                }
            }
            // Deduplicating and sorting make the alternatives independent of the order in which
            // the ingredient lists its items.
            inputs.add(alternatives.stream().distinct().sorted().toList());
        }
        ItemStack output = recipe.getResultItem(registries);
        // An empty result yields a null id, which is stored as minecraft:air and makes the recipe
        // unanalyzable.
        ResourceLocation outputId = output.isEmpty() ? null : BuiltInRegistries.ITEM.getKey(output.getItem());
        String signatureType = type;
        if (recipe instanceof ShapedRecipe shapedRecipe) {
            // Adding the grid size, e.g. minecraft:crafting#2x2, keeps identical ingredient lists
            // in different grid shapes from grouping together.
            signatureType = signatureType + "#" + shapedRecipe.getWidth() + "x" + shapedRecipe.getHeight();
        }
        String normalized = RecipeSignature.normalize(signatureType, inputs, shaped || !unordered);
        // Requires a listed serializer, no custom ingredient, at least one ingredient and a
        // registered result item.
        boolean analyzable = FULLY_ANALYZABLE_SERIALIZERS.contains(serializer)
                && !hasCustomIngredient
                && !ingredients.isEmpty()
                && outputId != null;
        return new RecipeDescriptor(
                canonical(strings, holder.id().toString()),
                canonical(strings, holder.id().getNamespace()),
                canonical(strings, type),
                canonical(strings, serializer),
                shaped,
                inputs,
                canonical(strings, normalized),
                canonical(strings, outputId == null ? "minecraft:air" : outputId.toString()),
                output.getCount(),
                incomplete,
                analyzable
        );
    }

    private static String canonical(Map<String, String> strings, String value) {
        // Returns the first instance stored for an equal string, so later equal strings reuse it.
        return strings.computeIfAbsent(value, ignored -> value);
    }
}
