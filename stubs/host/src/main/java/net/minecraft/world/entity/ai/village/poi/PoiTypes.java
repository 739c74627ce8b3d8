// Stand-in for Minecraft's PoiTypes: the vanilla point-of-interest types (keys), the blocks that make each,
// and (host side) their registry holders.
package net.minecraft.world.entity.ai.village.poi;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;

public final class PoiTypes {
    private static final Map<ResourceKey<PoiType>, Holder.Reference<PoiType>> HOLDERS = new LinkedHashMap<>();
    private static final Map<BlockState, Optional<Holder<PoiType>>> BY_STATE = new IdentityHashMap<>();

    public static final ResourceKey<PoiType> ARMORER = jobSite("armorer", "blast_furnace");
    public static final ResourceKey<PoiType> BUTCHER = jobSite("butcher", "smoker");
    public static final ResourceKey<PoiType> CARTOGRAPHER = jobSite("cartographer", "cartography_table");
    public static final ResourceKey<PoiType> CLERIC = jobSite("cleric", "brewing_stand");
    public static final ResourceKey<PoiType> FARMER = jobSite("farmer", "composter");
    public static final ResourceKey<PoiType> FISHERMAN = jobSite("fisherman", "barrel");
    public static final ResourceKey<PoiType> FLETCHER = jobSite("fletcher", "fletching_table");
    public static final ResourceKey<PoiType> LEATHERWORKER = jobSite("leatherworker", "cauldron", "water_cauldron", "lava_cauldron", "powder_snow_cauldron");
    public static final ResourceKey<PoiType> LIBRARIAN = jobSite("librarian", "lectern");
    public static final ResourceKey<PoiType> MASON = jobSite("mason", "stonecutter");
    public static final ResourceKey<PoiType> SHEPHERD = jobSite("shepherd", "loom");
    public static final ResourceKey<PoiType> TOOLSMITH = jobSite("toolsmith", "smithing_table");
    public static final ResourceKey<PoiType> WEAPONSMITH = jobSite("weaponsmith", "grindstone");
    /** The head half of any bed. */
    public static final ResourceKey<PoiType> HOME = register("home", PoiTypes::isBedHead, 1, 1);
    public static final ResourceKey<PoiType> MEETING = register("meeting", ofBlocks("bell"), 32, 6);
    public static final ResourceKey<PoiType> BEEHIVE = register("beehive", ofBlocks("beehive"), 0, 1);
    public static final ResourceKey<PoiType> BEE_NEST = register("bee_nest", ofBlocks("bee_nest"), 0, 1);
    public static final ResourceKey<PoiType> NETHER_PORTAL = register("nether_portal", ofBlocks("nether_portal"), 0, 1);
    public static final ResourceKey<PoiType> LODESTONE = register("lodestone", ofBlocks("lodestone"), 0, 1);
    public static final ResourceKey<PoiType> LIGHTNING_ROD = register("lightning_rod", ofBlocks("lightning_rod"), 0, 1);

    /** The job sites and the village points (home, meeting): the points that make a village. */
    private static final Set<ResourceKey<PoiType>> VILLAGE = Set.of(ARMORER, BUTCHER, CARTOGRAPHER, CLERIC, FARMER,
            FISHERMAN, FLETCHER, LEATHERWORKER, LIBRARIAN, MASON, SHEPHERD, TOOLSMITH, WEAPONSMITH, HOME, MEETING);

    private PoiTypes() {
    }

    private static boolean isBedHead(BlockState state) {
        return state.is(BlockTags.BEDS) && state.hasProperty(BedBlock.PART) && state.getValue(BedBlock.PART) == BedPart.HEAD;
    }

    private static Predicate<BlockState> ofBlocks(String... ids) {
        Set<ResourceLocation> set = new java.util.HashSet<>();
        for (String id : ids) {
            set.add(ResourceLocation.withDefaultNamespace(id));
        }
        return state -> set.contains(BuiltInRegistries.BLOCK.getKey(state.getBlock()));
    }

    private static ResourceKey<PoiType> jobSite(String name, String... blocks) {
        return register(name, ofBlocks(blocks), 1, 1);
    }

    private static ResourceKey<PoiType> register(String name, Predicate<BlockState> matches, int maxTickets, int validRange) {
        ResourceKey<PoiType> key = ResourceKey.create(Registries.POINT_OF_INTEREST_TYPE, ResourceLocation.withDefaultNamespace(name));
        PoiType type = BuiltInRegistries.POINT_OF_INTEREST_TYPE.register(key, new PoiType(matches, maxTickets, validRange));
        HOLDERS.put(key, Holder.Reference.createStandAlone(key, type));
        return key;
    }

    /** Host side: the (single, shared) holder of a vanilla type. */
    public static Holder.Reference<PoiType> holder(ResourceKey<PoiType> key) {
        Holder.Reference<PoiType> holder = HOLDERS.get(key);
        if (holder == null) {
            throw new IllegalArgumentException("Unknown point of interest type " + key.location());
        }
        return holder;
    }

    /** Host side: the holder of the type with the id, if there is one. */
    public static Optional<Holder<PoiType>> byId(ResourceLocation id) {
        return HOLDERS.values().stream().filter(holder -> holder.is(id)).map(holder -> (Holder<PoiType>) holder).findFirst();
    }

    /** The type a block in this state is a point of, if any. */
    public static synchronized Optional<Holder<PoiType>> forState(BlockState state) {
        // A block state that matches more than one type gets the first one registered here, with
        // no error. Minecraft's PoiTypes instead throws at registration when a block state is
        // defined in more than one PoI type.
        return BY_STATE.computeIfAbsent(state, s -> HOLDERS.values().stream()
                .filter(holder -> holder.value().is(s)).<Holder<PoiType>>map(holder -> holder).findFirst());
    }

    public static boolean hasPoi(BlockState state) {
        return forState(state).isPresent();
    }

    /** Host side: whether points of the type make a village (job sites, beds, bells). */
    public static boolean isVillageType(Holder<PoiType> holder) {
        return holder.unwrapKey().map(VILLAGE::contains).orElse(false);
    }
}
