// Stand-in for Minecraft's ChunkAccess: a 16x16 column of blocks over the world's height, with its block
// entities and heightmaps.
package net.minecraft.world.level.chunk;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;

public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos chunkPos;
    protected final LevelHeightAccessor levelHeightAccessor;
    protected final Map<Heightmap.Types, Heightmap> heightmaps = new EnumMap<>(Heightmap.Types.class);
    protected final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    protected boolean unsaved;

    protected ChunkAccess(ChunkPos chunkPos, LevelHeightAccessor levelHeightAccessor) {
        this.chunkPos = chunkPos;
        this.levelHeightAccessor = levelHeightAccessor;
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    /** Stores the state; returns the previous state, or null when it was already this state. */
    public abstract BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving);

    public abstract void setBlockEntity(BlockEntity blockEntity);

    public abstract void removeBlockEntity(BlockPos pos);

    /** Highest y that may hold a non-air block (for heightmap scans). */
    public abstract int getHighestFilledY();

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    public Set<BlockPos> getBlockEntitiesPos() {
        return Set.copyOf(blockEntities.keySet());
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return blockEntities;
    }

    /** The heightmap of the type, computed on first use. */
    public Heightmap getOrCreateHeightmapUnprimed(Heightmap.Types type) {
        return heightmaps.computeIfAbsent(type, t -> new Heightmap(this, t));
    }

    /** First free y above the counted blocks, at block x/z inside this chunk. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        return getOrCreateHeightmapUnprimed(type).getFirstAvailable(x & 15, z & 15);
    }

    /** Keeps the computed heightmaps current after the block at pos became state. */
    protected void updateHeightmaps(BlockPos pos, BlockState state) {
        for (Heightmap heightmap : heightmaps.values()) {
            heightmap.update(pos.getX() & 15, pos.getY(), pos.getZ() & 15, state);
        }
    }

    @Override
    public int getHeight() {
        return levelHeightAccessor.getHeight();
    }

    @Override
    public int getMinBuildHeight() {
        return levelHeightAccessor.getMinBuildHeight();
    }

    public boolean isUnsaved() {
        return unsaved;
    }

    public void setUnsaved(boolean unsaved) {
        this.unsaved = unsaved;
    }
}
