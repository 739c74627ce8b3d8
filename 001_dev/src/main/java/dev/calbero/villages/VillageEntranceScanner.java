/*
 * Finds village entrances a few columns at a time within a 97×97 square centred on a village
 * center. Scan progress and found positions are cached per level and per center. Each advance call
 * checks 16 columns, continuing from the cached cursor. For every lower door half with walkable
 * blocks on both facing sides, it records both of those neighbouring positions. Entrances that are
 * no longer walkable are pruned, and an immutable copy is returned. clear drops all scans for a
 * level.
 */
package dev.calbero.villages;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.levelgen.Heightmap;

/** Incremental detector for doors with walkable ground on both sides around a village center. */
final class VillageEntranceScanner {
    /**
     * Weak keys let an unloaded level's scans be garbage-collected; the inner map is never pruned
     * except through clear.
     */
    private static final Map<ServerLevel, Map<BlockPos, Scan>> CACHE = new WeakHashMap<>();

    private static final class Scan {
        int cursor;
        final Set<BlockPos> entrances = new LinkedHashSet<>();
    }

    static void clear(ServerLevel level) {
        CACHE.remove(level);
    }

    static Set<BlockPos> advance(ServerLevel level, BlockPos center) {
        Scan scan = CACHE.computeIfAbsent(level, ignored -> new HashMap<>()).computeIfAbsent(center, ignored -> new Scan());
        for (int i = 0; i < 16; i++) {
            // Maps the cursor onto offsets -48..48 on each axis. Point 0 is (-48, -48), and point
            // 97 is (-48, -47). floorMod wraps after 9409 points so the square is scanned again,
            // and it keeps the index non-negative even after the int cursor overflows.
            int point = Math.floorMod(scan.cursor++, 97 * 97);
            int x = center.getX() + point % 97 - 48;
            int z = center.getZ() + point / 97 - 48;
            // The cursor has already advanced, so a column in an unloaded chunk is retried only on
            // the next pass over the square.
            if (!level.hasChunkAt(new BlockPos(x, center.getY(), z))) continue;
            int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            // Only the top 15 blocks of each column are checked, down from the heightmap, clamped
            // to the minimum build height.
            for (int y = Math.max(level.getMinBuildHeight(), top - 14); y <= top; y++) {
                BlockPos pos = new BlockPos(x, y, z);
                BlockState state = level.getBlockState(pos);
                if (!(state.getBlock() instanceof DoorBlock) || state.getValue(DoorBlock.HALF) != DoubleBlockHalf.LOWER) continue;
                Direction facing = state.getValue(DoorBlock.FACING);
                if (SafeConstruction.walkable(level, pos.relative(facing))
                        && SafeConstruction.walkable(level, pos.relative(facing.getOpposite()))) {
                    scan.entrances.add(pos.relative(facing));
                    scan.entrances.add(pos.relative(facing.getOpposite()));
                }
            }
        }
        // Entrances in unloaded chunks are kept, because their state cannot be checked.
        scan.entrances.removeIf(pos -> level.hasChunkAt(pos) && !SafeConstruction.walkable(level, pos));
        return Set.copyOf(scan.entrances);
    }
}
