// Stand-in for FML's ModLoader: constructs every discovered mod (constructor injection of IEventBus,
// ModContainer and Dist), registers @EventBusSubscriber classes for the running Dist with each listener on
// the mod bus or the game bus by its event type, loads configs and posts mod bus events.
package net.neoforged.fml;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;
import net.neoforged.fml.loading.moddiscovery.ModInfo;
import net.neoforged.neoforge.common.NeoForge;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ModLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger("ModLoader");
    private static final String MOD_DESC = "Lnet/neoforged/fml/common/Mod;";
    private static final String SUBSCRIBER_DESC = "Lnet/neoforged/fml/common/EventBusSubscriber;";

    private ModLoader() {
    }

    /** Discovers, constructs and wires every mod on the class path, then loads their COMMON configs. */
    public static void loadMods() {
        Dist dist = FMLLoader.getDist();
        ClassLoader loader = ModLoader.class.getClassLoader();
        List<ModContainer> containers = new ArrayList<>();
        List<String[]> annotated = new ArrayList<>();
        for (ModFileInfo file : FMLLoader.getLoadingModList().getModFiles()) {
            file.getMods().forEach(info -> containers.add(new ModContainer(info)));
            annotated.addAll(scan(file.getFile().getRoot()));
        }
        ModList.setup(containers);
        for (ModContainer container : containers) {
            ModInfo info = (ModInfo) container.getModInfo();
            LOGGER.info("Constructing mod {} {}", info.getModId(), info.getVersion());
            for (String[] entry : annotated) {
                Class<?> type = load(entry[1], loader);
                if (entry[0].equals(MOD_DESC)) {
                    Mod mod = type.getAnnotation(Mod.class);
                    if (mod.value().equals(container.getModId()) && Arrays.asList(mod.dist()).contains(dist)) {
                        construct(type, container, dist);
                    }
                }
            }
            if (info.getEntryClass() != null) {
                construct(load(info.getEntryClass(), loader), container, dist);
            }
            for (String[] entry : annotated) {
                if (entry[0].equals(SUBSCRIBER_DESC)) {
                    Class<?> type = load(entry[1], loader);
                    EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
                    // An empty modid, the annotation's default, never equals a container's mod id
                    // here, so such a class is skipped, whereas FML falls back to the mod the
                    // class belongs to.
                    if (subscriber.modid().equals(container.getModId()) && Arrays.asList(subscriber.value()).contains(dist)) {
                        registerSubscriber(type, subscriber.bus() == EventBusSubscriber.Bus.MOD ? container.getEventBus() : NeoForge.EVENT_BUS);
                    }
                }
            }
        }
        loadConfigs(ModConfig.Type.COMMON, FMLPaths.CONFIGDIR.get());
    }

    /** Posts a mod bus event to every mod's bus, in load order. */
    public static <T extends Event & IModBusEvent> T postEvent(T event) {
        for (ModContainer container : ModList.get().containers()) {
            container.getEventBus().post(event);
        }
        return event;
    }

    public static void loadConfigs(ModConfig.Type type, Path directory) {
        for (ModContainer container : ModList.get().containers()) {
            for (ModConfig config : container.configs()) {
                if (config.getType() == type) {
                    config.load(directory);
                }
            }
        }
    }

    public static void unloadConfigs(ModConfig.Type type) {
        for (ModContainer container : ModList.get().containers()) {
            for (ModConfig config : container.configs()) {
                if (config.getType() == type) {
                    config.unload();
                }
            }
        }
    }

    private static void construct(Class<?> type, ModContainer container, Dist dist) {
        // Takes the first declared constructor of any visibility without checking how many there
        // are, whereas FML requires a mod class to have exactly one public constructor.
        Constructor<?> constructor = type.getDeclaredConstructors()[0];
        Object[] args = Arrays.stream(constructor.getParameterTypes()).map(param -> {
            if (param == IEventBus.class) {
                return container.getEventBus();
            }
            if (param == ModContainer.class) {
                return container;
            }
            if (param == Dist.class) {
                return dist;
            }
            throw new IllegalStateException("Cannot inject " + param.getName() + " into " + type.getName());
        }).toArray();
        try {
            constructor.setAccessible(true);
            constructor.newInstance(args);
        } catch (InvocationTargetException exception) {
            // A failing constructor ends the whole start at once here, while FML records it as a
            // loading issue and reports the issues together.
            throw new IllegalStateException("Failed to construct " + type.getName(), exception.getCause());
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Failed to construct " + type.getName(), exception);
        }
    }

    @SuppressWarnings("unchecked")
    private static void registerSubscriber(Class<?> type, IEventBus bus) {
        for (Method method : type.getDeclaredMethods()) {
            SubscribeEvent subscribe = method.getAnnotation(SubscribeEvent.class);
            // Non-static @SubscribeEvent methods are skipped silently here, whereas the NeoForge
            // bus refuses a class registration whose listener methods are not static.
            if (subscribe == null || !Modifier.isStatic(method.getModifiers())) {
                continue;
            }
            // The parameter count is not checked, so a listener with no parameter fails here with
            // an index error instead of the bus's own argument check.
            Class<? extends Event> eventType = (Class<? extends Event>) method.getParameterTypes()[0];
            method.setAccessible(true);
            Consumer<Event> listener = event -> invoke(method, event);
            bus.addListener(subscribe.priority(), subscribe.receiveCanceled(), (Class<Event>) eventType, listener);
        }
    }

    private static void invoke(Method method, Event event) {
        try {
            method.invoke(null, event);
        } catch (InvocationTargetException exception) {
            if (exception.getCause() instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (exception.getCause() instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException(exception.getCause());
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private static Class<?> load(String name, ClassLoader loader) {
        try {
            return Class.forName(name, false, loader);
        } catch (ClassNotFoundException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /** Reads the class-level annotations of every class file under the root without loading the classes. */
    private static List<String[]> scan(Path root) {
        List<String[]> found = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(path -> path.toString().endsWith(".class")).sorted().toList()) {
                try (InputStream in = Files.newInputStream(file)) {
                    ClassReader reader = new ClassReader(in);
                    String className = reader.getClassName().replace('/', '.');
                    reader.accept(new ClassVisitor(Opcodes.ASM9) {
                        @Override
                        public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                            if (descriptor.equals(MOD_DESC) || descriptor.equals(SUBSCRIBER_DESC)) {
                                found.add(new String[] {descriptor, className});
                            }
                            return null;
                        }
                    }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return found;
    }
}
