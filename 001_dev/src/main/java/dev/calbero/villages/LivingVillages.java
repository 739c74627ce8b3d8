/*
 * Entry point of the mod, holding the mod id that the event subscriber uses and the logger shared
 * by all classes; the constructor only logs a startup line.
 */
package dev.calbero.villages;

import com.mojang.logging.LogUtils;

import net.neoforged.fml.common.Mod;

import org.slf4j.Logger;

@Mod(LivingVillages.MOD_ID)
public final class LivingVillages {
    public static final String MOD_ID = "living_villages";
    public static final Logger LOGGER = LogUtils.getLogger();

    public LivingVillages() {
        LOGGER.info("Living Villages 1.7.0-preview.43: deterministic MineColonies schematic families, level-1 starts, same-site upgrades, connected roads and precise bounded catalog loading");
    }
}
