// Stand-in for Minecraft's net.minecraft.world.item.Items: the vanilla items. A BlockItem is made for every block
// registered by Blocks (blocks whose vanilla item has another id, e.g. wheat -> wheat_seeds, are renamed; blocks that
// have no item, e.g. water or wall torches, get none), then the plain items with their stack sizes and durabilities,
// then the built-in contents of the item tags ItemTags names (HostTags; data packs may change them).
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.HostTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Minecraft declares each item one by one, each with its own type and properties. This stub builds
 * them as the class loads: first a block item for each registered block, then the fields below,
 * then the tag contents. It holds far fewer plain items than the game has.
 */
public final class Items {
    /** Blocks whose item has another id. */
    private static final Map<String, String> ITEM_ID_OF_BLOCK = Map.ofEntries(
            Map.entry("wheat", "wheat_seeds"), Map.entry("carrots", "carrot"), Map.entry("potatoes", "potato"),
            Map.entry("beetroots", "beetroot_seeds"), Map.entry("redstone_wire", "redstone"), Map.entry("tripwire", "string"),
            Map.entry("cocoa", "cocoa_beans"), Map.entry("sweet_berry_bush", "sweet_berries"),
            Map.entry("pumpkin_stem", "pumpkin_seeds"), Map.entry("melon_stem", "melon_seeds"),
            Map.entry("cave_vines", "glow_berries"), Map.entry("torchflower_crop", "torchflower_seeds"),
            Map.entry("pitcher_crop", "pitcher_pod"));
    /** Blocks that have no item. */
    private static final Set<String> BLOCKS_WITHOUT_ITEM = Set.of(
            "water", "lava", "fire", "soul_fire", "nether_portal", "end_portal", "end_gateway", "water_cauldron",
            "lava_cauldron", "powder_snow_cauldron", "piston_head", "moving_piston", "bubble_column", "cave_air", "void_air",
            "frosted_ice", "kelp_plant", "tall_seagrass", "bamboo_sapling", "cave_vines_plant", "weeping_vines_plant",
            "twisting_vines_plant", "big_dripleaf_stem", "attached_pumpkin_stem", "attached_melon_stem", "candle_cake");

    private static final boolean BLOCK_ITEMS = registerBlockItems();

