/*
 * One input signature whose recipes yield different outputs, with status and reason text;
 * recipeIds and outputs are held as unmodifiable copies.
 */
package dev.calbero.compat.recipe;

import java.util.List;

public record RecipeConflict(
        String stableId,
        String inputSignature,
        List<String> recipeIds,
        List<String> outputs,
        String status,
        String reason
) {
    public RecipeConflict {
        recipeIds = List.copyOf(recipeIds);
        outputs = List.copyOf(outputs);
    }
}
