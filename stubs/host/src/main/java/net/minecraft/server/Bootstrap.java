// Stand-in for Minecraft's Bootstrap, joined with NeoForge's loading steps: fills the vanilla registries,
// loads the mods on the class path, posts their register events and collects entity attributes.
package net.minecraft.server;

import java.nio.file.Path;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class Bootstrap {
    private Bootstrap() {
    }

    /**
     * Minecraft's Bootstrap returns at once when it has already run, but this stub has no such
     * guard, so every call loads the mods and posts the register and attribute events again.
     */
    public static void bootStrap(Dist dist, Path gameDir) {
        Blocks.AIR.getClass();
        Items.AIR.getClass();
        RecipeType.CRAFTING.getClass();
        RecipeSerializer.SHAPED_RECIPE.getClass();
        PoiTypes.HOME.getClass();
        MemoryModuleType.HOME.getClass();
        EntityType.VILLAGER.getClass();
        FMLLoader.setup(dist, gameDir);
        ModLoader.loadMods();
        for (Registry<?> registry : BuiltInRegistries.all()) {
            ModLoader.postEvent(new RegisterEvent(registry));
        }
        EntityAttributeCreationEvent attributes = ModLoader.postEvent(new EntityAttributeCreationEvent());
        attributes.getAttributes().forEach(DefaultAttributes::put);
    }
}
