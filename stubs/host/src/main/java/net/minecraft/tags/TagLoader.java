// Stand-in for Minecraft's net.minecraft.tags.TagLoader: reads tag files data/<ns>/<directory>/<path>.json from every
// pack, lowest first ("replace", "values": ids, "#tag" references or {"id", "required"}; NeoForge "remove"), and
// resolves them into sets of values. A file adds to the tag's existing (built-in) contents unless it replaces them;
// references to tags without files use the existing contents. A tag with a missing required reference, or in a
// reference cycle, is left out with an error (it keeps its existing contents).
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.GsonHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unlike Minecraft's TagLoader, which builds each tag only from the entries its files list,
 * loadAndBuild here starts a tag from the contents existing returns unless a file sets replace. A
 * reference to a tag that no file defines also resolves through existing here, instead of counting
 * as a missing reference.
 */
public class TagLoader<T> {
    private static final Logger LOGGER = LoggerFactory.getLogger("TagLoader");
    private final Function<ResourceLocation, Optional<? extends T>> idToValue;
    private final String directory;

    public TagLoader(Function<ResourceLocation, Optional<? extends T>> idToValue, String directory) {
        this.idToValue = idToValue;
        this.directory = directory;
    }

    /** One tag entry: a value id or, when tag is true, a tag reference. */
    private record Entry(ResourceLocation id, boolean tag, boolean required) {
        @Override
        public String toString() {
            return (tag ? "#" : "") + id + (required ? "" : "?");
        }
    }

    private record Definition(boolean replace, List<Entry> values, List<Entry> removed) {
    }

    /**
     * The tags the files define, resolved. existing gives a tag's contents before the files (null when there is no
     * such tag).
     */
    public Map<ResourceLocation, Set<T>> loadAndBuild(ResourceManager resources, Function<ResourceLocation, Set<T>> existing) {
        Map<ResourceLocation, Definition> definitions = load(resources);
        Map<ResourceLocation, Set<T>> built = new LinkedHashMap<>();
        Set<ResourceLocation> failed = new HashSet<>();
        for (ResourceLocation id : definitions.keySet()) {
            resolve(id, definitions, existing, built, failed, new LinkedHashSet<>());
        }
        return built;
    }

    private Map<ResourceLocation, Definition> load(ResourceManager resources) {
        Map<ResourceLocation, Definition> tags = new LinkedHashMap<>();
        for (Map.Entry<ResourceLocation, List<Resource>> file
                : resources.listResourceStacks(directory, id -> id.getPath().endsWith(".json")).entrySet()) {
            String path = file.getKey().getPath();
            ResourceLocation tagId = file.getKey().withPath(path.substring(directory.length() + 1, path.length() - ".json".length()));
            boolean replace = false;
            List<Entry> values = new ArrayList<>();
            List<Entry> removed = new ArrayList<>();
            for (Resource resource : file.getValue()) {
                try (Reader reader = resource.openAsReader()) {
                    JsonObject json = GsonHelper.parse(reader);
                    List<Entry> fileValues = new ArrayList<>();
                    for (JsonElement element : GsonHelper.getAsJsonArray(json, "values")) {
                        fileValues.add(entry(element));
                    }
                    List<Entry> fileRemoved = new ArrayList<>();
                    if (json.has("remove")) {
                        for (JsonElement element : GsonHelper.getAsJsonArray(json, "remove")) {
                            fileRemoved.add(entry(element));
                        }
                    }
                    if (GsonHelper.getAsBoolean(json, "replace", false)) {
                        replace = true;
                        values.clear();
                        removed.clear();
                    }
                    values.addAll(fileValues);
                    removed.addAll(fileRemoved);
                } catch (Exception exception) {
                    LOGGER.error("Couldn't read tag list {} from {} in data pack {}", tagId, file.getKey(),
                            resource.sourcePackId(), exception);
                }
            }
            tags.put(tagId, new Definition(replace, values, removed));
        }
        return tags;
    }

    private static Entry entry(JsonElement element) {
        String id;
        boolean required = true;
        if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            id = GsonHelper.getAsString(object, "id");
            required = GsonHelper.getAsBoolean(object, "required", true);
        } else {
            id = GsonHelper.convertToString(element, "value");
        }
        boolean tag = id.startsWith("#");
        return new Entry(ResourceLocation.parse(tag ? id.substring(1) : id), tag, required);
    }

    /** The tag's values, or null when it cannot be built. */
    private Set<T> resolve(ResourceLocation id, Map<ResourceLocation, Definition> definitions,
            Function<ResourceLocation, Set<T>> existing, Map<ResourceLocation, Set<T>> built, Set<ResourceLocation> failed,
            Set<ResourceLocation> visiting) {
        if (built.containsKey(id)) {
            return built.get(id);
        }
        Definition definition = definitions.get(id);
        if (definition == null) {
            return existing.apply(id);
        }
        if (failed.contains(id)) {
            return null;
        }
        if (!visiting.add(id)) {
            LOGGER.error("Tag cycle detected: {} -> {}", visiting, id);
            failed.add(id);
            return null;
        }
        Set<T> values = new LinkedHashSet<>();
        Set<T> before = existing.apply(id);
        if (!definition.replace() && before != null) {
            values.addAll(before);
        }
        List<Entry> missing = new ArrayList<>();
        add(definition.values(), values, missing, definitions, existing, built, failed, visiting);
        Set<T> removed = new LinkedHashSet<>();
        add(definition.removed(), removed, new ArrayList<>(), definitions, existing, built, failed, visiting);
        values.removeAll(removed);
        visiting.remove(id);
        if (!missing.isEmpty()) {
            LOGGER.error("Couldn't load tag {} as it is missing following references: {}", id, missing);
            failed.add(id);
            return null;
        }
        Set<T> result = Collections.unmodifiableSet(values);
        built.put(id, result);
        return result;
    }

    private void add(List<Entry> entries, Set<T> into, List<Entry> missing, Map<ResourceLocation, Definition> definitions,
            Function<ResourceLocation, Set<T>> existing, Map<ResourceLocation, Set<T>> built, Set<ResourceLocation> failed,
            Set<ResourceLocation> visiting) {
        for (Entry entry : entries) {
            if (entry.tag()) {
                Set<T> referenced = resolve(entry.id(), definitions, existing, built, failed, visiting);
                if (referenced != null) {
                    into.addAll(referenced);
                } else if (entry.required()) {
                    missing.add(entry);
                }
            } else {
                Optional<? extends T> value = idToValue.apply(entry.id());
                if (value.isPresent()) {
                    into.add(value.get());
                } else if (entry.required()) {
                    missing.add(entry);
                }
            }
        }
    }
}
