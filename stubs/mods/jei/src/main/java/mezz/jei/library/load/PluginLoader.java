// Stand-in for JEI's plugin loading: finds every @JeiPlugin class in the mod files, constructs the plugins and
// runs their registrations in plugin-uid order; an error in one plugin is logged and the others go on.
package mezz.jei.library.load;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Stream;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.helpers.IPlatformFluidHelper;
import mezz.jei.api.ingredients.IIngredientTypeWithSubtypes;
import mezz.jei.api.ingredients.subtypes.ISubtypeInterpreter;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.registration.IIngredientAliasRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.ISubtypeRegistration;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PluginLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger("JEI");
    private static final String PLUGIN_DESC = "Lmezz/jei/api/JeiPlugin;";

    private PluginLoader() {
    }

    /**
     * Runs only three registration steps, whereas JEI also calls the other IModPlugin hooks, such
     * as item subtypes, recipes, catalysts and runtime availability.
     */
    public static void start() {
        List<IModPlugin> plugins = findPlugins();
        Subtypes subtypes = new Subtypes();
        Aliases aliases = new Aliases();
        Categories categories = new Categories();
        FluidHelper fluidHelper = new FluidHelper();
        run(plugins, "registerFluidSubtypes", plugin -> plugin.registerFluidSubtypes(subtypes, fluidHelper));
        run(plugins, "registerIngredientAliases", plugin -> plugin.registerIngredientAliases(aliases));
        run(plugins, "registerCategories", plugin -> plugin.registerCategories(categories));
        LOGGER.info("Fluid subtype interpreters: {}", subtypes.interpreters.keySet());
        LOGGER.info("Ingredient aliases: {}", aliases.describe());
        LOGGER.info("Recipe categories: {}", categories.categories.keySet());
        LOGGER.info("Started JEI with {} plugins", plugins.size());
    }

    private static void run(List<IModPlugin> plugins, String step, Consumer<IModPlugin> call) {
        for (IModPlugin plugin : plugins) {
            try {
                call.accept(plugin);
            } catch (RuntimeException | LinkageError exception) {
                LOGGER.error("Caught an error from mod plugin: {} {} in {}", plugin.getClass(), plugin.getPluginUid(), step, exception);
            }
        }
    }

    private static List<IModPlugin> findPlugins() {
        List<IModPlugin> plugins = new ArrayList<>();
        for (ModFileInfo file : FMLLoader.getLoadingModList().getModFiles()) {
            for (String className : scan(file.getFile().getRoot())) {
                try {
                    Class<?> type = Class.forName(className, true, PluginLoader.class.getClassLoader());
                    plugins.add((IModPlugin) type.getDeclaredConstructor().newInstance());
                } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
                    LOGGER.error("Failed to load mod plugin: {}", className, exception);
                }
            }
        }
        plugins.sort(Comparator.comparing(plugin -> plugin.getPluginUid().toString()));
        return plugins;
    }

    private static List<String> scan(Path root) {
        List<String> found = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(path -> path.toString().endsWith(".class")).sorted().toList()) {
                try (InputStream in = Files.newInputStream(file)) {
                    ClassReader reader = new ClassReader(in);
                    reader.accept(new ClassVisitor(Opcodes.ASM9) {
                        @Override
                        public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                            if (descriptor.equals(PLUGIN_DESC)) {
                                found.add(reader.getClassName().replace('/', '.'));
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

    private static final class Subtypes implements ISubtypeRegistration {
        private final Map<String, ISubtypeInterpreter<?>> interpreters = new LinkedHashMap<>();

        @Override
        public <B, I> void registerSubtypeInterpreter(IIngredientTypeWithSubtypes<B, I> type, B base, ISubtypeInterpreter<I> interpreter) {
            String key = type.getUid() + " " + base;
            if (interpreters.containsKey(key)) {
                throw new IllegalArgumentException("An interpreter is already registered for this: " + key);
            }
            interpreters.put(key, interpreter);
        }
    }

    private static final class Aliases implements IIngredientAliasRegistration {
        private final Map<Item, List<String>> aliases = new LinkedHashMap<>();

        @Override
        public void addAlias(ItemLike item, String alias) {
            aliases.computeIfAbsent(item.asItem(), ignored -> new ArrayList<>()).add(alias);
        }

        private Map<String, List<String>> describe() {
            Map<String, List<String>> text = new LinkedHashMap<>();
            aliases.forEach((item, words) -> text.put(String.valueOf(BuiltInRegistries.ITEM.getKey(item)), words));
            return text;
        }
    }

    private static final class Categories implements IRecipeCategoryRegistration {
        private final Map<ResourceLocation, IRecipeCategory<?>> categories = new LinkedHashMap<>();

        @Override
        public void addRecipeCategories(IRecipeCategory<?>... recipeCategories) {
            for (IRecipeCategory<?> category : recipeCategories) {
                ResourceLocation uid = category.getRecipeType().getUid();
                if (categories.putIfAbsent(uid, category) != null) {
                    throw new IllegalArgumentException("Duplicate recipe category: " + uid);
                }
            }
        }
    }

    /** JEI on NeoForge shows fluids as fluid stacks; this stand-in's fluid ingredient is the fluid itself. */
    private static final class FluidHelper implements IPlatformFluidHelper<Fluid> {
        private static final IIngredientTypeWithSubtypes<Fluid, Fluid> FLUIDS = new IIngredientTypeWithSubtypes<>() {
            @Override
            public String getUid() {
                return "fluid";
            }

            @Override
            public Fluid getBase(Fluid ingredient) {
                return ingredient;
            }
        };

        @Override
        public IIngredientTypeWithSubtypes<Fluid, Fluid> getFluidIngredientType() {
            return FLUIDS;
        }

        @Override
        public long bucketVolume() {
            return 1000;
        }
    }
}
