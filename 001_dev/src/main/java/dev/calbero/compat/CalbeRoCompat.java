/*
 * Mod entry point that registers the common config file and logs startup when constructed. It also
 * offers two log helpers that print each distinct message once for the life of the process, by
 * keeping the keys already seen in two static concurrent sets.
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

@Mod(CalbeRoCompat.MOD_ID)
public final class CalbeRoCompat {
	public static final String MOD_ID = "calbero_compat";
	public static final String VERSION = "2.3.4";
	public static final Logger LOGGER = LogUtils.getLogger();
	/**
	 * Concurrent key sets let the helpers be called from several threads and still report each key
	 * at most once; entries are never removed, so the sets only grow.
	 */
	private static final Set<String> REPORTED_EQUIVALENT_EXTENSIONS = ConcurrentHashMap.newKeySet();
	private static final Set<String> REPORTED_RESOURCE_REPAIRS = ConcurrentHashMap.newKeySet();

	public CalbeRoCompat(ModContainer modContainer, IEventBus modBus) {
		// The spec backs the LivingCompatConfig values read elsewhere, such as ENABLE_REPORTS in
		// CompatibilityManager.
		modContainer.registerConfig(ModConfig.Type.COMMON, LivingCompatConfig.SPEC, "livingcompat-common.toml");
		LOGGER.info("LivingCompat {} compatibility runtime, scanner and diagnostics are active", VERSION);
	}

	public static void logEquivalentClientExtensionOnce(String extensionClass) {
		// Set.add returns true only for a key not yet present, so two calls with the same class
		// name produce one log line.
		if (REPORTED_EQUIVALENT_EXTENSIONS.add(extensionClass)) {
			LOGGER.info("Kept the first equivalent Create client extension registration for {}", extensionClass);
		}
	}

	public static void logResourceRepairOnce(String repair) {
		if (REPORTED_RESOURCE_REPAIRS.add(repair)) {
			LOGGER.info("Applied resource compatibility repair: {}", repair);
		}
	}
}
