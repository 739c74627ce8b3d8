// Stand-in for Minecraft's net.minecraft.world.level.levelgen.Heightmap: per chunk column, the first free y
// above the highest block a type counts (air-free surface, motion blocking, ...), kept current on block changes.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

public class Heightmap {
    private final ChunkAccess chunk;
    private final Types type;
    private final int[] heights = new int[256];

    public Heightmap(ChunkAccess chunk, Types type) {
        this.chunk = chunk;
        this.type = type;
        prime();
    }

    /** Recomputes every column from the chunk's blocks. */
    public void prime() {
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                heights[x + z * 16] = scanDown(x, chunk.getHighestFilledY(), z);
            }
        }
    }

    private int scanDown(int localX, int fromY, int localZ) {
        int baseX = chunk.getPos().getMinBlockX() + localX;
        int baseZ = chunk.getPos().getMinBlockZ() + localZ;
        for (int y = fromY; y >= chunk.getMinBuildHeight(); y--) {
            if (type.isOpaque().test(chunk.getBlockState(new BlockPos(baseX, y, baseZ)))) {
                return y + 1;
            }
        }
        return chunk.getMinBuildHeight();
    }

    /** Called after the block at (local x, y, local z) became state; returns true when the height changed. */
    public boolean update(int localX, int y, int localZ, BlockState state) {
        int index = (localX & 15) + (localZ & 15) * 16;
        int height = heights[index];
        if (y < height - 1) {
            return false;
        }
        if (type.isOpaque().test(state)) {
            if (y >= height) {
                heights[index] = y + 1;
                return true;
            }
            return false;
        }
        if (y == height - 1) {
            heights[index] = scanDown(localX & 15, y - 1, localZ & 15);
            return true;
        }
        return false;
    }

    /** First free y in the column (local x/z, 0..15). */
    public int getFirstAvailable(int localX, int localZ) {
        return heights[(localX & 15) + (localZ & 15) * 16];
    }

    /** Highest counted y in the column, or min build height - 1. */
    public int getHighestTaken(int localX, int localZ) {
        return getFirstAvailable(localX, localZ) - 1;
    }

    public Types getType() {
        return type;
    }

    public enum Types {
        WORLD_SURFACE_WG("WORLD_SURFACE_WG", state -> !state.isAir()),
        WORLD_SURFACE("WORLD_SURFACE", state -> !state.isAir()),
        OCEAN_FLOOR_WG("OCEAN_FLOOR_WG", BlockState::blocksMotion),
        OCEAN_FLOOR("OCEAN_FLOOR", BlockState::blocksMotion),
        MOTION_BLOCKING("MOTION_BLOCKING", state -> state.blocksMotion() || !state.getFluidState().isEmpty()),
        MOTION_BLOCKING_NO_LEAVES("MOTION_BLOCKING_NO_LEAVES",
                state -> (state.blocksMotion() || !state.getFluidState().isEmpty()) && !state.is(BlockTags.LEAVES));

        private final String serializationKey;
        private final Predicate<BlockState> isOpaque;

        Types(String serializationKey, Predicate<BlockState> isOpaque) {
            this.serializationKey = serializationKey;
            this.isOpaque = isOpaque;
        }

        public String getSerializationKey() {
            return serializationKey;
        }

        /** Whether a block state counts for this heightmap. */
        public Predicate<BlockState> isOpaque() {
            return isOpaque;
        }
    }
}
