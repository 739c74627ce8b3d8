/*
 * Loads manual compatibility rules from the .json files in one directory, reporting bad
 * directories, files or entries as diagnostics instead of throwing. load creates the directory if
 * needed, passes each file to read in path order, then sorts every accepted rule and returns an
 * unmodifiable list. A file may hold a single JSON object or an array of them. Each accepted rule
 * has its action trimmed and lowercased, its null optional fields replaced by empty strings, and
 * its source set to the file name.
 */
package dev.calbero.compat.rules;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.calbero.compat.diagnostics.DiagnosticIssue;
import dev.calbero.compat.diagnostics.DiagnosticManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;

public final class RuleLoader {
    private static final Gson GSON = new Gson();
    /**
     * Actions are matched after trimming and lowercasing, so " Remove " is accepted as "remove".
     */
    private static final Set<String> ACTIONS = Set.of(
            "keep", "remove", "replace", "add", "redirect", "tag_replace", "ignore_conflict",
            "manual_recipe", "disable_adapter");

    public List<CompatibilityRule> load(Path directory, DiagnosticManager diagnostics) {
        try {
            // Creating the directory first means a first run finds an empty folder and returns an
            // empty list instead of failing on Files.list.
            Files.createDirectories(directory);
            List<CompatibilityRule> result = new ArrayList<>();
            try (Stream<Path> files = Files.list(directory)) {
                // The suffix check is case-sensitive, so "RULES.JSON" is skipped. Sorting by path
                // gives the same read order on every run.
                for (Path file : files.filter(path -> path.getFileName().toString().endsWith(".json"))
                        .sorted(Comparator.comparing(Path::toString)).toList()) {
                    read(file, result, diagnostics);
                }
            }
            // List.sort is stable, so rules with the same source file and target keep the order in
            // which they appear in that file.
            result.sort(Comparator.comparing(CompatibilityRule::source).thenComparing(CompatibilityRule::target));
            return List.copyOf(result);
        } catch (IOException exception) {
            diagnostics.reportException(DiagnosticIssue.Severity.ERROR, DiagnosticIssue.Category.CONFIGURATION,
                    "calbero_compat", "Failed to enumerate manual compatibility rules", directory.toString(), exception);
            return List.of();
        }
    }

    private void read(Path file, List<CompatibilityRule> output, DiagnosticManager diagnostics) {
        try {
            JsonElement root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
            // A top-level value that is neither an array nor an object, such as a bare string,
            // makes getAsJsonObject throw IllegalStateException. The RuntimeException catch below
            // handles it.
            JsonArray rules = root.isJsonArray() ? root.getAsJsonArray() : singleton(root.getAsJsonObject());
            for (JsonElement element : rules) {
                // An element that cannot bind to the record throws, which abandons the rest of
                // this file. Rules already added from earlier elements stay in the output.
                CompatibilityRule raw = GSON.fromJson(element, CompatibilityRule.class);
                String action = raw.action() == null ? "" : raw.action().trim().toLowerCase(Locale.ROOT);
                // An entry with an unknown action or a blank target is reported and skipped, and
                // the remaining entries in the file are still processed.
                if (!ACTIONS.contains(action) || raw.target() == null || raw.target().isBlank()) {
                    diagnostics.report(DiagnosticIssue.Severity.ERROR, DiagnosticIssue.Category.CONFIGURATION,
                            "calbero_compat", "Invalid manual compatibility rule", file.toString(),
                            "Each rule needs a supported action and a non-empty target.",
                            "Correct the JSON rule; it was not applied.", DiagnosticIssue.Safety.SAFE,
                            DiagnosticIssue.Confidence.HIGH, DiagnosticIssue.Validation.MANUAL_FIX_REQUIRED);
                    continue;
                }
                // The source is the bare file name rather than the full path, so the final sort
                // groups rules by file name.
                output.add(new CompatibilityRule(action, raw.target(), nullToEmpty(raw.value()),
                        nullToEmpty(raw.reason()), file.getFileName().toString(), nullToEmpty(raw.version())));
            }
        } catch (RuntimeException | IOException exception) {
            diagnostics.reportException(DiagnosticIssue.Severity.ERROR, DiagnosticIssue.Category.CONFIGURATION,
                    "calbero_compat", "Failed to parse manual compatibility rule", file.toString(), exception);
        }
    }

    private static JsonArray singleton(JsonObject object) {
        JsonArray array = new JsonArray();
        array.add(object);
        return array;
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
