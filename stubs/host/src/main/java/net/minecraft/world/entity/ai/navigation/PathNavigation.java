// Stand-in for Minecraft's PathNavigation: plans paths for a mob (A* over the level's blocks, within its follow
// range) and, each tick, moves the mob along the current path at its movement speed (jumping up steps, dropping
// down ledges, opening wooden doors when it may); the path is re-planned when the world changes under it.
package net.minecraft.world.entity.ai.navigation;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.Vec3;

public abstract class PathNavigation {
    /** Blocks per tick for each unit of speed modifier times the movement speed attribute. */
    private static final double BLOCKS_PER_TICK_PER_SPEED = 0.7;
    private static final int STUCK_TICKS = 100;
    protected final Mob mob;
    protected final Level level;
    protected Path path;
    protected double speedModifier;
    protected int tick;
    protected WalkNodeEvaluator nodeEvaluator;
    private BlockPos targetPos;
    private int reachRange;
    private Entity targetEntity;
    private float maxVisitedNodesMultiplier = 1.0F;
    private double fallSpeed;
    private int lastProgressTick;
    private Vec3 lastProgressPos = Vec3.ZERO;
    private final List<BlockPos> openedDoors = new ArrayList<>();

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
        this.nodeEvaluator = new WalkNodeEvaluator();
    }

    protected PathFinder createPathFinder(int maxVisitedNodes) {
        return new PathFinder(nodeEvaluator, maxVisitedNodes);
    }

    /** Whether the mob can plan a new path now. */
    protected abstract boolean canUpdatePath();

    public WalkNodeEvaluator getNodeEvaluator() {
        return nodeEvaluator;
    }

    public void resetMaxVisitedNodesMultiplier() {
        maxVisitedNodesMultiplier = 1.0F;
    }

    public void setMaxVisitedNodesMultiplier(float multiplier) {
        maxVisitedNodesMultiplier = multiplier;
    }

    public BlockPos getTargetPos() {
        return targetPos;
    }

    public void setSpeedModifier(double speedModifier) {
        this.speedModifier = speedModifier;
    }

    public void setCanFloat(boolean canFloat) {
        nodeEvaluator.setCanFloat(canFloat);
    }

    public boolean canFloat() {
        return nodeEvaluator.canFloat();
    }

    // ---- planning

    public Path createPath(double x, double y, double z, int accuracy) {
        return createPath(Set.of(BlockPos.containing(x, y, z)), accuracy);
    }

    public Path createPath(BlockPos pos, int accuracy) {
        return createPath(Set.of(pos), accuracy);
    }

    public Path createPath(Entity entity, int accuracy) {
        return createPath(Set.of(entity.blockPosition()), accuracy);
    }

    /**
     * A path towards the nearest of the targets, or null when the mob cannot plan (no targets, below the world,
     * not able to update now). The path may stop short: canReach() tells whether it gets within accuracy.
     */
    public Path createPath(Set<BlockPos> targets, int accuracy) {
        if (targets.isEmpty() || level == null || mob.getY() < level.getMinBuildHeight() || !canUpdatePath()) {
            return null;
        }
        if (path != null && !path.isDone() && path.getTarget() != null && targets.contains(path.getTarget()) && reachRange == accuracy) {
            return path;
        }
        float followRange = mob.hasAttribute(Attributes.FOLLOW_RANGE) ? (float) mob.getAttributeValue(Attributes.FOLLOW_RANGE) : 16.0F;
        PathFinder finder = createPathFinder(Math.max(64, (int) (followRange * 16.0F)));
        Path result = finder.findPath(level, mob, targets, followRange, accuracy, maxVisitedNodesMultiplier);
        if (result != null && result.getTarget() != null) {
            targetPos = result.getTarget();
            reachRange = accuracy;
        }
        return result;
    }

    // ---- following

    public boolean moveTo(double x, double y, double z, double speed) {
        return moveTo(x, y, z, 1, speed);
    }

    public boolean moveTo(double x, double y, double z, int accuracy, double speed) {
        return moveTo(createPath(x, y, z, accuracy), speed);
    }

    /** Walks towards the entity, re-planning as it moves. */
    public boolean moveTo(Entity entity, double speed) {
        Path newPath = createPath(entity, 1);
        boolean moving = moveTo(newPath, speed);
        targetEntity = moving ? entity : null;
        return moving;
    }

    /** Follows the path (null stops); returns whether there is something left to walk. */
    public boolean moveTo(Path newPath, double speed) {
        targetEntity = null;
        if (newPath == null) {
            path = null;
            return false;
        }
        if (!newPath.sameAs(path)) {
            path = newPath;
            if (path.getTarget() != null) {
                targetPos = path.getTarget();
            }
        }
        if (isDone()) {
            return false;
        }
        skipStartNode();
        speedModifier = speed;
        lastProgressTick = tick;
        lastProgressPos = mob.position();
        return true;
    }

    /** A fresh path starts at the mob's own block; going back to its centre first is not needed. */
    private void skipStartNode() {
        if (path.notStarted() && path.getNodeCount() > 1) {
            Node first = path.getNode(0);
            if (first.x == mob.getBlockX() && first.z == mob.getBlockZ()) {
                path.advance();
            }
        }
    }

    public Path getPath() {
        return path;
    }

    public boolean isDone() {
        return path == null || path.isDone();
    }

    public boolean isInProgress() {
        return !isDone();
    }

    public void stop() {
        path = null;
        targetEntity = null;
    }

    /** Plans again to the same target (after the world changed under the path). */
    public void recomputePath() {
        if (targetPos == null) {
            return;
        }
        double speed = speedModifier;
        int accuracy = reachRange;
        BlockPos target = targetPos;
        path = null;
        Path replanned = createPath(target, accuracy);
        if (replanned != null) {
            path = replanned;
            skipStartNode();
            speedModifier = speed;
        }
    }

    /** Whether a mob could stand at the position. */
    public boolean isStableDestination(BlockPos pos) {
        nodeEvaluator.prepare(level, mob);
        try {
            return !Double.isNaN(nodeEvaluator.getFloorLevel(pos.getX(), pos.getY(), pos.getZ()));
        } finally {
            nodeEvaluator.done();
        }
    }

    public void tick() {
        tick++;
        closeDoorsBehind();
        if (isDone()) {
            return;
        }
        if (targetEntity != null && tick % 10 == 0) {
            followEntity();
            if (isDone()) {
                return;
            }
        }
        if (tick - lastProgressTick > STUCK_TICKS) {
            stop();
            return;
        }
        followThePath();
    }

    private void followEntity() {
        Entity entity = targetEntity;
        if (!entity.isAlive() || entity.level() != level) {
            stop();
            return;
        }
        BlockPos now = entity.blockPosition();
        if (path.getTarget() == null || now.distSqr(path.getTarget()) > 2.0) {
            double speed = speedModifier;
            Path replanned = createPath(now, 1);
            if (replanned == null) {
                stop();
                return;
            }
            path = replanned;
            skipStartNode();
            speedModifier = speed;
            targetEntity = entity;
        }
    }

    /** Moves the mob one tick's worth towards the next node, advancing along the path as nodes are reached. */
    protected void followThePath() {
        Node next = path.getNextNode();
        nodeEvaluator.prepare(level, mob);
        double floor;
        try {
            floor = nodeEvaluator.getFloorLevel(next);
            if (!Double.isNaN(floor) && nodeEvaluator.canOpenDoors()) {
                openDoorsAt(next);
            }
        } finally {
            nodeEvaluator.done();
        }
        if (Double.isNaN(floor)) {
            recomputePath();
            return;
        }
        double attribute = mob.hasAttribute(Attributes.MOVEMENT_SPEED) ? mob.getAttributeValue(Attributes.MOVEMENT_SPEED) : 0.1;
        double step = Math.max(0.01, speedModifier * attribute * BLOCKS_PER_TICK_PER_SPEED);
        double x = mob.getX();
        double y = mob.getY();
        double z = mob.getZ();
        if (floor > y + 1.0E-4) {
            y = floor;
            fallSpeed = 0.0;
        }
        double dx = next.x + 0.5 - x;
        double dz = next.z + 0.5 - z;
        double distance = Math.sqrt(dx * dx + dz * dz);
        if (distance > 1.0E-6) {
            double move = Math.min(step, distance);
            x += dx / distance * move;
            z += dz / distance * move;
            float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
            mob.setYRot(yaw);
            mob.setYHeadRot(yaw);
        }
        boolean overNext = (int) Math.floor(x) == next.x && (int) Math.floor(z) == next.z;
        if (floor < y - 1.0E-4 && overNext) {
            fallSpeed = Math.min(1.0, fallSpeed + 0.08);
            y = Math.max(floor, y - Math.max(fallSpeed, 0.15));
        }
        mob.setPos(x, y, z);
        mob.setOnGround(Math.abs(y - floor) < 1.0E-4);
        if (distance <= step && Math.abs(y - floor) < 1.0E-4) {
            path.advance();
            fallSpeed = 0.0;
        }
        if (mob.position().distanceToSqr(lastProgressPos) > 0.01) {
            lastProgressTick = tick;
            lastProgressPos = mob.position();
        }
    }

    /** Opens closed wooden doors in the node's feet and head blocks; they are closed again once the mob is past. */
    private void openDoorsAt(Node node) {
        for (int dy = 0; dy < 2; dy++) {
            BlockPos pos = new BlockPos(node.x, node.y + dy, node.z);
            BlockState state = level.getBlockState(pos);
            if (state != null && DoorBlock.isWoodenDoor(state) && !state.getValue(DoorBlock.OPEN)) {
                setDoorOpen(pos, state, true);
                openedDoors.add(pos);
            }
        }
    }

    private void closeDoorsBehind() {
        openedDoors.removeIf(pos -> {
            if (mob.distanceToSqr(pos.getX() + 0.5, mob.getY(), pos.getZ() + 0.5) < 2.25 && mob.isAlive()) {
                return false;
            }
            BlockState state = level.getBlockState(pos);
            if (state != null && DoorBlock.isWoodenDoor(state) && state.getValue(DoorBlock.OPEN)) {
                setDoorOpen(pos, state, false);
            }
            return true;
        });
    }

    /** Sets OPEN on the door block and on its other half. */
    private void setDoorOpen(BlockPos pos, BlockState state, boolean open) {
        level.setBlock(pos, state.setValue(DoorBlock.OPEN, open), 10);
        for (BlockPos other : new BlockPos[] {pos.above(), pos.below()}) {
            BlockState otherState = level.getBlockState(other);
            if (otherState != null && otherState.getBlock() == state.getBlock() && otherState.getValue(DoorBlock.OPEN) != open) {
                level.setBlock(other, otherState.setValue(DoorBlock.OPEN, open), 10);
            }
        }
    }
}
