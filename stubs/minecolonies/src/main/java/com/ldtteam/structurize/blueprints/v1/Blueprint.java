// Stand-in for Structurize's Blueprint: a box of block states read from a blueprint file, with block entity
// data, entities, the primary block offset (where the hut/anchor block sits) and the mods it needs.
package com.ldtteam.structurize.blueprints.v1;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.ldtteam.structurize.util.BlockInfo;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.ModList;

public final class Blueprint {
    private final String name;
    private final String packName;
    private final String filePath;
    private final short sizeX;
    private final short sizeY;
    private final short sizeZ;
    private final BlockState[] cells;
    private final Map<BlockPos, CompoundTag> tileEntities;
    private final CompoundTag[] entities;
    private final Set<String> requiredMods;
    private BlockPos primaryBlockOffset;

    public Blueprint(String name, String packName, String filePath, int sizeX, int sizeY, int sizeZ,
            BlockState[] cells, Map<BlockPos, CompoundTag> tileEntities, List<CompoundTag> entities,
            Set<String> requiredMods, BlockPos primaryBlockOffset) {
        this.name = name;
        this.packName = packName;
        this.filePath = filePath;
        this.sizeX = (short) sizeX;
        this.sizeY = (short) sizeY;
        this.sizeZ = (short) sizeZ;
        this.cells = cells;
        this.tileEntities = new LinkedHashMap<>(tileEntities);
        this.entities = entities.toArray(new CompoundTag[0]);
        this.requiredMods = new LinkedHashSet<>(requiredMods);
        this.primaryBlockOffset = primaryBlockOffset;
    }

    public String getName() {
        return name;
    }

    public String getPackName() {
        return packName;
    }

    /** The path inside its pack, with '/' separators, e.g. "fundamentals/residence1.blueprint". */
    public String getFilePath() {
        return filePath;
    }

    public short getSizeX() {
        return sizeX;
    }

    public short getSizeY() {
        return sizeY;
    }

    public short getSizeZ() {
        return sizeZ;
    }

    public BlockPos getPrimaryBlockOffset() {
        return primaryBlockOffset;
    }

    public void setPrimaryBlockOffset(BlockPos offset) {
        primaryBlockOffset = offset;
    }

    /** The mods the blueprint names (its "requires" line and the namespaces of its unknown blocks). */
    public List<String> getRequiredMods() {
        return List.copyOf(requiredMods);
    }

    /** Those required mods that are not loaded now; empty when the blueprint can be built. */
    public String[] getMissingMods() {
        ModList mods = ModList.get();
        return requiredMods.stream().filter(mod -> mods == null || !mods.isLoaded(mod)).toArray(String[]::new);
    }

    public CompoundTag[] getEntities() {
        CompoundTag[] copy = new CompoundTag[entities.length];
        for (int i = 0; i < entities.length; i++) {
            copy[i] = entities[i].copy();
        }
        return copy;
    }

    /** The state at a blueprint-local position; air outside the box. */
    public BlockState getBlockState(BlockPos pos) {
        if (pos.getX() < 0 || pos.getY() < 0 || pos.getZ() < 0 || pos.getX() >= sizeX || pos.getY() >= sizeY || pos.getZ() >= sizeZ) {
            return Blocks.AIR.defaultBlockState();
        }
        return cells[index(pos.getX(), pos.getY(), pos.getZ())];
    }

    public CompoundTag getTileEntityData(BlockPos pos) {
        CompoundTag tag = tileEntities.get(pos);
        return tag == null ? null : tag.copy();
    }

    /** Every cell of the box (air included), y outermost, then z, then x. */
    public List<BlockInfo> getBlockInfoAsList() {
        List<BlockInfo> out = new ArrayList<>(cells.length);
        for (int y = 0; y < sizeY; y++) {
            for (int z = 0; z < sizeZ; z++) {
                for (int x = 0; x < sizeX; x++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    out.add(new BlockInfo(pos, cells[index(x, y, z)], tileEntities.get(pos)));
                }
            }
        }
        return Collections.unmodifiableList(out);
    }

    public Map<BlockPos, BlockInfo> getBlockInfoAsMap() {
        Map<BlockPos, BlockInfo> out = new LinkedHashMap<>();
        for (BlockInfo info : getBlockInfoAsList()) {
            out.put(info.getPos(), info);
        }
        return out;
    }

    private int index(int x, int y, int z) {
        return (y * sizeZ + z) * sizeX + x;
    }

    @Override
    public String toString() {
        return "Blueprint{" + packName + ":" + filePath + " " + sizeX + "x" + sizeY + "x" + sizeZ
                + ", offset=" + primaryBlockOffset.toShortString() + "}";
    }

    /** The world position of the box's low corner when the primary offset is placed at anchor (no rotation). */
    public BlockPos getOrigin(BlockPos anchor) {
        return new BlockPos(anchor.getX() - primaryBlockOffset.getX(), anchor.getY() - primaryBlockOffset.getY(),
                anchor.getZ() - primaryBlockOffset.getZ());
    }
}
