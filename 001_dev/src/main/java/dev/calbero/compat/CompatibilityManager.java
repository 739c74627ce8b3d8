/*
 * Single shared manager that runs a compatibility scan of the server's recipes and publishes the
 * result as a CompatibilitySnapshot. A scan clears the shared diagnostics, loads manual rules from
 * config/livingcompat/rules, turns the RecipeManager into descriptors, analyzes them for
 * conflicts, drops conflicts matched by ignore_conflict rules, warns about rules it cannot apply,
 * and records the loaded mods. It then builds the snapshot and, if reports are enabled, exports
 * them. scan is synchronized, so only one runs at a time. The last server, RecipeManager and
 * finish time let repeated lifecycle scans within five seconds reuse the current snapshot.
 */
package dev.calbero.compat;

import dev.calbero.compat.config.LivingCompatConfig;
import dev.calbero.compat.diagnostics.DiagnosticIssue;
import dev.calbero.compat.diagnostics.DiagnosticManager;
import dev.calbero.compat.patch.GeneratedDataPack;
import dev.calbero.compat.recipe.RecipeAnalysis;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.crafting.RecipeManager;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;

public final class CompatibilityManager {
    /**
     * The private constructor makes this the only instance, so every caller shares one diagnostics
     * list and one snapshot.
     */
    public static final CompatibilityManager INSTANCE = new CompatibilityManager();

    /**
     * Reused across scans and cleared at the start of each scan that is not coalesced;
     * diagnostics() hands out this same object, so callers can see it emptied and refilled while a
     * scan runs.
     */
    private final DiagnosticManager diagnostics = new DiagnosticManager();
    private final RecipeScanner recipeScanner = new RecipeScanner();
    private final RuleLoader ruleLoader = new RuleLoader();
    private final ReportExporter reportExporter = new ReportExporter();

    /**
     * Replaced wholesale by each scan; volatile lets the unsynchronized snapshot() read the latest
     * reference without taking the scan lock.
     */
    private volatile CompatibilitySnapshot snapshot = CompatibilitySnapshot.empty();
    /**
     * Null until the first successful export and left unchanged when a later export fails;
     * reportPath relies on this.
     */
    private volatile ReportExporter.ExportResult lastExport;
    /**
     * These three fields are written only at the end of a successful scan and read only by
     * coalesceLifecycleScan, both under the scan lock.
     */
    private MinecraftServer lastServer;
    private RecipeManager lastRecipeManager;
    private long lastLifecycleScanNanos;

    private CompatibilityManager() {}

