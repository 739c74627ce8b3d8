/*
 * Every access goes through reflection on untyped objects: center and key on the colony,
 * blockPosition on residents, and the colony fields center, cursor, failure, nextNeed, sites and
 * routes. repair is the single entry point, and any throwable is caught and printed to stdout, so
 * an unexpected object shape just skips the repair. Once the colony is changed, it is moved to its
 * new key in data's colonies map, and data's setDirty is called, each step on its own and silently
 * skipped if it fails.
 */
package dev.calbero.villages;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Realigns a colony whose saved center lies far above or below the median height of its
 * residents. It moves the anchor to the resident position closest to the residents' average
 * and clears coordinate-bound phase state.
 */
final class ResidentAnchorRepair {
    /**
     * A height gap of exactly 40 blocks still leaves the center alone.
     */
    private static final int REALIGN_Y_THRESHOLD = 40;

    private ResidentAnchorRepair() {
    }

    /**
     * Requires a non-empty residents List and a non-null colony. A null data makes the re-keying
     * and setDirty steps fail inside their own catches, so only the colony is changed.
     */
    static void repair(Object data, Object colony, Object residentsFrame) {
        try {
            if (!(residentsFrame instanceof List<?> rawResidents) || rawResidents.isEmpty()
                    || colony == null) {
                return;
            }
            Method centerMethod = colony.getClass().getDeclaredMethod("center");
            centerMethod.setAccessible(true);
            Object center = centerMethod.invoke(colony);
            if (center == null) return;
            // These accessors come from the center's class and are reused on resident positions,
            // so a position of another class makes invoke throw and the repair is skipped.
            Method getY = center.getClass().getMethod("getY");
            Method getX = center.getClass().getMethod("getX");
            Method getZ = center.getClass().getMethod("getZ");
            int centerY = ((Number) getY.invoke(center)).intValue();

            List<Object> positions = new ArrayList<>();
            List<Integer> ys = new ArrayList<>();
            long sumX = 0L;
            long sumZ = 0L;
            for (Object resident : rawResidents) {
                if (resident == null) continue;
                Method blockPosition = resident.getClass().getMethod("blockPosition");
                Object pos = blockPosition.invoke(resident);
                if (pos == null) continue;
                positions.add(pos);
                int x = ((Number) getX.invoke(pos)).intValue();
                int y = ((Number) getY.invoke(pos)).intValue();
                int z = ((Number) getZ.invoke(pos)).intValue();
                sumX += x;
                sumZ += z;
                ys.add(y);
            }
            if (positions.isEmpty()) return;
            Collections.sort(ys);
            // For an even count this takes the upper middle: heights 60, 62, 70 and 120 give 70. A
            // center at 20 then differs by 50 and is realigned.
            int medianY = ys.get(ys.size() / 2);
            if (Math.abs(centerY - medianY) <= REALIGN_Y_THRESHOLD) return;

            // Null residents and null positions are excluded from both the sums and the divisor.
            double averageX = sumX / (double) positions.size();
            double averageZ = sumZ / (double) positions.size();
            Object nearest = null;
            double best = Double.MAX_VALUE;
            for (Object pos : positions) {
                int x = ((Number) getX.invoke(pos)).intValue();
                int y = ((Number) getY.invoke(pos)).intValue();
                int z = ((Number) getZ.invoke(pos)).intValue();
                double horizontal = (x - averageX) * (x - averageX)
                        + (z - averageZ) * (z - averageZ);
                // Distance from the median height counts four times as much as horizontal distance.
                double verticalMiss = y - medianY;
                // With average (0, 0) and median 64, a resident at (3, 64, 4) scores 25 while one
                // at (0, 66, 0) scores 16 and wins. On equal scores the earlier position stays.
                double distance = horizontal + verticalMiss * verticalMiss * 4.0;
                if (distance < best) {
                    best = distance;
                    nearest = pos;
                }
            }
            if (nearest == null) return;

            // The key is read before and after moving the center so the map entry can follow a key
            // that depends on the center.
            String oldKey = invokeString(colony, "key");
            setField(colony, "center", invoke(nearest, "immutable"));
            // Coordinate-bound plans were computed around the old anchor; clearing them lets them be
            // rebuilt from the new center while the development stage is kept.
            setIntField(colony, "cursor", 0);
            setStringField(colony, "failure", "");
            setStringField(colony, "nextNeed", "");
            clearMapField(colony, "sites");
            clearMapField(colony, "routes");
            // Read back through center() so the log shows the value the colony now reports.
            Object repairedCenter = centerMethod.invoke(colony);
            String newKey = invokeString(colony, "key");
            try {
                Field coloniesField = data.getClass().getDeclaredField("colonies");
                coloniesField.setAccessible(true);
                if (coloniesField.get(data) instanceof Map<?, ?> rawMap) {
                    @SuppressWarnings("unchecked")
                    Map<Object, Object> colonies = (Map<Object, Object>) rawMap;
                    // A null old or new key skips that removal or insertion.
                    if (oldKey != null) colonies.remove(oldKey);
                    if (newKey != null) colonies.put(newKey, colony);
                }
            } catch (Throwable registryMiss) {
                // Re-keying the colony map is best effort; the colony itself is already updated.
            }
            try {
                Method setDirty = data.getClass().getMethod("setDirty");
                setDirty.invoke(data);
            } catch (Throwable ignored) {
            }
            System.out.println("[Living Villages] Resident-anchor repair: village center "
                    + center + " -> " + repairedCenter
                    + "; stale planned/completed site coordinates cleared, stage preserved");
        } catch (Throwable e) {
            System.out.println("[Living Villages] Resident-anchor repair skipped: "
                    + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    /**
     * Declared methods of any access are tried first, then public inherited ones; the method found
     * is made accessible before the call.
     */
    private static Object invoke(Object target, String name) throws Exception {
        Method method;
        try {
            method = target.getClass().getDeclaredMethod(name);
        } catch (NoSuchMethodException notDeclared) {
            method = target.getClass().getMethod(name);
        }
        method.setAccessible(true);
        return method.invoke(target);
    }

    /**
     * Yields null both for a null result and for any failure, so callers cannot tell the two
     * apart.
     */
    private static String invokeString(Object target, String name) {
        try {
            Object value = invoke(target, name);
            return value == null ? null : String.valueOf(value);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * getDeclaredField finds only fields declared on the object's own class, not inherited ones; a
     * missing field throws up to repair's catch.
     */
    private static void setField(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    private static void setIntField(Object target, String name, int value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.setInt(target, value);
    }

    private static void setStringField(Object target, String name, String value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /**
     * Clears the existing map in place; a null or non-Map value is left as it is.
     */
    private static void clearMapField(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        if (field.get(target) instanceof Map<?, ?> map) map.clear();
    }
}
