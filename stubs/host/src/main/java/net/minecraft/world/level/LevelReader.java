// Stand-in for Minecraft's LevelReader: read access to a world: blocks, loaded chunks, heightmaps, biomes,
// the world border and the registries.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;

public interface LevelReader extends BlockGetter {
    /** Whether the chunk (chunk coordinates) is loaded; never loads it. */
    boolean hasChunk(int chunkX, int chunkZ);

    /** First free y above the highest block the heightmap type counts, in column x/z. */
    int getHeight(Heightmap.Types type, int x, int z);

    Holder<Biome> getBiome(BlockPos pos);

    WorldBorder getWorldBorder();

    RegistryAccess registryAccess();

    boolean isClientSide();

    int getSeaLevel();

    /** The chunk, loading it (chunk coordinates). */
    ChunkAccess getChunk(int chunkX, int chunkZ);

    /** Whether the chunk holding the block position is loaded; never loads it. */
    default boolean hasChunkAt(BlockPos pos) {
        return hasChunkAt(pos.getX(), pos.getZ());
    }

    /** Block x/z. */
    default boolean hasChunkAt(int x, int z) {
        return hasChunk(x >> 4, z >> 4);
    }

    @Deprecated
    default boolean isLoaded(BlockPos pos) {
        return hasChunkAt(pos);
    }

    default boolean hasChunksAt(BlockPos from, BlockPos to) {
        for (int cx = Math.min(from.getX(), to.getX()) >> 4; cx <= Math.max(from.getX(), to.getX()) >> 4; cx++) {
            for (int cz = Math.min(from.getZ(), to.getZ()) >> 4; cz <= Math.max(from.getZ(), to.getZ()) >> 4; cz++) {
                if (!hasChunk(cx, cz)) {
                    return false;
                }
            }
        }
        return true;
    }

    default BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ());
    }

    default boolean isEmptyBlock(BlockPos pos) {
        return getBlockState(pos).isAir();
    }

    default ChunkAccess getChunk(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }
}
