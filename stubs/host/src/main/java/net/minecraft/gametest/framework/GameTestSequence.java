// Stand-in for Minecraft's net.minecraft.gametest.framework.GameTestSequence: a chain of steps (wait, run once,
// run every tick for a while, succeed) that its test advances once per tick; a step that throws fails the test.
package net.minecraft.gametest.framework;

import java.util.ArrayDeque;
import java.util.Deque;

public class GameTestSequence {
    private final GameTestInfo info;
    private final Deque<Step> steps = new ArrayDeque<>();

    /** One step; ticks counts what is left of an idle or repeated step. */
    private static final class Step {
        private final Kind kind;
        private final Runnable task;
        private int ticks;

        Step(Kind kind, Runnable task, int ticks) {
            this.kind = kind;
            this.task = task;
            this.ticks = ticks;
        }
    }

    private enum Kind {
        IDLE,
        EXECUTE,
        EXECUTE_FOR,
        SUCCEED
    }

    GameTestSequence(GameTestInfo info) {
        this.info = info;
    }

    /** Waits the given number of ticks before the next step. */
    public GameTestSequence thenIdle(int ticks) {
        steps.addLast(new Step(Kind.IDLE, null, ticks));
        return this;
    }

    /** Runs the task once, then goes straight on to the next step. */
    public GameTestSequence thenExecute(Runnable task) {
        steps.addLast(new Step(Kind.EXECUTE, task, 0));
        return this;
    }

    /** Runs the task once on each of the next ticks (one run per tick); the next step follows a tick later. */
    public GameTestSequence thenExecuteFor(int ticks, Runnable task) {
        steps.addLast(new Step(Kind.EXECUTE_FOR, task, ticks));
        return this;
    }

    /** The test succeeds when the sequence gets here. */
    public void thenSucceed() {
        steps.addLast(new Step(Kind.SUCCEED, null, 0));
    }

    /** Advances the sequence by one tick; stops at the first step that has to wait. */
    void tick() {
        while (!steps.isEmpty() && !info.isDone()) {
            Step step = steps.peekFirst();
            switch (step.kind) {
                case IDLE -> {
                    if (step.ticks > 0) {
                        step.ticks--;
                        return;
                    }
                    steps.removeFirst();
                }
                case EXECUTE -> {
                    steps.removeFirst();
                    info.runGuarded(step.task);
                }
                case EXECUTE_FOR -> {
                    if (step.ticks <= 0) {
                        steps.removeFirst();
                        continue;
                    }
                    step.ticks--;
                    info.runGuarded(step.task);
                    if (step.ticks == 0) {
                        steps.removeFirst();
                    }
                    return;
                }
                case SUCCEED -> {
                    steps.removeFirst();
                    info.succeed();
                }
            }
        }
    }
}
