/*
 * Records every chunk where an entity placed a block or any block was broken on a server level.
 * Each chunk is stored as a string key in one SavedData instance kept in the overworld's data
 * storage. The dimension id is part of each key, so that single set serves every dimension.
 * protectedAt reports membership unless AutonomyProtectionScope says manual chunk protection is
 * ignored. The keys are written to NBT as a string list under "Chunks".
 */
package dev.calbero.villages;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Persisted, chunk-granular record of chunks in which blocks were placed or
 * broken. Marked chunks count as protected unless the autonomy scope ignores
 * manual chunk protection.
 */
@EventBusSubscriber(modid = "living_villages")
public final class TerrainProtection extends SavedData {
    private final Set<String> chunks = new HashSet<>();

    private static final Factory<TerrainProtection> FACTORY = new Factory<>(
            TerrainProtection::new, TerrainProtection::load);

    /**
     * The level argument only reaches the server, so every dimension shares the overworld's
     * instance. The instance is created empty on first use, or built by load from saved NBT.
     */
    private static TerrainProtection data(ServerLevel level) {
        return level.getServer().overworld().getDataStorage()
                .computeIfAbsent(FACTORY, "living_villages_protected_chunks");
    }

    /**
     * Chunk coordinates come from arithmetic shifts, which floor negative values. Position (35,
     * 64, -1) in the overworld becomes "minecraft:overworld:2:-1". Y is ignored.
     */
    private static String key(ServerLevel level, BlockPos pos) {
        return level.dimension().location() + ":" + (pos.getX() >> 4) + ':' + (pos.getZ() >> 4);
    }

    /**
     * The non-short-circuit & evaluates both the set lookup and the scope check on every call. The
     * result is true only when the chunk is marked and the scope does not ignore manual
     * protection.
     */
    static boolean protectedAt(ServerLevel level, BlockPos pos) {
        return data(level).chunks.contains(key(level, pos)) & !AutonomyProtectionScope.ignoreManualChunkProtection();
    }

    /**
     * setDirty runs only when the key is new, so repeated edits in an already marked chunk do not
     * schedule another save.
     */
    static void mark(ServerLevel level, BlockPos pos) {
        TerrainProtection data = data(level);
        if (data.chunks.add(key(level, pos))) data.setDirty();
    }

    @SubscribeEvent public static void placed(BlockEvent.EntityPlaceEvent event) {
        if (event.getLevel() instanceof ServerLevel level) mark(level, event.getPos());
    }

    @SubscribeEvent public static void broken(BlockEvent.BreakEvent event) {
        if (event.getLevel() instanceof ServerLevel level) mark(level, event.getPos());
    }

    /**
     * Each list entry is added as its raw string; the lookup provider is not used.
     */
    static TerrainProtection load(CompoundTag tag, HolderLookup.Provider lookup) {
        TerrainProtection data = new TerrainProtection();
        var list = tag.getList("Chunks", Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) data.chunks.add(list.getString(i));
        return data;
    }

    @Override public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
        var list = new ListTag();
        // Sorting gives a stable saved order regardless of HashSet iteration order.
        chunks.stream().sorted().forEach(key -> list.add(StringTag.valueOf(key)));
        tag.put("Chunks", list);
        return tag;
    }
}
