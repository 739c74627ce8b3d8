// Stand-in for Minecraft's net.minecraft.server.packs.PathPackResources: a pack whose files lie under a root Path (a
// folder, or the root of an open jar/zip file system).
package net.minecraft.server.packs;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.IoSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PathPackResources extends AbstractPackResources {
    private static final Logger LOGGER = LoggerFactory.getLogger("PathPackResources");
    private final Path root;

    public PathPackResources(PackLocationInfo location, Path root) {
        super(location);
        this.root = root;
    }

    @Override
    public IoSupplier<InputStream> getRootResource(String... elements) {
        Path path = root;
        for (String element : elements) {
            if (element.contains("..")) {
                return null;
            }
            path = path.resolve(element);
        }
        return Files.isRegularFile(path) ? IoSupplier.create(path) : null;
    }

    @Override
    public IoSupplier<InputStream> getResource(PackType type, ResourceLocation location) {
        // This stub refuses only paths containing "..", and without logging; Minecraft splits the
        // path into segments, refuses any invalid one and logs it.
        if (location.getPath().contains("..")) {
            return null;
        }
        Path path = root.resolve(type.getDirectory()).resolve(location.getNamespace()).resolve(location.getPath());
        return Files.isRegularFile(path) ? IoSupplier.create(path) : null;
    }

    @Override
    public void listResources(PackType type, String namespace, String path, ResourceOutput output) {
        Path namespaceDir = root.resolve(type.getDirectory()).resolve(namespace);
        Path start = path.isEmpty() ? namespaceDir : namespaceDir.resolve(path);
        if (!Files.isDirectory(start)) {
            return;
        }
        List<Path> files;
        try (Stream<Path> walk = Files.walk(start)) {
            // Sorting gives a fixed file order in this stub; Minecraft passes files on in the
            // order the walk finds them.
            files = walk.filter(Files::isRegularFile).sorted().toList();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        for (Path file : files) {
            String relative = namespaceDir.relativize(file).toString().replace(file.getFileSystem().getSeparator(), "/");
            ResourceLocation location = ResourceLocation.tryParse(namespace + ":" + relative);
            if (location == null) {
                LOGGER.error("Invalid path in pack: {}:{}, ignoring", namespace, relative);
                continue;
            }
            output.accept(location, IoSupplier.create(file));
        }
    }

    @Override
    public Set<String> getNamespaces(PackType type) {
        Set<String> namespaces = new TreeSet<>();
        Path typeDir = root.resolve(type.getDirectory());
        if (!Files.isDirectory(typeDir)) {
            return namespaces;
        }
        try (Stream<Path> children = Files.list(typeDir)) {
            children.filter(Files::isDirectory).forEach(child -> {
                String name = child.getFileName().toString().replace("/", "");
                if (ResourceLocation.tryParse(name + ":x") != null) {
                    namespaces.add(name);
                } else {
                    LOGGER.warn("Non [a-z0-9_.-] character in namespace {} in pack {}, ignoring", name, packId());
                }
            });
        } catch (IOException exception) {
            LOGGER.error("Failed to list namespaces of {}", root, exception);
        }
        return namespaces;
    }

    @Override
    public void close() {
    }
}
