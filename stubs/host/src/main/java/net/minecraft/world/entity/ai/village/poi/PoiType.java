// Stand-in for Minecraft's PoiType: a kind of point of interest (bed, bell, job site...): which block states
// are one, how many villagers may hold one at a time (tickets), and how near a villager must come to use it.
package net.minecraft.world.entity.ai.village.poi;

import java.util.function.Predicate;

import net.minecraft.world.level.block.state.BlockState;

public final class PoiType {
    private final Predicate<BlockState> matches;
    private final int maxTickets;
    private final int validRange;

    public PoiType(Predicate<BlockState> matches, int maxTickets, int validRange) {
        this.matches = matches;
        this.maxTickets = maxTickets;
        this.validRange = validRange;
    }

    /** Whether a block in this state is a point of this type. */
    public boolean is(BlockState state) {
        return matches.test(state);
    }

    public int maxTickets() {
        return maxTickets;
    }

    public int validRange() {
        return validRange;
    }
}
