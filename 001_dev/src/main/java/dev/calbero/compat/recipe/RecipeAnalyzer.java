/*
 * Runs static checks over a set of recipe descriptors and bundles the results with a content hash.
 * analyze sorts the recipes by id once and passes that list through conflict grouping, a
 * self-multiplication check and a cycle search over an output-to-input graph. It then reports
 * incomplete recipes and recipe types that are only partially analyzable. Each check reports its
 * findings to the shared DiagnosticManager as it runs and also returns them, so the RecipeAnalysis
 * and the diagnostic log list the same issues. Only descriptors flagged analyzable take part in
 * the three structural checks.
 */
package dev.calbero.compat.recipe;

import dev.calbero.compat.diagnostics.DiagnosticIssue;
import dev.calbero.compat.diagnostics.DiagnosticManager;
import dev.calbero.compat.util.StableHash;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public final class RecipeAnalyzer {
    private RecipeAnalyzer() {}

    /**
     * Treats Polymorph as absent, so every detected conflict is reported as an ERROR that needs a
     * manual fix.
     */
    public static RecipeAnalysis analyze(Collection<RecipeDescriptor> recipes, DiagnosticManager diagnostics) {
        return analyze(recipes, diagnostics, false);
    }

    public static RecipeAnalysis analyze(
            Collection<RecipeDescriptor> recipes, DiagnosticManager diagnostics, boolean polymorphLoaded
    ) {
        // Sorting by id first makes diagnostic order and conflict grouping order independent of
        // the caller's collection order.
        List<RecipeDescriptor> ordered = recipes.stream().sorted(Comparator.comparing(RecipeDescriptor::id)).toList();
        List<RecipeConflict> conflicts = detectConflicts(ordered, diagnostics, polymorphLoaded);
        List<String> directDuplicationRisks = detectDirectDuplicationRisks(ordered, diagnostics);
        List<List<String>> cycles = detectDependencyCycles(ordered, diagnostics);
        Set<String> partiallyAnalyzableTypes = new TreeSet<>();
        for (RecipeDescriptor recipe : ordered) {
            // Incomplete recipes are reported whether or not they are analyzable, with one ERROR
            // per recipe.
            if (recipe.incomplete()) {
                diagnostics.report(DiagnosticIssue.Severity.ERROR, DiagnosticIssue.Category.TAG, recipe.sourceMod(),
                        "Recipe contains an empty or unresolved ingredient", recipe.id(),
                        "At least one ingredient resolves to no usable item.",
                        "Repair the source tag or provide an explicit version-bound manual rule.",
                        DiagnosticIssue.Safety.UNSAFE, DiagnosticIssue.Confidence.HIGH,
                        DiagnosticIssue.Validation.MANUAL_FIX_REQUIRED);
            }
            // The TreeSet merges many unanalyzable recipes of one type into a single entry, so the
            // loop below emits one warning per type, in alphabetical order.
            if (!recipe.analyzable()) {
                partiallyAnalyzableTypes.add(recipe.type());
            }
        }
        for (String type : partiallyAnalyzableTypes) {
            diagnostics.report(DiagnosticIssue.Severity.WARNING, DiagnosticIssue.Category.RECIPE, "multiple",
                    "Recipe type is only partially analyzable", type,
                    "The generic Recipe API does not expose every execution parameter or this recipe has no canonical inputs.",
                    "Add a version-bound CompatibilityAdapter before enabling conflict or duplication transformations.",
                    DiagnosticIssue.Safety.UNSAFE, DiagnosticIssue.Confidence.HIGH,
                    DiagnosticIssue.Validation.PARTIALLY_VERIFIED);
        }
        // stateHash sorts again by id and covers every recipe, including unanalyzable ones.
        return new RecipeAnalysis(conflicts, cycles, directDuplicationRisks, stateHash(ordered));
    }

    /**
     * Groups analyzable recipes by canonical input signature and flags each group whose members
     * yield more than one distinct output-and-count pair.
     */
    private static List<RecipeConflict> detectConflicts(
            List<RecipeDescriptor> recipes, DiagnosticManager diagnostics, boolean polymorphLoaded
    ) {
        Map<String, List<RecipeDescriptor>> groups = new LinkedHashMap<>();
        // The LinkedHashMap keeps groups in the order of their first member's id, which is also
        // the order in which their diagnostics are reported.
        recipes.stream().filter(RecipeDescriptor::analyzable)
                .forEach(recipe -> groups.computeIfAbsent(recipe.inputSignature(), ignored -> new ArrayList<>()).add(recipe));
        List<RecipeConflict> conflicts = new ArrayList<>();
        for (var entry : groups.entrySet()) {
            List<RecipeDescriptor> group = entry.getValue();
            Set<String> outputs = new LinkedHashSet<>();
            // Item and count form one key. Two recipes yielding the same item in counts 1 and 2
            // give two entries and conflict, while recipes yielding the same item and count merge
            // into one entry and do not.
            group.forEach(recipe -> outputs.add(recipe.output() + " x" + recipe.outputCount()));
            // A lone recipe, or a group whose members all give identical results, is not a
            // conflict.
            if (group.size() < 2 || outputs.size() < 2) {
                continue;
            }
            List<String> ids = group.stream().map(RecipeDescriptor::id).sorted().toList();
            List<String> sortedOutputs = outputs.stream().sorted().toList();
            // The id is hashed from the signature plus the sorted member ids. The same set of
            // recipes therefore gets the same id on every run, and adding or removing a member
            // changes it.
            String stableId = "conflict-" + StableHash.shortHash(entry.getKey() + "\n" + String.join("\n", ids));
            // Polymorph only counts when every member has type minecraft:crafting. A single recipe
            // of another type keeps the group an ERROR.
            boolean runtimeResolved = polymorphLoaded
                    && group.stream().allMatch(recipe -> recipe.type().equals("minecraft:crafting"));
            conflicts.add(new RecipeConflict(stableId, entry.getKey(), ids, sortedOutputs,
                    runtimeResolved ? "POLYMORPH AVAILABLE - IN-GAME CHECK REQUIRED" : "MANUAL FIX REQUIRED",
                    runtimeResolved
                            ? "Polymorph is installed; its result selector must be checked for the actual crafting screen."
                            : "The same executable input selects different outputs; registration order is not a safe solution."));
            // Severity, safety and validation all switch together on runtimeResolved, so a
            // Polymorph-covered group is logged as SAFE INFO and any other group as RISKY ERROR.
            diagnostics.report(runtimeResolved ? DiagnosticIssue.Severity.INFO : DiagnosticIssue.Severity.ERROR,
                    DiagnosticIssue.Category.RECIPE, commonNamespace(group),
                    runtimeResolved
                            ? "Ambiguous crafting input has an installed Polymorph selector candidate"
                            : "Ambiguous executable recipe input with different outputs",
                    String.join(",", ids),
                    runtimeResolved
                            ? "Mod presence alone does not verify every modded crafting screen or player interaction."
                            : "The RecipeManager can choose only one result for this input context.",
                    runtimeResolved
                            ? "Test every relevant crafting screen and keep Polymorph installed; no recipe was removed."
                            : "Add a minimal, explicit rule or a machine-specific adapter; no heuristic mutation was applied.",
                    runtimeResolved ? DiagnosticIssue.Safety.SAFE : DiagnosticIssue.Safety.RISKY,
                    DiagnosticIssue.Confidence.HIGH,
                    runtimeResolved
                            ? DiagnosticIssue.Validation.PARTIALLY_VERIFIED
                            : DiagnosticIssue.Validation.MANUAL_FIX_REQUIRED);
        }
        // Only the returned list is sorted by stableId. Diagnostics were already emitted in
        // grouping order.
        conflicts.sort(Comparator.comparing(RecipeConflict::stableId));
        return conflicts;
    }

    /**
     * Flags recipes whose every real ingredient is the recipe's own output and which return more
     * items than they consume.
     */
    private static List<String> detectDirectDuplicationRisks(
            List<RecipeDescriptor> recipes, DiagnosticManager diagnostics
    ) {
        List<String> risks = new ArrayList<>();
        for (RecipeDescriptor recipe : recipes) {
            if (!recipe.analyzable()) {
                continue;
            }
            // Empty inputs are blank slots. Dropping them keeps them from counting as consumed
            // items or failing the allMatch below.
            List<List<String>> nonEmptyInputs = recipe.inputs().stream().filter(input -> !input.isEmpty()).toList();
            // Each remaining slot must accept exactly one item, the output itself. A slot that
            // also accepts any other item rules the recipe out.
            boolean onlyConsumesOwnOutput = !nonEmptyInputs.isEmpty()
                    && nonEmptyInputs.stream().allMatch(input -> input.size() == 1 && input.getFirst().equals(recipe.output()));
            // Example: output a:x with count 4 and inputs [[a:x],[a:x],[],[]] gives two real
            // slots, and 4 > 2 flags it. The same recipe with count 2 is not flagged.
            if (onlyConsumesOwnOutput && recipe.outputCount() > nonEmptyInputs.size()) {
                risks.add(recipe.id());
                diagnostics.report(DiagnosticIssue.Severity.CRITICAL, DiagnosticIssue.Category.RECIPE, recipe.sourceMod(),
                        "Potential direct resource multiplication loop", recipe.id(),
                        "The output is also an accepted input and the result count is greater than one.",
                        "Audit component-sensitive inputs and disable or replace this recipe explicitly if confirmed.",
                        DiagnosticIssue.Safety.UNSAFE, DiagnosticIssue.Confidence.MEDIUM,
                        DiagnosticIssue.Validation.MANUAL_FIX_REQUIRED);
            }
        }
        // Returns an unmodifiable list.
        return List.copyOf(risks);
    }

    private static List<List<String>> detectDependencyCycles(
            List<RecipeDescriptor> recipes, DiagnosticManager diagnostics
    ) {
        // Maps each output item id to the item ids it strictly requires.
        Map<String, Set<String>> graph = new HashMap<>();
        for (RecipeDescriptor recipe : recipes) {
            if (!recipe.analyzable()) {
                continue;
            }
            // Several recipes with the same output merge their dependencies into one set.
            Set<String> dependencies = graph.computeIfAbsent(recipe.output(), ignored -> new HashSet<>());
            for (List<String> alternatives : recipe.inputs()) {
                // Only single-alternative slots count as hard dependencies. Multi-item slots,
                // blank slots and slots holding the output itself are skipped, so a node never
                // depends on itself.
                if (alternatives.size() == 1 && !alternatives.getFirst().equals(recipe.output())) {
                    dependencies.add(alternatives.getFirst());
                }
            }
        }
        List<List<String>> cycles = new ArrayList<>();
        Set<String> visited = new HashSet<>();
        Set<String> active = new HashSet<>();
        Deque<String> path = new ArrayDeque<>();
        // Roots are visited in sorted order for stable results. visited is shared, so each node is
        // expanded at most once across all roots.
        for (String node : graph.keySet().stream().sorted().toList()) {
            findCycles(node, graph, visited, active, path, cycles);
        }
        // Sorting members merges rotations of one cycle found from different starting points. The
        // arrow-joined subject below therefore follows alphabetical order, not conversion order.
        List<List<String>> distinct = cycles.stream().map(candidate -> candidate.stream().sorted().toList())
                .distinct().toList();
        for (List<String> cycle : distinct) {
            diagnostics.report(DiagnosticIssue.Severity.WARNING, DiagnosticIssue.Category.RECIPE, "multiple",
                    "Recipe conversion cycle candidate (not proof of unreachable production)",
                    String.join(" -> ", cycle),
                    "An item conversion cycle exists; alternative recipes, loot, trades and world generation may supply its inputs.",
                    "Verify loot, world generation, trades, seeds and machine-side external sources before changing recipes.",
                    DiagnosticIssue.Safety.UNSAFE, DiagnosticIssue.Confidence.LOW,
                    DiagnosticIssue.Validation.PARTIALLY_VERIFIED);
        }
        return distinct;
    }

    /**
     * Depth-first search: active holds the nodes on the current recursion stack, and path holds
     * the same nodes with the most recently entered at its head.
     */
    private static void findCycles(
            String node,
            Map<String, Set<String>> graph,
            Set<String> visited,
            Set<String> active,
            Deque<String> path,
            List<List<String>> cycles
    ) {
        // Reaching an active node closes a cycle. The path is read from the head back to that
        // node. Example: after entering A, B, C, where C depends on A, iteration yields C, B, A,
        // and the cycle is [C, B, A].
        if (active.contains(node)) {
            List<String> cycle = new ArrayList<>();
            for (String entry : path) {
                cycle.add(entry);
                if (entry.equals(node) && cycle.size() > 1) {
                    break;
                }
            }
            if (cycle.size() > 1) {
                cycles.add(cycle);
            }
            return;
        }
        // The active check comes first so back edges are still recorded. This check stops
        // re-expanding nodes reached earlier by any root.
        if (!visited.add(node)) {
            return;
        }
        active.add(node);
        // The push here and the pop after the loop keep path and active in step with the recursion
        // stack.
        path.addFirst(node);
        for (String dependency : graph.getOrDefault(node, Set.of()).stream().sorted().toList()) {
            // A dependency that no analyzable recipe produces has no entry and is treated as a
            // leaf.
            if (graph.containsKey(dependency)) {
                findCycles(dependency, graph, visited, active, path, cycles);
            }
        }
        path.removeFirst();
        active.remove(node);
    }

    /**
     * Hashes id, input signature, output and count per recipe, tab-separated and
     * newline-terminated, in id order, as 64 lowercase hex characters. Ingredient lists are not
     * hashed, so RecipeDescriptor.compact leaves the hash unchanged.
     */
    public static String stateHash(Collection<RecipeDescriptor> recipes) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            recipes.stream().sorted(Comparator.comparing(RecipeDescriptor::id)).forEach(recipe -> {
                update(digest, recipe.id());
                update(digest, "\t");
                update(digest, recipe.inputSignature());
                update(digest, "\t");
                update(digest, recipe.output());
                update(digest, "\t");
                update(digest, Integer.toString(recipe.outputCount()));
                update(digest, "\n");
            });
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }

    private static void update(MessageDigest digest, String value) {
        // An explicit UTF-8 encoding keeps the hash independent of the platform's default charset.
        digest.update(value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * getFirst throws on an empty list. detectConflicts only calls this with groups of at least
     * two. Returns "multiple" when members come from different source mods.
     */
    private static String commonNamespace(List<RecipeDescriptor> recipes) {
        String first = recipes.getFirst().sourceMod();
        return recipes.stream().allMatch(recipe -> recipe.sourceMod().equals(first)) ? first : "multiple";
    }
}
