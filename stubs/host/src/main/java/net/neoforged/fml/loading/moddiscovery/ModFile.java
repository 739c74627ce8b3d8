// Stand-in for FML's ModFile: a jar or class folder on the class path that holds META-INF/neoforge.mods.toml.
package net.neoforged.fml.loading.moddiscovery;

import java.nio.file.Path;

import net.neoforged.neoforgespi.locating.IModFile;

public final class ModFile implements IModFile {
    private final Path filePath;
    private final Path root;

    public ModFile(Path filePath, Path root) {
        this.filePath = filePath;
        this.root = root;
    }

    @Override
    public Path findResource(String... pathName) {
        Path path = root;
        for (String part : pathName) {
            path = path.resolve(part);
        }
        return path;
    }

    @Override
    public Path getFilePath() {
        return filePath;
    }

    public Path getRoot() {
        return root;
    }
}
