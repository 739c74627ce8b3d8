// Stand-in for Minecraft's net.minecraft.world.item.crafting.CookingBookCategory: the "category" of cooking recipes.
package net.minecraft.world.item.crafting;

import java.util.Locale;

public enum CookingBookCategory {
    FOOD,
    BLOCKS,
    MISC;

    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** Host side: the category of that JSON name (throws on an unknown one). */
    public static CookingBookCategory byName(String name) {
        for (CookingBookCategory category : values()) {
            if (category.getSerializedName().equals(name)) {
                return category;
            }
        }
        throw new com.google.gson.JsonSyntaxException("Unknown cooking category: " + name);
    }
}
