/*
 * Reads a boolean field named failed from an arbitrary state object by reflection and returns
 * result only when it is true; otherwise, or when the read fails, it returns null.
 */
package dev.calbero.villages;

import java.lang.reflect.Field;

final class CatalogGate {
    private CatalogGate() { }

    static Object unavailable(Object state, Object result) {
        if (state == null) return null;
        try {
            Field failed = state.getClass().getDeclaredField("failed");
            failed.setAccessible(true);
            return Boolean.TRUE.equals(failed.get(state)) ? result : null;
        } catch (Throwable ignored) {
            return null;
        }
    }
}
