/*
 * Declares the common configuration schema as a NeoForge ModConfigSpec with nineteen boolean
 * switches and one bounded integer. The static initializer defines every key on one builder in
 * order, keeps each returned handle in a static final field, and builds SPEC only after all
 * defines so the spec holds every key. Each handle's get() returns the loaded value once the spec
 * is registered and loaded.
 */
package dev.calbero.compat.config;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Holder of static handles only; the private constructor prevents instances.
 */
public final class LivingCompatConfig {
    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.BooleanValue ENABLE_AUTOMATIC_RECIPE_FIXES;
    public static final ModConfigSpec.BooleanValue ENABLE_TAG_COMPATIBILITY;
    public static final ModConfigSpec.BooleanValue ENABLE_MACHINE_RECIPE_COMPATIBILITY;
    public static final ModConfigSpec.BooleanValue ENABLE_DEPENDENCY_VALIDATION;
    public static final ModConfigSpec.BooleanValue ENABLE_JEI_WARNINGS;
    public static final ModConfigSpec.BooleanValue ENABLE_DUPE_PROTECTION;
    public static final ModConfigSpec.BooleanValue ENABLE_DIAGNOSTICS;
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
    public static final ModConfigSpec.IntValue MAX_FIX_ATTEMPTS_PER_ISSUE;

    private LivingCompatConfig() {
    }

    /**
     * Chains the comment with its define so the text documents exactly the key defined here; the
     * name string is the key written in the config file.
     */
    private static ModConfigSpec.BooleanValue bool(
            ModConfigSpec.Builder builder, String name, boolean defaultValue, String comment) {
        return builder.comment(comment).define(name, defaultValue);
    }

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        builder.comment("LivingCompat common configuration. Automatic mutation is limited to SAFE + HIGH confidence fixes.");
        // Every static final handle must be assigned exactly once in this block or the class does
        // not compile.
        ENABLE_AUTOMATIC_RECIPE_FIXES = bool(
                builder,
                "enableAutomaticRecipeFixes",
                true,
                "Allow deterministic recipe fixes after validation. No risky heuristic rewrite is enabled by this switch."
        );
        ENABLE_TAG_COMPATIBILITY = bool(builder, "enableTagCompatibility", true, "Analyze common NeoForge tags.");
        ENABLE_MACHINE_RECIPE_COMPATIBILITY = bool(
                builder,
                "enableMachineRecipeCompatibility",
                true,
                "Enable installed, version-bound machine adapters."
        );
        ENABLE_DEPENDENCY_VALIDATION = bool(
                builder,
                "enableDependencyValidation",
                true,
                "Build the static recipe dependency graph."
        );
        ENABLE_JEI_WARNINGS = bool(
                builder,
                "enableJeiWarnings",
                true,
                "Expose compatibility warnings when a verified JEI adapter is available."
        );
        ENABLE_DUPE_PROTECTION = bool(
                builder,
                "enableDupeProtection",
                true,
                "Detect direct multiplication and conversion-loop candidates."
        );
        ENABLE_DIAGNOSTICS = bool(
                builder,
                "enableDiagnostics",
                true,
                "Collect structured diagnostics and export reports."
        );
        // Defaults to true, while the likely-safe switch defaults to false, so only the SAFE level
        // is active without user changes.
        ENABLE_AUTOMATIC_SAFE_FIXES = bool(
                builder,
                "enableAutomaticSafeFixes",
                true,
                "Apply only SAFE + HIGH confidence fixes."
        );
        // The only boolean that defaults to false.
        ENABLE_LIKELY_SAFE_FIXES = bool(
                builder,
                "enableLikelySafeFixes",
                false,
                "Opt in to LIKELY_SAFE fixes. Disabled by default."
        );
        ENABLE_PERFORMANCE_DIAGNOSTICS = bool(
                builder,
                "enablePerformanceDiagnostics",
                true,
                "Include cheap scan duration and server MSPT samples."
        );
        ENABLE_RUNTIME_EXCEPTION_TRACKING = bool(
                builder,
                "enableRuntimeExceptionTracking",
                true,
                "Track LivingCompat boundary failures."
        );
        ENABLE_TICK_SPIKE_DETECTION = bool(
                builder,
                "enableTickSpikeDetection",
                true,
                "Enable lightweight tick-spike diagnostics."
        );
        ENABLE_ROOT_CAUSE_ANALYSIS = bool(
                builder,
                "enableRootCauseAnalysis",
                true,
                "Correlate related diagnostics where evidence is available."
        );
        ENABLE_CRASH_PREVENTION = bool(
                builder,
                "enableCrashPrevention",
                true,
                "Enable the retained, fingerprinted runtime guards."
        );
        ENABLE_LOG_DEDUPLICATION = bool(
                builder,
                "enableLogDeduplication",
                true,
                "Deduplicate repeated diagnostic fingerprints."
        );
        LOG_ALL_CHANGES = bool(builder, "logAllChanges", true, "Log every applied compatibility repair once.");
        PREFER_ORIGINAL_RECIPES = bool(
                builder,
                "preferOriginalRecipes",
                true,
                "Prefer keeping original recipes over generated replacements."
        );
        // Strict mode and diagnostic strict mode are separate keys, each defaulting to true.
        STRICT_MODE = bool(builder, "strictMode", true, "Never silently ignore a critical recipe conflict.");
        DIAGNOSTIC_STRICT_MODE = bool(
                builder,
                "diagnosticStrictMode",
                true,
                "Keep unresolved critical diagnostics visible."
        );
        // Uses defineInRange instead of the boolean helper because it needs bounds: 1 to 10 are
        // allowed and 3 is the default.
        MAX_FIX_ATTEMPTS_PER_ISSUE = builder
                .comment("Maximum automatic attempts for one issue fingerprint.")
                .defineInRange("maxFixAttemptsPerIssue", 3, 1, 10);
        // Called last, after every define, so no key is left out of SPEC.
        SPEC = builder.build();
    }
}
