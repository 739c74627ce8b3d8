/*
 * Turns a requested destination into a block position the villager's navigation can reach right
 * now. canReach is the final check for every candidate: it builds a path and accepts it only when
 * the path's end node lies within the accuracy radius of the target. reachableNear tries the
 * target itself, then square rings of surface positions around it, then one random land position.
 * idleDestination tries random spots, heading away from the nearest neighbour when there is one,
 * before scanning standable blocks in rings around the villager. Both return null when no
 * candidate passes canReach.
 */
package dev.calbero.service;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.util.LandRandomPos;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Converts requested destinations into positions a villager can currently path to.
 */
public final class NavigationTargetService {
    /**
     * Unit steps in x and z, four along the axes and four diagonal; scaled by a radius they give
     * eight probe points on a square ring.
     */
    private static final int[][] DIRECTIONS = {
            {1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}, {0, -1}, {1, -1}
    };

    private NavigationTargetService() {}

    public static boolean canReach(Villager villager, BlockPos target, int accuracy) {
        // Null input, a non-server level or a target in an unloaded chunk gives false before any
        // path is built.
        if (villager == null || target == null || !(villager.level() instanceof ServerLevel level)
                || !level.hasChunkAt(target)) {
            return false;
        }
        Path path = villager.getNavigation().createPath(target, Math.max(1, accuracy));
        if (path == null || !path.canReach() || path.getEndNode() == null) return false;
        // Accuracy below 1 is treated as 1; with accuracy 2 the end node may be at most squared
        // distance 4 from the target.
        int allowed = Math.max(1, accuracy);
        return path.getEndNode().distanceToSqr(target) <= allowed * allowed;
    }

    /** Returns the requested destination when possible, otherwise a reachable nearby destination, or null. */
    public static BlockPos reachableNear(Villager villager, BlockPos desired, int accuracy, int searchRadius) {
        if (canReach(villager, desired, accuracy)) return desired;
        if (!(villager.level() instanceof ServerLevel level)) return null;
        int maximum = Math.max(2, searchRadius);
        // Radii run 2, 4, 6 and so on up to the maximum, so searchRadius 7 probes 24 points; each
        // point is lifted to the top of its column, ignoring leaves.
        for (int radius = 2; radius <= maximum; radius += 2) {
            for (int[] delta : DIRECTIONS) {
                int x = desired.getX() + delta[0] * radius;
                int z = desired.getZ() + delta[1] * radius;
                int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                BlockPos candidate = new BlockPos(x, y, z);
                if (canReach(villager, candidate, accuracy)) return candidate;
            }
        }
        // The random fallback spans at least 6 blocks horizontally and 4 vertically and must still
        // pass canReach.
        Vec3 fallback = LandRandomPos.getPos(villager, Math.max(6, maximum), 4);
        if (fallback == null) return null;
        BlockPos candidate = BlockPos.containing(fallback);
        return canReach(villager, candidate, accuracy) ? candidate : null;
    }

    /** Finds a nearby reachable destination for an idle villager, or null. */
    public static BlockPos idleDestination(Villager villager) {
        if (!(villager.level() instanceof ServerLevel level)) return null;
        // Neighbours are villagers within 3 blocks of the villager's block; the closest one
        // becomes the point to move away from.
        List<Villager> others = level.getEntitiesOfClass(Villager.class,
                new AABB(villager.blockPosition()).inflate(3.0), other -> other != villager && other.isAlive());
        Villager other = others.stream().min(Comparator.comparingDouble(villager::distanceToSqr)).orElse(null);
        for (int attempt = 0; attempt < 5; attempt++) {
            Vec3 target = other == null
                    ? LandRandomPos.getPos(villager, 10, 4)
                    : LandRandomPos.getPosAway(villager, 12, 4, other.position());
            if (target == null) continue;
            // Candidates closer than 4 blocks (squared 16) are rejected, so an idle walk covers
            // some distance.
            if (target.distanceToSqr(villager.position()) < 16.0) continue;
            BlockPos candidate = BlockPos.containing(target);
            if (canReach(villager, candidate, 2)) return candidate;
        }
        BlockPos base = villager.blockPosition();
        // Heights are tried nearest first: level, then one up and down, then two.
        int[] verticalOffsets = {0, 1, -1, 2, -2};
        // Radii 4 to 10 with eight directions and five heights give at most 280 checks.
        for (int radius = 4; radius <= 10; radius++) {
            for (int[] ring : DIRECTIONS) {
                for (int verticalOffset : verticalOffsets) {
                    BlockPos candidate = base.offset(ring[0] * radius, verticalOffset, ring[1] * radius);
                    // A candidate needs air at foot and head height and a block below whose top
                    // face is sturdy.
                    if (!level.getBlockState(candidate).isAir()
                            || !level.getBlockState(candidate.above()).isAir()
                            || !level.getBlockState(candidate.below()).isFaceSturdy(level, candidate.below(), Direction.UP)) continue;
                    if (canReach(villager, candidate, 2)) return candidate;
                }
            }
        }
        return null;
    }
}
