/*
 * Plans village roads: it checks whether a floor block can carry a lane, turns a path of positions
 * into an ordered list of build steps, and adds bridges and lamp posts. resolve hands route
 * finding to RoadSearch. buildRoad then walks each path position, takes the travel direction from
 * its neighbours, measures how many lanes fit across via safeWidth and laneOffsets, and emits
 * either a road or a bridge section. The terrain helpers classify blocks by id strings parsed from
 * the BlockState text form, and surfaceY combines two heightmaps to find the ground. Steps are
 * only collected in a list; no block is changed here.
 */
package dev.calbero.villages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

final class VillageRoadPlanner {
    private static final int SEARCH_MARGIN = 48;
    private static final int MAX_SEARCH = 60_000;
    /**
     * Depth limit, in blocks, for supportDepth, for road foundations and for surfaceY's downward
     * scan.
     */
    private static final int MAX_BRIDGE_DROP = 48;
    /**
     * Interval in path indices for lights; successive lit positions alternate sides.
     */
    private static final int LIGHT_SPACING = 8;

    private VillageRoadPlanner() {}

    static boolean searchLane(ServerLevel level, BlockPos floor) {
        return searchLaneFailure(level, floor) == null;
    }

    /**
     * Returns null when the lane is usable, otherwise a short reason. Checks run in order, so the
     * first failing rule is the one reported. The floor may be ground, soft, dirt path or water;
     * both blocks above must be soft with no block entity; and support must exist within
     * MAX_BRIDGE_DROP.
     */
    static String searchLaneFailure(ServerLevel level, BlockPos floor) {
        if (!level.hasChunkAt(floor) || !level.isInWorldBounds(floor)) return "unloaded or out of bounds";
        if (ColonyBuildingIndex.protectedAt(level, floor)) return "MineColonies reservation";
        if (TerrainProtection.protectedAt(level, floor)) return "observed manual edit";
        if (level.getBlockEntity(floor) != null) return "block entity on floor";
        BlockState state = level.getBlockState(floor);
        if (!SafeConstruction.ground(state) && !SafeConstruction.soft(state) && !state.is(Blocks.DIRT_PATH) && !state.is(Blocks.WATER)) return "unsupported floor " + state;
        for (int dy = 1; dy <= 2; dy++) {
            BlockPos head = floor.above(dy);
            if (level.getBlockEntity(head) != null || !SafeConstruction.soft(level.getBlockState(head))) return "blocked headroom at " + head;
        }
        return supportDepth(level, floor) >= 0 ? null : "no safe support";
    }

    /**
     * Scans down from the floor itself (depth 0) and returns the first depth holding ground or
     * dirt path. Soft blocks and water are passed through. Any other block, an unloaded or
     * out-of-bounds cell, or a block entity gives -1. Example: a water floor with two more water
     * blocks below it, then dirt, returns 3.
     */
    static int supportDepth(ServerLevel level, BlockPos floor) {
        for (int depth = 0; depth <= MAX_BRIDGE_DROP; depth++) {
            BlockPos pos = floor.below(depth);
            if (!level.hasChunkAt(pos) || !level.isInWorldBounds(pos) || level.getBlockEntity(pos) != null) return -1;
            BlockState state = level.getBlockState(pos);
            if (SafeConstruction.ground(state) || state.is(Blocks.DIRT_PATH)) return depth;
            if (!SafeConstruction.soft(state) && !state.is(Blocks.WATER)) return -1;
        }
        return -1;
    }

    static List<BlockPos> resolve(ServerLevel level, BlockPos start, BlockPos target) {
        return RoadSearch.advance(level, start, target);
    }

    /**
     * Builds five candidate levels (stay, one step toward target, one step toward destination,
     * down, up) and deduplicates them in place. This works because count never passes the read
     * index. Example: current 64, target 66, destination 60 gives {64,65,63,63,65}, trimmed to
     * {64,65,63}.
     */
    private static int[] candidateYs(int current, int target, int destination) {
        int first = current + Integer.compare(target, current);
        int second = current + Integer.compare(destination, current);
        int[] out = {current, first, second, current - 1, current + 1};
        int count = 0;
        for (int value : out) {
            boolean exists = false;
            for (int i = 0; i < count; i++) if (out[i] == value) exists = true;
            if (!exists) out[count++] = value;
        }
        return Arrays.copyOf(out, count);
    }

