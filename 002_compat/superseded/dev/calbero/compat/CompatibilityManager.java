/*
 * Holds the single shared compatibility state and rebuilds it on demand. scan loads manual rules
 * from the config folder, collects recipes from the live RecipeManager, and analyses them for
 * conflicts, dependency cycles and duplication risks. It then hides conflicts covered by ignore
 * rules and reports the other transform rules as unapplied. Everything is packaged with mod
 * versions and timing into a new snapshot, and reports are exported. scan is synchronized so scans
 * never interleave on the shared diagnostics list, while the volatile fields let command handlers
 * read results without the lock.
 */
package dev.calbero.compat;

import dev.calbero.compat.diagnostics.DiagnosticIssue;
import dev.calbero.compat.diagnostics.DiagnosticManager;
import dev.calbero.compat.patch.GeneratedDataPack;
import dev.calbero.compat.recipe.RecipeAnalyzer;
import dev.calbero.compat.recipe.RecipeConflict;
import dev.calbero.compat.recipe.RecipeDescriptor;
import dev.calbero.compat.recipe.RecipeScanner;
import dev.calbero.compat.report.CompatibilitySnapshot;
import dev.calbero.compat.report.ModDescriptor;
import dev.calbero.compat.report.ReportExporter;
import dev.calbero.compat.rules.CompatibilityRule;
import dev.calbero.compat.rules.RuleLoader;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;

public final class CompatibilityManager {
    public static final CompatibilityManager INSTANCE = new CompatibilityManager();
    /**
     * One DiagnosticManager is reused for every scan and cleared at the start of each. Between
     * scans it holds the issues of the latest scan, unless a command clears it.
     */
    private final DiagnosticManager diagnostics = new DiagnosticManager();
    private final RecipeScanner recipeScanner = new RecipeScanner();
    private final RuleLoader ruleLoader = new RuleLoader();
    private final ReportExporter reportExporter = new ReportExporter();
    /**
     * Reassigned as a whole by scan. volatile makes each new snapshot visible to threads that read
     * it without the lock.
     */
    private volatile CompatibilitySnapshot snapshot = CompatibilitySnapshot.empty();
    /**
     * Null until the first successful export. A failed export leaves the previous value in place,
     * which reportPath relies on.
     */
    private volatile ReportExporter.ExportResult lastExport;

    private CompatibilityManager() {}

    public synchronized CompatibilitySnapshot scan(MinecraftServer server, String reason) {
        long started = System.nanoTime();
        // Clearing first means the snapshot's issues cover only this scan, including rule-loading
        // problems reported on the next line.
        diagnostics.clear();
        Path compatDirectory = FMLPaths.CONFIGDIR.get().resolve("livingcompat");
        List<CompatibilityRule> rules = ruleLoader.load(compatDirectory.resolve("rules"), diagnostics);
        try {
            Map<String, RecipeDescriptor> recipes =
                    recipeScanner.scan(server.getRecipeManager(), server.registryAccess());
            var analysis = RecipeAnalyzer.analyze(recipes.values(), diagnostics,
                    ModList.get().isLoaded("polymorph"));
            // Manual ignore_conflict rules hide conflicts matched by stable id or by a
            // contained recipe id; every other conflict is still reported.
            var visibleConflicts = applyObservationalRules(analysis.conflicts(), rules);
            recordUnappliedTransformRules(rules);
            List<ModDescriptor> mods = ModList.get().getMods().stream()
                    .map(mod -> new ModDescriptor(mod.getModId(), mod.getDisplayName(),
                            mod.getVersion().toString()))
                    .sorted(Comparator.comparing(ModDescriptor::modId)).toList();
            // Taken before the export, so the duration covers rule loading, scanning and analysis
            // but not report writing. For example, 48,300,000 ns becomes 48 ms after integer
            // division.
            long duration = (System.nanoTime() - started) / 1_000_000L;
            // Read from the sorted mod list. The value falls back to unknown when no mod has the
            // id neoforge.
            String neoForgeVersion = mods.stream().filter(mod -> mod.modId().equals("neoforge"))
                    .map(ModDescriptor::version).findFirst().orElse("unknown");
            String jeiStatus = ModList.get().isLoaded("jei")
                    ? "DETECTED - report-only adapter, PARTIALLY VERIFIED" : "NOT INSTALLED";
            if (ModList.get().isLoaded("jei")) {
                diagnostics.report(DiagnosticIssue.Severity.WARNING, DiagnosticIssue.Category.MOD_COMPATIBILITY,
                        "jei", "JEI is installed but recipe annotations are report-only in this build", "jei",
                        "No verified JEI category adapter is active for the installed JEI version.",
                        "Keep the JSON/Markdown report visible and add a version-bound JEI adapter before claiming in-game parity.",
                        DiagnosticIssue.Safety.UNSAFE, DiagnosticIssue.Confidence.HIGH,
                        DiagnosticIssue.Validation.PARTIALLY_VERIFIED);
            }
            // Average tick time is converted from nanoseconds to milliseconds as a double; for
            // example, 12,500,000 ns gives 12.5.
            snapshot = new CompatibilitySnapshot(Instant.now().toString(), reason, "1.21.1",
                    neoForgeVersion, mods, recipes, visibleConflicts, analysis.dependencyCycles(),
                    analysis.directDuplicationRisks(),
                    diagnostics.snapshot(), analysis.stateHash(), duration,
                    server.getAverageTickTimeNanos() / 1_000_000D, jeiStatus, rules.size());
            // The snapshot is stored before exporting, so a failed export still leaves this scan's
            // data available to commands.
            try {
                lastExport = reportExporter.export(compatDirectory, snapshot,
                        GeneratedDataPack.results(server.getResourceManager()));
            } catch (IOException exception) {
                diagnostics.reportException(DiagnosticIssue.Severity.ERROR,
                        DiagnosticIssue.Category.CONFIGURATION, "calbero_compat",
                        "Failed to export compatibility report", compatDirectory.toString(), exception);
                // The snapshot above captured diagnostics before the export error was reported. It
                // is rebuilt with the current list so that error appears in it.
                snapshot = copyWithDiagnostics(snapshot, diagnostics.snapshot());
            }
            CalbeRoCompat.LOGGER.info("LivingCompat scan complete: {} mods, {} recipes, {} conflicts, state {}, {} ms",
                    mods.size(), recipes.size(), visibleConflicts.size(), analysis.stateHash().substring(0, 12), duration);
            return snapshot;
        } catch (RuntimeException exception) {
            diagnostics.reportException(DiagnosticIssue.Severity.CRITICAL, DiagnosticIssue.Category.RECIPE,
                    "calbero_compat", "Compatibility scan aborted at a safe boundary", reason,
                    exception);
            CalbeRoCompat.LOGGER.error("LivingCompat scan failed; the RecipeManager was not modified", exception);
            snapshot = copyWithDiagnostics(snapshot, diagnostics.snapshot());
            return snapshot;
        }
    }