    public static final Item AIR = blockItem("air");
    // Block items the host and mods name.
    public static final Item STONE = blockItem("stone");
    public static final Item GRANITE = blockItem("granite");
    public static final Item DIORITE = blockItem("diorite");
    public static final Item ANDESITE = blockItem("andesite");
    public static final Item DEEPSLATE = blockItem("deepslate");
    public static final Item COBBLESTONE = blockItem("cobblestone");
    public static final Item COBBLED_DEEPSLATE = blockItem("cobbled_deepslate");
    public static final Item BLACKSTONE = blockItem("blackstone");
    public static final Item MOSSY_COBBLESTONE = blockItem("mossy_cobblestone");
    public static final Item STONE_BRICKS = blockItem("stone_bricks");
    public static final Item BRICKS = blockItem("bricks");
    public static final Item DIRT = blockItem("dirt");
    public static final Item GRASS_BLOCK = blockItem("grass_block");
    public static final Item SAND = blockItem("sand");
    public static final Item RED_SAND = blockItem("red_sand");
    public static final Item GRAVEL = blockItem("gravel");
    public static final Item CLAY = blockItem("clay");
    public static final Item SANDSTONE = blockItem("sandstone");
    public static final Item NETHERRACK = blockItem("netherrack");
    public static final Item END_STONE = blockItem("end_stone");
    public static final Item OAK_LOG = blockItem("oak_log");
    public static final Item SPRUCE_LOG = blockItem("spruce_log");
    public static final Item BIRCH_LOG = blockItem("birch_log");
    public static final Item JUNGLE_LOG = blockItem("jungle_log");
    public static final Item ACACIA_LOG = blockItem("acacia_log");
    public static final Item DARK_OAK_LOG = blockItem("dark_oak_log");
    public static final Item MANGROVE_LOG = blockItem("mangrove_log");
    public static final Item CHERRY_LOG = blockItem("cherry_log");
    public static final Item OAK_PLANKS = blockItem("oak_planks");
    public static final Item SPRUCE_PLANKS = blockItem("spruce_planks");
    public static final Item BIRCH_PLANKS = blockItem("birch_planks");
    public static final Item JUNGLE_PLANKS = blockItem("jungle_planks");
    public static final Item ACACIA_PLANKS = blockItem("acacia_planks");
    public static final Item DARK_OAK_PLANKS = blockItem("dark_oak_planks");
    public static final Item MANGROVE_PLANKS = blockItem("mangrove_planks");
    public static final Item CHERRY_PLANKS = blockItem("cherry_planks");
    public static final Item OAK_SLAB = blockItem("oak_slab");
    public static final Item OAK_STAIRS = blockItem("oak_stairs");
    public static final Item OAK_FENCE = blockItem("oak_fence");
    public static final Item OAK_DOOR = blockItem("oak_door");
    public static final Item COAL_ORE = blockItem("coal_ore");
    public static final Item IRON_ORE = blockItem("iron_ore");
    public static final Item COPPER_ORE = blockItem("copper_ore");
    public static final Item GOLD_ORE = blockItem("gold_ore");
    public static final Item REDSTONE_ORE = blockItem("redstone_ore");
    public static final Item LAPIS_ORE = blockItem("lapis_ore");
    public static final Item DIAMOND_ORE = blockItem("diamond_ore");
    public static final Item IRON_BLOCK = blockItem("iron_block");
    public static final Item DIAMOND_BLOCK = blockItem("diamond_block");
    public static final Item GLASS = blockItem("glass");
    public static final Item GLASS_PANE = blockItem("glass_pane");
    public static final Item WHITE_WOOL = blockItem("white_wool");
    public static final Item WHITE_BED = blockItem("white_bed");
    public static final Item RED_BED = blockItem("red_bed");
    public static final Item TORCH = blockItem("torch");
    public static final Item LANTERN = blockItem("lantern");
    public static final Item CRAFTING_TABLE = blockItem("crafting_table");
    public static final Item FURNACE = blockItem("furnace");
    public static final Item BLAST_FURNACE = blockItem("blast_furnace");
    public static final Item SMOKER = blockItem("smoker");
    public static final Item CAMPFIRE = blockItem("campfire");
    public static final Item STONECUTTER = blockItem("stonecutter");
    public static final Item SMITHING_TABLE = blockItem("smithing_table");
    public static final Item CHEST = blockItem("chest");
    public static final Item BARREL = blockItem("barrel");
    public static final Item LECTERN = blockItem("lectern");
    public static final Item BOOKSHELF = blockItem("bookshelf");
    public static final Item BREWING_STAND = blockItem("brewing_stand");
    public static final Item COMPOSTER = blockItem("composter");
    public static final Item BELL = blockItem("bell");
    public static final Item HAY_BLOCK = blockItem("hay_block");
    public static final Item SUGAR_CANE = blockItem("sugar_cane");
    public static final Item WHEAT_SEEDS = blockItem("wheat_seeds");
    public static final Item CARROT = blockItem("carrot");
    public static final Item POTATO = blockItem("potato");
    public static final Item BEETROOT_SEEDS = blockItem("beetroot_seeds");
    public static final Item REDSTONE = blockItem("redstone");
    public static final Item STRING = blockItem("string");
    public static final Item KELP = blockItem("kelp");

