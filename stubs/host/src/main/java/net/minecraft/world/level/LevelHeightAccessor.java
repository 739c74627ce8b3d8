// Stand-in for Minecraft's LevelHeightAccessor: the vertical extent of a world (lowest y and number of layers).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface LevelHeightAccessor {
    /** Number of block layers. */
    int getHeight();

    /** Lowest y a block can be at. */
    int getMinBuildHeight();

    /** One above the highest y a block can be at. */
    default int getMaxBuildHeight() {
        return getMinBuildHeight() + getHeight();
    }

    default int getSectionsCount() {
        return getMaxSection() - getMinSection();
    }

    default int getMinSection() {
        return getMinBuildHeight() >> 4;
    }

    default int getMaxSection() {
        return ((getMaxBuildHeight() - 1) >> 4) + 1;
    }

    default boolean isOutsideBuildHeight(BlockPos pos) {
        return isOutsideBuildHeight(pos.getY());
    }

    default boolean isOutsideBuildHeight(int y) {
        return y < getMinBuildHeight() || y >= getMaxBuildHeight();
    }

    /** Index of the 16-high section holding y, counted from the lowest section. */
    default int getSectionIndex(int y) {
        return (y >> 4) - getMinSection();
    }

    default int getSectionIndexFromSectionY(int sectionY) {
        return sectionY - getMinSection();
    }

    default int getSectionYFromSectionIndex(int index) {
        return index + getMinSection();
    }
}
