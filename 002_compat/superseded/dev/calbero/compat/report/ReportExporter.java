/*
 * Writes a compatibility snapshot and its data-repair results as two report files in one
 * directory: a pretty-printed JSON document and a Markdown summary. export serializes the snapshot
 * with Gson, attaches the repairs under a "dataRepairs" property, and writes both files through
 * writeAtomically. The JSON file is written first, so if the Markdown write fails, the JSON file
 * has already been replaced. toMarkdown builds the summary from aggregate counts followed by one
 * block per conflict, repair and diagnostic.
 */
package dev.calbero.compat.report;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import dev.calbero.compat.diagnostics.DiagnosticIssue;
import dev.calbero.compat.patch.GeneratedDataPack;
import dev.calbero.compat.recipe.RecipeConflict;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Locale;

public final class ReportExporter {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * Unlike the rule loader, I/O failures are not turned into diagnostics here; they propagate to
     * the caller.
     */
    public ExportResult export(Path directory, CompatibilitySnapshot snapshot, List<GeneratedDataPack.Result> repairs)
            throws IOException {
        Files.createDirectories(directory);
        Path json = directory.resolve("livingcompat-report.json");
        Path markdown = directory.resolve("livingcompat-report.md");
        // The snapshot serializes to an object with one property per record component. The repairs
        // are then added beside them as an extra top-level property.
        JsonObject exported = GSON.toJsonTree(snapshot).getAsJsonObject();
        exported.add("dataRepairs", GSON.toJsonTree(repairs));
        writeAtomically(json, GSON.toJson(exported) + System.lineSeparator());
        writeAtomically(markdown, toMarkdown(snapshot, repairs));
        return new ExportResult(json, markdown);
    }

    private static String toMarkdown(CompatibilitySnapshot snapshot, List<GeneratedDataPack.Result> repairs) {
        // Counts diagnostics whose severity ordinal is at or above ERROR. This relies on the
        // Severity enum declaring its constants in increasing order, so reordering that enum
        // changes the count.
        long errors = snapshot.diagnostics().stream()
                .filter(issue -> issue.severity().ordinal() >= DiagnosticIssue.Severity.ERROR.ordinal()).count();
        // Only the exact status "MANUAL FIX REQUIRED" counts as unresolved, and every other status
        // is counted as a selector candidate by subtraction. For example, 5 conflicts with 2 such
        // statuses give 2 unresolved and 3 candidates.
        long unresolvedConflicts = snapshot.conflicts().stream()
                .filter(conflict -> conflict.status().equals("MANUAL FIX REQUIRED")).count();
        // The Markdown uses "\n" line endings regardless of platform, while the JSON file ends
        // with the platform line separator. MSPT is formatted with Locale.ROOT, so 12.5 always
        // prints as "12.50" with a dot.
        StringBuilder text = new StringBuilder("# LivingCompat validation report\n\n")
                .append("- Generated: ").append(snapshot.generatedAt()).append('\n')
                .append("- Trigger: ").append(snapshot.reason()).append('\n')
                .append("- Minecraft / NeoForge: ").append(snapshot.minecraftVersion())
                .append(" / ").append(snapshot.neoForgeVersion()).append('\n')
                .append("- Mods: ").append(snapshot.mods().size()).append('\n')
                .append("- Recipes: ").append(snapshot.recipes().size()).append('\n')
                .append("- Exact input conflicts: ").append(snapshot.conflicts().size()).append('\n')
                .append("- Conflicts without installed selector candidate: ")
                .append(unresolvedConflicts).append('\n')
                .append("- Polymorph candidates requiring in-game checks: ")
                .append(snapshot.conflicts().size() - unresolvedConflicts).append('\n')
                .append("- Dependency cycles (static candidates): ")
                .append(snapshot.dependencyCycles().size()).append('\n')
                .append("- Direct duplication risks: ")
                .append(snapshot.directDuplicationRisks().size())
                .append('\n')
                .append("- ERROR/CRITICAL/FATAL diagnostics: ").append(errors).append('\n')
                .append("- State hash: `").append(snapshot.stateHash()).append("`\n")
                .append("- Scan duration: ").append(snapshot.scanDurationMillis()).append(" ms\n")
                .append("- Average server MSPT at scan: ")
                .append(String.format(Locale.ROOT, "%.2f", snapshot.averageMspt())).append("\n")
                .append("- JEI: ").append(snapshot.jeiStatus()).append("\n")
                .append("- Loaded manual rules: ").append(snapshot.loadedManualRules())
                .append("\n\n").append("## Conflicts\n\n");
        if (snapshot.conflicts().isEmpty()) {
            text.append("No exact executable-input conflicts were detected.\n");
        } else {
            for (RecipeConflict conflict : snapshot.conflicts()) {
                text.append("### ").append(conflict.stableId()).append("\n\n")
                        .append("- Recipes: ").append(String.join(", ", conflict.recipeIds())).append('\n')
                        .append("- Outputs: ").append(String.join(", ", conflict.outputs())).append('\n')
                        .append("- Status: ").append(conflict.status()).append('\n')
                        .append("- Reason: ").append(conflict.reason()).append("\n\n");
            }
        }
        // This section has no empty-case sentence, so an empty repair list leaves the heading with
        // nothing under it.
        text.append("\n## Generated data repairs\n\n");
        for (GeneratedDataPack.Result result : repairs) {
            text.append("- ").append(result.status()).append(": ").append(result.mod()).append(" ")
                    .append(result.version()).append(" / ").append(result.resource())
                    .append(" - ").append(result.reason()).append('\n');
        }
        text.append("\n## Diagnostics\n\n");
        if (snapshot.diagnostics().isEmpty()) {
            text.append("No diagnostics.\n");
        } else {
            for (DiagnosticIssue issue : snapshot.diagnostics()) {
                text.append("- **").append(issue.severity()).append(" / ").append(issue.category())
                        .append("** `").append(issue.fingerprint()).append("`: ")
                        .append(issue.message()).append(" — ").append(issue.affectedObject())
                        .append(" [").append(issue.validation()).append("]\n");
            }
        }
        return text.toString();
    }

    private static void writeAtomically(Path destination, String content) throws IOException {
        // The temporary file sits beside the destination, for example
        // "livingcompat-report.json.tmp", so the move below is a rename within the same directory.
        Path temporary = destination.resolveSibling(destination.getFileName() + ".tmp");
        Files.writeString(temporary, content, StandardCharsets.UTF_8);
        try {
            // An atomic move means a reader sees either the old report or the complete new one,
            // never a partially written file.
            Files.move(temporary, destination,
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(temporary, destination, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Returns the paths of both written files so the caller can refer to them.
     */
    public record ExportResult(Path json, Path markdown) {}
}
