/*
 * Writes a compatibility snapshot and the list of generated data repairs to a directory as two
 * reports: a pretty-printed JSON document and a Markdown summary. export builds both texts fully
 * in memory, then writes each one through a temporary sibling file that is moved over the
 * destination. The JSON side replaces the recipe map with counts per type and per source mod,
 * while the Markdown side adds derived totals and per-conflict and per-diagnostic sections. The
 * returned record gives both paths, their UTF-8 sizes and the elapsed time.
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
import java.util.TreeMap;

public final class ReportExporter {
    /**
     * Shared by every call; HTML escaping is off, so characters such as <, > and & in mod names or
     * messages stay literal in the JSON.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    public ExportResult export(Path directory, CompatibilitySnapshot snapshot, List<GeneratedDataPack.Result> repairs)
            throws IOException {
        Files.createDirectories(directory);
        Path json = directory.resolve("livingcompat-report.json");
        Path markdown = directory.resolve("livingcompat-report.md");
        // Timing starts after directory creation, so it covers building both texts and writing
        // both files.
        long started = System.nanoTime();
        JsonObject exported = compactJson(snapshot);
        // Repairs are attached here rather than in compactJson, so they come after
        // loadedManualRules in the JSON, because JsonObject keeps insertion order.
        exported.add("dataRepairs", GSON.toJsonTree(repairs));
        // The trailing line separator is part of the written file and of the byte count below.
        String jsonText = GSON.toJson(exported) + System.lineSeparator();
        String markdownText = toMarkdown(snapshot, repairs);
        // JSON is replaced before Markdown; if the second write throws, the new JSON stays on disk
        // and no ExportResult is returned.
        writeAtomically(json, jsonText);
        writeAtomically(markdown, markdownText);
        // Sizes come from re-encoding as UTF-8, which matches what writeString wrote; the division
        // truncates, so 1,999,999 ns reports 1 ms.
        return new ExportResult(json, markdown,
                jsonText.getBytes(StandardCharsets.UTF_8).length,
                markdownText.getBytes(StandardCharsets.UTF_8).length,
                (System.nanoTime() - started) / 1_000_000L);
    }

    private static JsonObject compactJson(CompatibilitySnapshot snapshot) {
        var exported = new JsonObject();
        exported.addProperty("schemaVersion", 2);
        exported.addProperty("generatedAt", snapshot.generatedAt());
        exported.addProperty("reason", snapshot.reason());
        exported.addProperty("minecraftVersion", snapshot.minecraftVersion());
        exported.addProperty("neoForgeVersion", snapshot.neoForgeVersion());
        exported.add("mods", GSON.toJsonTree(snapshot.mods()));
        // TreeMap keeps keys sorted, so the counts appear in the same order on every run; it
        // rejects null keys, so a null type or source mod makes merge throw.
        var byType = new TreeMap<String, Long>();
        var bySourceMod = new TreeMap<String, Long>();
        long analyzable = 0;
        for (var recipe : snapshot.recipes().values()) {
            // merge stores 1 for a key's first recipe and adds 1 for each later one.
            byType.merge(recipe.type(), 1L, Long::sum);
            bySourceMod.merge(recipe.sourceMod(), 1L, Long::sum);
            if (recipe.analyzable()) {
                analyzable++;
            }
        }
        var inventory = new JsonObject();
        inventory.addProperty("total", snapshot.recipes().size());
        inventory.addProperty("fullyAnalyzable", analyzable);
        // Everything not fully analyzable counts as partial, e.g. 120 recipes with 100 analyzable
        // gives 20.
        inventory.addProperty("partiallyAnalyzable", snapshot.recipes().size() - analyzable);
        inventory.add("byType", GSON.toJsonTree(byType));
        inventory.add("bySourceMod", GSON.toJsonTree(bySourceMod));
        exported.add("recipeInventory", inventory);
        exported.add("conflicts", GSON.toJsonTree(snapshot.conflicts()));
        exported.add("dependencyCycles", GSON.toJsonTree(snapshot.dependencyCycles()));
        exported.add("directDuplicationRisks", GSON.toJsonTree(snapshot.directDuplicationRisks()));
        exported.add("diagnostics", GSON.toJsonTree(snapshot.diagnostics()));
        exported.addProperty("stateHash", snapshot.stateHash());
        exported.addProperty("scanDurationMillis", snapshot.scanDurationMillis());
        exported.addProperty("averageMspt", snapshot.averageMspt());
        exported.addProperty("jeiStatus", snapshot.jeiStatus());
        exported.addProperty("loadedManualRules", snapshot.loadedManualRules());
        return exported;
    }

    private static String toMarkdown(CompatibilitySnapshot snapshot, List<GeneratedDataPack.Result> repairs) {
        // Counts by enum position, so this assumes Severity constants are declared from least to
        // most severe, with ERROR and everything after it counted.
        long errors = snapshot.diagnostics().stream()
                .filter(d -> d.severity().ordinal() >= DiagnosticIssue.Severity.ERROR.ordinal())
                .count();
        // Only an exact match on this status string counts as unresolved; every other conflict
        // falls into the Polymorph line, e.g. 5 conflicts with 2 manual gives 3.
        long unresolvedConflicts = snapshot.conflicts().stream()
                .filter(c -> c.status().equals("MANUAL FIX REQUIRED"))
                .count();
        // MSPT is formatted with Locale.ROOT so the decimal separator is a dot whatever the
        // default locale is.
        StringBuilder text = new StringBuilder("# LivingCompat validation report\n\n")
                .append("- Generated: ").append(snapshot.generatedAt()).append('\n')
                .append("- Trigger: ").append(snapshot.reason()).append('\n')
                .append("- Minecraft / NeoForge: ").append(snapshot.minecraftVersion()).append(" / ").append(snapshot.neoForgeVersion()).append('\n')
                .append("- Mods: ").append(snapshot.mods().size()).append('\n')
                .append("- Recipes: ").append(snapshot.recipes().size()).append('\n')
                .append("- Exact input conflicts: ").append(snapshot.conflicts().size()).append('\n')
                .append("- Conflicts without installed selector candidate: ").append(unresolvedConflicts).append('\n')
                .append("- Polymorph candidates requiring in-game checks: ").append(snapshot.conflicts().size() - unresolvedConflicts).append('\n')
                .append("- Dependency cycles (static candidates): ").append(snapshot.dependencyCycles().size()).append('\n')
                .append("- Direct duplication risks: ").append(snapshot.directDuplicationRisks().size()).append('\n')
                .append("- ERROR/CRITICAL/FATAL diagnostics: ").append(errors).append('\n')
                .append("- State hash: `").append(snapshot.stateHash()).append("`\n")
                .append("- Scan duration: ").append(snapshot.scanDurationMillis()).append(" ms\n")
                .append("- Average server MSPT at scan: ").append(String.format(Locale.ROOT, "%.2f", snapshot.averageMspt())).append("\n")
                .append("- JEI: ").append(snapshot.jeiStatus()).append("\n")
                .append("- Loaded manual rules: ").append(snapshot.loadedManualRules()).append("\n\n")
                .append("## Conflicts\n\n");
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
        // Unlike the other sections, an empty repair list leaves this heading with nothing under
        // it.
        text.append("\n## Generated data repairs\n\n");
        for (GeneratedDataPack.Result result : repairs) {
            text.append("- ").append(result.status()).append(": ")
                    .append(result.mod()).append(" ").append(result.version())
                    .append(" / ").append(result.resource())
                    .append(" - ").append(result.reason()).append('\n');
        }
        text.append("\n## Diagnostics\n\n");
        if (snapshot.diagnostics().isEmpty()) {
            text.append("No diagnostics.\n");
        } else {
            for (DiagnosticIssue issue : snapshot.diagnostics()) {
                // Severity and category are written through their toString values, and the
                // fingerprint goes in backticks as inline code.
                text.append("- **").append(issue.severity()).append(" / ").append(issue.category())
                        .append("** `").append(issue.fingerprint()).append("`: ")
                        .append(issue.message()).append(" — ").append(issue.affectedObject())
                        .append(" [").append(issue.validation()).append("]\n");
            }
        }
        return text.toString();
    }

    private static void writeAtomically(Path destination, String content) throws IOException {
        // The temporary file sits in the same directory, so the move stays on one file store,
        // which an atomic move needs; a leftover file from an earlier run is overwritten.
        Path temporary = destination.resolveSibling(destination.getFileName() + ".tmp");
        Files.writeString(temporary, content, StandardCharsets.UTF_8);
        try {
            Files.move(temporary, destination, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(temporary, destination, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Paths of both reports, their UTF-8 byte sizes and the whole-millisecond export duration.
     */
    public record ExportResult(Path json, Path markdown, long jsonBytes, long markdownBytes, long durationMillis) {
    }
}
