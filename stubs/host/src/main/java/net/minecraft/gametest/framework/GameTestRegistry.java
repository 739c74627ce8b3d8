// Stand-in for Minecraft's net.minecraft.gametest.framework.GameTestRegistry: finds the @GameTestHolder classes
// in the loaded mod files (by reading class files, as the mod loader does), collects their static @GameTest
// methods with resolved template ids, and reads a template's size from data/<ns>/structure/<path>.nbt.
package net.minecraft.gametest.framework;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

public final class GameTestRegistry {
    private static final String HOLDER_DESC = "L" + GameTestHolder.class.getName().replace('.', '/') + ";";

    private GameTestRegistry() {
    }

    /** The tests found, sorted by name, and a message for each holder or method that could not be used. */
    public record Discovery(List<TestFunction> tests, List<String> errors) {
    }

    public static Discovery discover() {
        ClassLoader loader = GameTestRegistry.class.getClassLoader();
        List<TestFunction> tests = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        for (ModFileInfo file : FMLLoader.getLoadingModList().getModFiles()) {
            String fileModId = file.getMods().isEmpty() ? ResourceLocation.DEFAULT_NAMESPACE : file.getMods().get(0).getModId();
            for (String className : scanHolders(file.getFile().getRoot())) {
                Class<?> type;
                try {
                    type = Class.forName(className, true, loader);
                } catch (ReflectiveOperationException | LinkageError exception) {
                    errors.add(className + ": cannot load the test holder class: " + exception);
                    continue;
                }
                collect(type, fileModId, tests, errors);
            }
        }
        tests.sort(Comparator.comparing(TestFunction::name));
        return new Discovery(tests, errors);
    }

    private static void collect(Class<?> type, String fileModId, List<TestFunction> tests, List<String> errors) {
        GameTestHolder holder = type.getAnnotation(GameTestHolder.class);
        String namespace = holder.value().isEmpty() ? fileModId : holder.value();
        PrefixGameTestTemplate classPrefix = type.getAnnotation(PrefixGameTestTemplate.class);
        String className = type.getSimpleName();
        for (Method method : type.getDeclaredMethods()) {
            GameTest test = method.getAnnotation(GameTest.class);
            if (test == null) {
                continue;
            }
            String name = className + "." + method.getName();
            if (!Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 1
                    || method.getParameterTypes()[0] != GameTestHelper.class) {
                errors.add(name + ": a game test must be a static method taking one GameTestHelper");
                continue;
            }
            PrefixGameTestTemplate methodPrefix = method.getAnnotation(PrefixGameTestTemplate.class);
            PrefixGameTestTemplate prefix = methodPrefix != null ? methodPrefix : classPrefix;
            String template = test.template().isEmpty() ? method.getName().toLowerCase(Locale.ROOT) : test.template();
            String templateId;
            if (template.contains(":")) {
                templateId = template;
            } else if (prefix == null || prefix.value()) {
                templateId = namespace + ":" + className.toLowerCase(Locale.ROOT) + "." + template;
            } else {
                templateId = namespace + ":" + template;
            }
            method.setAccessible(true);
            tests.add(new TestFunction(name, test.batch(), templateId, test.timeoutTicks(), test.setupTicks(),
                    test.required(), method));
        }
    }

    /**
     * The size (x, y, z) of a structure template, read from data/<ns>/structure/<path>.nbt in the first mod
     * file that has it; null when no mod has the file. Throws IOException for an unreadable or invalid file.
     */
    public static Vec3i readTemplateSize(String templateId) throws IOException {
        ResourceLocation id = ResourceLocation.tryParse(templateId);
        if (id == null || id.getPath().contains("..")) {
            throw new IOException("Invalid template name " + templateId);
        }
        // Only the roots of the mod files are searched for the .nbt file here, unlike the game,
        // whose structure template manager also draws on data packs and the world's generated
        // structures; only the size list is read.
        for (ModFileInfo file : FMLLoader.getLoadingModList().getModFiles()) {
            Path path = file.getFile().getRoot().resolve("data/" + id.getNamespace() + "/structure/" + id.getPath() + ".nbt");
            if (!Files.isRegularFile(path)) {
                continue;
            }
            CompoundTag tag = NbtIo.readCompressed(path, NbtAccounter.unlimitedHeap());
            ListTag size = tag.getList("size", Tag.TAG_INT);
            if (size.size() != 3) {
                throw new IOException("Structure " + templateId + " (" + path + ") has no size list of three ints");
            }
            return new Vec3i(((NumericTag) size.get(0)).getAsInt(), ((NumericTag) size.get(1)).getAsInt(),
                    ((NumericTag) size.get(2)).getAsInt());
        }
        return null;
    }

    /** Names of the classes under the root carrying @GameTestHolder, read without loading them. */
    private static List<String> scanHolders(Path root) {
        List<String> found = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(path -> path.toString().endsWith(".class")).sorted().toList()) {
                try (InputStream in = Files.newInputStream(file)) {
                    ClassReader reader = new ClassReader(in);
                    String className = reader.getClassName().replace('/', '.');
                    reader.accept(new ClassVisitor(Opcodes.ASM9) {
                        @Override
                        public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                            if (descriptor.equals(HOLDER_DESC)) {
                                found.add(className);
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
