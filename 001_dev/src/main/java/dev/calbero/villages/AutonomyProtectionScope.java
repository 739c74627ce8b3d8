/*
 * Keeps a per-thread nesting depth, so that code running between matching begin and end planning
 * calls can skip manual chunk protection.
 */
package dev.calbero.villages;

final class AutonomyProtectionScope {
    private static final ThreadLocal<Integer> MC_MANUAL_CHUNK_BYPASS = ThreadLocal.withInitial(() -> 0);

    private AutonomyProtectionScope() { }

    static void beginMineColoniesPlanning() { MC_MANUAL_CHUNK_BYPASS.set(MC_MANUAL_CHUNK_BYPASS.get() + 1); }

    static void endMineColoniesPlanning() {
        int depth = MC_MANUAL_CHUNK_BYPASS.get() - 1;
        // When the depth reaches zero the entry is removed. An extra end call therefore cannot
        // drive the depth negative.
        if (depth <= 0) MC_MANUAL_CHUNK_BYPASS.remove();
        else MC_MANUAL_CHUNK_BYPASS.set(depth);
    }

    static boolean ignoreManualChunkProtection() { return MC_MANUAL_CHUNK_BYPASS.get() > 0; }
}
