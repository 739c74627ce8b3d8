/*
 * Gives a build plan that has no route a fallback road from the start position to a gate just
 * outside its footprint. attach picks the nearest side of the footprint and traces a straight,
 * surface-following line to it. The road planner turns that line into steps, and the plan is
 * rebuilt with the road steps ahead of the old ones and the line as its route. A missing argument,
 * a non-empty existing route or any failure along the way returns the original plan unchanged.
 */
package dev.calbero.villages;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Adds a road from the start position to the nearest edge of a plan's footprint when the plan has no route of its own. */
final class RoadFallbackPolicy {
    private RoadFallbackPolicy() {}

    static Object attach(Object level, Object start, Object details, Object context, Object plan) {
        if (level == null || start == null || context == null || plan == null) return plan;
        try {
            Object existing = call(plan, "route");
            if (existing instanceof Collection<?> c && !c.isEmpty()) return plan;
            Object footprint = call(plan, "footprint");
            if (footprint == null) return plan;

            int sx = coord(start, "getX"), sz = coord(start, "getZ");
            int minX = num(call(footprint, "minX")), maxX = num(call(footprint, "maxX"));
            int minZ = num(call(footprint, "minZ")), maxZ = num(call(footprint, "maxZ"));
            // The start clamped into the footprint supplies the gate's coordinate along whichever
            // edge is chosen.
            int px = Math.max(minX, Math.min(maxX, sx));
            int pz = Math.max(minZ, Math.min(maxZ, sz));
            // Distances run from the start to the lines one block outside each edge, with ties
            // going north (minZ side), then south, west, east; for a footprint x 10..20, z 10..20
            // and start (5, 15): dn 6, ds 6, dw 4, de 16, so the gate is west at (9, 15).
            int dn = Math.abs(sz - (minZ - 1));
            int ds = Math.abs(sz - (maxZ + 1));
            int dw = Math.abs(sx - (minX - 1));
            int de = Math.abs(sx - (maxX + 1));
            int min = Math.min(Math.min(dn, ds), Math.min(dw, de));
            int gateX, gateZ;
            if (min == dn) { gateX = px; gateZ = minZ - 1; }
            else if (min == ds) { gateX = px; gateZ = maxZ + 1; }
            else if (min == dw) { gateX = minX - 1; gateZ = pz; }
            else { gateX = maxX + 1; gateZ = pz; }

            List<Object> centre = line(level, sx, sz, gateX, gateZ);
            // A single point means the start already sits on the gate.
            if (centre.size() < 2) return plan;
            Object roads = invokeStatic("dev.calbero.villages.VillageRoadPlanner", "buildRoad", level, centre, context);
            if (!(roads instanceof List<?> generated) || generated.isEmpty()) return plan;
            // Road steps go first, followed by the plan's existing steps.
            List<Object> steps = new ArrayList<>(generated);
            Object oldSteps = call(plan, "steps");
            if (oldSteps instanceof Collection<?> c) steps.addAll(c);
            Object rebuilt = planOf(String.valueOf(call(plan, "name")), steps, footprint, centre);
            return rebuilt == null ? plan : rebuilt;
        } catch (Throwable ignored) {
            return plan;
        }
    }

    /**
     * Bresenham line over X and Z with each point placed one below the reported surface height; it
     * stops after 192 points, so a gate farther than 191 steps away gets a cut-off line.
     */
    private static List<Object> line(Object level, int sx, int sz, int ex, int ez) throws Exception {
        List<Object> out = new ArrayList<>();
        int x = sx, z = sz;
        int dx = Math.abs(ex - x), stepX = x < ex ? 1 : -1;
        int dz = -Math.abs(ez - z), stepZ = z < ez ? 1 : -1;
        int err = dx + dz;
        for (int i = 0; i < 192; i++) {
            out.add(blockPos(x, surfaceY(level, x, z), z));
            if (x == ex && z == ez) break;
            int e2 = 2 * err;
            if (e2 >= dz) { err += dz; x += stepX; }
            if (e2 <= dx) { err += dx; z += stepZ; }
        }
        return out;
    }

    private static int surfaceY(Object level, int x, int z) throws Exception {
        return num(invokeStatic("dev.calbero.villages.VillageBlueprints", "naturalSurfaceY", level, x, z)) - 1;
    }

    private static Object blockPos(int x, int y, int z) throws Exception {
        return Class.forName("net.minecraft.core.BlockPos")
                .getConstructor(int.class, int.class, int.class).newInstance(x, y, z);
    }

    /**
     * Uses the first four-argument constructor found and passes copies of the steps and route;
     * with none it returns null and attach keeps the old plan.
     */
    private static Object planOf(String name, List<Object> steps, Object footprint, List<Object> route) throws Exception {
        Class<?> type = Class.forName("dev.calbero.villages.BuildPlan");
        for (Constructor<?> c : type.getDeclaredConstructors()) {
            if (c.getParameterCount() == 4) {
                c.setAccessible(true);
                return c.newInstance(name, List.copyOf(steps), footprint, List.copyOf(route));
            }
        }
        return null;
    }

    /**
     * Tries each method with the right name and arity in turn, moving on when one rejects the
     * arguments.
     */
    private static Object invokeStatic(String className, String method, Object... args) throws Exception {
        Class<?> type = Class.forName(className);
        for (Method m : type.getDeclaredMethods()) {
            if (!m.getName().equals(method) || m.getParameterCount() != args.length) continue;
            m.setAccessible(true);
            try { return m.invoke(null, args); } catch (IllegalArgumentException ignored) { }
        }
        throw new NoSuchMethodException(className + "." + method);
    }

    /**
     * Only public no-argument methods are found.
     */
    private static Object call(Object target, String method) throws Exception {
        Method m = target.getClass().getMethod(method);
        m.setAccessible(true);
        return m.invoke(target);
    }

    private static int coord(Object pos, String method) throws Exception {
        return num(call(pos, method));
    }

    /**
     * Non-numbers are parsed from their string form, so null or other text throws, which attach
     * turns into the unchanged plan.
     */
    private static int num(Object value) {
        return value instanceof Number n ? n.intValue() : Integer.parseInt(String.valueOf(value));
    }
}
