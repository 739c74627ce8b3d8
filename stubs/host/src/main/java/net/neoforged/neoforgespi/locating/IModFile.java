// Stand-in for NeoForge SPI's IModFile: a mod jar (or class folder) whose files can be looked up.
package net.neoforged.neoforgespi.locating;

import java.nio.file.Path;

public interface IModFile {
    Path findResource(String... pathName);

    Path getFilePath();
}
