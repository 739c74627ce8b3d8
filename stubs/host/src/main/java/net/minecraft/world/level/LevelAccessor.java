// Stand-in for Minecraft's LevelAccessor: a world that can also be written (blocks), with its server and random.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public interface LevelAccessor extends LevelReader {
    /** Stores the state (flags as in Block.UPDATE_*); false when out of the world or unchanged. */
    boolean setBlock(BlockPos pos, BlockState state, int flags);

    /** Replaces the block by air (or the fluid it held). */
    boolean removeBlock(BlockPos pos, boolean isMoving);

    /** Replaces the block by air; drop = let the block drop its items. */
    boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker);

    default boolean destroyBlock(BlockPos pos, boolean drop) {
        return destroyBlock(pos, drop, null);
    }

    /** Tells the neighbours of the position that the block there changed. */
    void blockUpdated(BlockPos pos, Block block);

    /** The server, or null on a client. */
    MinecraftServer getServer();

    RandomSource getRandom();

    long dayTime();
}
