// Stand-in for Minecraft's net.minecraft.client.renderer.block.model.BlockModel: a block or item model file
// (parent, texture variables, elements), read with gson and BlockElement.Deserializer.
package net.minecraft.client.renderer.block.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.Reader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;

/**
 * Unlike the game's model, display transforms, ambient occlusion and gui light are not read, and
 * texture values stay raw strings instead of parsed materials or references.
 */
public class BlockModel {
    static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(BlockModel.class, new Deserializer())
            .registerTypeAdapter(BlockElement.class, new BlockElement.Deserializer())
            .create();

    private final ResourceLocation parentLocation;
    private final Map<String, String> textures;
    private final List<BlockElement> elements;

    public BlockModel(ResourceLocation parentLocation, Map<String, String> textures, List<BlockElement> elements) {
        this.parentLocation = parentLocation;
        this.textures = textures;
        this.elements = elements;
    }

    public static BlockModel fromStream(Reader reader) {
        return GSON.fromJson(reader, BlockModel.class);
    }

    public ResourceLocation getParentLocation() {
        return parentLocation;
    }

    public Map<String, String> getTextures() {
        return textures;
    }

    public List<BlockElement> getElements() {
        return elements;
    }

    public static class Deserializer implements JsonDeserializer<BlockModel> {
        @Override
        public BlockModel deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
            JsonObject model = json.getAsJsonObject();
            ResourceLocation parent = model.has("parent") ? ResourceLocation.parse(GsonHelper.getAsString(model, "parent")) : null;
            Map<String, String> textures = new LinkedHashMap<>();
            if (model.has("textures")) {
                for (Map.Entry<String, JsonElement> entry : GsonHelper.getAsJsonObject(model, "textures").entrySet()) {
                    textures.put(entry.getKey(), GsonHelper.convertToString(entry.getValue(), entry.getKey()));
                }
            }
            List<BlockElement> elements = new ArrayList<>();
            if (model.has("elements")) {
                for (JsonElement element : GsonHelper.getAsJsonArray(model, "elements")) {
                    elements.add(context.deserialize(element, BlockElement.class));
                }
            }
            return new BlockModel(parent, textures, elements);
        }
    }
}
