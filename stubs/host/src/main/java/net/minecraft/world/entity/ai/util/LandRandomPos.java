// Stand-in for Minecraft's LandRandomPos: picks a random dry position a walking mob could stand on near it
// (optionally towards or away from a point), trying ten candidates and keeping the one the mob values most.
package net.minecraft.world.entity.ai.util;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.Vec3;

public final class LandRandomPos {
    private static final int ATTEMPTS = 10;

    private LandRandomPos() {
    }

    /** A random standable position within radius blocks horizontally and yRange vertically, or null. */
    public static Vec3 getPos(PathfinderMob mob, int radius, int yRange) {
        return pick(mob, radius, yRange, Double.NaN);
    }

    /** As getPos, but in the half-plane facing the given point. */
    public static Vec3 getPosTowards(PathfinderMob mob, int radius, int yRange, Vec3 towards) {
        return pick(mob, radius, yRange, Math.atan2(towards.z - mob.getZ(), towards.x - mob.getX()));
    }

    /** As getPos, but in the half-plane facing away from the given point. */
    public static Vec3 getPosAway(PathfinderMob mob, int radius, int yRange, Vec3 awayFrom) {
        return pick(mob, radius, yRange, Math.atan2(mob.getZ() - awayFrom.z, mob.getX() - awayFrom.x));
    }

    private static Vec3 pick(PathfinderMob mob, int radius, int yRange, double heading) {
        Level level = mob.level();
        if (level == null || radius <= 0) {
            return null;
        }
        RandomSource random = mob.getRandom();
        WalkNodeEvaluator evaluator = new WalkNodeEvaluator();
        evaluator.prepare(level, mob);
        try {
            BlockPos origin = mob.blockPosition();
            BlockPos best = null;
            float bestValue = Float.NEGATIVE_INFINITY;
            for (int attempt = 0; attempt < ATTEMPTS; attempt++) {
                double angle = Double.isNaN(heading) ? random.nextDouble() * Math.PI * 2.0
                        : heading + (random.nextDouble() - 0.5) * Math.PI;
                double distance = Math.sqrt(random.nextDouble()) * radius;
                int dx = (int) Math.round(Math.cos(angle) * distance);
                int dz = (int) Math.round(Math.sin(angle) * distance);
                int dy = yRange > 0 ? random.nextInt(2 * yRange + 1) - yRange : 0;
                BlockPos candidate = origin.offset(dx, dy, dz);
                if (!level.hasChunkAt(candidate)) {
                    continue;
                }
                BlockPos ground = toGround(evaluator, candidate, Math.max(1, yRange));
                if (ground == null) {
                    continue;
                }
                float value = mob.getWalkTargetValue(ground);
                if (best == null || value > bestValue) {
                    best = ground;
                    bestValue = value;
                }
            }
            return best == null ? null : new Vec3(best.getX() + 0.5, best.getY(), best.getZ() + 0.5);
        } finally {
            evaluator.done();
        }
    }

    /** The standable position nearest in height to the candidate (up to range blocks above or below), or null. */
    private static BlockPos toGround(WalkNodeEvaluator evaluator, BlockPos candidate, int range) {
        for (int d = 0; d <= range; d++) {
            for (int dy : d == 0 ? new int[] {0} : new int[] {d, -d}) {
                BlockPos pos = candidate.above(dy);
                if (!Double.isNaN(evaluator.getFloorLevel(pos.getX(), pos.getY(), pos.getZ()))) {
                    return pos;
                }
            }
        }
        return null;
    }
}