    private List<RecipeConflict> applyObservationalRules(List<RecipeConflict> conflicts,
                                                         List<CompatibilityRule> rules) {
        // Ignore targets form one set, so duplicate rules collapse. A target matches either a
        // conflict's stableId or any recipe id inside it. For example, a rule targeting mod:a
        // hides a conflict listing mod:a and mod:b even though its stable id differs.
        Set<String> ignored = new HashSet<>();
        rules.stream().filter(rule -> rule.action().equals("ignore_conflict"))
                .forEach(rule -> ignored.add(rule.target()));
        List<RecipeConflict> result = conflicts.stream()
                .filter(conflict -> !ignored.contains(conflict.stableId())
                && conflict.recipeIds().stream().noneMatch(ignored::contains)).toList();
        // One INFO issue summarises the whole pass with the number of hidden conflicts; for
        // example, 5 conflicts with 2 hidden records 2. Nothing is reported when no rule matched.
        if (result.size() != conflicts.size()) {
            diagnostics.report(DiagnosticIssue.Severity.INFO, DiagnosticIssue.Category.RECIPE,
                    "calbero_compat", "Manual ignore_conflict rule applied",
                    Integer.toString(conflicts.size() - result.size()),
                    "Explicit manual rules take priority over automatic reporting.",
                    "Review the version-bound rule after every mod update.",
                    DiagnosticIssue.Safety.SAFE, DiagnosticIssue.Confidence.HIGH,
                    DiagnosticIssue.Validation.VERIFIED);
        }
        return result;
    }

    private void recordUnappliedTransformRules(List<CompatibilityRule> rules) {
        // Rules with any action other than keep or ignore_conflict are only reported;
        // the loaded RecipeManager is left untouched.
        rules.stream().filter(rule -> !rule.action().equals("keep")
                && !rule.action().equals("ignore_conflict"))
                .forEach(rule -> diagnostics.report(DiagnosticIssue.Severity.WARNING,
                        DiagnosticIssue.Category.CONFIGURATION, "calbero_compat",
                        "Manual transform rule was validated but not applied by this safety build",
                        rule.source() + ":" + rule.target(),
                        "The requested action needs a serializer-specific, reload-safe implementation.",
                        "Implement and test a version-bound adapter for action " + rule.action() + ".",
                        DiagnosticIssue.Safety.RISKY, DiagnosticIssue.Confidence.HIGH,
                        DiagnosticIssue.Validation.MANUAL_FIX_REQUIRED));
    }

    /**
     * Builds a new snapshot that copies every component of source except the issue list. Export
     * and scan failures use it to attach fresh diagnostics without touching the scan data.
     */
    private static CompatibilitySnapshot copyWithDiagnostics(CompatibilitySnapshot source,
                                                             List<DiagnosticIssue> issues) {
        return new CompatibilitySnapshot(source.generatedAt(), source.reason(), source.minecraftVersion(),
                source.neoForgeVersion(), source.mods(), source.recipes(), source.conflicts(),
                source.dependencyCycles(), source.directDuplicationRisks(), issues,
                source.stateHash(), source.scanDurationMillis(), source.averageMspt(),
                source.jeiStatus(), source.loadedManualRules());
    }

    public CompatibilitySnapshot snapshot() { return snapshot; }
    public DiagnosticManager diagnostics() { return diagnostics; }
    /**
     * Before the first successful export this is the default Markdown location under the config
     * directory, which may not exist yet. Afterwards it is the Markdown path from the last export.
     */
    public Path reportPath() {
        return lastExport == null
                ? FMLPaths.CONFIGDIR.get().resolve("livingcompat/livingcompat-report.md")
                : lastExport.markdown();
    }
}
