/*
 * Value record naming one mod by its id, display name and version.
 */
package dev.calbero.compat.report;

public record ModDescriptor(String modId, String displayName, String version) {}
