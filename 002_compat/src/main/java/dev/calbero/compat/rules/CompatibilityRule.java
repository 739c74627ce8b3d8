/*
 * Value record for one manual compatibility rule, as read from JSON and normalized by the loader.
 */
package dev.calbero.compat.rules;

public record CompatibilityRule(String action, String target, String value, String reason, String source, String version) {}
