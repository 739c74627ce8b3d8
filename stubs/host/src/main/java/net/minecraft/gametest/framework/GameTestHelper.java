// Stand-in for Minecraft's net.minecraft.gametest.framework.GameTestHelper: what a test method gets - its level,
// positions relative to its region, assertions that throw GameTestAssertException, spawning, and ways to finish
// the test now, later (runAfterDelay, sequences) or once a condition holds (succeedWhen).
package net.minecraft.gametest.framework;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class GameTestHelper {
    private final GameTestInfo info;

    GameTestHelper(GameTestInfo info) {
        this.info = info;
    }

    public ServerLevel getLevel() {
        return info.getLevel();
    }

    /** Ticks since the test method was called. */
    public long getTick() {
        return info.getTick();
    }

    /** A position given relative to the test's region origin, in world coordinates. */
    public BlockPos absolutePos(BlockPos relative) {
        BlockPos origin = info.getOrigin();
        return origin.offset(relative.getX(), relative.getY(), relative.getZ());
    }

    /** A world position, relative to the test's region origin. */
    public BlockPos relativePos(BlockPos absolute) {
        BlockPos origin = info.getOrigin();
        return absolute.offset(-origin.getX(), -origin.getY(), -origin.getZ());
    }

    public void assertTrue(boolean condition, String message) {
        if (!condition) {
            throw new GameTestAssertException(message);
        }
    }

    public void assertFalse(boolean condition, String message) {
        if (condition) {
            throw new GameTestAssertException(message);
        }
    }

    /** Fails unless the two values are equal by equals(). */
    public <N> void assertValueEqual(N actual, N expected, String name) {
        if (!Objects.equals(actual, expected)) {
            throw new GameTestAssertException(name + ": expected " + expected + ", but was " + actual);
        }
    }

    /** Ends the test as passed (no effect once it has ended). */
    public void succeed() {
        info.succeed();
    }

    /** Ends the test as failed by throwing; the runner records the message. */
    public void fail(String message) {
        throw new GameTestAssertException(message);
    }

    /** Runs the check on every following tick; the test passes on the first run that throws no assertion. */
    public void succeedWhen(Runnable condition) {
        info.addCondition(condition);
    }

    /** Runs the task once the given number of ticks has passed. */
    public void runAfterDelay(long delay, Runnable task) {
        info.runAfterDelay(delay, task);
    }

    public GameTestSequence startSequence() {
        GameTestSequence sequence = new GameTestSequence(info);
        info.addSequence(sequence);
        return sequence;
    }

    /** Creates an entity, stands it at the bottom centre of the relative block and adds it to the level. */
    public <E extends Entity> E spawn(EntityType<E> type, BlockPos relative) {
        E entity = type.create(getLevel());
        if (entity == null) {
            throw new GameTestAssertException("Failed to create entity " + type + " at " + relative.toShortString());
        }
        BlockPos pos = absolutePos(relative);
        entity.moveTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, 0.0F, 0.0F);
        getLevel().addFreshEntity(entity);
        return entity;
    }
}
