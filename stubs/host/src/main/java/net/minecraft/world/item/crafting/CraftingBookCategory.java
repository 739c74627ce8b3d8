// Stand-in for Minecraft's net.minecraft.world.item.crafting.CraftingBookCategory: the "category" of crafting recipes.
package net.minecraft.world.item.crafting;

import java.util.Locale;

public enum CraftingBookCategory {
    BUILDING,
    REDSTONE,
    EQUIPMENT,
    MISC;

    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** Host side: the category of that JSON name (throws on an unknown one). */
    public static CraftingBookCategory byName(String name) {
        for (CraftingBookCategory category : values()) {
            if (category.getSerializedName().equals(name)) {
                return category;
            }
        }
        throw new com.google.gson.JsonSyntaxException("Unknown crafting category: " + name);
    }
}
