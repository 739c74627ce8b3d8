/*
 * Starts a corrected NeoForge entrypoint for another mod, but only after checking that mod against
 * bridge metadata in the repair catalog. start finds the catalog entry by bridge name, finds the
 * loading mod it names, requires its exact version string, and compares the SHA-256 of the
 * catalog's target class inside that mod's file with the recorded hash. Only when every check
 * passes is the replacement class built reflectively with the mod event bus and container, and
 * every failure is raised as an IllegalStateException.
 */
package dev.calbero.compat.patch;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.loading.FMLLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GaldaLixBridge {
    private static final Logger LOGGER = LoggerFactory.getLogger("LivingCompat/GaldaLixBridge");
    private static final String BRIDGE_NAME = "GaldaLixNeoForgeEntrypoint";
    private static final String CORRECT_ENTRYPOINT = "com.galdalix.v1_21_1_mojmap.neoforge.NeoForgeEntry";

    private GaldaLixBridge() {
    }

    /**
     * Each check throws before the next one runs, so the class file is read only after an exact
     * mod id and version match.
     */
    public static void start(IEventBus modEventBus, ModContainer container) {
        var bridge = RepairCatalog.load().bridges().stream()
            .filter(entry -> entry.bridge().equals(BRIDGE_NAME))
            .findFirst()
            .orElseThrow(() -> new IllegalStateException("Missing Village Roles bridge metadata"));
        var sourceMod = FMLLoader.getLoadingModList().getMods().stream()
            .filter(mod -> mod.getModId().equals(bridge.mod()))
            .findFirst()
            .orElseThrow(() -> new IllegalStateException("Village Roles source mod is missing"));
        if (!sourceMod.getVersion().toString().equals(bridge.version())) {
            throw new IllegalStateException("Unsupported Village Roles version " + sourceMod.getVersion());
        }
        try {
            // Turns a binary class name into its path inside the mod file, for example a.b.C
            // becomes a/b/C.class.
            String classResource = bridge.target().replace('.', '/') + ".class";
            Path classFile = sourceMod.getOwningFile().getFile().findResource(classResource);
            // The hex digest must equal the catalog string exactly, so any change to the class
            // bytes stops the bridge.
            var classHash = RepairCatalog.hash(Files.readAllBytes(classFile));
            if (!classHash.equals(bridge.sha256())) {
                throw new IllegalStateException("Village Roles loader fingerprint mismatch");
            }
            var correctEntrypoint = Class.forName(CORRECT_ENTRYPOINT);
            correctEntrypoint.getDeclaredConstructor(IEventBus.class, ModContainer.class)
                .newInstance(modEventBus, container);
            LOGGER.info("Applied fingerprint-checked Village Roles 0.2.0 NeoForge entrypoint bridge");
        } catch (InvocationTargetException exception) {
            // Rethrows the constructor's own failure as the cause; the reflective wrapper is kept
            // only when it carries no cause.
            var cause = exception.getCause() == null ? exception : exception.getCause();
            throw new IllegalStateException("Village Roles corrected NeoForge entrypoint failed", cause);
        } catch (ReflectiveOperationException | IOException exception) {
            throw new IllegalStateException("Village Roles corrected NeoForge entrypoint is unavailable", exception);
        }
    }
}
