/*
 * Reflection helpers that steer a template catalog held in objects with no compile-time type here.
 * enqueue orders template locations so level-1 templates load first. noCandidates decides whether
 * a plan must be given up or should wait for catalog work still in flight. retryCandidate and
 * nullPlanFailure read the per-server state of the colony integration; when selection or loading
 * is still running, they rewind the director's site cursor and record a pending message. Every
 * failed reflective step turns into a neutral answer instead of an exception.
 */
package dev.calbero.villages;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

final class CatalogPriority {
    private CatalogPriority() { }

    /**
     * Returns false when the queue is not an ArrayDeque, the location is null or its path is not
     * relevant, so the caller can handle the location itself.
     */
    static boolean enqueue(Object queue, Object location) {
        if (!(queue instanceof ArrayDeque<?> raw) || location == null) return false;
        String path = TemplatePathPolicy.path(location);
        if (!TemplatePathPolicy.relevant(path)) return false;
        @SuppressWarnings("unchecked")
        ArrayDeque<Object> values = (ArrayDeque<Object>) raw;
        // Level-1 templates jump ahead of everything already queued, while other levels wait at
        // the tail.
        if (TemplatePathPolicy.level(path) == 1) values.addFirst(location);
        else values.addLast(location);
        return true;
    }

    /**
     * A non-null return hands back the plan to mean there are no candidates. A null return means
     * waiting, either because discovery is still running, or because a matching template is
     * loading or queued. Any reflection error also yields null.
     */
    static Object noCandidates(Object state, Object plan) {
        if (state == null) return null;
        try {
            if (boolField(state, "failed")) return plan;
            if (field(state, "discovery") != null) return null;
            String family = needFromPlan(plan);
            int level = SchematicUpgradePolicy.selectionLevel(stageFromPlan(plan));
            Object current = field(state, "current");
            Object loading = field(state, "loading");
            // The current template counts only while something is loading and its family and level
            // match the plan.
            boolean hasCompatibleCurrent = loading != null && current != null
                    && TemplatePathPolicy.matchesLevel(current, family, level);
            if (hasCompatibleCurrent) return null;
            Object queue = field(state, "queue");
            if (queue instanceof Collection<?> entries) {
                for (Object location : entries) {
                    if (TemplatePathPolicy.matchesLevel(location, family, level)) return null;
                }
            }
            return plan;
        } catch (Throwable ignored) { }
        return null;
    }

    /**
     * Returns true only when the server's integration state exists and has not failed, and either
     * a selection worker is not done or catalog work is pending. The pending catalog work is
     * discovery, loading, or a non-empty queue.
     */
    static boolean retryCandidate(Object level, Object director, Object plan) {
        if (level == null || director == null || plan == null) return false;
        try {
            Object server = level.getClass().getMethod("getServer").invoke(level);
            Class<?> integration = Class.forName("dev.calbero.villages.MineColoniesIntegration");
            Field sField = integration.getDeclaredField("STATES"); sField.setAccessible(true);
            Object mineState = ((Map<?, ?>) sField.get(null)).get(server);
            if (mineState == null || boolField(mineState, "failed")) return false;
            Object selections = field(mineState, "selections");
            boolean activeSelection = false;
            if (selections instanceof Map<?, ?> byRequest) {
                for (Object worker : byRequest.values()) if (!boolField(worker, "done")) { activeSelection = true; break; }
            }
            Object queue = field(mineState, "queue");
            boolean activeCatalog = field(mineState, "discovery") != null || field(mineState, "loading") != null
                    || queue instanceof Collection<?> pendingCatalog && !pendingCatalog.isEmpty();
            if (!activeSelection && !activeCatalog) return false;
            // Step the director's site cursor back so the same site is tried again.
            try {
                Field cursor = findField(director.getClass(), "siteCursor"); cursor.setAccessible(true);
                // The cursor is clamped at zero, so a director at its first site stays there.
                cursor.setInt(director, Math.max(0, cursor.getInt(director) - 1));
            } catch (Throwable ignored) { }
            try {
                Field last = findField(director.getClass(), "lastPlanFailure");
                last.setAccessible(true);
                last.set(director, activeSelection
                        ? "schematic selection pending; " + progress(server)
                        : "MineColonies blueprint catalog loading");
            } catch (Throwable ignored) { }
            return true;
        } catch (Throwable ignored) { }
        return false;
    }

    /**
     * When a retry is arranged, the message stored in lastPlanFailure is returned, with a fixed
     * fallback if it is null or cannot be read.
     */
    static String nullPlanFailure(Object level, Object director, Object plan) {
        if (retryCandidate(level, director, plan)) {
            try {
                Field last = findField(director.getClass(), "lastPlanFailure");
                last.setAccessible(true);
                Object value = last.get(director);
                return value == null ? "schematic selection pending" : String.valueOf(value);
            } catch (Throwable ignored) { return "schematic selection pending"; }
        }
        return "blueprint creation returned null";
    }

    static String progress(Object server) {
        try {
            Class<?> c = Class.forName("dev.calbero.villages.MineColoniesIntegration");
            Method m = c.getDeclaredMethod("selectionDiagnostics", Class.forName("net.minecraft.server.MinecraftServer"));
            m.setAccessible(true); return String.valueOf(m.invoke(null, server));
        } catch (Throwable ex) { return "selection-progress=unavailable"; }
    }

    /**
     * Takes the plan name up to its first dash and upper-cases it, so "house-2" gives "HOUSE". A
     * name starting with a dash, or one with no dash, is used whole.
     */
    private static String needFromPlan(Object plan) {
        try {
            String name = String.valueOf(plan.getClass().getMethod("name").invoke(plan));
            int dash = name.indexOf('-');
            return (dash > 0 ? name.substring(0, dash) : name).toUpperCase(Locale.ROOT);
        } catch (Throwable ignored) { return ""; }
    }

    /**
     * Parses the text after the last dash, so "house-2" gives stage 2. With no dash, or with a
     * non-numeric suffix, the stage is 1.
     */
    private static int stageFromPlan(Object plan) {
        try {
            String name = String.valueOf(plan.getClass().getMethod("name").invoke(plan));
            int dash = name.lastIndexOf('-');
            return dash < 0 ? 1 : Integer.parseInt(name.substring(dash + 1));
        } catch (Throwable ignored) { return 1; }
    }

    private static Object field(Object value, String name) throws Exception {
        Field field = findField(value.getClass(), name); field.setAccessible(true); return field.get(value);
    }

    private static boolean boolField(Object value, String name) {
        try { return Boolean.TRUE.equals(field(value, name)); } catch (Throwable ignored) { return false; }
    }

    /**
     * Walks up the superclass chain, so fields declared on a parent class are found too.
     */
    private static Field findField(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) try { return c.getDeclaredField(name); } catch (NoSuchFieldException ignored) { }
        throw new NoSuchFieldException(name);
    }
}
