// Stand-in for Minecraft's net.minecraft.server.packs.AbstractPackResources: base of packs; reads metadata sections
// from the pack's pack.mcmeta.
package net.minecraft.server.packs;

import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.server.packs.metadata.MetadataSectionSerializer;
import net.minecraft.server.packs.resources.IoSupplier;
import net.minecraft.util.GsonHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractPackResources implements PackResources {
    private static final Logger LOGGER = LoggerFactory.getLogger("AbstractPackResources");
    private final PackLocationInfo location;

    protected AbstractPackResources(PackLocationInfo location) {
        this.location = location;
    }

    @Override
    public <T> T getMetadataSection(MetadataSectionSerializer<T> deserializer) throws IOException {
        IoSupplier<InputStream> supplier = getRootResource(PACK_META);
        if (supplier == null) {
            return null;
        }
        try (InputStream input = supplier.get()) {
            return getMetadataFromStream(deserializer, input);
        }
    }

    /** The section named by the serializer in that pack.mcmeta stream; null when missing or unreadable. */
    public static <T> T getMetadataFromStream(MetadataSectionSerializer<T> deserializer, InputStream input) {
        JsonObject json;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            json = GsonHelper.parse(reader);
        } catch (Exception exception) {
            LOGGER.error("Couldn't load {} metadata", deserializer.getMetadataSectionName(), exception);
            return null;
        }
        if (!json.has(deserializer.getMetadataSectionName())) {
            return null;
        }
        try {
            return deserializer.fromJson(GsonHelper.getAsJsonObject(json, deserializer.getMetadataSectionName()));
        } catch (Exception exception) {
            LOGGER.error("Couldn't load {} metadata", deserializer.getMetadataSectionName(), exception);
            return null;
        }
    }

    @Override
    public PackLocationInfo location() {
        return location;
    }
}
