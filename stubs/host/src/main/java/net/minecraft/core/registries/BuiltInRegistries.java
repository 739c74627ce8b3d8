// Stand-in for Minecraft's BuiltInRegistries: the game's static registries.
package net.minecraft.core.registries;

import java.util.List;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

public final class BuiltInRegistries {
    public static final Registry<net.minecraft.world.level.block.Block> BLOCK = new MappedRegistry<>(Registries.BLOCK, ResourceLocation.withDefaultNamespace("air"));
    public static final Registry<net.minecraft.world.level.block.entity.BlockEntityType<?>> BLOCK_ENTITY_TYPE = new MappedRegistry<>(Registries.BLOCK_ENTITY_TYPE, null);
    /**
     * Null is passed here and for MEMORY_MODULE_TYPE below, while the game makes both of these
     * defaulted registries, with pig and dummy as their defaults.
     */
    public static final Registry<EntityType<?>> ENTITY_TYPE = new MappedRegistry<>(Registries.ENTITY_TYPE, null);
    public static final Registry<net.minecraft.world.entity.ai.memory.MemoryModuleType<?>> MEMORY_MODULE_TYPE = new MappedRegistry<>(Registries.MEMORY_MODULE_TYPE, null);
    public static final Registry<Item> ITEM = new MappedRegistry<>(Registries.ITEM, ResourceLocation.withDefaultNamespace("air"));
    public static final Registry<net.minecraft.core.component.DataComponentType<?>> DATA_COMPONENT_TYPE = new MappedRegistry<>(Registries.DATA_COMPONENT_TYPE, null);
    public static final Registry<net.minecraft.world.item.crafting.RecipeType<?>> RECIPE_TYPE = new MappedRegistry<>(Registries.RECIPE_TYPE, null);
    public static final Registry<net.minecraft.world.item.crafting.RecipeSerializer<?>> RECIPE_SERIALIZER = new MappedRegistry<>(Registries.RECIPE_SERIALIZER, null);
    public static final Registry<net.minecraft.world.entity.ai.village.poi.PoiType> POINT_OF_INTEREST_TYPE = new MappedRegistry<>(Registries.POINT_OF_INTEREST_TYPE, null);

    private BuiltInRegistries() {
    }

    /** Every registry, in the order the loader posts their register events. */
    public static List<Registry<?>> all() {
        return List.of(BLOCK, ITEM, BLOCK_ENTITY_TYPE, DATA_COMPONENT_TYPE, RECIPE_TYPE, RECIPE_SERIALIZER, POINT_OF_INTEREST_TYPE, MEMORY_MODULE_TYPE, ENTITY_TYPE);
    }
}
