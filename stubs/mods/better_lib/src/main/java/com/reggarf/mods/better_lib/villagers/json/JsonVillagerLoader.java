// Stand-in for Better Lib's JsonVillagerLoader: reads villager professions from JSON files (comments allowed)
// into the library; a folder without files gets a commented example first.
package com.reggarf.mods.better_lib.villagers.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.reggarf.mods.better_lib.villagers.SimpleVillagerLib;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

public final class JsonVillagerLoader {
    private static final String EXAMPLE = """
            // Better Lib villager professions. Copy this file, remove the comment markers and edit:
            // {
            //   "professions": [
            //     { "id": "examplemod:glassblower", "job_site": "minecraft:furnace" }
            //   ]
            // }
            """;

    private JsonVillagerLoader() {
    }

    /** Loads every *.json of the folder in name order; writes example.json into a new folder first. */
    public static SimpleVillagerLib loadFolder(SimpleVillagerLib library, Path folder) {
        try {
            if (!Files.isDirectory(folder)) {
                Files.createDirectories(folder);
                Files.writeString(folder.resolve("example.json"), EXAMPLE, StandardCharsets.UTF_8);
            }
            List<Path> files;
            try (Stream<Path> listing = Files.list(folder)) {
                files = listing.filter(path -> path.toString().endsWith(".json")).sorted().toList();
            }
            for (Path file : files) {
                library = load(library, read(file));
            }
            return library;
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /** The file's top-level object, or null when the file holds no JSON object (only comments, say). */
    private static JsonObject read(Path file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            JsonReader json = new JsonReader(reader);
            json.setStrictness(Strictness.LENIENT);
            JsonElement element = JsonParser.parseReader(json);
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        }
    }

    public static SimpleVillagerLib load(SimpleVillagerLib library, JsonObject json) {
        JsonArray professions = json.getAsJsonArray("professions");
        for (JsonElement entry : professions) {
            JsonObject profession = entry.getAsJsonObject();
            library.addProfession(profession.get("id").getAsString(), profession.get("job_site").getAsString());
        }
        return library;
    }
}
