/*
 * Guesses whether a block state holds natural vegetation by looking for name fragments. It calls
 * getBlock by reflection and checks both the block's class name and its string form, in lower
 * case, so it works on any state object. A null state, a null block or any reflection failure
 * gives false.
 */
package dev.calbero.villages;

import java.util.Locale;

final class NaturalVegetation {
    private NaturalVegetation() { }

    static boolean isSoft(Object state) {
        if (state == null) return false;
        try {
            Object block = state.getClass().getMethod("getBlock").invoke(state);
            if (block == null) return false;
            String className = block.getClass().getName().toLowerCase(Locale.ROOT);
            String text = String.valueOf(block).toLowerCase(Locale.ROOT);
            return naturalName(className) || naturalName(text);
        } catch (Throwable ignored) { return false; }
    }

    private static boolean naturalName(String value) {
        // Name fragments that mark a block as natural vegetation.
        return value.contains("branch") || value.contains("twig") || value.contains("bush")
                || value.contains("shrub") || value.contains("leaves") || value.contains("leafblock")
                || value.contains("sapling") || value.contains("flower") || value.contains("vine")
                || (value.contains("grass") && !value.endsWith(".grassblock") && !value.contains("grass_block"))
                || value.contains("fern") || value.contains("mushroom")
                || value.contains("roots") || value.contains("sprout") || value.contains("herb")
                || value.contains("reed") || value.contains("cattail") || value.contains("bramble");
    }
}
