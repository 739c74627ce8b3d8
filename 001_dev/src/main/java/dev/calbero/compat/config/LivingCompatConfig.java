/*
 * Builds a NeoForge common config spec once, in a static initializer, and exposes each defined
 * value handle as a public static final field next to the finished spec. One shared builder
 * receives every definition in order. Each boolean goes through a small helper that attaches its
 * description and default. The single integer goes through a range check. The spec is built last,
 * so it holds every key defined above it.
 */
package dev.calbero.compat.config;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class LivingCompatConfig {
    /**
     * Assigned at the end of the static block, after all twenty boolean keys and the integer key
     * have been defined on the builder.
     */
    public static final ModConfigSpec SPEC;

    public static final ModConfigSpec.BooleanValue ENABLE_AUTOMATIC_RECIPE_FIXES;
    public static final ModConfigSpec.BooleanValue ENABLE_TAG_COMPATIBILITY;
    public static final ModConfigSpec.BooleanValue ENABLE_MACHINE_RECIPE_COMPATIBILITY;
    public static final ModConfigSpec.BooleanValue ENABLE_DEPENDENCY_VALIDATION;
    public static final ModConfigSpec.BooleanValue ENABLE_JEI_WARNINGS;
    public static final ModConfigSpec.BooleanValue ENABLE_DUPE_PROTECTION;
    public static final ModConfigSpec.BooleanValue ENABLE_DIAGNOSTICS;
    public static final ModConfigSpec.BooleanValue ENABLE_REPORTS;
    public static final ModConfigSpec.BooleanValue ENABLE_AUTOMATIC_SAFE_FIXES;
    public static final ModConfigSpec.BooleanValue ENABLE_LIKELY_SAFE_FIXES;
    public static final ModConfigSpec.BooleanValue ENABLE_PERFORMANCE_DIAGNOSTICS;
    public static final ModConfigSpec.BooleanValue ENABLE_RUNTIME_EXCEPTION_TRACKING;
    public static final ModConfigSpec.BooleanValue ENABLE_TICK_SPIKE_DETECTION;
    public static final ModConfigSpec.BooleanValue ENABLE_ROOT_CAUSE_ANALYSIS;
    public static final ModConfigSpec.BooleanValue ENABLE_CRASH_PREVENTION;
    public static final ModConfigSpec.BooleanValue ENABLE_LOG_DEDUPLICATION;
    public static final ModConfigSpec.BooleanValue LOG_ALL_CHANGES;
    public static final ModConfigSpec.BooleanValue PREFER_ORIGINAL_RECIPES;
    public static final ModConfigSpec.BooleanValue STRICT_MODE;
    public static final ModConfigSpec.BooleanValue DIAGNOSTIC_STRICT_MODE;
    /**
     * Attempt budget per issue fingerprint, limited to the range 1 to 10 with 3 as the default.
     */
    public static final ModConfigSpec.IntValue MAX_FIX_ATTEMPTS_PER_ISSUE;

    static {
        // A single builder is shared by every definition below, and the keys are written to the
        // spec in this order.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        b.comment("LivingCompat common configuration. Automatic mutation is limited to SAFE + HIGH confidence fixes.");
        // Each call defines a key with its default and stores the returned handle in the matching
        // field, so the field and key stay paired.
        ENABLE_AUTOMATIC_RECIPE_FIXES = bool(b, "enableAutomaticRecipeFixes", true,
                "Allow deterministic recipe fixes after validation. No risky heuristic rewrite is enabled by this switch.");
        ENABLE_TAG_COMPATIBILITY = bool(b, "enableTagCompatibility", true, "Analyze common NeoForge tags.");
        ENABLE_MACHINE_RECIPE_COMPATIBILITY = bool(b, "enableMachineRecipeCompatibility", true,
                "Enable installed, version-bound machine adapters.");
        ENABLE_DEPENDENCY_VALIDATION = bool(b, "enableDependencyValidation", true,
                "Build the static recipe dependency graph.");
        ENABLE_JEI_WARNINGS = bool(b, "enableJeiWarnings", true,
                "Expose compatibility warnings when a verified JEI adapter is available.");
        ENABLE_DUPE_PROTECTION = bool(b, "enableDupeProtection", true,
                "Detect direct multiplication and conversion-loop candidates.");
        ENABLE_DIAGNOSTICS = bool(b, "enableDiagnostics", true,
                "Collect structured diagnostics and export reports.");
        ENABLE_REPORTS = bool(b, "enableReports", true,
                "Write compact atomic JSON and Markdown reports after a completed scan.");
        ENABLE_AUTOMATIC_SAFE_FIXES = bool(b, "enableAutomaticSafeFixes", true,
                "Apply only SAFE + HIGH confidence fixes.");
        // Of all the boolean switches, this is the only one whose default is false, so LIKELY_SAFE
        // fixes stay off until a user enables them.
        ENABLE_LIKELY_SAFE_FIXES = bool(b, "enableLikelySafeFixes", false,
                "Opt in to LIKELY_SAFE fixes. Disabled by default.");
        ENABLE_PERFORMANCE_DIAGNOSTICS = bool(b, "enablePerformanceDiagnostics", true,
                "Include cheap scan duration and server MSPT samples.");
        ENABLE_RUNTIME_EXCEPTION_TRACKING = bool(b, "enableRuntimeExceptionTracking", true,
                "Track LivingCompat boundary failures.");
        ENABLE_TICK_SPIKE_DETECTION = bool(b, "enableTickSpikeDetection", true,
                "Enable lightweight tick-spike diagnostics.");
        ENABLE_ROOT_CAUSE_ANALYSIS = bool(b, "enableRootCauseAnalysis", true,
                "Correlate related diagnostics where evidence is available.");
        ENABLE_CRASH_PREVENTION = bool(b, "enableCrashPrevention", true,
                "Enable the retained, fingerprinted runtime guards.");
        ENABLE_LOG_DEDUPLICATION = bool(b, "enableLogDeduplication", true,
                "Deduplicate repeated diagnostic fingerprints.");
        LOG_ALL_CHANGES = bool(b, "logAllChanges", true, "Log every applied compatibility repair once.");
        PREFER_ORIGINAL_RECIPES = bool(b, "preferOriginalRecipes", true,
                "Prefer keeping original recipes over generated replacements.");
        STRICT_MODE = bool(b, "strictMode", true, "Never silently ignore a critical recipe conflict.");
        DIAGNOSTIC_STRICT_MODE = bool(b, "diagnosticStrictMode", true,
                "Keep unresolved critical diagnostics visible.");
        // defineInRange(name, default, min, max) makes 3 the default and 1 to 10 the accepted
        // bounds, so a value of 0 or 11 falls outside the range check.
        MAX_FIX_ATTEMPTS_PER_ISSUE = b.comment("Maximum automatic attempts for one issue fingerprint.")
                .defineInRange("maxFixAttemptsPerIssue", 3, 1, 10);
        // Built only after every define call, so the spec contains all of the keys above.
        SPEC = b.build();
    }

    /**
     * Holds only static state, so no instances are created.
     */
    private LivingCompatConfig() {
    }

    /**
     * The comment is set on the builder right before define, so it attaches to this key. The key
     * is then defined as a boolean with the given default.
     */
    private static ModConfigSpec.BooleanValue bool(ModConfigSpec.Builder b, String name, boolean value, String comment) {
        return b.comment(comment).define(name, value);
    }
}
