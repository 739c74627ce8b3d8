// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeSerializer: reads one recipe format (the JSON
// "type" of a recipe file), registered by id.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The game's serializers also carry how a recipe is written to and read from the network. This
 * stub only turns a recipe file's JSON object into a recipe.
 */
public interface RecipeSerializer<T extends Recipe<?>> {
    RecipeSerializer<ShapedRecipe> SHAPED_RECIPE = register("crafting_shaped", ShapedRecipe::fromJson);
    RecipeSerializer<ShapelessRecipe> SHAPELESS_RECIPE = register("crafting_shapeless", ShapelessRecipe::fromJson);
    RecipeSerializer<CustomRecipe> ARMOR_DYE = special("crafting_special_armordye");
    RecipeSerializer<CustomRecipe> BOOK_CLONING = special("crafting_special_bookcloning");
    RecipeSerializer<CustomRecipe> MAP_CLONING = special("crafting_special_mapcloning");
    RecipeSerializer<CustomRecipe> MAP_EXTENDING = special("crafting_special_mapextending");
    RecipeSerializer<CustomRecipe> FIREWORK_ROCKET = special("crafting_special_firework_rocket");
    RecipeSerializer<CustomRecipe> FIREWORK_STAR = special("crafting_special_firework_star");
    RecipeSerializer<CustomRecipe> FIREWORK_STAR_FADE = special("crafting_special_firework_star_fade");
    RecipeSerializer<CustomRecipe> TIPPED_ARROW = special("crafting_special_tippedarrow");
    RecipeSerializer<CustomRecipe> BANNER_DUPLICATE = special("crafting_special_bannerduplicate");
    RecipeSerializer<CustomRecipe> SHIELD_DECORATION = special("crafting_special_shielddecoration");
    RecipeSerializer<CustomRecipe> SHULKER_BOX_COLORING = special("crafting_special_shulkerboxcoloring");
    RecipeSerializer<CustomRecipe> SUSPICIOUS_STEW = special("crafting_special_suspiciousstew");
    RecipeSerializer<CustomRecipe> REPAIR_ITEM = special("crafting_special_repairitem");
    RecipeSerializer<SmeltingRecipe> SMELTING_RECIPE = register("smelting",
            json -> AbstractCookingRecipe.fromJson(json, 200, SmeltingRecipe::new));
    RecipeSerializer<BlastingRecipe> BLASTING_RECIPE = register("blasting",
            json -> AbstractCookingRecipe.fromJson(json, 100, BlastingRecipe::new));
    RecipeSerializer<SmokingRecipe> SMOKING_RECIPE = register("smoking",
            json -> AbstractCookingRecipe.fromJson(json, 100, SmokingRecipe::new));
    RecipeSerializer<CampfireCookingRecipe> CAMPFIRE_COOKING_RECIPE = register("campfire_cooking",
            json -> AbstractCookingRecipe.fromJson(json, 100, CampfireCookingRecipe::new));
    RecipeSerializer<StonecutterRecipe> STONECUTTER = register("stonecutting", StonecutterRecipe::fromJson);
    RecipeSerializer<SmithingTransformRecipe> SMITHING_TRANSFORM = register("smithing_transform", SmithingTransformRecipe::fromJson);
    RecipeSerializer<SmithingTrimRecipe> SMITHING_TRIM = register("smithing_trim", SmithingTrimRecipe::fromJson);
    RecipeSerializer<CustomRecipe> DECORATED_POT_RECIPE = special("crafting_decorated_pot");

    /** Host side: reads the recipe from its JSON object (the "type" member already chose this serializer). */
    T fromJson(JsonObject json);

    static <T extends Recipe<?>> RecipeSerializer<T> register(String name, RecipeSerializer<T> serializer) {
        BuiltInRegistries.RECIPE_SERIALIZER.register(
                ResourceKey.create(Registries.RECIPE_SERIALIZER, ResourceLocation.withDefaultNamespace(name)), serializer);
        return serializer;
    }

    /**
     * Every special serializer here builds a plain CustomRecipe that holds only its category. The
     * game gives each of these ids its own recipe class (armor dyeing, book cloning and so on),
     * which checks the grid and makes the output itself.
     */
    private static RecipeSerializer<CustomRecipe> special(String name) {
        RecipeSerializer<CustomRecipe>[] self = new RecipeSerializer[1];
        self[0] = register(name, json -> new CustomRecipe(
                CraftingBookCategory.byName(GsonHelper.getAsString(json, "category", "misc")), self[0]));
        return self[0];
    }

    /** Host side: a recipe result {"id": item, "count": 1..99}; "components" are not applied. */
    static ItemStack resultFromJson(JsonObject json) {
        String text = GsonHelper.getAsString(json, "id");
        ResourceLocation id;
        try {
            id = ResourceLocation.parse(text);
        } catch (IllegalArgumentException exception) {
            throw new JsonSyntaxException(exception.getMessage());
        }
        if (!BuiltInRegistries.ITEM.containsKey(id)) {
            throw new JsonSyntaxException("Unknown item '" + id + "'");
        }
        Item item = BuiltInRegistries.ITEM.get(id);
        if (item == Items.AIR) {
            throw new JsonSyntaxException("Item must not be minecraft:air");
        }
        int count = GsonHelper.getAsInt(json, "count", 1);
        if (count < 1 || count > 99) {
            throw new JsonSyntaxException("Value must be within range [1;99]: " + count);
        }
        return new ItemStack(item, count);
    }
}
