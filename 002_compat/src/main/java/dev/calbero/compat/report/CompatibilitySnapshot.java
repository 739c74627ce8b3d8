/*
 * Holds the results of one compatibility scan as an immutable value. The compact constructor takes
 * unmodifiable copies of every collection component, and empty() builds a placeholder for the
 * state before any scan has run.
 */
package dev.calbero.compat.report;

import dev.calbero.compat.diagnostics.DiagnosticIssue;
import dev.calbero.compat.recipe.RecipeConflict;
import dev.calbero.compat.recipe.RecipeDescriptor;

import java.time.Instant;
import java.util.List;
import java.util.Map;

public record CompatibilitySnapshot(
        String generatedAt,
        String reason,
        String minecraftVersion,
        String neoForgeVersion,
        List<ModDescriptor> mods,
        Map<String, RecipeDescriptor> recipes,
        List<RecipeConflict> conflicts,
        List<List<String>> dependencyCycles,
        List<String> directDuplicationRisks,
        List<DiagnosticIssue> diagnostics,
        String stateHash,
        long scanDurationMillis,
        double averageMspt,
        String jeiStatus,
        int loadedManualRules
) {
    /**
     * List.copyOf and Map.copyOf throw NullPointerException on a null collection or a null element
     * or key, so callers must pass non-null, null-free collections.
     */
    public CompatibilitySnapshot {
        mods = List.copyOf(mods);
        recipes = Map.copyOf(recipes);
        conflicts = List.copyOf(conflicts);
        // Each inner cycle list is copied as well, so neither the outer list nor any cycle can be
        // changed through references the caller still holds.
        dependencyCycles = dependencyCycles.stream().map(List::copyOf).toList();
        directDuplicationRisks = List.copyOf(directDuplicationRisks);
        diagnostics = List.copyOf(diagnostics);
    }

    /**
     * The placeholder uses the epoch timestamp, "not-scanned" for both reason and state hash, and
     * zero for every count and measurement.
     */
    public static CompatibilitySnapshot empty() {
        return new CompatibilitySnapshot(Instant.EPOCH.toString(), "not-scanned", "1.21.1", "unknown",
                List.of(), Map.of(), List.of(), List.of(), List.of(), List.of(), "not-scanned", 0,
                0, "NOT TESTED", 0);
    }
}
