// Stand-in for Minecraft's net.minecraft.server.packs.repository.ServerPacksSource: offers the built-in "vanilla" data
// pack (the data/ folder of the host's own jar or class folder) and builds the server's pack repository: vanilla, one
// pack per mod file, and the world's datapacks folder.
package net.minecraft.server.packs.repository;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.neoforged.neoforge.resource.ResourcePackLoader;

public class ServerPacksSource implements RepositorySource {
    public static final String VANILLA_ID = "vanilla";
    private static Path vanillaRoot;

    public static PackRepository createPackRepository(Path datapackDir) {
        PackRepository repository = new PackRepository(new ServerPacksSource(),
                new FolderRepositorySource(datapackDir, PackType.SERVER_DATA, PackSource.WORLD));
        ResourcePackLoader.populatePackRepository(repository, PackType.SERVER_DATA);
        return repository;
    }

    @Override
    public void loadPacks(Consumer<Pack> onLoad) {
        PackLocationInfo info = new PackLocationInfo(VANILLA_ID, Component.literal("Default"), PackSource.BUILT_IN,
                Optional.of(KnownPack.vanilla("core")));
        onLoad.accept(new Pack(info, location -> new PathPackResources(location, vanillaRoot()), true, Pack.Position.BOTTOM));
    }

    /** The root of the host's own jar (opened once) or class folder. */
    private static synchronized Path vanillaRoot() {
        if (vanillaRoot == null) {
            try {
                Path code = Path.of(ServerPacksSource.class.getProtectionDomain().getCodeSource().getLocation().toURI());
                vanillaRoot = Files.isDirectory(code) ? code : FileSystems.newFileSystem(code).getPath("/");
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            } catch (URISyntaxException exception) {
                throw new IllegalStateException(exception);
            }
        }
        return vanillaRoot;
    }
}
