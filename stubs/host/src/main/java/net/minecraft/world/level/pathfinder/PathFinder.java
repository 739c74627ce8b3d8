// Stand-in for Minecraft's PathFinder: A* search over the positions a WalkNodeEvaluator allows, bounded by a
// range around the start and a number of visited nodes; gives the path to the first node within the requested
// distance of a target, or else to the node that came closest (which then cannot reach).
package net.minecraft.world.level.pathfinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BlockGetter;

/**
 * Takes only a WalkNodeEvaluator, where Minecraft's PathFinder accepts any NodeEvaluator.
 */
public class PathFinder {
    private final WalkNodeEvaluator nodeEvaluator;
    private final int maxVisitedNodes;

    public PathFinder(WalkNodeEvaluator nodeEvaluator, int maxVisitedNodes) {
        this.nodeEvaluator = nodeEvaluator;
        this.maxVisitedNodes = maxVisitedNodes;
    }

    /**
     * A path for the mob to the nearest of the targets, or null without targets. A target counts as reached by
     * a node within `accuracy` blocks of it (Manhattan distance); nodes farther than maxRange from the start are
     * not expanded.
     */
    public Path findPath(BlockGetter level, Mob mob, Set<BlockPos> targets, float maxRange, int accuracy,
            float searchDepthMultiplier) {
        if (targets.isEmpty()) {
            return null;
        }
        nodeEvaluator.prepare(level, mob);
        try {
            Node start = nodeEvaluator.getStart(mob);
            double startFloor = nodeEvaluator.getFloorLevel(start);
            if (Double.isNaN(startFloor)) {
                startFloor = mob.getY();
            }
            return search(start, startFloor, targets, maxRange, accuracy, (int) (maxVisitedNodes * searchDepthMultiplier));
        } finally {
            nodeEvaluator.done();
        }
    }

    private Path search(Node start, double startFloor, Set<BlockPos> targets, float maxRange, int accuracy, int maxVisited) {
        Map<Node, Node> nodes = new HashMap<>();
        Map<Node, Double> floors = new HashMap<>();
        PriorityQueue<Entry> open = new PriorityQueue<>();
        start.g = 0.0F;
        start.h = estimate(start, targets);
        start.f = start.h;
        nodes.put(start, start);
        floors.put(start, startFloor);
        open.add(new Entry(start, start.f));
        Node best = start;
        BlockPos reachedTarget = null;
        int visited = 0;
        while (!open.isEmpty() && visited < maxVisited) {
            Entry entry = open.poll();
            Node current = entry.node;
            if (current.closed || entry.f != current.f) {
                continue;
            }
            current.closed = true;
            visited++;
            reachedTarget = reached(current, targets, accuracy);
            if (reachedTarget != null) {
                best = current;
                break;
            }
            if (current.h < best.h || current.h == best.h && current.g < best.g) {
                best = current;
            }
            if (current.distanceTo(start) >= maxRange) {
                continue;
            }
            for (Node neighbor : nodeEvaluator.getNeighbors(current, floors.get(current))) {
                Node known = nodes.get(neighbor);
                // Each move costs only the neighbour's costMalus here (1 for a side step, more for
                // a jump, drop or diagonal), whereas Minecraft adds the distance between the two
                // nodes to the malus.
                float g = current.g + neighbor.costMalus;
                // Unlike Minecraft, which also drops a neighbour whose walked distance reaches
                // maxRange, this stub limits range only by the start-distance check on the node
                // being expanded.
                if (known != null && (known.closed || g >= known.g)) {
                    continue;
                }
                Node node = known == null ? neighbor : known;
                node.cameFrom = current;
                node.g = g;
                node.walkedDistance = current.walkedDistance + current.distanceTo(node);
                node.h = estimate(node, targets);
                node.f = node.g + node.h;
                if (known == null) {
                    nodes.put(node, node);
                    floors.put(node, nodeEvaluator.getFloorLevel(node));
                }
                open.add(new Entry(node, node.f));
            }
        }
        List<Node> path = new ArrayList<>();
        for (Node node = best; node != null; node = node.cameFrom) {
            path.add(node);
        }
        Collections.reverse(path);
        BlockPos target = reachedTarget != null ? reachedTarget : nearest(best, targets);
        return new Path(path, target, reachedTarget != null);
    }

    private static BlockPos reached(Node node, Set<BlockPos> targets, int accuracy) {
        for (BlockPos target : targets) {
            if (node.distanceManhattan(target) <= accuracy) {
                return target;
            }
        }
        return null;
    }

    private static float estimate(Node node, Set<BlockPos> targets) {
        float best = Float.MAX_VALUE;
        for (BlockPos target : targets) {
            best = Math.min(best, node.distanceTo(target));
        }
        return best;
    }

    private static BlockPos nearest(Node node, Set<BlockPos> targets) {
        BlockPos best = null;
        for (BlockPos target : targets) {
            if (best == null || node.distanceToSqr(target) < node.distanceToSqr(best)) {
                best = target;
            }
        }
        return best;
    }

    private record Entry(Node node, float f) implements Comparable<Entry> {
        @Override
        public int compareTo(Entry other) {
            return Float.compare(f, other.f);
        }
    }
}
