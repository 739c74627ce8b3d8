/*
 * Drives MineColoniesIntegration's advanceSelection a few steps per call under a small time
 * budget, returning either a finished plan or the state's result so far. The method is looked up
 * once and cached, and state carries done and result between calls.
 */
package dev.calbero.villages;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

final class SelectionPump {
    /**
     * Cached advanceSelection; volatile so a lookup on one thread is seen by others, and
     * concurrent first calls each store what they found.
     */
    private static volatile Method ADVANCE;

    private SelectionPump() {}

    /**
     * Makes up to four advance calls, stopping at the first non-null plan, at state.done, or once
     * 25 ms have passed. The deadline is checked only after a call, so one slow call can overrun
     * it; three 10 ms calls end the loop at 30 ms. A null state or any failure returns null, with
     * a line on stderr for failures.
     */
    static Object pump(Object level, Object pos, Object pack, Object stage, List<?> items, Object state) {
        if (state == null) return null;
        try {
            Method advance = advance();
            long deadline = System.nanoTime() + 25_000_000L;
            for (int i = 0; i < 4; i++) {
                Object plan = advance.invoke(null, level, pos, pack, stage, items, state);
                if (plan != null) return plan;
                if (boolField(state, "done")) return field(state, "result");
                if (System.nanoTime() >= deadline) break;
            }
            return field(state, "result");
        } catch (InvocationTargetException ex) {
            Throwable cause = ex.getCause() == null ? ex : ex.getCause();
            System.err.println("LivingVillages selection pump target failed: " + cause.getClass().getName() + ": " + cause.getMessage());
            return null;
        } catch (Throwable ex) {
            System.err.println("LivingVillages selection pump failed: " + ex.getClass().getName() + ": " + ex.getMessage());
            return null;
        }
    }

    private static Method advance() throws Exception {
        Method cached = ADVANCE;
        if (cached != null) return cached;
        Class<?> integration = Class.forName("dev.calbero.villages.MineColoniesIntegration");
        for (Method method : integration.getDeclaredMethods()) {
            if (method.getName().equals("advanceSelection") && method.getParameterCount() == 6) {
                method.setAccessible(true);
                ADVANCE = method;
                return method;
            }
        }
        throw new NoSuchMethodException("MineColoniesIntegration.advanceSelection/6");
    }

    /**
     * Reads only fields declared on the object's own class, not inherited ones.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static boolean boolField(Object owner, String name) throws Exception {
        return field(owner, name) instanceof Boolean b && b;
    }
}