    // Materials and food.
    public static final Item STICK = item("stick");
    public static final Item COAL = item("coal");
    public static final Item CHARCOAL = item("charcoal");
    public static final Item DIAMOND = item("diamond");
    public static final Item EMERALD = item("emerald");
    public static final Item LAPIS_LAZULI = item("lapis_lazuli");
    public static final Item QUARTZ = item("quartz");
    public static final Item AMETHYST_SHARD = item("amethyst_shard");
    public static final Item RAW_IRON = item("raw_iron");
    public static final Item RAW_COPPER = item("raw_copper");
    public static final Item RAW_GOLD = item("raw_gold");
    public static final Item IRON_INGOT = item("iron_ingot");
    public static final Item COPPER_INGOT = item("copper_ingot");
    public static final Item GOLD_INGOT = item("gold_ingot");
    public static final Item NETHERITE_SCRAP = item("netherite_scrap");
    public static final Item NETHERITE_INGOT = item("netherite_ingot");
    public static final Item IRON_NUGGET = item("iron_nugget");
    public static final Item GOLD_NUGGET = item("gold_nugget");
    public static final Item CLAY_BALL = item("clay_ball");
    public static final Item BRICK = item("brick");
    public static final Item NETHER_BRICK = item("nether_brick");
    public static final Item FLINT = item("flint");
    public static final Item FEATHER = item("feather");
    public static final Item LEATHER = item("leather");
    public static final Item RABBIT_HIDE = item("rabbit_hide");
    public static final Item PAPER = item("paper");
    public static final Item BOOK = item("book");
    public static final Item BONE = item("bone");
    public static final Item BONE_MEAL = item("bone_meal");
    public static final Item SUGAR = item("sugar");
    public static final Item GUNPOWDER = item("gunpowder");
    public static final Item GLOWSTONE_DUST = item("glowstone_dust");
    public static final Item SLIME_BALL = item("slime_ball");
    public static final Item INK_SAC = item("ink_sac");
    public static final Item BLAZE_ROD = item("blaze_rod");
    public static final Item BLAZE_POWDER = item("blaze_powder");
    public static final Item ENDER_PEARL = item("ender_pearl", new Item.Properties().stacksTo(16));
    public static final Item ENDER_EYE = item("ender_eye");
    public static final Item SPIDER_EYE = item("spider_eye");
    public static final Item ROTTEN_FLESH = item("rotten_flesh");
    public static final Item EGG = item("egg", new Item.Properties().stacksTo(16));
    public static final Item SNOWBALL = item("snowball", new Item.Properties().stacksTo(16));
    public static final Item ARROW = item("arrow");
    public static final Item GLASS_BOTTLE = item("glass_bottle");
    public static final Item BOWL = item("bowl");
    public static final Item WHEAT = item("wheat");
    public static final Item APPLE = item("apple");
    public static final Item GOLDEN_APPLE = item("golden_apple");
    public static final Item BREAD = item("bread");
    public static final Item COOKIE = item("cookie");
    public static final Item MELON_SLICE = item("melon_slice");
    public static final Item DRIED_KELP = item("dried_kelp");
    public static final Item BAKED_POTATO = item("baked_potato");
    public static final Item BEETROOT = item("beetroot");
    public static final Item GOLDEN_CARROT = item("golden_carrot");
    public static final Item PUMPKIN_PIE = item("pumpkin_pie");
    public static final Item BEEF = item("beef");
    public static final Item COOKED_BEEF = item("cooked_beef");
    public static final Item PORKCHOP = item("porkchop");
    public static final Item COOKED_PORKCHOP = item("cooked_porkchop");
    public static final Item CHICKEN = item("chicken");
    public static final Item COOKED_CHICKEN = item("cooked_chicken");
    public static final Item MUTTON = item("mutton");
    public static final Item COOKED_MUTTON = item("cooked_mutton");
    public static final Item RABBIT = item("rabbit");
    public static final Item COOKED_RABBIT = item("cooked_rabbit");
    public static final Item COD = item("cod");
    public static final Item COOKED_COD = item("cooked_cod");
    public static final Item SALMON = item("salmon");
    public static final Item COOKED_SALMON = item("cooked_salmon");
    public static final Item HONEYCOMB = item("honeycomb");
    public static final Item HONEY_BOTTLE = item("honey_bottle", new Item.Properties().stacksTo(16));
    public static final Item MUSHROOM_STEW = item("mushroom_stew", new Item.Properties().stacksTo(1));
    public static final Item BEETROOT_SOUP = item("beetroot_soup", new Item.Properties().stacksTo(1));
    public static final Item MAP = item("map");
    public static final Item COMPASS = item("compass");
    public static final Item CLOCK = item("clock");
    public static final Item NAME_TAG = item("name_tag");
    public static final Item LEAD = item("lead");
    public static final Item EXPERIENCE_BOTTLE = item("experience_bottle");
    public static final Item NETHERITE_UPGRADE_SMITHING_TEMPLATE = item("netherite_upgrade_smithing_template");

