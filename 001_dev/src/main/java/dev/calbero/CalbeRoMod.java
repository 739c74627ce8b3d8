package dev.calbero;

import dev.calbero.config.CoreFeaturePolicy;
import dev.calbero.registry.ModEntityTypes;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;

@Mod(CalbeRoMod.MOD_ID)
public final class CalbeRoMod {
    public static final String MOD_ID = "calbero";

    public CalbeRoMod(IEventBus modEventBus, ModContainer container) {
        ModEntityTypes.ENTITY_TYPES.register(modEventBus);
        // SERVER config is kept per world, so every coexistence and integration gate is read from
        // that world's calbero-server.toml.
        container.registerConfig(ModConfig.Type.SERVER, CoreFeaturePolicy.SPEC, "calbero-server.toml");
    }
}
