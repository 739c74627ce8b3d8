// Stand-in for NeoForge's FML launcher (ModLauncher with FML's Mixin service): a start re-enters its main
// class through a TransformingClassLoader after the Mixin library was set up for the side and handed every
// mod file's [[mixins]] configs, so the real Mixin transformer changes host and mod classes as they load.
package net.neoforged.fml.loading.launch;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.FabricUtil;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigSource;
import org.spongepowered.asm.mixin.transformer.Config;
import org.spongepowered.asm.service.MixinService;

public final class ModLauncher {
    private static final Logger LOGGER = LoggerFactory.getLogger("ModLauncher");
    private static TransformingClassLoader loader;
    private static MixinEnvironment.Side side = MixinEnvironment.Side.UNKNOWN;

    private ModLauncher() {
    }

    /**
     * Called first by a main class. Outside the transforming class loader it sets Mixin up, runs the same
     * main class again inside the loader and returns true (the caller then returns); inside it returns false
     * and the caller goes on with its real work.
     */
    public static boolean relaunch(Dist dist, Class<?> mainClass, String[] args) throws Exception {
        if (mainClass.getClassLoader() instanceof TransformingClassLoader) {
            return false;
        }
        launch(dist, mainClass.getName(), args);
        return true;
    }

    /** The loader that holds the host and mod classes of this start, or null before the launch. */
    public static TransformingClassLoader getClassLoader() {
        return loader;
    }

    /** The Mixin side of this start: CLIENT for the client start, SERVER for the dedicated server. */
    static MixinEnvironment.Side getSide() {
        return side;
    }

    private static void launch(Dist dist, String mainClass, String[] args) throws Exception {
        synchronized (ModLauncher.class) {
            if (loader != null) {
                throw new IllegalStateException("Already launched " + mainClass);
            }
            loader = new TransformingClassLoader(classPath(), ModLauncher.class.getClassLoader());
            side = dist == Dist.CLIENT ? MixinEnvironment.Side.CLIENT : MixinEnvironment.Side.SERVER;
        }
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(side);
        int configs = 0;
        for (ModFileInfo file : FMLLoader.getLoadingModList().getModFiles()) {
            for (String config : file.getMixinConfigs()) {
                ModFileSource source = new ModFileSource(file);
                Mixins.addConfiguration(config, source);
                nameOwner(config, source.getId());
                configs++;
            }
        }
        HostMixinService service = (HostMixinService) MixinService.getService();
        service.enterDefaultPhase();
        loader.setTransformer(service.createTransformer());
        LOGGER.info("Launching {} as {} with {} mixin config(s)", mainClass, dist, configs);
        Thread.currentThread().setContextClassLoader(loader);
        Method main = Class.forName(mainClass, true, loader).getMethod("main", String[].class);
        try {
            main.invoke(null, (Object) args);
        } catch (InvocationTargetException exception) {
            Throwable cause = exception.getCause();
            if (cause instanceof Exception checked) {
                throw checked;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw exception;
        }
    }

    /** Marks the newly added config with its mod id, which Mixin names in its messages ("from mod calbero"). */
    private static void nameOwner(String configName, String modId) {
        for (Config config : Mixins.getConfigs()) {
            if (config.getName().equals(configName) && !config.getConfig().hasDecoration(FabricUtil.KEY_MOD_ID)) {
                config.getConfig().decorate(FabricUtil.KEY_MOD_ID, modId);
            }
        }
    }

    /** The JVM class path as URLs, in its order (the same entries the application class loader reads). */
    private static URL[] classPath() {
        List<URL> urls = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (entry.isEmpty()) {
                continue;
            }
            try {
                urls.add(new File(entry).getCanonicalFile().toURI().toURL());
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }
        return urls.toArray(URL[]::new);
    }

    /** Names the mod file a mixin config came from, so Mixin's messages say which mod owns a config. */
    private record ModFileSource(ModFileInfo file) implements IMixinConfigSource {
        @Override
        public String getId() {
            return file.getMods().isEmpty() ? file.getFile().getFilePath().getFileName().toString() : file.getMods().get(0).getModId();
        }

        @Override
        public String getDescription() {
            return file.getFile().getFilePath().toString();
        }
    }
}
