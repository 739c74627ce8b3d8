/*
 * Keeps the template entries that match a building type at the selection level derived from the
 * requested level, then orders them best first by a path-based score.
 */
package dev.calbero.villages;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class SchematicPolicy {
    private SchematicPolicy() {}

    static List<?> rank(List<?> original, Object type, int requested) {
        if (original == null || original.isEmpty()) return original;
        int selectionLevel = SchematicUpgradePolicy.selectionLevel(requested);
        List<Object> kept = new ArrayList<>();
        for (Object entry : original) {
            String path = TemplatePathPolicy.path(entry);
            if (TemplatePathPolicy.matches(path, type)
                && TemplatePathPolicy.level(path) == selectionLevel) kept.add(entry);
        }
        if (kept.isEmpty()) return List.of();
        // Upper case lets the type match the fixed names checked in score.
        String expected = String.valueOf(type).toUpperCase(Locale.ROOT);
        // Swapped arguments sort higher scores first; List.sort is stable, so equal scores keep
        // input order.
        kept.sort((first, second) -> Integer.compare(
            score(second, expected, selectionLevel),
            score(first, expected, selectionLevel)));
        return kept;
    }

    private static int score(Object entry, String type, int level) {
        String path = TemplatePathPolicy.path(entry);
        int score = 1000;
        // Any Throwable from the boost lookup leaves the base score unchanged.
        try {
            score += SchematicUpgradePolicy.rankBoost(entry);
        } catch (Throwable ignored) {}

        if (path.contains("fundamentals/")) score += 120;
        if (path.contains("rural_")) score += 10;
        if (path.contains("decoration") || path.contains("walls/")) score -= 500;
        if (path.contains("gatehouse")) score -= 2000;
        if (TemplatePathPolicy.level(path) == level) score += 300;
        // Example: a FARM entry at the selection level whose path contains "fundamentals/",
        // "rural_" and "farm" scores 1000 + 120 + 10 + 300 + 80 = 1510 plus its boost.
        if ("COTTAGE".equals(type) && path.contains("/residence")) score += 80;
        if ("WAREHOUSE".equals(type) && path.contains("warehouse")) score += 80;
        if ("FARM".equals(type) && path.contains("farm")) score += 80;
        if ("WORKSHOP".equals(type) && path.contains("builder")) score += 60;
        return score;
    }
}
