// Stand-in for Minecraft's net.minecraft.client.resources.model.ModelManager: loads every block model
// (assets/<ns>/models/block/*.json of the client resource packs); a model that fails to parse is logged and
// left out, as in the game.
package net.minecraft.client.resources.model;

import java.io.IOException;
import java.io.Reader;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.client.renderer.block.model.BlockModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModelManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("ModelManager");
    private Map<ResourceLocation, BlockModel> blockModels = Map.of();

    /**
     * Unlike the game, which reloads asynchronously, also loads item models, resolves parents and
     * bakes them, this only parses block model files into a map.
     */
    public void reload(ResourceManager resourceManager) {
        Map<ResourceLocation, BlockModel> loaded = new TreeMap<>((a, b) -> a.toString().compareTo(b.toString()));
        Map<ResourceLocation, Resource> files = resourceManager.listResources("models/block", id -> id.getPath().endsWith(".json"));
        for (Map.Entry<ResourceLocation, Resource> file : files.entrySet()) {
            // "create:models/block/cogwheel.json" is the model "create:block/cogwheel"
            String path = file.getKey().getPath();
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(file.getKey().getNamespace(),
                    path.substring("models/".length(), path.length() - ".json".length()));
            try (Reader reader = file.getValue().openAsReader()) {
                loaded.put(id, BlockModel.fromStream(reader));
            } catch (IOException | RuntimeException exception) {
                LOGGER.warn("Failed to load model {}: {}", id, exception.getMessage());
            }
        }
        blockModels = Collections.unmodifiableMap(loaded);
        LOGGER.info("Loaded {} of {} block models: {}", loaded.size(), files.size(), loaded.keySet());
    }

    public Map<ResourceLocation, BlockModel> getBlockModels() {
        return blockModels;
    }
}
