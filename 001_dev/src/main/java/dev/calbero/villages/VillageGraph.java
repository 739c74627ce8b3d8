/*
 * Builds an undirected adjacency map from position lists and answers breadth-first reachability
 * queries over it. add links consecutive steps only under certain conditions: both chunks must be
 * loaded, the block above each step must be walkable, and the steps must be one block apart
 * horizontally with at most one block of height difference.
 */
package dev.calbero.villages;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Tiny settlement walkability graph. Edges join adjacent, walkable steps of
 * the paths added to it.
 */
final class VillageGraph {
    private final Map<BlockPos, Set<BlockPos>> edges = new HashMap<>();

    /**
     * (0,64,0)→(1,65,0) gets an edge, while (0,64,0)→(1,64,1) does not, because it is diagonal.
     * Each accepted pair is stored in both directions, so reachable can traverse either way. A
     * list with fewer than two entries adds nothing.
     */
    void add(List<BlockPos> path, ServerLevel level) {
        for (int index = 1; index < path.size(); index++) {
            BlockPos left = path.get(index - 1);
            BlockPos right = path.get(index);
            if (level.hasChunkAt(left) && level.hasChunkAt(right)
                    && SafeConstruction.walkable(level, left.above()) && SafeConstruction.walkable(level, right.above())
                    && Math.abs(left.getX() - right.getX()) + Math.abs(left.getZ() - right.getZ()) == 1
                    && Math.abs(left.getY() - right.getY()) <= 1) {
                edges.computeIfAbsent(left, ignored -> new HashSet<>()).add(right);
                edges.computeIfAbsent(right, ignored -> new HashSet<>()).add(left);
            }
        }
    }

    /**
     * The start is always in the result, even if it has no edges; nodes without outgoing entries
     * are treated as dead ends.
     */
    Set<BlockPos> reachable(BlockPos start) {
        Set<BlockPos> visited = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        queue.add(start);
        visited.add(start);
        while (!queue.isEmpty()) {
            for (BlockPos next : edges.getOrDefault(queue.removeFirst(), Set.of())) {
                if (visited.add(next)) queue.add(next);
            }
        }
        return visited;
    }
}
