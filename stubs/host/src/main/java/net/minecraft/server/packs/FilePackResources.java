// Stand-in for Minecraft's net.minecraft.server.packs.FilePackResources: a pack in a zip file, read through its own
// zip file system that close() closes.
package net.minecraft.server.packs;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.IoSupplier;

public class FilePackResources extends AbstractPackResources {
    private final FileSystem zip;
    private final PathPackResources files;

    public FilePackResources(PackLocationInfo location, Path zipFile) {
        super(location);
        // This stub opens the zip at once and throws on failure, unlike Minecraft, whose shared
        // zip access opens it on first use and logs a failure instead.
        try {
            this.zip = FileSystems.newFileSystem(zipFile);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        this.files = new PathPackResources(location, zip.getPath("/"));
    }

    @Override
    public IoSupplier<InputStream> getRootResource(String... elements) {
        return files.getRootResource(elements);
    }

    @Override
    public IoSupplier<InputStream> getResource(PackType type, ResourceLocation location) {
        return files.getResource(type, location);
    }

    @Override
    public void listResources(PackType type, String namespace, String path, ResourceOutput output) {
        files.listResources(type, namespace, path, output);
    }

    @Override
    public Set<String> getNamespaces(PackType type) {
        return files.getNamespaces(type);
    }

    @Override
    public void close() {
        try {
            zip.close();
        } catch (IOException ignored) {
            // Nothing more can be done for a pack that is going away.
        }
    }
}
