/*
 * Immutable record of one diagnosed problem: its fingerprint, classification enums, text details,
 * fix ratings and how many times it has been seen. The compact constructor normalizes input so
 * every text field is non-null and the count is at least one. incremented() builds the next copy
 * with the count raised by one.
 */
package dev.calbero.compat.diagnostics;

import java.util.Objects;

public record DiagnosticIssue(
        String fingerprint,
        Severity severity,
        Category category,
        String sourceMod,
        String message,
        String exceptionClass,
        String stackTraceFingerprint,
        String affectedObject,
        String cause,
        String suggestedFix,
        Safety safety,
        Confidence confidence,
        boolean applied,
        Validation validation,
        int occurrenceCount
) {
    /**
     * Declared from least to most severe; manager snapshots sort by this order reversed, so FATAL
     * comes first.
     */
    public enum Severity {INFO, WARNING, ERROR, CRITICAL, FATAL}

    /**
     * Declaration order is the second sort key in manager snapshots, after severity.
     */
    public enum Category {
        RECIPE, TAG, REGISTRY, DATAPACK, RESOURCE, NETWORK, CLIENT, SERVER,
        MOD_COMPATIBILITY, PERFORMANCE, TICK, ENTITY, BLOCK_ENTITY, WORLDGEN,
        CLASSLOADING, MIXIN, CONFIGURATION, UNKNOWN
    }

    public enum Safety {SAFE, LIKELY_SAFE, RISKY, UNSAFE}
    public enum Confidence {HIGH, MEDIUM, LOW}
    public enum Validation {FIXED, VERIFIED, PARTIALLY_VERIFIED, NOT_TESTED, MANUAL_FIX_REQUIRED}

    /**
     * Fingerprint, severity, category, safety, confidence and validation must be non-null or
     * construction throws NullPointerException; the seven text fields instead fall back to empty
     * strings.
     */
    public DiagnosticIssue {
        Objects.requireNonNull(fingerprint);
        Objects.requireNonNull(severity);
        Objects.requireNonNull(category);
        sourceMod = nullToEmpty(sourceMod);
        message = nullToEmpty(message);
        exceptionClass = nullToEmpty(exceptionClass);
        stackTraceFingerprint = nullToEmpty(stackTraceFingerprint);
        affectedObject = nullToEmpty(affectedObject);
        cause = nullToEmpty(cause);
        suggestedFix = nullToEmpty(suggestedFix);
        Objects.requireNonNull(safety);
        Objects.requireNonNull(confidence);
        Objects.requireNonNull(validation);
        // A count of 0 or below becomes 1, for example -5 turns into 1.
        occurrenceCount = Math.max(1, occurrenceCount);
    }

    /**
     * Only the count changes; every other component, including severity and applied, is carried
     * over from this instance. At Integer.MAX_VALUE the sum wraps negative and the constructor
     * sets it back to 1.
     */
    public DiagnosticIssue incremented() {
        return new DiagnosticIssue(fingerprint, severity, category, sourceMod, message,
                exceptionClass, stackTraceFingerprint, affectedObject, cause, suggestedFix,
                safety, confidence, applied, validation, occurrenceCount + 1);
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
