// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeManager: every recipe of the loaded data packs
// (data/<ns>/recipe/**.json, the top pack winning per id), read by the serializer its "type" names. NeoForge
// "neoforge:conditions" are honoured; a file that fails to parse is logged and skipped. The server builds a new
// RecipeManager on every data reload.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.HostTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.item.Item;
import net.neoforged.fml.ModList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecipeManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("RecipeManager");
    private static final String DIRECTORY = "recipe";
    private final HolderLookup.Provider registries;
    private Map<ResourceLocation, RecipeHolder<?>> byName = Map.of();
    private Map<RecipeType<?>, List<RecipeHolder<?>>> byType = Map.of();
    /** The item tags loaded with these recipes (for neoforge:tag_empty); others are read from HostTags. */
    private Map<ResourceLocation, ? extends Collection<Item>> itemTags;

    public RecipeManager(HolderLookup.Provider registries) {
        this.registries = registries;
    }

    /** Host side: reads every recipe file of the resource manager, replacing what this manager held. */
    public void load(ResourceManager resources) {
        load(resources, null);
    }

    /** Host side: as load(resources), with the item tags loaded from the same packs (may be null). */
    public void load(ResourceManager resources, Map<ResourceLocation, ? extends Collection<Item>> itemTags) {
        // Unlike the game, whose reload listener reads the JSON files before its apply runs, this
        // stub reads them itself here; itemTags is set only for this call and cleared afterwards,
        // so tag_empty checks made through a later apply go to HostTags.
        this.itemTags = itemTags;
        Map<ResourceLocation, JsonElement> files = new LinkedHashMap<>();
        for (Map.Entry<ResourceLocation, Resource> entry
                : resources.listResources(DIRECTORY, id -> id.getPath().endsWith(".json")).entrySet()) {
            String path = entry.getKey().getPath();
            ResourceLocation id = entry.getKey().withPath(path.substring(DIRECTORY.length() + 1, path.length() - ".json".length()));
            try (Reader reader = entry.getValue().openAsReader()) {
                files.put(id, GsonHelper.parse(reader));
            } catch (IOException | JsonParseException | IllegalArgumentException exception) {
                LOGGER.error("Couldn't parse data file '{}' from '{}'", id, entry.getKey(), exception);
            }
        }
        apply(files);
        this.itemTags = null;
    }

    /** Reads the recipes from their JSON objects by id. */
    public void apply(Map<ResourceLocation, JsonElement> files) {
        // The game's apply also takes the resource manager and a profiler; this one takes only the
        // parsed files and replaces both lookups with new unmodifiable maps, so a recipe that
        // failed or whose conditions were not met is simply absent.
        Map<ResourceLocation, RecipeHolder<?>> recipes = new LinkedHashMap<>();
        for (Map.Entry<ResourceLocation, JsonElement> entry : files.entrySet()) {
            ResourceLocation id = entry.getKey();
            try {
                JsonObject json = GsonHelper.convertToJsonObject(entry.getValue(), "top element");
                if (!conditionsMet(json)) {
                    LOGGER.debug("Skipping loading recipe {} as its conditions were not met", id);
                    continue;
                }
                recipes.put(id, fromJson(id, json));
            } catch (IllegalArgumentException | JsonParseException exception) {
                LOGGER.error("Parsing error loading recipe {}", id, exception);
            }
        }
        Map<RecipeType<?>, List<RecipeHolder<?>>> types = new LinkedHashMap<>();
        recipes.values().forEach(holder -> types.computeIfAbsent(holder.value().getType(), ignored -> new ArrayList<>()).add(holder));
        types.replaceAll((type, list) -> List.copyOf(list));
        byName = Collections.unmodifiableMap(recipes);
        byType = Collections.unmodifiableMap(types);
        LOGGER.info("Loaded {} recipes", recipes.size());
    }

    /** Reads one recipe; its "type" picks the serializer. */
    public static RecipeHolder<?> fromJson(ResourceLocation id, JsonObject json) {
        ResourceLocation type = ResourceLocation.parse(GsonHelper.getAsString(json, "type"));
        RecipeSerializer<?> serializer = BuiltInRegistries.RECIPE_SERIALIZER.get(type);
        if (serializer == null) {
            throw new JsonSyntaxException("Unknown recipe serializer " + type);
        }
        return new RecipeHolder<>(id, serializer.fromJson(json));
    }

    public Optional<RecipeHolder<?>> byKey(ResourceLocation id) {
        return Optional.ofNullable(byName.get(id));
    }

    public Collection<RecipeHolder<?>> getRecipes() {
        return byName.values();
    }

    public Stream<ResourceLocation> getRecipeIds() {
        return byName.keySet().stream();
    }

    @SuppressWarnings("unchecked")
    public <T extends Recipe<?>> List<RecipeHolder<T>> getAllRecipesFor(RecipeType<T> type) {
        return (List<RecipeHolder<T>>) (List<?>) byType.getOrDefault(type, List.of());
    }

    public HolderLookup.Provider registries() {
        return registries;
    }

    // ---- NeoForge load conditions ("neoforge:conditions": [{"type": ...}, ...], all must hold)

    private boolean conditionsMet(JsonObject json) {
        if (!json.has("neoforge:conditions")) {
            return true;
        }
        for (JsonElement condition : GsonHelper.getAsJsonArray(json, "neoforge:conditions")) {
            if (!test(GsonHelper.convertToJsonObject(condition, "condition"))) {
                return false;
            }
        }
        return true;
    }

    private boolean test(JsonObject condition) {
        String type = GsonHelper.getAsString(condition, "type");
        return switch (type) {
            case "neoforge:true" -> true;
            case "neoforge:false" -> false;
            case "neoforge:not" -> !test(GsonHelper.getAsJsonObject(condition, "value"));
            case "neoforge:and" -> all(condition, true);
            case "neoforge:or" -> !all(condition, false);
            case "neoforge:mod_loaded" -> ModList.get() != null && ModList.get().isLoaded(GsonHelper.getAsString(condition, "modid"));
            case "neoforge:item_exists" -> BuiltInRegistries.ITEM.containsKey(ResourceLocation.parse(GsonHelper.getAsString(condition, "item")));
            case "neoforge:tag_empty" -> tagEmpty(ResourceLocation.parse(GsonHelper.getAsString(condition, "tag")));
            default -> throw new JsonSyntaxException("Unknown condition type: " + type);
        };
    }

    private boolean tagEmpty(ResourceLocation tag) {
        if (itemTags != null && itemTags.containsKey(tag)) {
            return itemTags.get(tag).isEmpty();
        }
        return HostTags.values(TagKey.<Item>create(Registries.ITEM, tag)).isEmpty();
    }

    /** and: every value holds (expect true); or: not every value fails (expect false). */
    private boolean all(JsonObject condition, boolean expected) {
        for (JsonElement value : GsonHelper.getAsJsonArray(condition, "values")) {
            if (test(GsonHelper.convertToJsonObject(value, "condition")) != expected) {
                return false;
            }
        }
        return true;
    }
}