    // Single items.
    public static final Item BUCKET = item("bucket", new Item.Properties().stacksTo(16));
    public static final Item WATER_BUCKET = item("water_bucket", new Item.Properties().stacksTo(1));
    public static final Item LAVA_BUCKET = item("lava_bucket", new Item.Properties().stacksTo(1));
    public static final Item MILK_BUCKET = item("milk_bucket", new Item.Properties().stacksTo(1));
    public static final Item POTION = item("potion", new Item.Properties().stacksTo(1));
    public static final Item SPLASH_POTION = item("splash_potion", new Item.Properties().stacksTo(1));
    public static final Item LINGERING_POTION = item("lingering_potion", new Item.Properties().stacksTo(1));
    public static final Item WRITABLE_BOOK = item("writable_book", new Item.Properties().stacksTo(1));
    public static final Item WRITTEN_BOOK = item("written_book", new Item.Properties().stacksTo(16));
    public static final Item ENCHANTED_BOOK = item("enchanted_book", new Item.Properties().stacksTo(1));
    public static final Item SADDLE = item("saddle", new Item.Properties().stacksTo(1));
    public static final Item MINECART = item("minecart", new Item.Properties().stacksTo(1));
    public static final Item OAK_BOAT = item("oak_boat", new Item.Properties().stacksTo(1));
    public static final Item TOTEM_OF_UNDYING = item("totem_of_undying", new Item.Properties().stacksTo(1));
    public static final Item ARMOR_STAND = item("armor_stand", new Item.Properties().stacksTo(16));

    // Tools and weapons (durability: wood 59, stone 131, iron 250, gold 32, diamond 1561, netherite 2031).
    public static final Item WOODEN_SWORD = tool("wooden_sword", 59);
    public static final Item WOODEN_SHOVEL = tool("wooden_shovel", 59);
    public static final Item WOODEN_PICKAXE = tool("wooden_pickaxe", 59);
    public static final Item WOODEN_AXE = tool("wooden_axe", 59);
    public static final Item WOODEN_HOE = tool("wooden_hoe", 59);
    public static final Item STONE_SWORD = tool("stone_sword", 131);
    public static final Item STONE_SHOVEL = tool("stone_shovel", 131);
    public static final Item STONE_PICKAXE = tool("stone_pickaxe", 131);
    public static final Item STONE_AXE = tool("stone_axe", 131);
    public static final Item STONE_HOE = tool("stone_hoe", 131);
    public static final Item GOLDEN_SWORD = tool("golden_sword", 32);
    public static final Item GOLDEN_SHOVEL = tool("golden_shovel", 32);
    public static final Item GOLDEN_PICKAXE = tool("golden_pickaxe", 32);
    public static final Item GOLDEN_AXE = tool("golden_axe", 32);
    public static final Item GOLDEN_HOE = tool("golden_hoe", 32);
    public static final Item IRON_SWORD = tool("iron_sword", 250);
    public static final Item IRON_SHOVEL = tool("iron_shovel", 250);
    public static final Item IRON_PICKAXE = tool("iron_pickaxe", 250);
    public static final Item IRON_AXE = tool("iron_axe", 250);
    public static final Item IRON_HOE = tool("iron_hoe", 250);
    public static final Item DIAMOND_SWORD = tool("diamond_sword", 1561);
    public static final Item DIAMOND_SHOVEL = tool("diamond_shovel", 1561);
    public static final Item DIAMOND_PICKAXE = tool("diamond_pickaxe", 1561);
    public static final Item DIAMOND_AXE = tool("diamond_axe", 1561);
    public static final Item DIAMOND_HOE = tool("diamond_hoe", 1561);
    public static final Item NETHERITE_SWORD = tool("netherite_sword", 2031);
    public static final Item NETHERITE_SHOVEL = tool("netherite_shovel", 2031);
    public static final Item NETHERITE_PICKAXE = tool("netherite_pickaxe", 2031);
    public static final Item NETHERITE_AXE = tool("netherite_axe", 2031);
    public static final Item NETHERITE_HOE = tool("netherite_hoe", 2031);
    public static final Item SHEARS = tool("shears", 238);
    public static final Item FLINT_AND_STEEL = tool("flint_and_steel", 64);
    public static final Item FISHING_ROD = tool("fishing_rod", 64);
    public static final Item BOW = tool("bow", 384);
    public static final Item CROSSBOW = tool("crossbow", 465);
    public static final Item SHIELD = tool("shield", 336);
    public static final Item TRIDENT = tool("trident", 250);

