/*
 * Immutable snapshot of one recipe as RecipeScanner records it. The constructor rejects null
 * strings, copies each input slot into an unmodifiable list and clamps outputCount to zero or
 * more, so -3 becomes 0.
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
        Objects.requireNonNull(id);
        Objects.requireNonNull(sourceMod);
        Objects.requireNonNull(type);
        Objects.requireNonNull(serializer);
        inputs = inputs.stream().map(List::copyOf).toList();
        Objects.requireNonNull(inputSignature);
        Objects.requireNonNull(output);
        outputCount = Math.max(0, outputCount);
    }
}