    /**
     * Weighs each horizontal block at 10 and each vertical block at 5. Example: node (0,64,0) and
     * target (3,66,4) give 7*10 + 2*5 = 80.
     */
    private static int heuristic(Node node, int targetX, int targetY, int targetZ) {
        return (Math.abs(node.x - targetX) + Math.abs(node.z - targetZ)) * 10
                + Math.abs(node.y - targetY) * 5;
    }

    /**
     * Returns an empty list when any input is null or the path is empty. It also drops the whole
     * road, returning empty, as soon as one position has fewer than two safe lanes, so a partial
     * road is never returned.
     */
    static List<BuildPlan.Step> buildRoad(ServerLevel level, List<BlockPos> path, VillageStyle style) {
        if (level == null || path == null || path.isEmpty() || style == null) return List.of();
        ArrayList<BuildPlan.Step> steps = new ArrayList<>();
        for (int i = 0; i < path.size(); i++) {
            BlockPos p = path.get(i);
            // Direction comes from the previous and next points, clamped at the ends, so interior
            // points use the two-apart difference.
            BlockPos a = path.get(Math.max(0, i - 1));
            BlockPos b = path.get(Math.min(path.size() - 1, i + 1));
            int dx = Integer.compare(b.getX(), a.getX());
            int dz = Integer.compare(b.getZ(), a.getZ());
            // A single-point path has no direction; defaulting to +X still gives a perpendicular
            // axis.
            if (dx == 0 && dz == 0) dx = 1;
            // Diagonal travel is snapped to its dominant axis, with ties going to X, so the cross
            // axis stays axis-aligned.
            if (dx != 0 && dz != 0) {
                if (Math.abs(b.getX() - a.getX()) >= Math.abs(b.getZ() - a.getZ())) dz = 0; else dx = 0;
            }
            // A quarter turn of the travel direction gives the cross axis. Example: travel (1,0)
            // gives (0,1), so the lanes spread along Z.
            int px = -dz, pz = dx;
            int width = safeWidth(level, p.getX(), p.getY(), p.getZ(), dx, dz);
            if (width < 2) return List.of();
            int[] offsets = laneOffsets(level, p, px, pz, width);
            if (needsBridge(level, p, offsets, px, pz)) {
                buildBridgeSection(steps, level, p, px, pz, offsets, style, i);
            } else {
                buildRoadSection(steps, level, p, px, pz, offsets, style);
                // Lights skip the first and last point. Index 8 tries the right side first and
                // index 16 the left, since (i/8)%2 alternates.
                if (i > 0 && i < path.size() - 1 && i % LIGHT_SPACING == 0) {
                    addRoadsideLight(steps, level, p, px, pz, offsets, style, (i / LIGHT_SPACING) % 2 == 0);
                }
            }
        }
        return List.copyOf(steps);
    }

    /**
     * For each lane, fills replaceable blocks between the lane and the surface below with
     * foundation, stopping at the first solid block. It then lays dirt path and clears two blocks
     * of headroom. Example: a lane at y=70 over surface 67 tries y=69, 68 and 67.
     */
    private static void buildRoadSection(List<BuildPlan.Step> steps, ServerLevel level, BlockPos p,
                                         int px, int pz, int[] offsets, VillageStyle style) {
        for (int o : offsets) {
            BlockPos s = new BlockPos(p.getX() + px * o, p.getY(), p.getZ() + pz * o);
            int h = surfaceY(level, s.getX(), s.getZ());
            int depth = Math.max(0, s.getY() - h);
            for (int d = 1; d <= Math.min(MAX_BRIDGE_DROP, depth); d++) {
                BlockPos under = s.below(d);
                BlockState old = level.getBlockState(under);
                if (old == null || old.isAir() || old.canBeReplaced()) {
                    add(steps, under, style.foundation(), BuildPlan.ReplaceMode.SOFT);
                } else break;
            }
            add(steps, s, Blocks.DIRT_PATH.defaultBlockState(), BuildPlan.ReplaceMode.NATURAL_GROUND);
            add(steps, s.above(), Blocks.AIR.defaultBlockState(), BuildPlan.ReplaceMode.NATURAL_GROUND);
            add(steps, s.above(2), Blocks.AIR.defaultBlockState(), BuildPlan.ReplaceMode.NATURAL_GROUND);
        }
    }

