// Stand-in for Structurize's BlockInfo: one cell of a blueprint, its blueprint-local position, block state and
// optional block entity data.
package com.ldtteam.structurize.util;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockInfo {
    private final BlockPos pos;
    private final BlockState state;
    private final CompoundTag tileEntityData;

    public BlockInfo(BlockPos pos, BlockState state, CompoundTag tileEntityData) {
        this.pos = pos;
        this.state = state;
        this.tileEntityData = tileEntityData;
    }

    public BlockPos getPos() {
        return pos;
    }

    public BlockState getState() {
        return state;
    }

    public boolean hasTileEntityData() {
        return tileEntityData != null;
    }

    /** A copy, so callers may edit it freely; null when the cell carries no block entity data. */
    public CompoundTag getTileEntityData() {
        return tileEntityData == null ? null : tileEntityData.copy();
    }

    @Override
    public String toString() {
        return pos.toShortString() + " " + state + (tileEntityData == null ? "" : " " + tileEntityData);
    }
}
