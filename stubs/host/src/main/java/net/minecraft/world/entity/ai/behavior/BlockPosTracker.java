// Stand-in for Minecraft's BlockPosTracker: a fixed position (the centre of a block or a given point).
package net.minecraft.world.entity.ai.behavior;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class BlockPosTracker implements PositionTracker {
    private final BlockPos blockPos;
    private final Vec3 centerPosition;

    public BlockPosTracker(BlockPos pos) {
        this.blockPos = pos.immutable();
        this.centerPosition = new Vec3(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
    }

    public BlockPosTracker(Vec3 position) {
        this.blockPos = BlockPos.containing(position);
        this.centerPosition = position;
    }

    @Override
    public Vec3 currentPosition() {
        return centerPosition;
    }

    @Override
    public BlockPos currentBlockPosition() {
        return blockPos;
    }

    @Override
    public boolean isVisibleBy(LivingEntity entity) {
        return true;
    }

    @Override
    public String toString() {
        return "BlockPosTracker{blockPos=" + blockPos + ", centerPosition=" + centerPosition + "}";
    }
}
