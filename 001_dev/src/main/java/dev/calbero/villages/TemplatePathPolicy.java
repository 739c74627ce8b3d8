/*
 * Reads a template object's "path" field by reflection and classifies the lowercased blueprint
 * file name. The file name is matched by substring against fragment lists for seven building
 * kinds, and a trailing number before ".blueprint" is read as the level. matchesLevel chains path,
 * matches and level. No state is kept, and failures fall back to "" or level 1 instead of
 * throwing.
 */
package dev.calbero.villages;

import java.lang.reflect.Field;
import java.util.Locale;

/**
 * Kleine, zustandslose Hilfen für das bestehende Blueprint-Pathschema. Sie
 * halten Ladepfad, Level und Kategorieklassifikation an genau einer Stelle
 * zusammen, ohne Simulationsentscheidungen zu enthalten.
 */
final class TemplatePathPolicy {
    private TemplatePathPolicy() {}

    /**
     * findField walks up the superclass chain, so the field may be declared privately on any
     * ancestor. Any Throwable, such as a missing field or denied access, yields "". An empty path
     * then fails every kind in matches, because no fragment occurs in "".
     */
    static String path(Object template) {
        if (template == null) return "";
        try {
            var field = findField(template.getClass(), "path");
            field.setAccessible(true);
            Object value = field.get(template);
            return value == null ? "" : String.valueOf(value).toLowerCase(Locale.ROOT);
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Turns an enum constant or other object into the uppercase key used by the switch in matches;
     * null gives "", which falls to the default case.
     */
    static String need(Object type) { return type == null ? "" : String.valueOf(type).toUpperCase(Locale.ROOT); }

    /**
     * A path qualifies only with a ".blueprint" suffix and at least one of the seven kinds; the
     * first kind that matches short-circuits the rest.
     */
    static boolean relevant(String path) {
        if (path == null) return false;
        String normalized = path.toLowerCase(Locale.ROOT);
        if (!normalized.endsWith(".blueprint")) return false;
        return matches(normalized, "MEETING_PLACE")
                || matches(normalized, "COTTAGE")
                || matches(normalized, "FARM")
                || matches(normalized, "WORKSHOP")
                || matches(normalized, "MARKET")
                || matches(normalized, "WAREHOUSE")
                || matches(normalized, "CHURCH");
    }

    static boolean matches(String path, Object type) { return matches(path, need(type)); }

    /**
     * Only the part after the last '/' is tested; with no '/', lastIndexOf gives -1 and the whole
     * string is used. A name can match several kinds: "tavern" counts as MEETING_PLACE and MARKET,
     * and "courier" as MARKET and WAREHOUSE. "gatehouse.blueprint" contains "house" but is kept
     * out of COTTAGE.
     */
    static boolean matches(String path, String type) {
        if (path == null) return false;
        String normalized = path.toLowerCase(Locale.ROOT);
        String kind = type == null ? "" : type.toUpperCase(Locale.ROOT);
        String file = normalized.substring(normalized.lastIndexOf('/') + 1);
        boolean gatehouse = file.contains("gatehouse");
        boolean warehouse = file.contains("warehouse");
        return switch (kind) {
            case "MEETING_PLACE" -> has(file, "townhall", "town_hall", "tavern", "meeting", "center", "centre");
            case "COTTAGE" -> !gatehouse && !warehouse && has(file, "residence", "house", "home", "housing");
            case "FARM" -> has(file, "farm", "farmer", "field", "plantation", "cowhand", "shepherd", "swine", "chicken");
            case "WORKSHOP" -> has(file, "builder", "sawmill", "stonemason", "blacksmith", "smeltery", "mechanic", "glassblower", "fletcher", "bakery");
            case "MARKET" -> has(file, "market", "restaurant", "tavern", "courier", "shop", "trade");
            case "WAREHOUSE" -> has(file, "warehouse", "storage", "delivery", "courier");
            case "CHURCH" -> has(file, "church", "chapel", "temple", "graveyard", "mystic");
            default -> false;
        };
    }

    /**
     * Scans backwards over the digits just before the last ".blueprint". For
     * "blacksmith12.blueprint" this gives 12, and for "hut.blueprint" it gives 1 because there are
     * no digits. A digit run too long for an int throws NumberFormatException and also falls back
     * to 1.
     */
    static int level(String path) {
        if (path == null) return 1;
        String normalized = path.toLowerCase(Locale.ROOT);
        int suffix = normalized.lastIndexOf(".blueprint");
        if (suffix < 0) return 1;
        int start = suffix - 1;
        while (start >= 0 && Character.isDigit(normalized.charAt(start))) start--;
        if (start == suffix - 1) return 1;
        try { return Integer.parseInt(normalized.substring(start + 1, suffix)); }
        catch (NumberFormatException ignored) { return 1; }
    }

    static boolean matchesLevel(Object template, Object type, int expectedLevel) {
        String path = path(template);
        return matches(path, type) && level(path) == expectedLevel;
    }

    /**
     * Plain substring test with no word boundaries; the path must be non-null, which matches
     * guarantees by passing its computed file name.
     */
    static boolean has(String path, String... fragments) {
        for (String fragment : fragments) if (path.contains(fragment)) return true;
        return false;
    }

    /**
     * Throws NoSuchFieldException only after Object's superclass (null) is reached; path catches
     * it.
     */
    private static java.lang.reflect.Field findField(Class<?> owner, String name) throws NoSuchFieldException {
        Class<?> current = owner;
        while (current != null) {
            try { return current.getDeclaredField(name); }
            catch (NoSuchFieldException ignored) { current = current.getSuperclass(); }
        }
        throw new NoSuchFieldException(name);
    }
}
