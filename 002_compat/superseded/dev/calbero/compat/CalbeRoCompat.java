/*
 * Mod entry point that registers the common config file when the mod is constructed. It also
 * provides a shared logger and two log-once helpers that keep repeated compatibility events from
 * flooding the log.
 */
package dev.calbero.compat;

import com.mojang.logging.LogUtils;

import dev.calbero.compat.config.LivingCompatConfig;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;

import org.slf4j.Logger;

/** The LivingCompat runtime entry point. */
@Mod(CalbeRoCompat.MOD_ID)
public final class CalbeRoCompat {
    public static final String MOD_ID = "calbero_compat";
    public static final Logger LOGGER = LogUtils.getLogger();

    // Keys already logged; each extension class and each repair is logged only once.
    private static final Set<String> REPORTED_EQUIVALENT_EXTENSIONS =
            ConcurrentHashMap.newKeySet();
    private static final Set<String> REPORTED_RESOURCE_REPAIRS =
            ConcurrentHashMap.newKeySet();

    public CalbeRoCompat(ModContainer modContainer, IEventBus modBus) {
        // Registers the common config spec under this file name, so the loader reads it from the
        // config directory.
        modContainer.registerConfig(ModConfig.Type.COMMON, LivingCompatConfig.SPEC, "livingcompat-common.toml");
        LOGGER.info("LivingCompat 2.1 compatibility runtime, scanner and diagnostics are active");
    }

    public static void logEquivalentClientExtensionOnce(String extensionClass) {
        // Set.add returns true only for a key not yet present, so each distinct key is logged once
        // even when threads race. Keys are never removed, so the sets grow with the number of
        // distinct keys.
        if (REPORTED_EQUIVALENT_EXTENSIONS.add(extensionClass)) {
            LOGGER.info("Kept the first equivalent Create client extension registration for {}",
                    extensionClass);
        }
    }

    public static void logResourceRepairOnce(String repair) {
        if (REPORTED_RESOURCE_REPAIRS.add(repair)) {
            LOGGER.info("Applied resource compatibility repair: {}", repair);
        }
    }
}