    // Armor (durability = slot base 11/16/15/13 times the material's multiplier).
    public static final Item LEATHER_HELMET = tool("leather_helmet", 11 * 5);
    public static final Item LEATHER_CHESTPLATE = tool("leather_chestplate", 16 * 5);
    public static final Item LEATHER_LEGGINGS = tool("leather_leggings", 15 * 5);
    public static final Item LEATHER_BOOTS = tool("leather_boots", 13 * 5);
    public static final Item IRON_HELMET = tool("iron_helmet", 11 * 15);
    public static final Item IRON_CHESTPLATE = tool("iron_chestplate", 16 * 15);
    public static final Item IRON_LEGGINGS = tool("iron_leggings", 15 * 15);
    public static final Item IRON_BOOTS = tool("iron_boots", 13 * 15);
    public static final Item DIAMOND_HELMET = tool("diamond_helmet", 11 * 33);
    public static final Item DIAMOND_CHESTPLATE = tool("diamond_chestplate", 16 * 33);
    public static final Item DIAMOND_LEGGINGS = tool("diamond_leggings", 15 * 33);
    public static final Item DIAMOND_BOOTS = tool("diamond_boots", 13 * 33);

    /**
     * Minecraft fills item tags from the vanilla data pack when data is loaded. Here the contents
     * are written through HostTags as the class loads, and tag drops any name that has no
     * registered item.
     */
    private static final boolean TAGS = addBuiltInTags();

    private Items() {
    }

    /** The vanilla contents of the item tags ItemTags names (only items that exist here). */
    private static boolean addBuiltInTags() {
        List<String> woods = List.of("oak", "spruce", "birch", "jungle", "acacia", "dark_oak", "mangrove", "cherry");
        List<TagKey<Item>> logTags = List.of(ItemTags.OAK_LOGS, ItemTags.SPRUCE_LOGS, ItemTags.BIRCH_LOGS, ItemTags.JUNGLE_LOGS,
                ItemTags.ACACIA_LOGS, ItemTags.DARK_OAK_LOGS, ItemTags.MANGROVE_LOGS, ItemTags.CHERRY_LOGS);
        for (int i = 0; i < woods.size(); i++) {
            String wood = woods.get(i);
            tag(logTags.get(i), wood + "_log", wood + "_wood", "stripped_" + wood + "_log", "stripped_" + wood + "_wood");
            HostTags.addTag(ItemTags.LOGS_THAT_BURN, logTags.get(i));
            tag(ItemTags.PLANKS, wood + "_planks");
            tag(ItemTags.WOODEN_SLABS, wood + "_slab");
        }
        tag(ItemTags.PLANKS, "bamboo_planks", "crimson_planks", "warped_planks");
        tag(ItemTags.WOODEN_SLABS, "bamboo_slab", "crimson_slab", "warped_slab");
        HostTags.addTag(ItemTags.LOGS, ItemTags.LOGS_THAT_BURN);
        tag(ItemTags.LOGS, "crimson_stem", "crimson_hyphae", "stripped_crimson_stem", "stripped_crimson_hyphae",
                "warped_stem", "warped_hyphae", "stripped_warped_stem", "stripped_warped_hyphae");
        List<String> colours = List.of("white", "orange", "magenta", "light_blue", "yellow", "lime", "pink", "gray",
                "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black");
        for (String colour : colours) {
            tag(ItemTags.WOOL, colour + "_wool");
            tag(ItemTags.BEDS, colour + "_bed");
        }
        tag(ItemTags.SAND, "sand", "red_sand", "suspicious_sand");
        tag(ItemTags.SMELTS_TO_GLASS, "sand", "red_sand");
        tag(ItemTags.COALS, "coal", "charcoal");
        tag(ItemTags.STONE_CRAFTING_MATERIALS, "cobblestone", "blackstone", "cobbled_deepslate");
        tag(ItemTags.STONE_TOOL_MATERIALS, "cobblestone", "blackstone", "cobbled_deepslate");
        for (String material : List.of("wooden", "stone", "golden", "iron", "diamond", "netherite")) {
            tag(ItemTags.SWORDS, material + "_sword");
            tag(ItemTags.PICKAXES, material + "_pickaxe");
            tag(ItemTags.AXES, material + "_axe");
            tag(ItemTags.SHOVELS, material + "_shovel");
            tag(ItemTags.HOES, material + "_hoe");
        }
        return true;
    }

