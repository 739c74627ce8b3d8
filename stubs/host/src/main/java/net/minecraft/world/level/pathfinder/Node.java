// Stand-in for Minecraft's pathfinder Node: one block position of a path (where the entity's feet are),
// with the A* bookkeeping the path finder fills in.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public class Node {
    public final int x;
    public final int y;
    public final int z;
    private final int hash;
    public int heapIdx = -1;
    /** Cost from the start. */
    public float g;
    /** Estimated cost to the target. */
    public float h;
    /** g + h. */
    public float f;
    public Node cameFrom;
    public boolean closed;
    public float walkedDistance;
    public float costMalus;

    public Node(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.hash = createHash(x, y, z);
    }

    public static int createHash(int x, int y, int z) {
        return y & 0xFF | (x & 0x7FFF) << 8 | (z & 0x7FFF) << 24 | (x < 0 ? Integer.MIN_VALUE : 0) | (z < 0 ? 0x8000 : 0);
    }

    public Node cloneAndMove(int x, int y, int z) {
        // The clone's heapIdx is not copied and stays -1, so it never counts as in the open set;
        // Minecraft's Node copies heapIdx along with the other fields.
        Node node = new Node(x, y, z);
        node.g = g;
        node.h = h;
        node.f = f;
        node.cameFrom = cameFrom;
        node.closed = closed;
        node.walkedDistance = walkedDistance;
        node.costMalus = costMalus;
        return node;
    }

    public float distanceTo(Node other) {
        return (float) Math.sqrt(distanceToSqr(other));
    }

    public float distanceToXZ(Node other) {
        float dx = other.x - x;
        float dz = other.z - z;
        return (float) Math.sqrt(dx * dx + dz * dz);
    }

    public float distanceTo(BlockPos pos) {
        return (float) Math.sqrt(distanceToSqr(pos));
    }

    public float distanceToSqr(Node other) {
        float dx = other.x - x;
        float dy = other.y - y;
        float dz = other.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public float distanceToSqr(BlockPos pos) {
        float dx = pos.getX() - x;
        float dy = pos.getY() - y;
        float dz = pos.getZ() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public float distanceManhattan(Node other) {
        return Math.abs(other.x - x) + Math.abs(other.y - y) + Math.abs(other.z - z);
    }

    public float distanceManhattan(BlockPos pos) {
        return Math.abs(pos.getX() - x) + Math.abs(pos.getY() - y) + Math.abs(pos.getZ() - z);
    }

    public BlockPos asBlockPos() {
        return new BlockPos(x, y, z);
    }

    public Vec3 asVec3() {
        return new Vec3(x, y, z);
    }

    public boolean inOpenSet() {
        return heapIdx >= 0;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Node node && node.x == x && node.y == y && node.z == z;
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public String toString() {
        return "Node{x=" + x + ", y=" + y + ", z=" + z + "}";
    }
}
