/*
 * An immutable build plan made of a name, ordered block placement steps, a footprint box and a
 * route of positions. Each step decides for itself whether the block now in the world may be
 * overwritten, and connected swaps in a new footprint and route while keeping the same steps.
 */
package dev.calbero.villages;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

record BuildPlan(String name, List<Step> steps, BoundingBox footprint, List<BlockPos> route) {
    BuildPlan(String name, List<Step> steps) {
        // The footprint is the box around all step positions. With no steps there are no
        // positions, so the footprint is null.
        this(name, steps, bounds(steps), List.of());
    }

    BuildPlan(String name, List<Step> steps, BoundingBox footprint, List<BlockPos> route) {
        this.name = name;
        // Both lists are copied, so later changes to the caller's lists do not reach the plan.
        this.steps = List.copyOf(steps);
        this.footprint = footprint;
        this.route = List.copyOf(route);
    }

    BuildPlan connected(BoundingBox nextFootprint, List<BlockPos> nextRoute) {
        return new BuildPlan(name, steps, nextFootprint, nextRoute);
    }

    static BoundingBox bounds(List<Step> steps) {
        return BoundingBox.encapsulatingPositions(steps.stream().map(Step::pos).toList()).orElse(null);
    }

    enum ReplaceMode { SOFT, NATURAL_GROUND }

    record Step(BlockPos pos, BlockState state, ReplaceMode mode, CompoundTag data) {
        Step(BlockPos pos, BlockState state, ReplaceMode mode) {
            this(pos, state, mode, null);
        }

        Step(BlockPos pos, BlockState state, ReplaceMode mode, CompoundTag data) {
            this.pos = pos.immutable();
            this.state = state;
            this.mode = mode;
            // The tag is copied both here and in the accessor, so no caller can change a step's
            // stored data.
            this.data = data == null ? null : data.copy();
        }

        @Override
        public CompoundTag data() { return data == null ? null : data.copy(); }

        boolean isAlreadyApplied(BlockState current) { return current.equals(state); }

        /**
         * The checks run in order. Any block entity blocks replacement. Soft blocks are always
         * replaceable. Leaves and logs are refused even in NATURAL_GROUND mode. Ground blocks are
         * replaceable only in that mode.
         */
        boolean canReplace(BlockState current, BlockEntity existingEntity) {
            if (existingEntity != null) return false;
            if (SafeConstruction.soft(current)) return true;
            if (current.is(BlockTags.LEAVES) || current.is(BlockTags.LOGS)) return false;
            return mode == ReplaceMode.NATURAL_GROUND && SafeConstruction.ground(current);
        }
    }
}