    private static void tag(TagKey<Item> tag, String... names) {
        List<Item> items = new ArrayList<>();
        for (String name : names) {
            ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
            if (BuiltInRegistries.ITEM.containsKey(id)) {
                items.add(BuiltInRegistries.ITEM.get(id));
            }
        }
        HostTags.add(tag, items);
    }

    /** Registers a BlockItem for every block registered so far that has an item in vanilla. */
    private static boolean registerBlockItems() {
        Blocks.AIR.getClass();
        List<Block> blocks = BuiltInRegistries.BLOCK.stream().toList();
        for (Block block : blocks) {
            String blockId = BuiltInRegistries.BLOCK.getKey(block).getPath();
            ResourceLocation blockKey = BuiltInRegistries.BLOCK.getKey(block);
            if (!blockKey.getNamespace().equals(ResourceLocation.DEFAULT_NAMESPACE) || !hasItem(blockId)) {
                continue;
            }
            String itemId = ITEM_ID_OF_BLOCK.getOrDefault(blockId, blockId);
            ResourceLocation id = ResourceLocation.withDefaultNamespace(itemId);
            if (!BuiltInRegistries.ITEM.containsKey(id)) {
                // Here each vanilla-namespace block that passes hasItem gets a BlockItem with only
                // a stack size set. Minecraft registers each block item by hand, and some get
                // further properties.
                register(id, new BlockItem(block, new Item.Properties().stacksTo(blockItemStackSize(blockId))));
            }
        }
        return true;
    }

    private static boolean hasItem(String blockId) {
        return !BLOCKS_WITHOUT_ITEM.contains(blockId) && !blockId.startsWith("potted_") && !blockId.contains("wall_")
                && !blockId.endsWith("_candle_cake");
    }

    private static int blockItemStackSize(String blockId) {
        if (blockId.endsWith("_bed") || blockId.equals("cake") || blockId.endsWith("shulker_box")) {
            return 1;
        }
        return blockId.endsWith("_sign") || blockId.endsWith("_banner") ? 16 : 64;
    }

    /** The block item with this id; a plain item of that id if no such block was registered. */
    private static Item blockItem(String name) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
        // An id with no block registered gives a plain Item here, while in Minecraft a block item
        // is always built from its block. The fields above become BlockItems only because
        // BLOCK_ITEMS is set before them.
        return BuiltInRegistries.ITEM.containsKey(id) ? BuiltInRegistries.ITEM.get(id) : register(id, new Item(new Item.Properties()));
    }

    private static Item item(String name) {
        return item(name, new Item.Properties());
    }

    private static Item item(String name, Item.Properties properties) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
        return BuiltInRegistries.ITEM.containsKey(id) ? BuiltInRegistries.ITEM.get(id) : register(id, new Item(properties));
    }

    /**
     * Tools and armor get only a durability here. In Minecraft they are built from a tool tier or
     * armor material, which also sets attack damage, mining speed or armor points.
     */
    private static Item tool(String name, int durability) {
        return item(name, new Item.Properties().durability(durability));
    }

    private static Item register(ResourceLocation id, Item item) {
        return BuiltInRegistries.ITEM.register(ResourceKey.create(Registries.ITEM, id), item);
    }
}