    /**
     * Lays a deck under every lane, adds a guard column with a fence just outside each edge, and
     * clears headroom over the lanes only.
     */
    private static void buildBridgeSection(List<BuildPlan.Step> steps, ServerLevel level, BlockPos p,
                                           int px, int pz, int[] offsets, VillageStyle style, int index) {
        int min = offsets[0], max = offsets[0];
        for (int o : offsets) { min = Math.min(min, o); max = Math.max(max, o); }
        for (int o : offsets) {
            BlockPos s = new BlockPos(p.getX() + px * o, p.getY(), p.getZ() + pz * o);
            add(steps, s, style.bridgeDeck(), BuildPlan.ReplaceMode.SOFT);
            add(steps, s.above(), Blocks.AIR.defaultBlockState(), BuildPlan.ReplaceMode.NATURAL_GROUND);
            add(steps, s.above(2), Blocks.AIR.defaultBlockState(), BuildPlan.ReplaceMode.NATURAL_GROUND);
        }
        // Guards sit one beyond the outermost lanes. Example: offsets {-1,0} give guards at -2 and
        // 1.
        int leftGuard = min - 1, rightGuard = max + 1;
        for (int o : new int[] {leftGuard, rightGuard}) {
            BlockPos s = new BlockPos(p.getX() + px * o, p.getY(), p.getZ() + pz * o);
            add(steps, s, style.bridgeDeck(), BuildPlan.ReplaceMode.SOFT);
            add(steps, s.above(), style.fence(), BuildPlan.ReplaceMode.SOFT);
        }
        // Every fourth index adds a pillar under the centre line. Depth is at least one, so a
        // supportDepth of -1 still fills one block.
        if (index % 4 == 0) {
            BlockPos deck = p.below();
            int target = surfaceY(level, p.getX(), p.getZ());
            int depth = Math.max(1, supportDepth(level, p));
            for (int d = 1; d <= depth; d++) {
                BlockPos under = p.below(d);
                BlockState old = level.getBlockState(under);
                if (old == null || old.isAir() || old.canBeReplaced()) add(steps, under, style.foundation(), BuildPlan.ReplaceMode.SOFT); else break;
            }
        }
        if (index % LIGHT_SPACING == 0) {
            // Bridge lanterns go two above the deck, over the guard fence. Unlike road lights,
            // index 0 is lit too; indices 0 and 16 use the left guard and 8 uses the right.
            int light = ((index / LIGHT_SPACING) & 1) == 0 ? leftGuard : rightGuard;
            BlockPos lantern = new BlockPos(p.getX() + px * light, p.getY() + 2, p.getZ() + pz * light);
            if (isPlacementClear(level, lantern)) add(steps, lantern, Blocks.LANTERN.defaultBlockState(), BuildPlan.ReplaceMode.SOFT);
        }
    }

    /**
     * Places the lamp one block outside the lanes on the preferred side, and falls back to the
     * opposite side only if that attempt is refused.
     */
    private static void addRoadsideLight(List<BuildPlan.Step> steps, ServerLevel level, BlockPos p,
                                         int px, int pz, int[] offsets, VillageStyle style, boolean leftSide) {
        int min = offsets[0], max = offsets[0];
        for (int o : offsets) { min = Math.min(min, o); max = Math.max(max, o); }
        int primary = leftSide ? min - 1 : max + 1;
        int secondary = leftSide ? max + 1 : min - 1;
        if (tryLamp(steps, level, p, px, pz, primary, style)) return;
        tryLamp(steps, level, p, px, pz, secondary, style);
    }

    /**
     * Puts the lamp post at lane height and the lantern above it. Both cells must be clear before
     * anything is added, so a refusal leaves steps untouched.
     */
    private static boolean tryLamp(List<BuildPlan.Step> steps, ServerLevel level, BlockPos p,
                                   int px, int pz, int offset, VillageStyle style) {
        BlockPos lamp = new BlockPos(p.getX() + px * offset, p.getY(), p.getZ() + pz * offset);
        BlockPos lantern = lamp.above();
        if (!isPlacementClear(level, lamp) || !isPlacementClear(level, lantern)) return false;

        int h = surfaceY(level, lamp.getX(), lamp.getZ());
        // Refuses when the post would sit more than three blocks from the ground. Example: a post
        // at 70 over surface 66 is refused.
        if (Math.abs(lamp.getY() - h) > 3) return false;

        // Fill up to three replaceable blocks under the lamp post with foundation.
        for (int d = 1; d <= 3; d++) {
            BlockPos under = lamp.below(d);
            BlockState old = level.getBlockState(under);
            if (old == null || old.isAir() || old.canBeReplaced()) {
                add(steps, under, style.foundation(), BuildPlan.ReplaceMode.SOFT);
            } else break;
        }
        add(steps, lamp, style.fence(), BuildPlan.ReplaceMode.SOFT);
        add(steps, lantern, Blocks.LANTERN.defaultBlockState(), BuildPlan.ReplaceMode.SOFT);
        return true;
    }

