// Stand-in for Minecraft's net.minecraft.world.item.crafting.ShapedRecipe: a crafting recipe with a pattern; the
// pattern is trimmed of empty rows and columns, giving width x height ingredients (EMPTY for spaces).
package net.minecraft.world.item.crafting;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.item.ItemStack;

/**
 * The game's ShapedRecipe also tests a crafting grid against the pattern, its mirror image
 * included, and builds the output from that grid. This class declares neither step and only keeps
 * what the JSON gave.
 */
public class ShapedRecipe implements CraftingRecipe {
    private final String group;
    private final CraftingBookCategory category;
    private final int width;
    private final int height;
    private final NonNullList<Ingredient> ingredients;
    private final ItemStack result;
    private final boolean showNotification;

    public ShapedRecipe(String group, CraftingBookCategory category, int width, int height, NonNullList<Ingredient> ingredients,
            ItemStack result, boolean showNotification) {
        this.group = group;
        this.category = category;
        this.width = width;
        this.height = height;
        this.ingredients = ingredients;
        this.result = result;
        this.showNotification = showNotification;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public NonNullList<Ingredient> getIngredients() {
        return ingredients;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return result;
    }

    @Override
    public String getGroup() {
        return group;
    }

    @Override
    public CraftingBookCategory category() {
        return category;
    }

    public boolean showNotification() {
        return showNotification;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return RecipeSerializer.SHAPED_RECIPE;
    }

    /** Host side: {"pattern": [rows], "key": {char: ingredient}, "result": {...}, "group", "category"}. */
    static ShapedRecipe fromJson(JsonObject json) {
        Map<Character, Ingredient> key = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : GsonHelper.getAsJsonObject(json, "key").entrySet()) {
            if (entry.getKey().length() != 1) {
                throw new JsonSyntaxException("Invalid key entry: '" + entry.getKey() + "' is an invalid symbol (must be 1 character only).");
            }
            if (" ".equals(entry.getKey())) {
                throw new JsonSyntaxException("Invalid key entry: ' ' is a reserved symbol.");
            }
            key.put(entry.getKey().charAt(0), Ingredient.fromJson(entry.getValue(), false));
        }
        JsonArray patternJson = GsonHelper.getAsJsonArray(json, "pattern");
        if (patternJson.isEmpty() || patternJson.size() > 3) {
            throw new JsonSyntaxException("Invalid pattern: must have between 1 and 3 rows");
        }
        String[] rows = new String[patternJson.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = GsonHelper.convertToString(patternJson.get(i), "pattern[" + i + "]");
            if (rows[i].isEmpty() || rows[i].length() > 3) {
                throw new JsonSyntaxException("Invalid pattern: rows must have between 1 and 3 columns");
            }
            if (rows[i].length() != rows[0].length()) {
                throw new JsonSyntaxException("Invalid pattern: each row must be the same width");
            }
        }
        // Trim empty rows and columns.
        int firstRow = Integer.MAX_VALUE;
        int lastRow = -1;
        int firstColumn = Integer.MAX_VALUE;
        int lastColumn = -1;
        for (int y = 0; y < rows.length; y++) {
            for (int x = 0; x < rows[y].length(); x++) {
                if (rows[y].charAt(x) != ' ') {
                    firstRow = Math.min(firstRow, y);
                    lastRow = Math.max(lastRow, y);
                    firstColumn = Math.min(firstColumn, x);
                    lastColumn = Math.max(lastColumn, x);
                }
            }
        }
        if (lastRow < 0) {
            throw new JsonSyntaxException("Invalid pattern: empty pattern not allowed");
        }
        int width = lastColumn - firstColumn + 1;
        int height = lastRow - firstRow + 1;
        NonNullList<Ingredient> ingredients = NonNullList.withSize(width * height, Ingredient.EMPTY);
        Set<Character> unused = new HashSet<>(key.keySet());
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                char symbol = rows[firstRow + y].charAt(firstColumn + x);
                if (symbol == ' ') {
                    continue;
                }
                Ingredient ingredient = key.get(symbol);
                if (ingredient == null) {
                    throw new JsonSyntaxException("Pattern references symbol '" + symbol + "' but it's not defined in the key");
                }
                unused.remove(symbol);
                ingredients.set(x + y * width, ingredient);
            }
        }
        if (!unused.isEmpty()) {
            throw new JsonSyntaxException("Key defines symbols that aren't used in pattern: " + unused);
        }
        return new ShapedRecipe(GsonHelper.getAsString(json, "group", ""),
                CraftingBookCategory.byName(GsonHelper.getAsString(json, "category", "misc")), width, height, ingredients,
                RecipeSerializer.resultFromJson(GsonHelper.getAsJsonObject(json, "result")),
                GsonHelper.getAsBoolean(json, "show_notification", true));
    }
}
