/*
 * Finds walkable routes between two block positions over many calls, keeping one incremental A*
 * search per level and endpoint pair in a size-capped cache. Callers call advance again and again.
 * On the first call it tries a straight L-shaped route between ends at equal height. Otherwise it
 * expands up to 256 nodes per call until it finds a path or gives up. Passability comes from
 * VillageRoadPlanner lane and support checks, and the other static methods read the same cache to
 * report progress or a failing step.
 */
package dev.calbero.villages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;

final class RoadSearch {
    private static final int MAX_VERTICAL_DEVIATION = 192;

    private record Key(BlockPos from, BlockPos to) {}

    private record Open(BlockPos pos, int cost, int score) {}

    /**
     * Weak keys let a level's searches go with the level; the inner map keeps insertion order, so
     * the oldest search is evicted first.
     */
    private static final Map<ServerLevel, LinkedHashMap<Key, Search>> CACHE = new WeakHashMap<>();

    /**
     * Holds one search: the open queue ordered by estimated total score, the best known cost and
     * predecessor of each node, the done flag, pop count and last tick of use.
     */
    private static final class Search {
        final BlockPos start;
        final BlockPos target;
        final PriorityQueue<Open> open = new PriorityQueue<>(Comparator.comparingInt(Open::score));
        final Map<BlockPos, Integer> costs = new HashMap<>();
        final Map<BlockPos, BlockPos> previous = new HashMap<>();
        List<BlockPos> result = List.of();
        boolean done;
        int visits;
        long touched;

        /**
         * Both endpoints move one block down, so the search runs over the blocks beneath the given
         * positions and returned paths use those lowered coordinates.
         */
        Search(BlockPos origin, BlockPos goal) {
            start = origin.below();
            target = goal.below();
            costs.put(start, 0);
            open.add(new Open(start, 0, heuristic(start, target)));
        }
    }

    static void clear(ServerLevel level) { CACHE.remove(level); }

    static boolean finished(ServerLevel level, BlockPos from, BlockPos to) {
        LinkedHashMap<Key, Search> searches = CACHE.get(level);
        Search search = searches == null ? null : searches.get(new Key(from, to));
        return search != null && search.done;
    }

    static boolean recentlyPending(ServerLevel level) {
        LinkedHashMap<Key, Search> searches = CACHE.get(level);
        long now = level.getGameTime();
        return searches != null && searches.values().stream()
            .anyMatch(search -> !search.done && now - search.touched <= 20L);
    }

    static String diagnostics(ServerLevel level) {
        LinkedHashMap<Key, Search> searches = CACHE.get(level);
        if (searches == null) return "none";
        long now = level.getGameTime();
        return searches.values().stream()
            .filter(search -> !search.done && now - search.touched <= 20L)
            .max(Comparator.comparingLong(search -> search.touched))
            .map(search -> "visits=" + search.visits + ", open=" + search.open.size()
                + ", from=" + search.start + ", to=" + search.target)
            .orElse("none");
    }

    // Advances a cached, incremental A* search by a bounded number of nodes per call.
    static List<BlockPos> advance(ServerLevel level, BlockPos from, BlockPos to) {
        // Endpoints more than 256 blocks apart in straight-line distance give an empty route
        // without touching the cache.
        if (from == null || to == null || from.distSqr(to) > 256d * 256d) return List.of();
        LinkedHashMap<Key, Search> searches = CACHE.computeIfAbsent(level, ignored -> new LinkedHashMap<>());
        // Evicts the first-inserted search once more than 64 exist; since this runs before the new
        // key is added, the map can hold 65.
        if (searches.size() > 64) searches.remove(searches.keySet().iterator().next());
        Key key = new Key(from.immutable(), to.immutable());
        Search search = searches.computeIfAbsent(key, ignored -> new Search(from, to));
        // A search idle for over 2400 ticks restarts from scratch; touched is 0 only for a search
        // never yet advanced.
        if (level.getGameTime() - search.touched > 2_400L && search.touched != 0L) {
            searches.remove(key);
            search = new Search(from, to);
            searches.put(key, search);
        }
        search.touched = level.getGameTime();

        // Only on the first call with both ends at one height, an L-shaped route is tried x-first,
        // then z-first, before A*.
        if (search.visits == 0 && search.start.getY() == search.target.getY()) {
            List<BlockPos> direct = orthogonal(level, search.start, search.target, true);
            if (direct.isEmpty()) direct = orthogonal(level, search.start, search.target, false);
            if (!direct.isEmpty()) {
                search.result = direct;
                search.done = true;
                return search.result;
            }
        }

        // At most 256 pops per call keep each call bounded; the search ends with an empty result
        // when the queue runs dry or after 60000 total pops.
        for (int step = 0; step < 256 && !search.done; step++) {
            if (search.open.isEmpty() || search.visits++ >= 60_000) {
                search.done = true;
                break;
            }
            Open current = search.open.remove();
            BlockPos pos = current.pos;
            // A queue entry whose cost differs from the best known cost was replaced by a cheaper
            // route and is skipped.
            if (current.cost != search.costs.getOrDefault(pos, Integer.MAX_VALUE)) continue;
            if (pos.equals(search.target)) {
                List<BlockPos> path = new ArrayList<>();
                for (BlockPos node = pos; node != null; node = search.previous.get(node)) path.add(node);
                Collections.reverse(path);
                search.result = List.copyOf(path);
                search.done = true;
                break;
            }
            int[][] directions = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
            for (int[] direction : directions) {
                for (int dy = -1; dy <= 1; dy++) {
                    BlockPos next = pos.offset(direction[0], dy, direction[1]);
                    if (Math.abs(next.getX() - search.start.getX()) > 256
                        || Math.abs(next.getZ() - search.start.getZ()) > 256
                        || Math.abs(next.getY() - search.start.getY()) > MAX_VERTICAL_DEVIATION
                        || !level.hasChunkAt(next)) continue;
                    // The candidate and at least one block beside it, across the direction of
                    // travel, must be usable lanes; for a step along +X these side blocks are at
                    // Z+1 and Z-1.
                    if (!VillageRoadPlanner.searchLane(level, next)
                        || !(VillageRoadPlanner.searchLane(level, next.offset(-direction[1], 0, direction[0]))
                        || VillageRoadPlanner.searchLane(level, next.offset(direction[1], 0, -direction[0]))))
                        continue;
                    int support = VillageRoadPlanner.supportDepth(level, next);
                    // Support depth must be 0 to 48, and a node with depth above 0 may only be
                    // entered without a height change.
                    if (support < 0 || support > 48 || (support > 0 && next.getY() != pos.getY())) continue;
                    // Example: a level step onto a block with support depth 3 costs 10 + 8 + 3 =
                    // 21, or 17 on a dirt path; a climb with depth 0 costs 15.
                    int stepCost = current.cost + 10 + Math.abs(dy) * 5 + (support > 1 ? 8 + Math.min(12, support) : 0);
                    if (level.getBlockState(next).is(Blocks.DIRT_PATH)) stepCost -= 4;
                    if (stepCost < search.costs.getOrDefault(next, Integer.MAX_VALUE)) {
                        search.costs.put(next, stepCost);
                        search.previous.put(next, pos);
                        search.open.add(new Open(next, stepCost, stepCost + heuristic(next, search.target)));
                    }
                }
            }
        }
        return search.result;
    }

