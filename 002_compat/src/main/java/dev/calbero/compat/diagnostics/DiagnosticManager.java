/*
 * Collects diagnostic issues in a concurrent map keyed by fingerprint, so repeated reports of one
 * problem collapse into one record whose occurrence count grows. Both report methods derive a
 * fingerprint, build a candidate record and merge it into that map; snapshot, count and clear read
 * or reset the same map from any thread.
 */
package dev.calbero.compat.diagnostics;

import dev.calbero.compat.util.StableHash;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DiagnosticManager {
    /**
     * Merge on this map is atomic per key, so concurrent reports of one fingerprint each add
     * exactly one to its count.
     */
    private final Map<String, DiagnosticIssue> issues = new ConcurrentHashMap<>();

    public DiagnosticIssue report(
            DiagnosticIssue.Severity severity,
            DiagnosticIssue.Category category,
            String sourceMod,
            String message,
            String affectedObject,
            String cause,
            String suggestedFix,
            DiagnosticIssue.Safety safety,
            DiagnosticIssue.Confidence confidence,
            DiagnosticIssue.Validation validation
    ) {
        // Severity, cause, fix and the ratings are not hashed, so reports differing only in those
        // merge into the first stored record. Null arguments enter the text as "null" before the
        // record turns them into empty strings.
        String fingerprint = StableHash.shortHash(
                category + "\n" + sourceMod + "\n" + affectedObject + "\n" + message);
        DiagnosticIssue candidate = new DiagnosticIssue(
                fingerprint,
                severity,
                category,
                sourceMod,
                message,
                "",
                "",
                affectedObject,
                cause,
                suggestedFix,
                safety,
                confidence,
                false,
                validation,
                1
        );
        // A new fingerprint stores the candidate with count 1. An existing one keeps its record
        // and adds one.
        // Return the value this merge stored, so the result may already include increments from
        // other threads.
        return issues.merge(fingerprint, candidate, (existing, ignored) -> existing.incremented());
    }

    /**
     * Hashes the stack-trace fingerprint in place of the message, so the same failure with
     * different message text still merges. The throwable must be non-null, since its class name is
     * read.
     */
    public DiagnosticIssue reportException(
            DiagnosticIssue.Severity severity,
            DiagnosticIssue.Category category,
            String sourceMod,
            String message,
            String affectedObject,
            Throwable throwable
    ) {
        String stackFingerprint = StableHash.stackTraceHash(throwable);
        String fingerprint = StableHash.shortHash(category + "\n" + sourceMod + "\n"
                + affectedObject + "\n" + stackFingerprint);
        DiagnosticIssue candidate = new DiagnosticIssue(
                fingerprint,
                severity,
                category,
                sourceMod,
                message,
                throwable.getClass().getName(),
                stackFingerprint,
                affectedObject,
                throwable.getMessage(),
                "Inspect the exported stack-trace fingerprint and the owning mod version.",
                DiagnosticIssue.Safety.UNSAFE,
                DiagnosticIssue.Confidence.HIGH,
                false,
                DiagnosticIssue.Validation.MANUAL_FIX_REQUIRED,
                1
        );
        issues.merge(fingerprint, candidate, (existing, ignored) -> existing.incremented());
        return issues.get(fingerprint);
    }

    public List<DiagnosticIssue> snapshot() {
        List<DiagnosticIssue> copy = new ArrayList<>(issues.values());
        // Highest severity first, then category in declaration order, then fingerprint text; for
        // example any FATAL issue precedes any ERROR, and two ERROR RECIPE issues are ordered by
        // fingerprint string.
        copy.sort(Comparator.comparing(DiagnosticIssue::severity).reversed()
                .thenComparing(DiagnosticIssue::category)
                .thenComparing(DiagnosticIssue::fingerprint));
        return List.copyOf(copy);
    }

    public long count(DiagnosticIssue.Severity severity) {
        return issues.values().stream().filter(issue -> issue.severity() == severity).count();
    }

    public void clear() {
        issues.clear();
    }
}