    public synchronized CompatibilitySnapshot scan(MinecraftServer server, String reason) {
        long started = System.nanoTime();
        // The check comes before diagnostics.clear(), so a skipped scan keeps both the previous
        // snapshot and its diagnostics intact.
        if (coalesceLifecycleScan(server, reason, started)) {
            CalbeRoCompat.LOGGER.info(
                "LivingCompat coalesced duplicate lifecycle scan {} for unchanged RecipeManager",
                reason
            );
            return snapshot;
        }
        diagnostics.clear();
        Path compatDirectory = FMLPaths.CONFIGDIR.get().resolve("livingcompat");
        // Rules load before the try block; only failures from the recipe scan onward are caught
        // and turned into a CRITICAL diagnostic below.
        List<CompatibilityRule> rules = ruleLoader.load(compatDirectory.resolve("rules"), diagnostics);
        try {
            Map<String, RecipeDescriptor> recipes = recipeScanner.scan(server.getRecipeManager(), server.registryAccess());
            RecipeAnalysis analysis = RecipeAnalyzer.analyze(recipes.values(), diagnostics, ModList.get().isLoaded("polymorph"));
            // Filtering runs on the analyzer's conflicts before the snapshot is built, so ignored
            // conflicts never reach the snapshot or the reports.
            List<RecipeConflict> visibleConflicts = applyObservationalRules(analysis.conflicts(), rules);
            recordUnappliedTransformRules(rules);

            // Sorting by mod id gives the snapshot and reports a stable mod order whatever order
            // ModList returns.
            List<ModDescriptor> mods = ModList.get().getMods().stream()
                .map(info -> new ModDescriptor(info.getModId(), info.getDisplayName(), info.getVersion().toString()))
                .sorted(Comparator.comparing(ModDescriptor::modId))
                .toList();

            // Measured before the export, so report writing is not counted; integer division
            // truncates, so 2_900_000 ns becomes 2 ms.
            long duration = (System.nanoTime() - started) / 1_000_000L;
            String neoVersion = mods.stream().filter(mod -> mod.modId().equals("neoforge"))
                .map(ModDescriptor::version).findFirst().orElse("unknown");
            String jeiStatus = ModList.get().isLoaded("jei")
                ? "DETECTED - report-only adapter, PARTIALLY VERIFIED"
                : "NOT INSTALLED";
            if (ModList.get().isLoaded("jei")) {
                diagnostics.report(DiagnosticIssue.Severity.WARNING, DiagnosticIssue.Category.MOD_COMPATIBILITY, "jei",
                    "JEI is installed but recipe annotations are report-only in this build", "jei",
                    "No verified JEI category adapter is active for the installed JEI version.",
                    "Keep the JSON/Markdown report visible and add a version-bound JEI adapter before claiming in-game parity.",
                    DiagnosticIssue.Safety.UNSAFE, DiagnosticIssue.Confidence.HIGH,
                    DiagnosticIssue.Validation.PARTIALLY_VERIFIED);
            }

            // Sized to the scan result and insertion-ordered, so the snapshot keeps the scanner's
            // iteration order while storing only the compact() form of each recipe.
            Map<String, RecipeDescriptor> compactRecipes = new LinkedHashMap<>(recipes.size());
            recipes.forEach((id, recipe) -> compactRecipes.put(id, recipe.compact()));
            // diagnostics.snapshot() is captured at this point, so any issue reported later must
            // be folded in with copyWithDiagnostics. The average tick time is converted to
            // fractional milliseconds, so 12_500_000 ns becomes 12.5.
            snapshot = new CompatibilitySnapshot(Instant.now().toString(), reason, "1.21.1", neoVersion,
                mods, compactRecipes, visibleConflicts, analysis.dependencyCycles(), analysis.directDuplicationRisks(),
                diagnostics.snapshot(), analysis.stateHash(), duration,
                server.getAverageTickTimeNanos() / 1_000_000D, jeiStatus, rules.size());

            if (LivingCompatConfig.ENABLE_REPORTS.get()) {
                try {
                    lastExport = reportExporter.export(compatDirectory, snapshot, GeneratedDataPack.results(server.getResourceManager()));
                    // Sizes are truncated to whole KiB, so a 3000-byte JSON file logs as 2.
                    CalbeRoCompat.LOGGER.info("LivingCompat compact reports: JSON {} KiB, Markdown {} KiB, {} ms",
                        lastExport.jsonBytes() / 1024L, lastExport.markdownBytes() / 1024L, lastExport.durationMillis());
                } catch (IOException exception) {
                    diagnostics.reportException(DiagnosticIssue.Severity.ERROR, DiagnosticIssue.Category.CONFIGURATION,
                        "calbero_compat", "Failed to export compatibility report", compatDirectory.toString(), exception);
                    // Rebuilt because the snapshot built above holds the diagnostics list from
                    // before this export error.
                    snapshot = copyWithDiagnostics(snapshot, diagnostics.snapshot());
                }
            }

            // Coalescing state is recorded only after success, so a failed scan never causes the
            // next lifecycle scan to be skipped. The timestamp is taken after the export, so the
            // five-second window counts from completion.
            lastServer = server;
            lastRecipeManager = server.getRecipeManager();
            lastLifecycleScanNanos = System.nanoTime();
            CalbeRoCompat.LOGGER.info("LivingCompat scan complete: {} mods, {} recipes, {} conflicts, state {}, {} ms",
                mods.size(), recipes.size(), visibleConflicts.size(), analysis.stateHash().substring(0, 12), duration);
            return snapshot;
        } catch (RuntimeException exception) {
            diagnostics.reportException(DiagnosticIssue.Severity.CRITICAL, DiagnosticIssue.Category.RECIPE,
                "calbero_compat", "Compatibility scan aborted at a safe boundary", reason, exception);
            CalbeRoCompat.LOGGER.error("LivingCompat scan failed; the RecipeManager was not modified", exception);
            snapshot = copyWithDiagnostics(snapshot, diagnostics.snapshot());
            return snapshot;
        }
    }

