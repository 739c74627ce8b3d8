// Stand-in for Minecraft's net.minecraft.gametest.framework.GameTestInfo: the running state of one test - its
// region, tick count, delayed tasks, sequences and succeedWhen conditions - ticked once per server tick.
package net.minecraft.gametest.framework;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GameTestInfo {
    private static final Logger LOGGER = LoggerFactory.getLogger("GameTest");

    private final TestFunction function;
    private final ServerLevel level;
    private final BlockPos origin;
    private final Vec3i size;
    private final GameTestHelper helper;
    private final List<Delayed> delayed = new ArrayList<>();
    private final List<GameTestSequence> sequences = new ArrayList<>();
    private final List<Runnable> conditions = new ArrayList<>();
    private long setupWaited;
    private boolean started;
    private long tickCount;
    private boolean done;
    private boolean succeeded;
    private String error;
    private GameTestAssertException lastConditionError;

    private record Delayed(long dueTick, Runnable task) {
    }

    GameTestInfo(TestFunction function, ServerLevel level, BlockPos origin, Vec3i size) {
        this.function = function;
        this.level = level;
        this.origin = origin;
        this.size = size;
        this.helper = new GameTestHelper(this);
    }

    /** A test that cannot start (e.g. its template is missing): done and failed from the outset. */
    static GameTestInfo failedAtStart(TestFunction function, ServerLevel level, String message) {
        GameTestInfo info = new GameTestInfo(function, level, BlockPos.ZERO, new Vec3i(0, 0, 0));
        info.fail(message);
        return info;
    }

    public TestFunction getFunction() {
        return function;
    }

    public String getName() {
        return function.name();
    }

    public ServerLevel getLevel() {
        return level;
    }

    public BlockPos getOrigin() {
        return origin;
    }

    public Vec3i getSize() {
        return size;
    }

    /** Ticks since the test method was called. */
    public long getTick() {
        return tickCount;
    }

    public boolean isDone() {
        return done;
    }

    public boolean hasSucceeded() {
        return done && succeeded;
    }

    /** The failure message, or null while running or after success. */
    public String getError() {
        return error;
    }

    void succeed() {
        if (!done) {
            done = true;
            succeeded = true;
        }
    }

    void fail(String message) {
        if (!done) {
            done = true;
            succeeded = false;
            error = message;
        }
    }

    /** Fails the test with what a test body threw; running out of memory is passed on. */
    void fail(Throwable thrown) {
        if (thrown instanceof OutOfMemoryError outOfMemory) {
            throw outOfMemory;
        }
        if (thrown instanceof GameTestAssertException assertion) {
            fail(assertion.getMessage());
        } else {
            LOGGER.error("Game test {} threw", function.name(), thrown);
            fail("Unexpected exception: " + thrown);
        }
    }

    void runAfterDelay(long delay, Runnable task) {
        delayed.add(new Delayed(tickCount + delay, task));
    }

    void addSequence(GameTestSequence sequence) {
        sequences.add(sequence);
    }

    void addCondition(Runnable condition) {
        conditions.add(condition);
    }

    /** One server tick: waits out the set-up, calls the test method, then runs what is due and checks the time. */
    void tick() {
        if (done) {
            return;
        }
        if (!started) {
            if (setupWaited < function.setupTicks()) {
                setupWaited++;
                return;
            }
            started = true;
            invokeTestMethod();
            return;
        }
        tickCount++;
        for (Delayed task : List.copyOf(delayed)) {
            if (done) {
                return;
            }
            if (task.dueTick() <= tickCount) {
                delayed.remove(task);
                runGuarded(task.task());
            }
        }
        for (GameTestSequence sequence : List.copyOf(sequences)) {
            if (done) {
                return;
            }
            sequence.tick();
        }
        for (Runnable condition : List.copyOf(conditions)) {
            if (done) {
                return;
            }
            try {
                condition.run();
                succeed();
            } catch (GameTestAssertException assertion) {
                lastConditionError = assertion;
            } catch (Throwable thrown) {
                fail(thrown);
            }
        }
        if (!done && tickCount >= function.timeoutTicks()) {
            fail(lastConditionError != null
                    ? lastConditionError.getMessage() + " (still failing after " + tickCount + " ticks)"
                    : "Timed out after " + tickCount + " ticks without succeeding");
        }
    }

    private void invokeTestMethod() {
        try {
            function.method().invoke(null, helper);
        } catch (InvocationTargetException exception) {
            fail(exception.getCause());
        } catch (Throwable thrown) {
            fail(thrown);
        }
    }

    /** Runs part of a test body; whatever it throws fails the test. */
    void runGuarded(Runnable task) {
        try {
            task.run();
        } catch (Throwable thrown) {
            fail(thrown);
        }
    }
}
