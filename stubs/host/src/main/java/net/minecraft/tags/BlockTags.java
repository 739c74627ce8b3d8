// Stand-in for Minecraft's net.minecraft.tags.BlockTags: the names of the vanilla block tags the host
// knows; their contents are added by Blocks at bootstrap (see HostTags).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

/**
 * Holds only some of the vanilla block tags that Minecraft's BlockTags declares.
 */
public final class BlockTags {
    public static final TagKey<Block> ACACIA_LOGS = create("acacia_logs");
    public static final TagKey<Block> BANNERS = create("banners");
    public static final TagKey<Block> BASE_STONE_NETHER = create("base_stone_nether");
    public static final TagKey<Block> BASE_STONE_OVERWORLD = create("base_stone_overworld");
    public static final TagKey<Block> BEDS = create("beds");
    public static final TagKey<Block> BIRCH_LOGS = create("birch_logs");
    public static final TagKey<Block> CAMPFIRES = create("campfires");
    public static final TagKey<Block> CAULDRONS = create("cauldrons");
    public static final TagKey<Block> CHERRY_LOGS = create("cherry_logs");
    public static final TagKey<Block> COAL_ORES = create("coal_ores");
    public static final TagKey<Block> COPPER_ORES = create("copper_ores");
    public static final TagKey<Block> CROPS = create("crops");
    public static final TagKey<Block> DARK_OAK_LOGS = create("dark_oak_logs");
    public static final TagKey<Block> DEEPSLATE_ORE_REPLACEABLES = create("deepslate_ore_replaceables");
    public static final TagKey<Block> DIAMOND_ORES = create("diamond_ores");
    public static final TagKey<Block> DIRT = create("dirt");
    public static final TagKey<Block> DOORS = create("doors");
    public static final TagKey<Block> EMERALD_ORES = create("emerald_ores");
    public static final TagKey<Block> FENCE_GATES = create("fence_gates");
    public static final TagKey<Block> FENCES = create("fences");
    public static final TagKey<Block> FIRE = create("fire");
    public static final TagKey<Block> FLOWERS = create("flowers");
    public static final TagKey<Block> GOLD_ORES = create("gold_ores");
    public static final TagKey<Block> ICE = create("ice");
    public static final TagKey<Block> IRON_ORES = create("iron_ores");
    public static final TagKey<Block> JUNGLE_LOGS = create("jungle_logs");
    public static final TagKey<Block> LAPIS_ORES = create("lapis_ores");
    public static final TagKey<Block> LEAVES = create("leaves");
    public static final TagKey<Block> LOGS = create("logs");
    public static final TagKey<Block> LOGS_THAT_BURN = create("logs_that_burn");
    public static final TagKey<Block> MANGROVE_LOGS = create("mangrove_logs");
    public static final TagKey<Block> OAK_LOGS = create("oak_logs");
    public static final TagKey<Block> PLANKS = create("planks");
    public static final TagKey<Block> PORTALS = create("portals");
    public static final TagKey<Block> REDSTONE_ORES = create("redstone_ores");
    public static final TagKey<Block> REPLACEABLE = create("replaceable");
    public static final TagKey<Block> SAND = create("sand");
    public static final TagKey<Block> SAPLINGS = create("saplings");
    public static final TagKey<Block> SIGNS = create("signs");
    public static final TagKey<Block> SLABS = create("slabs");
    public static final TagKey<Block> SMALL_FLOWERS = create("small_flowers");
    public static final TagKey<Block> SNOW = create("snow");
    public static final TagKey<Block> SPRUCE_LOGS = create("spruce_logs");
    public static final TagKey<Block> STAIRS = create("stairs");
    public static final TagKey<Block> STANDING_SIGNS = create("standing_signs");
    public static final TagKey<Block> STONE_BRICKS = create("stone_bricks");
    public static final TagKey<Block> STONE_ORE_REPLACEABLES = create("stone_ore_replaceables");
    public static final TagKey<Block> TALL_FLOWERS = create("tall_flowers");
    public static final TagKey<Block> WALL_SIGNS = create("wall_signs");
    public static final TagKey<Block> WALLS = create("walls");
    public static final TagKey<Block> WOODEN_DOORS = create("wooden_doors");
    public static final TagKey<Block> WOODEN_FENCES = create("wooden_fences");
    public static final TagKey<Block> WOODEN_SLABS = create("wooden_slabs");
    public static final TagKey<Block> WOODEN_STAIRS = create("wooden_stairs");
    public static final TagKey<Block> WOOL = create("wool");

    private BlockTags() {
    }

    private static TagKey<Block> create(String name) {
        return TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace(name));
    }

    public static TagKey<Block> create(ResourceLocation name) {
        return TagKey.create(Registries.BLOCK, name);
    }
}
