/*
 * Holds an immutable snapshot of one recipe as RecipeAnalyzer sees it: identifiers, accepted item
 * ids per slot, a canonical input signature, the result item and count, and flags for
 * incompleteness and analyzability.
 */
package dev.calbero.compat.recipe;

import java.util.List;
import java.util.Objects;

public record RecipeDescriptor(
        String id,
        String sourceMod,
        String type,
        String serializer,
        boolean shaped,
        List<List<String>> inputs,
        String inputSignature,
        String output,
        int outputCount,
        boolean incomplete,
        boolean analyzable
) {
    public RecipeDescriptor {
        // inputs is streamed, so it must also be non-null. List.copyOf makes each slot
        // unmodifiable and rejects null item ids.
        Objects.requireNonNull(id);
        Objects.requireNonNull(sourceMod);
        Objects.requireNonNull(type);
        Objects.requireNonNull(serializer);
        inputs = inputs.stream().map(List::copyOf).toList();
        Objects.requireNonNull(inputSignature);
        Objects.requireNonNull(output);
        // Negative counts are clamped to 0.
        outputCount = Math.max(0, outputCount);
    }

    /// Возвращает копию без списка входов; канонический [#inputSignature] сохраняется.
    public RecipeDescriptor compact() {
        // Returns this when inputs are already empty. A compacted copy still contributes the same
        // stateHash, but RecipeAnalyzer finds no duplication risk or cycle dependency in it, since
        // both read inputs.
        return inputs.isEmpty()
                ? this
                : new RecipeDescriptor(
                        id, sourceMod, type, serializer, shaped, List.of(), inputSignature,
                        output,
                        outputCount,
                        incomplete,
                        analyzable
                );
    }
}