    /**
     * Moves along one axis to the target's coordinate, then along the other, checking each step
     * with safeEdge; (0,y,0) to (2,y,1) x-first gives (0,y,0), (1,y,0), (2,y,0), (2,y,1). Height
     * never changes. The route is empty unless both ends share a Y, and also when a step fails or
     * it passes 513 positions.
     */
    private static List<BlockPos> orthogonal(ServerLevel level, BlockPos from, BlockPos to, boolean xFirst) {
        List<BlockPos> path = new ArrayList<>();
        path.add(from);
        BlockPos pos = from;
        for (int phase = 0; phase < 2; phase++) {
            boolean alongX = phase == 0 ? xFirst : !xFirst;
            int targetAxis = alongX ? to.getX() : to.getZ();
            while ((alongX ? pos.getX() : pos.getZ()) != targetAxis) {
                int sign = Integer.compare(targetAxis, alongX ? pos.getX() : pos.getZ());
                BlockPos next = pos.offset(alongX ? sign : 0, 0, alongX ? 0 : sign);
                if (!safeEdge(level, pos, next)) return List.of();
                path.add(next);
                pos = next;
                if (path.size() > 513) return List.of();
            }
        }
        return pos.equals(to) ? List.copyOf(path) : List.of();
    }

    /**
     * Applies the A* lane rule to a single unit horizontal step; any other offset is rejected.
     */
    private static boolean safeEdge(ServerLevel level, BlockPos from, BlockPos next) {
        int dx = next.getX() - from.getX();
        int dz = next.getZ() - from.getZ();
        if (Math.abs(dx) + Math.abs(dz) != 1 || !VillageRoadPlanner.searchLane(level, next)) return false;
        return VillageRoadPlanner.searchLane(level, next.offset(-dz, 0, dx))
            || VillageRoadPlanner.searchLane(level, next.offset(dz, 0, -dx));
    }

    static String directDiagnostic(ServerLevel level, BlockPos from, BlockPos to) {
        BlockPos start = from.below(), goal = to.below();
        return "x-first: " + orthogonalDiagnostic(level, start, goal, true)
            + "; z-first: " + orthogonalDiagnostic(level, start, goal, false);
    }

    /**
     * Walks the same route as orthogonal and returns the first step whose own lane or both side
     * lanes fail, with the searchLaneFailure texts, or "ok"; height and length are not checked.
     */
    private static String orthogonalDiagnostic(ServerLevel level, BlockPos from, BlockPos to, boolean xFirst) {
        BlockPos pos = from;
        for (int phase = 0; phase < 2; phase++) {
            boolean alongX = phase == 0 ? xFirst : !xFirst;
            int targetAxis = alongX ? to.getX() : to.getZ();
            while ((alongX ? pos.getX() : pos.getZ()) != targetAxis) {
                int sign = Integer.compare(targetAxis, alongX ? pos.getX() : pos.getZ());
                BlockPos next = pos.offset(alongX ? sign : 0, 0, alongX ? 0 : sign);
                int dx = next.getX() - pos.getX(), dz = next.getZ() - pos.getZ();
                String main = VillageRoadPlanner.searchLaneFailure(level, next);
                String left = VillageRoadPlanner.searchLaneFailure(level, next.offset(-dz, 0, dx));
                String right = VillageRoadPlanner.searchLaneFailure(level, next.offset(dz, 0, -dx));
                if (main != null || (left != null && right != null))
                    return next + " main=" + (main == null ? "ok" : main)
                        + ", sides=" + (left == null ? "ok" : left) + " / " + (right == null ? "ok" : right);
                pos = next;
            }
        }
        return "ok";
    }

    /**
     * Uses the same per-block weights as a plain step: offsets of 3 in X, 4 in Z and 2 in Y give
     * 10*7 + 5*2 = 80.
     */
    private static int heuristic(BlockPos a, BlockPos b) {
        return 10 * (Math.abs(a.getX() - b.getX()) + Math.abs(a.getZ() - b.getZ()))
            + 5 * Math.abs(a.getY() - b.getY());
    }
}
