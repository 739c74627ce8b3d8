// Stand-in for Structurize's StructurePacks: finds the blueprint packs and loads blueprints from them, on a
// background thread for getBlueprintFuture. Packs are the sub-folders of <game dir>/blueprints/ (one pack per
// folder) and of the folder blueprints/ shipped in this mod's jar; a game-dir pack replaces a shipped pack of the
// same name. A pack folder may hold pack.json: {"name": "...", "desc": "...", "disabled": true|false}; without it
// the pack is named after its folder and enabled.
package com.ldtteam.structurize.storage;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import com.ldtteam.structurize.blueprints.v1.Blueprint;
import com.ldtteam.structurize.blueprints.v1.BlueprintTextReader;

import net.minecraft.core.HolderLookup;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class StructurePacks {
    private static final Logger LOGGER = LoggerFactory.getLogger("Structurize");
    private static final String FOLDER = "blueprints";
    private static final ExecutorService LOADER = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Structurize blueprint loader");
        thread.setDaemon(true);
        return thread;
    });
    private static volatile Map<String, StructurePackMeta> packs = Map.of();

    private StructurePacks() {
    }

    /** Rescans the pack folders and returns every pack found, disabled ones included. */
    public static Collection<StructurePackMeta> getPackMetas() {
        return discoverPacks().values();
    }

    /** The pack of that name from the last scan (scanning again when it is not known); null when absent. */
    public static StructurePackMeta getStructurePack(String name) {
        StructurePackMeta meta = packs.get(name);
        return meta != null ? meta : discoverPacks().get(name);
    }

    /** The folder that holds the game's own packs: <game dir>/blueprints. */
    public static Path getGamePackRoot() {
        return FMLPaths.GAMEDIR.get().resolve(FOLDER);
    }

    /** Scans the shipped packs, then <game dir>/blueprints; a later pack of the same name replaces an earlier one. */
    public static synchronized Map<String, StructurePackMeta> discoverPacks() {
        Map<String, StructurePackMeta> found = new LinkedHashMap<>();
        Path shipped = shippedRoot();
        if (shipped != null) {
            scan(shipped, true, found);
        }
        scan(getGamePackRoot(), false, found);
        packs = Map.copyOf(found);
        Map<String, StructurePackMeta> ordered = new LinkedHashMap<>();
        found.values().stream().sorted(Comparator.comparing((StructurePackMeta meta) -> meta.isImmutable())
                .thenComparing(StructurePackMeta::getName)).forEach(meta -> ordered.put(meta.getName(), meta));
        return ordered;
    }

    /**
     * Loads pack:relativePath on the loader thread. The future completes with null (never exceptionally) when the
     * pack or file is unknown, the path leaves the pack, or the file cannot be read; the reason is logged.
     */
    public static CompletableFuture<Blueprint> getBlueprintFuture(String packName, String relativePath, HolderLookup.Provider provider) {
        return CompletableFuture.supplyAsync(() -> getBlueprint(packName, relativePath), LOADER);
    }

    /** Loads pack:relativePath now; null on any failure (logged). */
    public static Blueprint getBlueprint(String packName, String relativePath) {
        try {
            StructurePackMeta meta = getStructurePack(packName);
            if (meta == null) {
                LOGGER.warn("Unknown structure pack '{}' (blueprint {})", packName, relativePath);
                return null;
            }
            Path root = meta.getPath();
            Path file = root.resolve(relativePath.replace('\\', '/')).normalize();
            if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                LOGGER.warn("No blueprint {} in pack '{}'", relativePath, packName);
                return null;
            }
            return BlueprintTextReader.read(file, meta.getName(), root.relativize(file).toString().replace('\\', '/'));
        } catch (IOException | RuntimeException exception) {
            LOGGER.warn("Could not read blueprint {} of pack '{}': {}", relativePath, packName, exception.getMessage());
            return null;
        }
    }

    /** Every *.blueprint of the pack, as '/'-separated paths relative to the pack root, sorted. */
    public static List<String> listBlueprints(String packName) {
        StructurePackMeta meta = getStructurePack(packName);
        List<String> out = new ArrayList<>();
        if (meta == null) {
            return out;
        }
        try (Stream<Path> files = Files.walk(meta.getPath(), 16)) {
            files.filter(path -> path.getFileName() != null && path.getFileName().toString().endsWith(".blueprint"))
                    .map(path -> meta.getPath().relativize(path).toString().replace('\\', '/'))
                    .sorted().forEach(out::add);
        } catch (IOException exception) {
            LOGGER.warn("Could not list pack '{}': {}", packName, exception.getMessage());
        }
        return out;
    }

    /**
     * Finds a blueprint by file name (e.g. "builder2.blueprint", any folder, case-insensitive) in the enabled
     * packs: the preferred pack first (when given), then game-dir packs, then shipped packs, each by name.
     * Returns {pack, path} or null.
     */
    public static String[] findBlueprint(String preferredPack, String fileName) {
        List<StructurePackMeta> order = new ArrayList<>(getPackMetas());
        order.removeIf(StructurePackMeta::isDisabled);
        order.sort(Comparator.comparing((StructurePackMeta meta) -> !meta.getName().equals(preferredPack)));
        String wanted = fileName.toLowerCase(Locale.ROOT);
        for (StructurePackMeta meta : order) {
            for (String path : listBlueprints(meta.getName())) {
                if (path.substring(path.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT).equals(wanted)) {
                    return new String[] {meta.getName(), path};
                }
            }
        }
        return null;
    }

    private static Path shippedRoot() {
        ModList mods = ModList.get();
        if (mods == null) {
            return null;
        }
        return mods.getModContainerById("structurize")
                .map(container -> container.getModInfo().getOwningFile().getFile().findResource(FOLDER))
                .filter(Files::isDirectory).orElse(null);
    }

    private static void scan(Path root, boolean shipped, Map<String, StructurePackMeta> found) {
        if (!Files.isDirectory(root)) {
            return;
        }
        try (Stream<Path> folders = Files.list(root)) {
            for (Path folder : folders.filter(Files::isDirectory).sorted().toList()) {
                String folderName = folder.getFileName().toString().replace("/", "");
                String name = folderName;
                String desc = "";
                boolean disabled = false;
                Path json = folder.resolve("pack.json");
                if (Files.isRegularFile(json)) {
                    try {
                        JsonObject object = JsonParser.parseString(Files.readString(json)).getAsJsonObject();
                        name = text(object.get("name"), folderName);
                        desc = text(object.get("desc"), "");
                        disabled = object.has("disabled") && object.get("disabled").getAsBoolean();
                    } catch (IOException | RuntimeException exception) {
                        LOGGER.warn("Ignoring unreadable {}: {}", json, exception.getMessage());
                    }
                }
                found.put(name, new StructurePackMeta(name, folder, desc, disabled, shipped));
            }
        } catch (IOException exception) {
            LOGGER.warn("Could not list blueprint packs in {}: {}", root, exception.getMessage());
        }
    }

    private static String text(JsonElement element, String fallback) {
        return element == null || element.isJsonNull() ? fallback : element.getAsString();
    }
}
