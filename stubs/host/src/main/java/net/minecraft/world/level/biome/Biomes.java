// Stand-in for Minecraft's Biomes: the keys of the vanilla biomes, and (host side) the registry holding them.
package net.minecraft.world.level.biome;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class Biomes {
    /** Host side: the biome registry (a data-driven registry in the game). */
    public static final Registry<Biome> REGISTRY = new MappedRegistry<>(Registries.BIOME, null);
    private static final Map<ResourceKey<Biome>, Holder.Reference<Biome>> HOLDERS = new LinkedHashMap<>();

    public static final ResourceKey<Biome> THE_VOID = register("the_void", 0.5F, 0.5F, false);
    public static final ResourceKey<Biome> PLAINS = register("plains", 0.8F, 0.4F, true);
    public static final ResourceKey<Biome> SNOWY_PLAINS = register("snowy_plains", 0.0F, 0.5F, true);
    public static final ResourceKey<Biome> DESERT = register("desert", 2.0F, 0.0F, false);
    public static final ResourceKey<Biome> SAVANNA = register("savanna", 2.0F, 0.0F, false);
    public static final ResourceKey<Biome> FOREST = register("forest", 0.7F, 0.8F, true);
    public static final ResourceKey<Biome> TAIGA = register("taiga", 0.25F, 0.8F, true);
    public static final ResourceKey<Biome> SNOWY_TAIGA = register("snowy_taiga", -0.5F, 0.4F, true);
    public static final ResourceKey<Biome> NETHER_WASTES = register("nether_wastes", 2.0F, 0.0F, false);
    public static final ResourceKey<Biome> THE_END = register("the_end", 0.5F, 0.5F, false);

    private Biomes() {
    }

    /**
     * Unlike Minecraft, where this method only makes a key and the biomes themselves come from
     * data packs, it also registers a Biome with fixed climate values and keeps a stand-alone
     * holder for it.
     */
    private static ResourceKey<Biome> register(String name, float temperature, float downfall, boolean precipitation) {
        ResourceKey<Biome> key = ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace(name));
        Biome biome = REGISTRY.register(key, new Biome(temperature, downfall, precipitation));
        HOLDERS.put(key, Holder.Reference.createStandAlone(key, biome));
        return key;
    }

    /** Host side: the (single, shared) holder of a vanilla biome. */
    public static Holder.Reference<Biome> holder(ResourceKey<Biome> key) {
        Holder.Reference<Biome> holder = HOLDERS.get(key);
        if (holder == null) {
            throw new IllegalArgumentException("Unknown biome " + key.location());
        }
        return holder;
    }
}
