// Stand-in for Minecraft's net.minecraft.server.packs.repository.FolderRepositorySource: every pack in a folder (a
// sub-folder or .zip holding pack.mcmeta) as pack "file/<name>"; the folder is created when missing.
package net.minecraft.server.packs.repository;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.FilePackResources;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FolderRepositorySource implements RepositorySource {
    private static final Logger LOGGER = LoggerFactory.getLogger("FolderRepositorySource");
    private final Path folder;
    private final PackType packType;
    private final PackSource packSource;

    public FolderRepositorySource(Path folder, PackType packType, PackSource packSource) {
        this.folder = folder;
        this.packType = packType;
        this.packSource = packSource;
    }

    @Override
    public void loadPacks(Consumer<Pack> onLoad) {
        List<Path> entries;
        try {
            Files.createDirectories(folder);
            try (Stream<Path> list = Files.list(folder)) {
                entries = list.sorted().toList();
            }
        } catch (IOException exception) {
            LOGGER.warn("Failed to list packs in {}", folder, exception);
            return;
        }
        for (Path entry : entries) {
            String name = entry.getFileName().toString();
            PackLocationInfo info = new PackLocationInfo("file/" + name, Component.literal(name), packSource, Optional.empty());
            // Only the presence of pack.mcmeta is checked here. Minecraft also reads that file,
            // skips a pack whose metadata is missing or unreadable, and reads the file for the
            // pack type, which this stub stores but never uses.
            if (Files.isDirectory(entry) && Files.isRegularFile(entry.resolve(PackResources.PACK_META))) {
                onLoad.accept(new Pack(info, location -> new PathPackResources(location, entry), false, Pack.Position.TOP));
            } else if (Files.isRegularFile(entry) && name.endsWith(".zip") && zipHasPackMeta(entry)) {
                onLoad.accept(new Pack(info, location -> new FilePackResources(location, entry), false, Pack.Position.TOP));
            } else {
                LOGGER.info("Found non-pack entry '{}', ignoring", entry);
            }
        }
    }

    private static boolean zipHasPackMeta(Path zip) {
        try (FileSystem files = FileSystems.newFileSystem(zip)) {
            return Files.isRegularFile(files.getPath("/", PackResources.PACK_META));
        } catch (IOException exception) {
            LOGGER.warn("Failed to read pack {}", zip, exception);
            return false;
        }
    }
}
