/*
 * Watches the path status reported for a village's autonomous worker and counts consecutive WAIT
 * reports from one worker toward one target. At six in a row it abandons the village's pending
 * project and clears guidance so a new site is chosen. All access to the village, planner, site
 * and logger goes through reflection by field and method name, so it works on plain Object
 * arguments. Per-village counters live in a synchronized weak-keyed map, which lets entries go
 * away with their village, and each counter is dropped on any non-WAIT status or once a replan is
 * attempted.
 */
package dev.calbero.villages;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;

/**
 * Final guard for autonomous project assignment.
 *
 * <p>Repeated waiting path attempts by the same worker toward the same target mean the prepared
 * site is not reachable, so it is dropped and the village replans.</p>
 */
final class WorkerReachabilityGuard {
    /**
     * Only half of this value is used, as both the abandon threshold and the second log point (6).
     */
    private static final int MAX_MISSES = 12;
    /**
     * The get-then-put in observe is wrapped in synchronized(STATES) because the wrapper's own
     * locking covers single calls only.
     */
    private static final Map<Object, State> STATES = Collections.synchronizedMap(new WeakHashMap<>());

    private WorkerReachabilityGuard() {}

    static void observe(Object village, Object planner, Object site, Object status,
                        Object worker, Object target) {
        if (village == null || status == null) return;
        String name = String.valueOf(status);
        // Any other status, such as a reached or issued move, ends the streak for that village.
        if (!"WAIT".equals(name)) {
            STATES.remove(village);
            return;
        }

        State state;
        synchronized (STATES) {
            State previous = STATES.get(village);
            // A different worker (by identity) or target (by equals) starts a new count. For
            // example, WAIT, WAIT, then a new target gives misses 1, 2, 1.
            if (previous == null || previous.worker != worker || !same(previous.target, target)) {
                previous = new State(worker, target, 0);
                STATES.put(village, previous);
            }
            state = previous;
            state.misses++;
        }
        // Logs on the first miss and again on the sixth, the last before the project is dropped.
        if (state.misses == 1 || state.misses == MAX_MISSES / 2) {
            log("Autonomous worker {} at {} has no locally reachable stage toward {} (attempt {}/{})",
                    value(worker, "getUUID"), value(worker, "blockPosition"), target,
                    state.misses, MAX_MISSES / 2);
        }
        if (state.misses < MAX_MISSES / 2) return;

        try {
            // The pending project and its plan name are read only for the log message; a missing
            // plan leaves the name "project".
            Object project = readField(village, "pending");
            String projectName = "project";
            if (project != null) {
                Object plan = readField(project, "plan");
                Object planName = plan == null ? null : invokeNoArg(plan, "name");
                if (planName != null) projectName = String.valueOf(planName);
            }
            Object center = site == null ? null : invokeNoArg(site, "center");
            log("Village at {} abandoned prepared {} at {} after {} consecutive unreachable worker path attempts; replanning a reachable site",
                    center, projectName, target, state.misses);
            // The planner forgets the site before pending is cleared, so the same site is not
            // offered again on replanning.
            if (planner != null && site != null) invokeOneArgByName(planner, "forgetUnstarted", site);
            writeField(village, "pending", null);
            invokeNoArg(village, "clearGuidance");
        } catch (Throwable error) {
            // Any reflection failure is reported but never propagates to the caller.
            System.err.println("[Living Villages] Reachability watchdog could not replan unreachable site: " + error);
        } finally {
            // Runs whether or not replanning succeeded, so a failed attempt restarts counting from
            // zero rather than retrying on every later WAIT.
            STATES.remove(village);
        }
    }

    private static boolean same(Object a, Object b) {
        return a == b || a != null && a.equals(b);
    }

    /**
     * Falls back to the object itself when the getter is missing or throws, so the log still shows
     * something.
     */
    private static Object value(Object target, String getter) {
        if (target == null) return null;
        try { return invokeNoArg(target, getter); } catch (Throwable ignored) { return target; }
    }

    private static Object readField(Object target, String name) throws Exception {
        Field field = findField(target.getClass(), name);
        field.setAccessible(true);
        return field.get(target);
    }

    private static void writeField(Object target, String name, Object value) throws Exception {
        Field field = findField(target.getClass(), name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /**
     * Walks up the superclass chain and returns the first class's declared field of that name,
     * private ones included.
     */
    private static Field findField(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            try { return current.getDeclaredField(name); } catch (NoSuchFieldException ignored) {}
        }
        throw new NoSuchFieldException(name);
    }

    private static Object invokeNoArg(Object target, String name) throws Exception {
        Method method = findMethod(target.getClass(), name, 0);
        method.setAccessible(true);
        return method.invoke(target);
    }

    private static void invokeOneArgByName(Object target, String name, Object arg) throws Exception {
        Method method = findMethod(target.getClass(), name, 1);
        method.setAccessible(true);
        method.invoke(target, arg);
    }

    /**
     * Matches by name and parameter count only. With several overloads of equal arity in one
     * class, the one returned depends on getDeclaredMethods order.
     */
    private static Method findMethod(Class<?> type, String name, int arity) throws NoSuchMethodException {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == arity) return method;
            }
        }
        throw new NoSuchMethodException(name + "/" + arity);
    }

    /**
     * Uses the mod's static LOGGER with placeholder formatting when it can be reached
     * reflectively; otherwise it prints to standard output.
     */
    private static void log(String pattern, Object... args) {
        try {
            Field field = Class.forName("dev.calbero.villages.LivingVillages").getDeclaredField("LOGGER");
            field.setAccessible(true);
            Object logger = field.get(null);
            logger.getClass().getMethod("info", String.class, Object[].class).invoke(logger, pattern, args);
        } catch (Throwable ignored) {
            String rendered = pattern;
            // Fills each {} in turn, so "at {} after {}" with 5 and 6 becomes "at 5 after 6".
            // quoteReplacement stops $ or backslash in values from being read as group references.
            for (Object arg : args) rendered = rendered.replaceFirst("\\{\\}", Matcher.quoteReplacement(String.valueOf(arg)));
            System.out.println("[Living Villages] " + rendered);
        }
    }

    /**
     * Mutable miss counter for one village's current worker and target pair.
     */
    private static final class State {
        final Object worker;
        final Object target;
        int misses;

        State(Object worker, Object target, int misses) {
            this.worker = worker;
            this.target = target;
            this.misses = misses;
        }
    }
}