    // ─────────────────────────────────────────────────────────────────────────────
    // Terrain helpers
    // ─────────────────────────────────────────────────────────────────────────────

    private static boolean needsBridge(ServerLevel level, BlockPos p, int[] offsets, int px, int pz) {
        // Returns true when any lane has a drop to the surface of two or more blocks, or fluid at
        // or just below lane height.
        for (int o : offsets) {
            int x = p.getX() + px * o, z = p.getZ() + pz * o;
            int h = surfaceY(level, x, z);
            if (p.getY() - h >= 2) return true; // A drop of two or more blocks needs a bridge.
            BlockState at = level.getBlockState(new BlockPos(x, p.getY(), z));
            BlockState under = level.getBlockState(new BlockPos(x, p.getY() - 1, z));
            if (isWet(at) || isWet(under)) return true;
        }
        return false;
    }

    /** Picks the lane offsets across the road; a two-wide road leans toward its safe side. */
    private static int[] laneOffsets(ServerLevel level, BlockPos p, int px, int pz, int width) {
        if (width >= 3) return new int[] {-1, 0, 1};
        boolean lowSide = laneSafe(level, new BlockPos(p.getX() - px, p.getY(), p.getZ() - pz));
        boolean highSide = laneSafe(level, new BlockPos(p.getX() + px, p.getY(), p.getZ() + pz));
        if (lowSide && !highSide) return new int[] {-1, 0};
        if (highSide && !lowSide) return new int[] {0, 1};
        // When both sides or neither side is safe, the parity of x*31+z decides, so the same
        // position always gets the same choice. Example: (3,4) gives 97, which is odd, so {0,1}.
        return ((p.getX() * 31 + p.getZ()) & 1) == 0 ? new int[] {-1, 0} : new int[] {0, 1};
    }

    /** Returns 3 or 2 when that many adjacent lanes are safe; otherwise 0. */
    private static int safeWidth(ServerLevel level, int x, int y, int z, int dx, int dz) {
        int px = -dz;
        // Applies only when both dx and dz are zero, a case buildRoad already replaces with +X.
        if (px == 0 && dx == 0) px = 1;
        // The side cells use (px, dx), the same cross axis as buildRoad's (-dz, dx). The centre
        // lane must be safe for any width.
        if (laneSafe(level, new BlockPos(x - px, y, z - dx)) && laneSafe(level, new BlockPos(x, y, z))
                && laneSafe(level, new BlockPos(x + px, y, z + dx))) return 3;
        return laneSafe(level, new BlockPos(x, y, z))
                && (laneSafe(level, new BlockPos(x - px, y, z - dx)) || laneSafe(level, new BlockPos(x + px, y, z + dx))) ? 2 : 0;
    }

    private static boolean laneSafe(ServerLevel level, BlockPos pos) {
        return searchLane(level, pos);
    }

    /**
     * Checks the lanes centred on the position for width three or more; otherwise it checks
     * offsets 0 and 1 only.
     */
    private static boolean naturalCutIsSafe(ServerLevel level, int x, int y, int z, int dx, int dz, int width) {
        int px = -dz, pz = dx;
        for (int o : width >= 3 ? new int[] {-1, 0, 1} : new int[] {0, 1}) {
            if (!laneSafe(level, new BlockPos(x + px * o, y, z + pz * o))) return false;
        }
        return true;
    }

    /**
     * Accepts empty or replaceable cells, road-like ids, natural ids and any block holding fluid.
     */
    private static boolean occupiableGroundCell(BlockState s) {
        if (s == null || s.isAir() || s.canBeReplaced()) return true;
        String id = id(s);
        if (isRoadId(id)) return true;
        return isNaturalId(id) || isWet(s);
    }

    /**
     * Leaves count as clearable. Logs and wood are excluded even though isNaturalId accepts no log
     * names.
     */
    private static boolean clearableHeadroom(BlockState s) {
        if (s == null || s.isAir() || s.canBeReplaced()) return true;
        String id = id(s);
        if (isLeavesId(id)) return true;
        return isNaturalId(id) && !isLogId(id);
    }

    /**
     * Refuses any cell with a block entity; otherwise it allows empty, replaceable or leaf blocks.
     */
    private static boolean isPlacementClear(ServerLevel level, BlockPos pos) {
        if (level.getBlockEntity(pos) != null) return false;
        BlockState s = level.getBlockState(pos);
        return s == null || s.isAir() || s.canBeReplaced() || isLeavesId(id(s));
    }

