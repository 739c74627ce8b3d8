// Stand-in for Minecraft's net.minecraft.server.packs.PackResources: one open resource or data pack, serving files
// <type dir>/<namespace>/<path> (NeoForge adds isHidden).
package net.minecraft.server.packs;

import java.io.InputStream;
import java.io.IOException;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.metadata.MetadataSectionSerializer;
import net.minecraft.server.packs.repository.KnownPack;
import net.minecraft.server.packs.resources.IoSupplier;

public interface PackResources extends AutoCloseable {
    String METADATA_EXTENSION = ".mcmeta";
    String PACK_META = "pack" + METADATA_EXTENSION;

    /** A file at the pack root (e.g. pack.mcmeta), or null. */
    IoSupplier<InputStream> getRootResource(String... elements);

    /** The file for that id, or null when this pack does not have it. */
    IoSupplier<InputStream> getResource(PackType type, ResourceLocation location);

    /** Every file under <type dir>/<namespace>/<path>/, with its id namespace:path/... */
    void listResources(PackType type, String namespace, String path, ResourceOutput output);

    Set<String> getNamespaces(PackType type);

    /** The section of pack.mcmeta the serializer reads, or null. */
    <T> T getMetadataSection(MetadataSectionSerializer<T> deserializer) throws IOException;

    PackLocationInfo location();

    default String packId() {
        return location().id();
    }

    default Optional<KnownPack> knownPackInfo() {
        return location().knownPackInfo();
    }

    /** NeoForge: hidden packs are not shown in pack lists. */
    default boolean isHidden() {
        return false;
    }

    @Override
    void close();

    interface ResourceOutput extends BiConsumer<ResourceLocation, IoSupplier<InputStream>> {
    }
}