    // Lifecycle scans within 5 seconds of a completed scan of the same server and RecipeManager are skipped.
    private boolean coalesceLifecycleScan(MinecraftServer server, String reason, long now) {
        // Only these three reasons can be coalesced, and any other reason always runs a full scan.
        // Server and manager are compared by identity. For example, a "datapack-reload" 3 s after
        // a completed scan with the same RecipeManager is skipped, but at 6 s it runs.
        boolean lifecycleReason = reason.equals("server-started")
            || reason.equals("datapack-reload")
            || reason.equals("command:reload-complete");
        return lifecycleReason
            && server == lastServer
            && server.getRecipeManager() == lastRecipeManager
            && now - lastLifecycleScanNanos < 5_000_000_000L;
    }

    /**
     * Builds one set of ignore_conflict targets and drops a conflict when its stableId or any of
     * its recipe ids is in that set. A rule targeting a:b therefore removes every conflict
     * involving recipe a:b. One INFO issue carries the number removed.
     */
    private List<RecipeConflict> applyObservationalRules(List<RecipeConflict> conflicts, List<CompatibilityRule> rules) {
        Set<String> ignored = new HashSet<>();
        rules.stream().filter(rule -> rule.action().equals("ignore_conflict")).forEach(rule -> ignored.add(rule.target()));
        List<RecipeConflict> result = conflicts.stream()
            .filter(conflict -> !ignored.contains(conflict.stableId())
                && conflict.recipeIds().stream().noneMatch(ignored::contains))
            .toList();
        if (result.size() != conflicts.size()) {
            diagnostics.report(DiagnosticIssue.Severity.INFO, DiagnosticIssue.Category.RECIPE, "calbero_compat",
                "Manual ignore_conflict rule applied", Integer.toString(conflicts.size() - result.size()),
                "Explicit manual rules take priority over automatic reporting.",
                "Review the version-bound rule after every mod update.",
                DiagnosticIssue.Safety.SAFE, DiagnosticIssue.Confidence.HIGH, DiagnosticIssue.Validation.VERIFIED);
        }
        return result;
    }

    /**
     * Every rule whose action is neither keep nor ignore_conflict yields its own WARNING naming
     * its source and target; keep rules produce nothing.
     */
    private void recordUnappliedTransformRules(List<CompatibilityRule> rules) {
        rules.stream()
            .filter(rule -> !rule.action().equals("keep") && !rule.action().equals("ignore_conflict"))
            .forEach(rule -> diagnostics.report(DiagnosticIssue.Severity.WARNING, DiagnosticIssue.Category.CONFIGURATION,
                "calbero_compat", "Manual transform rule was validated but not applied by this safety build",
                rule.source() + ":" + rule.target(),
                "The requested action needs a serializer-specific, reload-safe implementation.",
                "Implement and test a version-bound adapter for action " + rule.action() + ".",
                DiagnosticIssue.Safety.RISKY, DiagnosticIssue.Confidence.HIGH,
                DiagnosticIssue.Validation.MANUAL_FIX_REQUIRED));
    }

    /**
     * Copies every field of the source unchanged except the diagnostic issues, which are replaced
     * by the given list.
     */
    private static CompatibilitySnapshot copyWithDiagnostics(CompatibilitySnapshot source, List<DiagnosticIssue> issues) {
        return new CompatibilitySnapshot(source.generatedAt(), source.reason(), source.minecraftVersion(), source.neoForgeVersion(),
            source.mods(), source.recipes(), source.conflicts(), source.dependencyCycles(), source.directDuplicationRisks(),
            issues, source.stateHash(), source.scanDurationMillis(), source.averageMspt(), source.jeiStatus(),
            source.loadedManualRules());
    }

    public CompatibilitySnapshot snapshot() { return snapshot; }
    public DiagnosticManager diagnostics() { return diagnostics; }
    /**
     * Before any successful export this returns the default Markdown path under the config
     * directory. Afterwards it returns the path from the last successful export, even if a later
     * export failed.
     */
    public Path reportPath() {
        return lastExport == null
            ? FMLPaths.CONFIGDIR.get().resolve("livingcompat/livingcompat-report.md")
            : lastExport.markdown();
    }
}
