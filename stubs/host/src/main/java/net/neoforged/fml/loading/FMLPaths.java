// Stand-in for FML's FMLPaths: the game folder (the working folder of the start) and its config folder.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private static Path gameDir = Path.of("").toAbsolutePath();
    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        return relative.isEmpty() ? gameDir : gameDir.resolve(relative);
    }

    static void setGameDir(Path dir) {
        gameDir = dir.toAbsolutePath();
    }
}