    /**
     * Heightmap heights point one above the top block, hence the -1. If the top block holds fluid,
     * it returns the level above the fluid. Otherwise it scans down from the top solid non-leaf
     * block, at most MAX_BRIDGE_DROP blocks and never below the build floor, for a road-like or
     * natural id, and falls back to that top block.
     */
    private static int surfaceY(ServerLevel level, int x, int z) {
        int world = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
        BlockState top = level.getBlockState(new BlockPos(x, world, z));
        if (isWet(top)) return world + 1;
        int motion = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
        int lowest = Math.max(level.getMinBuildHeight(), motion - MAX_BRIDGE_DROP);
        for (int y = motion; y >= lowest; y--) {
            String id = id(level.getBlockState(new BlockPos(x, y, z)));
            if (isRoadId(id) || isNaturalId(id)) return y;
        }
        return motion;
    }

    private static boolean isWet(BlockState state) {
        return state != null && state.getFluidState() != null && !state.getFluidState().isEmpty();
    }

    private static boolean isRoadSurface(BlockState s) {
        return isRoadId(id(s));
    }

    /**
     * Lowercases the state's text form. If it has a brace pair, it returns the text between the
     * first braces; otherwise it returns the text before any '['. A null state gives an empty
     * string.
     */
    private static String id(BlockState s) {
        if (s == null) return "";
        String base = String.valueOf(s).toLowerCase(Locale.ROOT);
        int start = base.indexOf('{'), end = start >= 0 ? base.indexOf('}', start + 1) : -1;
        if (start >= 0 && end > start) return base.substring(start + 1, end);
        int bracket = base.indexOf('[');
        return bracket > 0 ? base.substring(0, bracket) : base;
    }

    /**
     * Drops everything up to the first colon, so both namespaced and bare ids compare the same
     * way.
     */
    private static String path(String id) {
        int colon = id.indexOf(':');
        return colon >= 0 ? id.substring(colon + 1) : id;
    }

    /**
     * Uses substring matches, so any id containing "path", "road", "pavement" or "sidewalk" counts
     * as road.
     */
    private static boolean isRoadId(String id) {
        String p = path(id);
        return p.contains("dirt_path") || p.contains("path") || p.contains("road") || p.contains("pavement") || p.contains("sidewalk");
    }

    private static boolean isLeavesId(String id) {
        String p = path(id);
        return p.contains("leaves") || p.contains("leaf");
    }

    /**
     * Matches ids ending in _log or _wood, stripped variants included.
     */
    private static boolean isLogId(String id) {
        String p = path(id);
        return p.endsWith("_log") || p.endsWith("_wood") || p.contains("stripped_") && (p.endsWith("_log") || p.endsWith("_wood"));
    }

    /**
     * Uses exact names for soil, stone, snow and ice, and substring matches for water and lava;
     * any leaf id also counts as natural.
     */
    private static boolean isNaturalId(String id) {
        String p = path(id);
        return p.equals("dirt") || p.equals("grass_block") || p.equals("coarse_dirt") || p.equals("rooted_dirt")
                || p.equals("podzol") || p.equals("mycelium") || p.equals("sand") || p.equals("red_sand")
                || p.equals("gravel") || p.equals("clay") || p.equals("stone") || p.equals("deepslate") || p.equals("tuff")
                || p.equals("calcite") || p.equals("andesite") || p.equals("diorite") || p.equals("granite")
                || p.equals("snow") || p.equals("snow_block") || p.equals("ice") || p.equals("packed_ice")
                || p.equals("mud") || p.equals("moss_block") || p.equals("netherrack") || p.equals("end_stone")
                || p.contains("water") || p.contains("lava") || isLeavesId(id);
    }

    /**
     * Stores an immutable copy of the position, so a mutable BlockPos reused by a caller cannot
     * shift recorded steps. Steps keep their generation order.
     */
    private static void add(List<BuildPlan.Step> steps, BlockPos pos, BlockState state, BuildPlan.ReplaceMode mode) {
        steps.add(new BuildPlan.Step(pos.immutable(), state, mode));
    }

    /**
     * Search state: a block position plus a direction value; heuristic reads only its coordinates.
     */
    private record Node(int x, int y, int z, int dir) {}
    /**
     * Pairs a node with its score.
     */
    private record Open(Node node, int score) {}
}
