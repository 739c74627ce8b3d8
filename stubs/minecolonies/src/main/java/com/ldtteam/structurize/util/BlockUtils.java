// Stand-in for Structurize's BlockUtils: picks the real block that a "solid substitution" cell of a blueprint
// becomes at a world position (a natural ground block found there or below, as grass when at the surface).
package com.ldtteam.structurize.util;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockUtils {
    /** How far below the position the world is searched for a ground block. */
    private static final int SEARCH_DEPTH = 16;

    private BlockUtils() {
    }

    /**
     * The block to place for a solid substitution at location: the first solid ground block at or below it in
     * the world (no fluid, no block entity, no blueprint-control block), dirt when none is found within 16
     * blocks. When the cell above (read through virtualBlockAbove, i.e. the blueprint or world being built) is
     * not solid, the cell is at the surface: dirt becomes grass; below the surface, grass becomes dirt.
     */
    public static BlockState getSubstitutionBlockAtWorld(Level world, BlockPos location, Function<BlockPos, BlockState> virtualBlockAbove) {
        BlockState above = virtualBlockAbove == null ? null : virtualBlockAbove.apply(location.above());
        boolean surface = above == null || above.isAir() || !above.getFluidState().isEmpty() || !above.blocksMotion();
        BlockState found = null;
        for (int depth = 0; depth <= SEARCH_DEPTH && found == null; depth++) {
            BlockState candidate = world.getBlockState(location.below(depth));
            if (isGround(candidate)) {
                found = candidate;
            }
        }
        if (found == null) {
            found = Blocks.DIRT.defaultBlockState();
        }
        if (surface && found.is(Blocks.DIRT)) {
            return Blocks.GRASS_BLOCK.defaultBlockState();
        }
        if (!surface && found.is(Blocks.GRASS_BLOCK)) {
            return Blocks.DIRT.defaultBlockState();
        }
        return found;
    }

    /** A solid block that can stand in for ground: collides, carries no fluid or block entity, is not bedrock or a blueprint control block. */
    public static boolean isGround(BlockState state) {
        if (state == null || state.isAir() || !state.getFluidState().isEmpty() || state.hasBlockEntity() || !state.blocksMotion()
                || state.is(Blocks.BEDROCK)) {
            return false;
        }
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        return id == null || !(id.getNamespace().equals("structurize") || id.getNamespace().equals("minecolonies"));
    }
}
