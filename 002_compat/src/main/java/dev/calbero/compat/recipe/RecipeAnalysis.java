/*
 * Result of one RecipeAnalyzer run. The constructor stores unmodifiable copies of the lists,
 * including each inner cycle list, so later changes to the caller's lists do not show through.
 */
package dev.calbero.compat.recipe;

import java.util.List;

public record RecipeAnalysis(
        List<RecipeConflict> conflicts,
        List<List<String>> dependencyCycles,
        List<String> directDuplicationRisks,
        String stateHash
) {
    public RecipeAnalysis {
        conflicts = List.copyOf(conflicts);
        dependencyCycles = dependencyCycles.stream().map(List::copyOf).toList();
        directDuplicationRisks = List.copyOf(directDuplicationRisks);
    }
}
