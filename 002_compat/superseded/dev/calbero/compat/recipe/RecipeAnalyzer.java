/*
 * Audits scanned recipe descriptors and reports problems to a DiagnosticManager. analyze sorts the
 * recipes by id, then runs three checks over the analyzable ones. The first finds input signatures
 * shared by recipes with different outputs. The second finds recipes whose only inputs are their
 * own output but which yield more than they consume. The third finds item conversion cycles by
 * depth-first search over an output-to-input graph. It also reports incomplete recipes and
 * non-analyzable recipe types, then bundles the results with a state hash into a RecipeAnalysis;
 * every step reads the id-sorted list.
 */
package dev.calbero.compat.recipe;

import dev.calbero.compat.diagnostics.DiagnosticIssue;
import dev.calbero.compat.diagnostics.DiagnosticManager;
import dev.calbero.compat.util.StableHash;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public final class RecipeAnalyzer {
    private RecipeAnalyzer() {
    }

    public static RecipeAnalysis analyze(
            Collection<RecipeDescriptor> recipes,
            DiagnosticManager diagnostics
    ) {
        // Defaults polymorphLoaded to false, so no conflict counts as runtime-resolved and each
        // one gets the manual-fix status and an ERROR report.
        return analyze(recipes, diagnostics, false);
    }

    public static RecipeAnalysis analyze(
            Collection<RecipeDescriptor> recipes,
            DiagnosticManager diagnostics,
            boolean polymorphLoaded
    ) {
        // Sorting by id before any check fixes the order of groups, diagnostics and recipe lists
        // regardless of the order of the caller's collection.
        List<RecipeDescriptor> ordered = recipes.stream().sorted(Comparator.comparing(RecipeDescriptor::id)).toList();
        List<RecipeConflict> conflicts = detectConflicts(ordered, diagnostics, polymorphLoaded);
        List<String> directDuplicationRisks = detectDirectDuplicationRisks(ordered, diagnostics);
        List<List<String>> cycles = detectDependencyCycles(ordered, diagnostics);

        // The TreeSet removes duplicate types and orders them, so each non-analyzable type gets
        // exactly one warning, issued alphabetically, however many recipes share it.
        Set<String> partiallyAnalyzableTypes = new TreeSet<>();
        for (RecipeDescriptor recipe : ordered) {
            // Checked on every recipe, not only analyzable ones, so an unresolved ingredient is
            // still reported for a recipe the three checks above skip.
            if (recipe.incomplete()) {
                diagnostics.report(DiagnosticIssue.Severity.ERROR, DiagnosticIssue.Category.TAG,
                        recipe.sourceMod(), "Recipe contains an empty or unresolved ingredient",
                        recipe.id(), "At least one ingredient resolves to no usable item.",
                        "Repair the source tag or provide an explicit version-bound manual rule.",
                        DiagnosticIssue.Safety.UNSAFE, DiagnosticIssue.Confidence.HIGH,
                        DiagnosticIssue.Validation.MANUAL_FIX_REQUIRED);
            }
            if (!recipe.analyzable()) {
                partiallyAnalyzableTypes.add(recipe.type());
            }
        }
        for (String type : partiallyAnalyzableTypes) {
            diagnostics.report(DiagnosticIssue.Severity.WARNING, DiagnosticIssue.Category.RECIPE,
                    "multiple", "Recipe type is only partially analyzable", type,
                    "The generic Recipe API does not expose every execution parameter or this recipe has no canonical inputs.",
                    "Add a version-bound CompatibilityAdapter before enabling conflict or duplication transformations.",
                    DiagnosticIssue.Safety.UNSAFE, DiagnosticIssue.Confidence.HIGH,
                    DiagnosticIssue.Validation.PARTIALLY_VERIFIED);
        }
        // The hash covers all recipes, analyzable or not.
        return new RecipeAnalysis(conflicts, cycles, directDuplicationRisks, stateHash(ordered));
    }

    /**
     * Groups analyzable recipes by inputSignature and turns each group whose members disagree on
     * output into one RecipeConflict plus one diagnostic; the list is returned sorted by stable
     * id.
     */
    private static List<RecipeConflict> detectConflicts(
            List<RecipeDescriptor> recipes,
            DiagnosticManager diagnostics,
            boolean polymorphLoaded
    ) {
        Map<String, List<RecipeDescriptor>> groups = new LinkedHashMap<>();
        // The LinkedHashMap keeps groups in first-seen order of the id-sorted list, so diagnostics
        // are emitted in a repeatable order.
        recipes.stream().filter(RecipeDescriptor::analyzable)
                .forEach(recipe -> groups.computeIfAbsent(recipe.inputSignature(), ignored -> new ArrayList<>())
                        .add(recipe));
        List<RecipeConflict> conflicts = new ArrayList<>();
        for (var entry : groups.entrySet()) {
            List<RecipeDescriptor> group = entry.getValue();
            Set<String> outputs = new LinkedHashSet<>();
            // Output count is part of the compared string, so two recipes making the same item in
            // different amounts still conflict: "a:b x1" and "a:b x2" are two distinct entries.
            group.forEach(recipe -> outputs.add(recipe.output() + " x" + recipe.outputCount()));
            // Skips lone recipes and groups where every recipe yields the same item and count,
            // because identical results cannot select a different output.
            if (group.size() < 2 || outputs.size() < 2) {
                continue;
            }
            List<String> ids = group.stream().map(RecipeDescriptor::id).sorted().toList();
            List<String> sortedOutputs = outputs.stream().sorted().toList();
            // The id hashes the signature plus the sorted recipe ids, so it is the same on every
            // run for the same group and changes when a recipe joins or leaves the group.
            String stableId = "conflict-" + StableHash.shortHash(entry.getKey() + "\n" + String.join("\n", ids));
            // Counts as resolved only when Polymorph is loaded and every recipe in the group has
            // type minecraft:crafting; a single minecraft:smelting member keeps the group a manual
            // fix.
            boolean runtimeResolved = polymorphLoaded && group.stream()
                    .allMatch(recipe -> recipe.type().equals("minecraft:crafting"));
            conflicts.add(new RecipeConflict(stableId, entry.getKey(), ids, sortedOutputs,
                    runtimeResolved ? "POLYMORPH AVAILABLE - IN-GAME CHECK REQUIRED" : "MANUAL FIX REQUIRED",
                    runtimeResolved
                            ? "Polymorph is installed; its result selector must be checked for the actual crafting screen."
                            : "The same executable input selects different outputs; registration order is not a safe solution."));
            // Resolved groups are reported as INFO, SAFE and partially verified; all others as
            // ERROR, RISKY and requiring a manual fix.
            diagnostics.report(runtimeResolved ? DiagnosticIssue.Severity.INFO : DiagnosticIssue.Severity.ERROR,
                    DiagnosticIssue.Category.RECIPE,
                    commonNamespace(group), runtimeResolved
                            ? "Ambiguous crafting input has an installed Polymorph selector candidate"
                            : "Ambiguous executable recipe input with different outputs",
                    String.join(",", ids), runtimeResolved
                            ? "Mod presence alone does not verify every modded crafting screen or player interaction."
                            : "The RecipeManager can choose only one result for this input context.",
                    runtimeResolved
                            ? "Test every relevant crafting screen and keep Polymorph installed; no recipe was removed."
                            : "Add a minimal, explicit rule or a machine-specific adapter; no heuristic mutation was applied.",
                    runtimeResolved ? DiagnosticIssue.Safety.SAFE : DiagnosticIssue.Safety.RISKY,
                    DiagnosticIssue.Confidence.HIGH,
                    runtimeResolved ? DiagnosticIssue.Validation.PARTIALLY_VERIFIED
                            : DiagnosticIssue.Validation.MANUAL_FIX_REQUIRED);
        }
        // Sorting by stableId makes the returned order depend only on group content.
        conflicts.sort(Comparator.comparing(RecipeConflict::stableId));
        return conflicts;
    }

    /**
     * Flags analyzable recipes whose every non-empty slot accepts only the recipe's own output
     * item and whose output count exceeds the number of those slots. Example: one slot of x:ingot
     * producing 2 x:ingot is flagged (2 > 1); two such slots producing 2 is not (2 > 2 fails).
     */
    private static List<String> detectDirectDuplicationRisks(
            List<RecipeDescriptor> recipes,
            DiagnosticManager diagnostics
    ) {
        List<String> risks = new ArrayList<>();
        for (RecipeDescriptor recipe : recipes.stream().filter(RecipeDescriptor::analyzable).toList()) {
            // Empty slots are dropped so they neither count as consumed items nor fail the
            // all-match test.
            List<List<String>> nonEmptyInputs = recipe.inputs().stream().filter(input -> !input.isEmpty()).toList();
            // The non-empty guard matters because allMatch on an empty stream is true; without it
            // a recipe with no real inputs would count as consuming only its own output.
            boolean onlyConsumesOwnOutput = !nonEmptyInputs.isEmpty() && nonEmptyInputs.stream()
                    .allMatch(input -> input.size() == 1 && input.getFirst().equals(recipe.output()));
            if (onlyConsumesOwnOutput && recipe.outputCount() > nonEmptyInputs.size()) {
                risks.add(recipe.id());
                diagnostics.report(DiagnosticIssue.Severity.CRITICAL, DiagnosticIssue.Category.RECIPE,
                        recipe.sourceMod(), "Potential direct resource multiplication loop", recipe.id(),
                        "The output is also an accepted input and the result count is greater than one.",
                        "Audit component-sensitive inputs and disable or replace this recipe explicitly if confirmed.",
                        DiagnosticIssue.Safety.UNSAFE, DiagnosticIssue.Confidence.MEDIUM,
                        DiagnosticIssue.Validation.MANUAL_FIX_REQUIRED);
            }
        }
        return List.copyOf(risks);
    }

    /**
     * Builds a graph from each analyzable recipe's output item to the items it must consume,
     * searches it depth-first from every output in sorted order, and reports each distinct cycle
     * once as a low-confidence warning.
     */
    private static List<List<String>> detectDependencyCycles(
            List<RecipeDescriptor> recipes,
            DiagnosticManager diagnostics
    ) {
        Map<String, Set<String>> graph = new HashMap<>();
        for (RecipeDescriptor recipe : recipes.stream().filter(RecipeDescriptor::analyzable).toList()) {
            // Several recipes producing the same item share one dependency set, so that node's
            // edges are the union over all of them.
            Set<String> dependencies = graph.computeIfAbsent(recipe.output(), ignored -> new HashSet<>());
            for (List<String> alternatives : recipe.inputs()) {
                // Only slots with exactly one accepted item become edges; slots with alternatives
                // or no items are not hard dependencies, and own-output slots are excluded, so the
                // graph has no self-loops.
                if (alternatives.size() == 1 && !alternatives.getFirst().equals(recipe.output())) {
                    dependencies.add(alternatives.getFirst());
                }
            }
        }
        List<List<String>> cycles = new ArrayList<>();
        Set<String> visited = new HashSet<>();
        Set<String> active = new HashSet<>();
        Deque<String> path = new ArrayDeque<>();
        // Sorted start nodes make the traversal, and so the path that first discovers each cycle,
        // repeatable even though the graph is a HashMap.
        for (String node : graph.keySet().stream().sorted().toList()) {
            findCycles(node, graph, visited, active, path, cycles);
        }
        // Each cycle becomes its sorted member list, so one loop found from different entry points
        // collapses into a single entry; the loop's direction is not kept. Example: [B, A] becomes
        // [A, B].
        List<List<String>> distinct = cycles.stream().map(cycle -> cycle.stream().sorted().toList()).distinct().toList();
        for (List<String> cycle : distinct) {
            diagnostics.report(DiagnosticIssue.Severity.WARNING, DiagnosticIssue.Category.RECIPE,
                    "multiple", "Recipe conversion cycle candidate (not proof of unreachable production)",
                    String.join(" -> ", cycle),
                    "An item conversion cycle exists; alternative recipes, loot, trades and world generation may supply its inputs.",
                    "Verify loot, world generation, trades, seeds and machine-side external sources before changing recipes.",
                    DiagnosticIssue.Safety.UNSAFE, DiagnosticIssue.Confidence.LOW,
                    DiagnosticIssue.Validation.PARTIALLY_VERIFIED);
        }
        return distinct;
    }

    /**
     * Depth-first search. visited marks nodes already expanded, active holds the nodes on the
     * current recursion stack, and path holds the same nodes newest first. Reaching an active node
     * means a back edge, and the cycle is read off path.
     */
    private static void findCycles(
            String node,
            Map<String, Set<String>> graph,
            Set<String> visited,
            Set<String> active,
            Deque<String> path,
            List<List<String>> cycles
    ) {
        // Walks path from newest to oldest until it meets the node again. Example: A needs B and B
        // needs A; starting at A, path is [B, A] when A is reached again, so the cycle is [B, A].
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
        // The edges of each node are followed at most once across all start nodes, which keeps the
        // total work proportional to the graph size.
        if (!visited.add(node)) {
            return;
        }
        // active and path are pushed here and popped after the loop, so both always describe the
        // current recursion stack.
        active.add(node);
        path.addFirst(node);
        for (String dependency : graph.getOrDefault(node, Set.of()).stream().sorted().toList()) {
            // Items that no analyzable recipe produces have no outgoing edges and cannot close a
            // loop, so they are not entered.
            if (graph.containsKey(dependency)) {
                findCycles(dependency, graph, visited, active, path, cycles);
            }
        }
        path.removeFirst();
        active.remove(node);
    }

    /**
     * Builds one tab-separated line per recipe, holding id, input signature, output and count, in
     * id order, and hashes the text. The result therefore ignores collection order and differs
     * when any of those fields differ; sourceMod, type, serializer and the flags do not affect it.
     */
    public static String stateHash(Collection<RecipeDescriptor> recipes) {
        StringBuilder canonical = new StringBuilder();
        recipes.stream().sorted(Comparator.comparing(RecipeDescriptor::id))
                .forEach(recipe -> canonical.append(recipe.id()).append('\t')
                        .append(recipe.inputSignature()).append('\t')
                        .append(recipe.output()).append('\t')
                        .append(recipe.outputCount()).append('\n'));
        return StableHash.sha256(canonical.toString());
    }

    private static String commonNamespace(List<RecipeDescriptor> recipes) {
        // Returns the shared source mod, or "multiple" if any differ. It reads the first element,
        // so the list must be non-empty; this holds for conflict groups, which have at least two
        // members.
        String first = recipes.getFirst().sourceMod();
        return recipes.stream().allMatch(recipe -> recipe.sourceMod().equals(first)) ? first : "multiple";
    }
}
