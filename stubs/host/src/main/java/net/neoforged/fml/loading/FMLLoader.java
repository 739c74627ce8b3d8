// Stand-in for FML's FMLLoader: finds every META-INF/neoforge.mods.toml on the class path and keeps the
// running Dist.
package net.neoforged.fml.loading;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.moddiscovery.ModFile;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;

public final class FMLLoader {
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    /**
     * Before setup runs, getDist answers DEDICATED_SERVER in this stub, while FML's loader has no
     * side until its launch sets one.
     */
    private static Dist dist = Dist.DEDICATED_SERVER;
    private static LoadingModList loadingModList;

    private FMLLoader() {
    }

    public static Dist getDist() {
        return dist;
    }

    /** Host entry: records the side and game folder, then discovers the mod files. */
    public static synchronized void setup(Dist side, Path gameDir) {
        dist = side;
        FMLPaths.setGameDir(gameDir);
        loadingModList = null;
        getLoadingModList();
    }

    public static synchronized LoadingModList getLoadingModList() {
        // The first call discovers the mod files itself, so this never gives null, unlike FML,
        // which returns null until its loading has run.
        if (loadingModList == null) {
            loadingModList = new LoadingModList(discover(FMLLoader.class.getClassLoader()));
        }
        return loadingModList;
    }

    private static List<ModFileInfo> discover(ClassLoader loader) {
        List<ModFileInfo> files = new ArrayList<>();
        try {
            for (URL url : Collections.list(loader.getResources(MODS_TOML))) {
                ModFile file = locate(url.toURI());
                Config config;
                try (InputStream in = url.openStream()) {
                    config = new TomlParser().parse(in);
                }
                files.add(new ModFileInfo(file, config));
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        } catch (URISyntaxException exception) {
            throw new IllegalStateException(exception);
        }
        return files;
    }

    private static ModFile locate(URI uri) throws IOException {
        if ("jar".equals(uri.getScheme())) {
            String spec = uri.getRawSchemeSpecificPart();
            Path jar = Path.of(URI.create(spec.substring(0, spec.indexOf("!/"))));
            FileSystem fs;
            try {
                fs = FileSystems.newFileSystem(jar);
            } catch (java.nio.file.FileSystemAlreadyExistsException exception) {
                fs = FileSystems.getFileSystem(uri);
            }
            return new ModFile(jar, fs.getPath("/"));
        }
        Path root = Path.of(uri).getParent().getParent();
        return new ModFile(root, root);
    }
}
