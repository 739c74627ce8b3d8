// Stand-in for Minecraft's WalkNodeEvaluator: decides where a walking mob can stand and which neighbouring
// positions it can step, jump (one block) or drop (up to three blocks) to, from the blocks' collision boxes.
package net.minecraft.world.level.pathfinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public class WalkNodeEvaluator {
    private static final double EPSILON = 1.0E-4;
    /** Blocks a mob will not set foot in or on. */
    private static final Set<String> DAMAGING = Set.of("minecraft:fire", "minecraft:soul_fire", "minecraft:campfire",
            "minecraft:soul_campfire", "minecraft:magma_block", "minecraft:cactus", "minecraft:sweet_berry_bush",
            "minecraft:wither_rose", "minecraft:powder_snow");
    /** Highest step a mob can jump up, in blocks. */
    public static final double MAX_JUMP = 1.2;
    private final Map<Long, Double> floorCache = new HashMap<>();
    protected BlockGetter level;
    protected double entityWidth = 0.6;
    protected double entityHeight = 1.8;
    protected int maxFallDistance = 3;
    private boolean canOpenDoors;
    private boolean canPassDoors = true;
    private boolean canFloat;

    public void prepare(BlockGetter level, Mob mob) {
        prepare(level, mob.getBbWidth(), mob.getBbHeight());
    }

    /** Host form: prepares for a body of the given size (width is capped below one block). */
    public void prepare(BlockGetter level, double width, double height) {
        this.level = level;
        this.entityWidth = Math.min(0.98, width);
        this.entityHeight = height;
        floorCache.clear();
    }

    public void done() {
        level = null;
        floorCache.clear();
    }

    public void setCanOpenDoors(boolean canOpenDoors) {
        this.canOpenDoors = canOpenDoors;
    }

    public boolean canOpenDoors() {
        return canOpenDoors;
    }

    public void setCanPassDoors(boolean canPassDoors) {
        this.canPassDoors = canPassDoors;
    }

    public boolean canPassDoors() {
        return canPassDoors;
    }

    public void setCanFloat(boolean canFloat) {
        this.canFloat = canFloat;
    }

    public boolean canFloat() {
        return canFloat;
    }

    /** The node the mob stands in: its feet block, or the standable block just above or below it. */
    public Node getStart(Mob mob) {
        int x = mob.getBlockX();
        int z = mob.getBlockZ();
        int y = (int) Math.floor(mob.getY() + 1.0E-3);
        for (int candidate : new int[] {y, y + 1}) {
            double floor = getFloorLevel(x, candidate, z);
            if (!Double.isNaN(floor) && Math.abs(floor - mob.getY()) < 0.6) {
                return new Node(x, candidate, z);
            }
        }
        for (int down = 0; down <= maxFallDistance + 1; down++) {
            if (!Double.isNaN(getFloorLevel(x, y - down, z))) {
                return new Node(x, y - down, z);
            }
        }
        return new Node(x, y, z);
    }

    /**
     * The height of the feet of a body standing with its feet in the block (x, y, z), or NaN when it cannot
     * stand there: it needs firm ground (the block itself no higher than half a block, or the block below
     * between half and one block high), room for its whole height, no fluid and nothing damaging.
     */
    public double getFloorLevel(int x, int y, int z) {
        long key = ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | (y & 0xFFFL);
        Double cached = floorCache.get(key);
        if (cached == null) {
            cached = computeFloorLevel(x, y, z);
            floorCache.put(key, cached);
        }
        return cached;
    }

    public double getFloorLevel(Node node) {
        return getFloorLevel(node.x, node.y, node.z);
    }

    private double computeFloorLevel(int x, int y, int z) {
        BlockPos pos = new BlockPos(x, y, z);
        BlockState feet = state(pos);
        if (feet == null || !feet.getFluidState().isEmpty() || isDamaging(feet)) {
            return Double.NaN;
        }
        double cx = x + 0.5;
        double cz = z + 0.5;
        double feetTop = topUnderFootprint(pos, feet, cx, cz);
        double floor;
        if (feetTop > Double.NEGATIVE_INFINITY) {
            if (feetTop > y + 0.5 + EPSILON) {
                return Double.NaN;
            }
            floor = feetTop;
        } else {
            BlockPos belowPos = pos.below();
            BlockState below = state(belowPos);
            if (below == null || isDamaging(below)) {
                return Double.NaN;
            }
            double belowTop = topUnderFootprint(belowPos, below, cx, cz);
            if (belowTop <= y - 0.5 + EPSILON || belowTop > y + EPSILON) {
                return Double.NaN;
            }
            floor = belowTop;
        }
        return isBodyClear(cx, cz, floor, floor + entityHeight) ? floor : Double.NaN;
    }

    /** The highest collision box top of the block within the body's footprint centred at (cx, cz); -inf if none. */
    private double topUnderFootprint(BlockPos pos, BlockState state, double cx, double cz) {
        double half = entityWidth / 2.0;
        double best = Double.NEGATIVE_INFINITY;
        for (AABB box : collisionBoxes(pos, state)) {
            if (pos.getX() + box.minX < cx + half && pos.getX() + box.maxX > cx - half
                    && pos.getZ() + box.minZ < cz + half && pos.getZ() + box.maxZ > cz - half) {
                best = Math.max(best, pos.getY() + box.maxY);
            }
        }
        return best;
    }

    /** Whether a body centred on (cx, cz) fits between the heights, clear of collision boxes and fluids. */
    public boolean isBodyClear(double cx, double cz, double fromY, double toY) {
        double half = entityWidth / 2.0;
        return isBoxClear(cx - half, fromY, cz - half, cx + half, toY, cz + half);
    }

    /** Whether no collision box and no fluid lies inside the box (touching does not count). */
    public boolean isBoxClear(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        for (int bx = (int) Math.floor(minX + EPSILON); bx <= (int) Math.floor(maxX - EPSILON); bx++) {
            for (int bz = (int) Math.floor(minZ + EPSILON); bz <= (int) Math.floor(maxZ - EPSILON); bz++) {
                for (int by = (int) Math.floor(minY + EPSILON); by <= (int) Math.floor(maxY - EPSILON); by++) {
                    BlockPos pos = new BlockPos(bx, by, bz);
                    BlockState state = state(pos);
                    if (state == null || !state.getFluidState().isEmpty()) {
                        return false;
                    }
                    for (AABB box : collisionBoxes(pos, state)) {
                        if (bx + box.minX < maxX - EPSILON && bx + box.maxX > minX + EPSILON
                                && by + box.minY < maxY - EPSILON && by + box.maxY > minY + EPSILON
                                && bz + box.minZ < maxZ - EPSILON && bz + box.maxZ > minZ + EPSILON) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * The positions the mob can move to from the node (feet at the given height): the four sides (same level,
     * one up, or down to the fall limit) and the diagonals between two open sides on the same level. Each
     * returned node carries its move cost in costMalus.
     */
    public List<Node> getNeighbors(Node node, double floor) {
        List<Node> result = new ArrayList<>(8);
        Node[] sides = new Node[4];
        int[][] directions = {{0, 1}, {-1, 0}, {0, -1}, {1, 0}};
        for (int i = 0; i < 4; i++) {
            sides[i] = step(node, floor, directions[i][0], directions[i][1]);
            if (sides[i] != null) {
                result.add(sides[i]);
            }
        }
        for (int i = 0; i < 4; i++) {
            Node a = sides[i];
            Node b = sides[(i + 1) % 4];
            if (a == null || b == null || a.y != node.y || b.y != node.y) {
                continue;
            }
            int dx = directions[i][0] + directions[(i + 1) % 4][0];
            int dz = directions[i][1] + directions[(i + 1) % 4][1];
            double diagonalFloor = getFloorLevel(node.x + dx, node.y, node.z + dz);
            if (Double.isNaN(diagonalFloor) || Math.abs(diagonalFloor - floor) > 0.5
                    || Math.abs(getFloorLevel(a) - floor) > 0.5 || Math.abs(getFloorLevel(b) - floor) > 0.5) {
                continue;
            }
            double top = Math.max(floor, diagonalFloor);
            if (isSweepClear(node.x, node.z, node.x + dx, node.z + dz, top, top + entityHeight)) {
                Node diagonal = new Node(node.x + dx, node.y, node.z + dz);
                diagonal.costMalus = (float) Math.sqrt(2.0);
                result.add(diagonal);
            }
        }
        return result;
    }

    private Node step(Node node, double floor, int dx, int dz) {
        int nx = node.x + dx;
        int nz = node.z + dz;
        for (int y = node.y; y <= node.y + 1; y++) {
            double next = getFloorLevel(nx, y, nz);
            if (Double.isNaN(next) || next - floor > MAX_JUMP || floor - next > maxFallDistance) {
                continue;
            }
            if (canMove(node.x, node.z, floor, nx, nz, next)) {
                Node result = new Node(nx, y, nz);
                result.costMalus = 1.0F + (next - floor > 0.6 ? 0.5F : 0.0F);
                return result;
            }
        }
        for (int drop = 1; drop <= maxFallDistance + 1; drop++) {
            double next = getFloorLevel(nx, node.y - drop, nz);
            if (Double.isNaN(next)) {
                continue;
            }
            if (floor - next <= maxFallDistance + EPSILON && next < floor && canMove(node.x, node.z, floor, nx, nz, next)) {
                Node result = new Node(nx, node.y - drop, nz);
                result.costMalus = 1.0F + (float) (floor - next) * 0.25F;
                return result;
            }
            break;
        }
        return null;
    }

    /**
     * Whether the body can go from standing at (ax, az) with feet at fromFloor to standing at (bx, bz) with feet
     * at toFloor: it rises in the first column (jump) or sinks in the second (drop), and crosses between the two
     * column centres at the higher of the two heights.
     */
    public boolean canMove(int ax, int az, double fromFloor, int bx, int bz, double toFloor) {
        double top = Math.max(fromFloor, toFloor);
        if (toFloor > fromFloor && !isBodyClear(ax + 0.5, az + 0.5, fromFloor, top + entityHeight)) {
            return false;
        }
        if (toFloor < fromFloor && !isBodyClear(bx + 0.5, bz + 0.5, toFloor, top + entityHeight)) {
            return false;
        }
        return isSweepClear(ax, az, bx, bz, top, top + entityHeight);
    }

    private boolean isSweepClear(int ax, int az, int bx, int bz, double fromY, double toY) {
        double half = entityWidth / 2.0;
        return isBoxClear(Math.min(ax, bx) + 0.5 - half, fromY, Math.min(az, bz) + 0.5 - half,
                Math.max(ax, bx) + 0.5 + half, toY, Math.max(az, bz) + 0.5 + half);
    }

    private List<AABB> collisionBoxes(BlockPos pos, BlockState state) {
        if (canOpenDoors && DoorBlock.isWoodenDoor(state)) {
            return List.of();
        }
        VoxelShape shape = state.getCollisionShape(level, pos);
        return shape.isEmpty() ? List.of() : shape.toAabbs();
    }

    private BlockState state(BlockPos pos) {
        if (level instanceof Level world && !world.hasChunkAt(pos)) {
            return null;
        }
        return level.getBlockState(pos);
    }

    private static boolean isDamaging(BlockState state) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        return id != null && DAMAGING.contains(id.toString());
    }
}
