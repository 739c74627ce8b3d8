package dev.calbero.compat.recipe;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class RecipeSignature {
    private RecipeSignature() {
    }

    /**
     * Shaped crafting is positional. Shapeless recipes are order-independent.
     * Ingredient alternatives are treated as one executable slot and sorted.
     */
    public static String normalize(String type, List<List<String>> rawInputs, boolean shaped) {
        // Example: inputs [[b,a],[c]] unordered give "a|b;c", so "t:unordered:a|b;c". Empty slots
        // become "", which keeps shaped positions as ";;".
        List<String> ingredients = new ArrayList<>();
        for (List<String> rawAlternatives : rawInputs) {
            List<String> alternatives = rawAlternatives.stream().distinct().sorted().toList();
            ingredients.add(String.join("|", alternatives));
        }
        if (!shaped) {
            // Sorting whole slots makes shapeless ingredient order irrelevant.
            ingredients.sort(Comparator.naturalOrder());
        }
        return type + ":" + (shaped ? "shaped" : "unordered") + ":" + String.join(";", ingredients);
    }
}
