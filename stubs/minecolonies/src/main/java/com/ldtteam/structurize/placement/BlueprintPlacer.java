// Stand-in for Structurize's structure placement: pastes a blueprint into a level at once, unrotated, with its
// primary block offset on an anchor position (what a finished builder leaves behind).
package com.ldtteam.structurize.placement;

import java.util.ArrayList;
import java.util.List;

import com.ldtteam.structurize.blueprints.v1.Blueprint;
import com.ldtteam.structurize.util.BlockInfo;
import com.ldtteam.structurize.util.BlockUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class BlueprintPlacer {
    private BlueprintPlacer() {
    }

    /**
     * Places every cell: structurize:blocksubstitution and structure_void keep the world's block,
     * structurize:blocksolidsubstitution becomes ground (BlockUtils), air clears the cell. Colliding blocks go
     * first, the rest (torches, doors, plants...) after them; block entity data is loaded into the new block
     * entities. Returns how many blocks changed.
     */
    public static int place(ServerLevel level, Blueprint blueprint, BlockPos anchor) {
        BlockPos origin = blueprint.getOrigin(anchor);
        List<BlockInfo> later = new ArrayList<>();
        int changed = 0;
        for (BlockInfo info : blueprint.getBlockInfoAsList()) {
            if (info.getState().blocksMotion()) {
                changed += placeOne(level, origin, info) ? 1 : 0;
            } else {
                later.add(info);
            }
        }
        for (BlockInfo info : later) {
            changed += placeOne(level, origin, info) ? 1 : 0;
        }
        return changed;
    }

    private static boolean placeOne(ServerLevel level, BlockPos origin, BlockInfo info) {
        BlockPos pos = origin.offset(info.getPos().getX(), info.getPos().getY(), info.getPos().getZ());
        BlockState state = info.getState();
        String id = String.valueOf(BuiltInRegistries.BLOCK.getKey(state.getBlock()));
        if (id.equals("structurize:blocksubstitution") || state.is(Blocks.STRUCTURE_VOID)) {
            return false;
        }
        if (id.equals("structurize:blocksolidsubstitution")) {
            state = BlockUtils.getSubstitutionBlockAtWorld(level, pos, level::getBlockState);
        }
        boolean changed = level.setBlock(pos, state, 3);
        CompoundTag data = info.getTileEntityData();
        if (data != null) {
            BlockEntity blockEntity = level.getBlockEntity(pos);
            if (blockEntity != null) {
                data.putInt("x", pos.getX());
                data.putInt("y", pos.getY());
                data.putInt("z", pos.getZ());
                blockEntity.loadWithComponents(data, level.registryAccess());
                blockEntity.setChanged();
            }
        }
        return changed;
    }
}
