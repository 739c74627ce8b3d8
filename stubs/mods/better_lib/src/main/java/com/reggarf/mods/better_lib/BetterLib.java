// Stand-in for Better Lib's mod class: fills the villager library with its code-defined professions and then
// loads the JSON villager files of config/better_lib/villagers (writing a commented example there first).
package com.reggarf.mods.better_lib;

import com.reggarf.mods.better_lib.villagers.SimpleVillagerLib;
import com.reggarf.mods.better_lib.villagers.json.JsonVillagerLoader;

import java.nio.file.Path;

import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod("better_lib")
public final class BetterLib {
    public static final Logger LOGGER = LoggerFactory.getLogger("BetterLib");
    public static final SimpleVillagerLib VILLAGERS = new SimpleVillagerLib();

    public BetterLib() {
        VILLAGERS.addProfession("better_lib:beekeeper", "minecraft:beehive");
        VILLAGERS.addProfession("better_lib:miner", "minecraft:blast_furnace");
        Path folder = FMLPaths.CONFIGDIR.get().resolve("better_lib").resolve("villagers");
        JsonVillagerLoader.loadFolder(VILLAGERS, folder);
        LOGGER.info("Better Lib villager professions: {}", VILLAGERS.professions());
    }
}
