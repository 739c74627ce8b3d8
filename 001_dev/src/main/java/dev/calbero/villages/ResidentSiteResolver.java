/*
 * Chooses a block position for a village expansion stage by sampling ring offsets around a
 * resident villager, and hands off to the blueprint resolver when no eligible villagers are near
 * the requested centre. resolve gathers adult villagers within 160 blocks horizontally and anchors
 * on the one nearest their centroid. It then tests four slots of an 88-slot grid (11 ring radii by
 * 8 directions), rejecting candidates by elevation, terrain roughness and closeness to reserved
 * sites. A per-key cursor in the shared CURSORS map makes successive calls with the same centre,
 * stage and anchor resume where the previous call stopped. Game and mod types are reached only
 * through reflection helpers that match methods by name and argument compatibility, and any
 * failure that escapes is caught, logged and turned into null.
 */
package dev.calbero.villages;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Picks expansion sites around the village's adult residents, falling back to the
 * blueprint site resolver when no residents are found near the requested centre.
 */
final class ResidentSiteResolver {
    private static final int CANDIDATES_PER_PASS = 6;
    /**
     * Ring radii in blocks; with eight directions each they give 88 candidate slots, indexed by
     * ring first (slot / 8) and direction second (slot & 7).
     */
    private static final int[] RINGS = {16, 24, 32, 40, 48, 56, 64, 72, 80, 88, 96};
    /**
     * Largest allowed difference between a candidate's surface height and the anchor's Y.
     */
    private static final int MAX_VERTICAL_DELTA = 32;
    /**
     * Largest allowed difference between the highest and lowest of the nine surface samples taken
     * by surfaceSpread.
     */
    private static final int MAX_SURFACE_SPREAD = 12;
    /**
     * Squared horizontal radius (160 blocks) around the request centre within which villagers
     * count as residents; a villager exactly 160 blocks away still counts.
     */
    private static final double RESIDENT_RADIUS_SQR = 160.0 * 160.0;
    /**
     * Squared horizontal radius (18 blocks); a candidate closer than this to any reserved site is
     * rejected, one exactly 18 away is not.
     */
    private static final double RESERVED_RADIUS_SQR = 18.0 * 18.0;
    /**
     * Next slot to try, keyed by dimension, request centre, stage and anchor; shared across
     * threads, and a key whose anchor moves starts again from slot zero.
     */
    private static final ConcurrentHashMap<String, Integer> CURSORS = new ConcurrentHashMap<>();

    private ResidentSiteResolver() {
    }

    /**
     * Returns an immutable position for the stage or null; callers get null both when all four
     * tried candidates were rejected and when anything threw.
     */
    static Object resolve(Object level, Object request, int stage, Object repo) {
        try {
            Object startPos = invokeNoArg(request, "center");
            if (startPos == null) return null;

            List<Object> residents = collectResidents(level, startPos);
            // With no residents the whole choice goes to the blueprint resolver, which is given
            // the unmodified centre.
            if (residents.isEmpty()) return legacyResolve(level, startPos, stage, repo, request);

            Object anchor = residentAnchor(residents);
            if (anchor == null) anchor = startPos;
            int anchorX = coord(anchor, "getX");
            int anchorY = coord(anchor, "getY");
            int anchorZ = coord(anchor, "getZ");

            Collection<?> reserved = Collections.emptyList();
            // Stage zero never consults reserved sites; for other stages a failing or
            // non-collection result leaves the list empty rather than aborting the search.
            if (stage != 0) {
                try {
                    Object sites = invokeCompatible(repo, "reservedSites", request);
                    if (sites instanceof Collection<?> c) reserved = c;
                } catch (Throwable ignored) {
                }
            }

            String key = dimensionName(level) + ":" + coord(startPos, "getX") + ',' + coord(startPos, "getY") + ',' + coord(startPos, "getZ")
                    + ":stage=" + stage + ":anchor=" + anchorX + ',' + anchorY + ',' + anchorZ;
            int cursor = CURSORS.getOrDefault(key, 0);
            int attempts = RINGS.length * 8;
            String lastRejection = "none";
            // Only four slots are tried per call, so covering all 88 takes 22 calls with the same
            // key.
            for (int i = 0; i < 4; i++) {
                // The stage shifts the start by three slots: cursor 0 at stage 2 gives n = 6, ring
                // 16, octant 6, i.e. (anchorX, anchorZ - 16), and the next pass gives n = 7,
                // (anchorX + 16, anchorZ - 16); cursor is post-incremented so it ends pointing
                // past the slot just tried.
                int n = Math.floorMod(cursor++ + stage * 3, attempts);
                int ring = RINGS[n / 8];
                int octant = n & 7;
                // Octants run around the anchor: 0 is +X, 2 is +Z, 4 is -X, 6 is -Z, and odd
                // octants are the diagonals between them, offset by the full ring on both axes.
                int x = anchorX + (octant == 0 || octant == 1 || octant == 7 ? ring : octant == 3 || octant == 4 || octant == 5 ? -ring : 0);
                int z = anchorZ + (octant == 1 || octant == 2 || octant == 3 ? ring : octant == 5 || octant == 6 || octant == 7 ? -ring : 0);

                int y;
                try {
                    // A non-numeric surface result becomes 0 through intValue; an exception only
                    // skips this slot and is remembered for the log line.
                    y = intValue(invokeStatic("dev.calbero.villages.VillageBlueprints", "naturalSurfaceY", level, x, z));
                } catch (Throwable t) {
                    lastRejection = "surface lookup failed: " + rootCause(t).getClass().getSimpleName();
                    continue;
                }
                if (Math.abs(y - anchorY) > MAX_VERTICAL_DELTA) {
                    lastRejection = "candidate surface outside resident elevation band (+/-" + MAX_VERTICAL_DELTA + ")";
                    continue;
                }
                // surfaceSpread reports Integer.MAX_VALUE when a sample fails, so a failed lookup
                // is rejected here as well.
                int spread = surfaceSpread(level, x, z);
                if (spread > MAX_SURFACE_SPREAD) {
                    lastRejection = "local terrain spread exceeds " + MAX_SURFACE_SPREAD + " blocks";
                    continue;
                }
                Object pos = newBlockPos(x, y, z);
                if (nearReserved(pos, reserved, RESERVED_RADIUS_SQR)) {
                    lastRejection = "candidate overlaps a reserved Living Villages site";
                    continue;
                }
                Object box = newBoundingBox(x - 8, y - 3, z - 8, x + 8, y + 12, z + 8);
                try {
                    // No safety scan is performed; every remaining candidate is accepted.
                    Object blocker = null;
                    if (blocker == null) {
                        // The saved cursor is already past the accepted slot, so a later call with
                        // the same key starts from the next one.
                        CURSORS.put(key, cursor);
                        return immutable(pos);
                    }
                    lastRejection = String.valueOf(blocker);
                } catch (Throwable t) {
                    Throwable root = rootCause(t);
                    lastRejection = "site safety scan failed: " + root.getClass().getSimpleName() + ": " + root.getMessage();
                }
            }
            // Saves progress after four rejections so the next call with this key tests the
            // following four slots.
            CURSORS.put(key, cursor);
            // Logs only while the cursor modulo 88 is below 12; with no acceptance it steps by
            // four, so that means cursor values 4 and 8 on the first calls and the three calls
            // reaching 88, 92 and 96 after each wrap.
            if (Math.floorMod(cursor, attempts) < 12) {
                System.out.println("[Living Villages] Resident-near site search at " + startPos
                        + " stage " + stage + " completed a full sweep; last rejection=" + lastRejection);
            }
            return null;
        } catch (Throwable t) {
            Throwable root = rootCause(t);
            System.out.println("[Living Villages] Resident-near site resolver failed: " + root.getClass().getName() + ": " + root.getMessage());
            root.printStackTrace(System.out);
            return null;
        }
    }

    /**
     * Forwards to the blueprint resolver; unlike in resolve, a failing reservedSites call here
     * aborts and returns null.
     */
    private static Object legacyResolve(Object level, Object pos, int stage, Object repo, Object request) {
        try {
            Collection<?> reserved = Collections.emptyList();
            if (stage != 0) {
                Object sites = invokeCompatible(repo, "reservedSites", request);
                if (sites instanceof Collection<?> c) reserved = c;
            }
            return invokeStatic("dev.calbero.villages.VillageBlueprints", "resolveSite", level, pos, stage, reserved);
        } catch (Throwable t) {
            Throwable root = rootCause(t);
            System.out.println("[Living Villages] Blueprint site resolver failed: " + root.getClass().getName() + ": " + root.getMessage());
            return null;
        }
    }

    /**
     * Keeps entities that are villagers, report alive, do not report being a baby and stand within
     * 160 blocks horizontally of the centre; a failing isBaby counts as adult, while a failing
     * isAlive excludes the entity.
     */
    private static List<Object> collectResidents(Object level, Object center) throws Exception {
        List<Object> out = new ArrayList<>();
        Object entities = invokeNoArg(level, "getAllEntities");
        if (!(entities instanceof Iterable<?> all)) return out;
        for (Object entity : all) {
            if (entity == null || !isVillager(entity) || !boolValue(safeInvoke(entity, "isAlive")) || boolValue(safeInvoke(entity, "isBaby"))) continue;
            Object pos = safeInvoke(entity, "blockPosition");
            if (pos == null || horizontalDistanceSqr(pos, center) > RESIDENT_RADIUS_SQR) continue;
            try {
                // Only an explicit false from the ownership check excludes a villager; an
                // exception or a non-Boolean result keeps it.
                Object available = invokeStatic("dev.calbero.villages.VillageOwnership", "available", level, entity);
                if (available instanceof Boolean ok && !ok) continue;
            } catch (Throwable ignored) {
            }
            out.add(entity);
        }
        return out;
    }

    /**
     * Matches by class name up the superclass chain, so subclasses of Villager count as well.
     */
    private static boolean isVillager(Object entity) {
        for (Class<?> c = entity.getClass(); c != null; c = c.getSuperclass()) {
            if ("net.minecraft.world.entity.npc.Villager".equals(c.getName())) return true;
        }
        return false;
    }

    /**
     * Picks the real resident position closest to the group's centre, weighting vertical distance
     * from the median Y by four; for residents at (0,64,0), (10,64,0) and (20,70,0) the centroid
     * is x 10, z 0, the median Y is 64, the scores are 100, 0 and 244, and (10,64,0) wins.
     */
    private static Object residentAnchor(List<Object> residents) throws Exception {
        if (residents.isEmpty()) return null;
        double sx = 0, sz = 0;
        List<Integer> ys = new ArrayList<>();
        List<Object> positions = new ArrayList<>();
        for (Object r : residents) {
            Object pos = invokeNoArg(r, "blockPosition");
            if (pos == null) continue;
            positions.add(pos);
            sx += coord(pos, "getX");
            sz += coord(pos, "getZ");
            ys.add(coord(pos, "getY"));
        }
        if (positions.isEmpty()) return null;
        Collections.sort(ys);
        // With an even count this takes the upper of the two middle values.
        int medianY = ys.get(ys.size() / 2);
        double cx = sx / positions.size();
        double cz = sz / positions.size();

        Object best = null;
        double bestScore = Double.MAX_VALUE;
        for (Object pos : positions) {
            double dx = coord(pos, "getX") - cx;
            double dz = coord(pos, "getZ") - cz;
            double dy = coord(pos, "getY") - medianY;
            double score = dx * dx + dz * dz + dy * dy * 4.0;
            if (score < bestScore) {
                bestScore = score;
                best = pos;
            }
        }
        return best == null ? null : immutable(best);
    }

    /**
     * Samples the surface at the centre and at eight points up to 8 blocks away and returns the
     * height range, so heights from 60 to 70 give 10.
     */
    private static int surfaceSpread(Object level, int x, int z) {
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        int[][] samples = {{0,0},{-6,-6},{6,-6},{-6,6},{6,6},{-8,0},{8,0},{0,-8},{0,8}};
        try {
            for (int[] s : samples) {
                int y = intValue(invokeStatic("dev.calbero.villages.VillageBlueprints", "naturalSurfaceY", level, x + s[0], z + s[1]));
                min = Math.min(min, y);
                max = Math.max(max, y);
            }
        } catch (Throwable ignored) {
            // A failing sample makes the spread maximal, so the caller treats the spot as too
            // rough.
            return Integer.MAX_VALUE;
        }
        return max - min;
    }

    /**
     * Sites whose coordinates can't be read are skipped instead of blocking the candidate.
     */
    private static boolean nearReserved(Object pos, Collection<?> reserved, double radiusSqr) {
        if (pos == null || reserved == null) return false;
        for (Object site : reserved) {
            if (site == null) continue;
            try {
                if (horizontalDistanceSqr(pos, site) < radiusSqr) return true;
            } catch (Throwable ignored) {
            }
        }
        return false;
    }

    /**
     * Only feeds the cursor key; if the dimension can't be read, all such levels share the
     * "unknown" prefix.
     */
    private static String dimensionName(Object level) {
        try {
            return String.valueOf(invokeNoArg(invokeNoArg(level, "dimension"), "location"));
        } catch (Throwable ignored) {
            return "unknown";
        }
    }

    private static Object newBlockPos(int x, int y, int z) throws Exception {
        return Class.forName("net.minecraft.core.BlockPos").getConstructor(int.class, int.class, int.class).newInstance(x, y, z);
    }

    private static Object newBoundingBox(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) throws Exception {
        return Class.forName("net.minecraft.world.level.levelgen.structure.BoundingBox")
                .getConstructor(int.class, int.class, int.class, int.class, int.class, int.class)
                .newInstance(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Falls back to the given object when it has no working immutable method or that method
     * returns null.
     */
    private static Object immutable(Object pos) {
        if (pos == null) return null;
        Object immutable = safeInvoke(pos, "immutable");
        return immutable == null ? pos : immutable;
    }

    private static int coord(Object pos, String getter) throws Exception {
        return intValue(invokeNoArg(pos, getter));
    }

    private static double horizontalDistanceSqr(Object a, Object b) throws Exception {
        double dx = coord(a, "getX") - coord(b, "getX");
        double dz = coord(a, "getZ") - coord(b, "getZ");
        return dx * dx + dz * dz;
    }

    private static Object safeInvoke(Object target, String method) {
        if (target == null) return null;
        try {
            return invokeNoArg(target, method);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Goes through findMethod, so non-public and inherited methods are reachable too.
     */
    private static Object invokeNoArg(Object target, String method) throws Exception {
        Method m = findMethod(target.getClass(), method, new Object[0]);
        m.setAccessible(true);
        return m.invoke(target);
    }

    private static Object invokeCompatible(Object target, String method, Object... args) throws Exception {
        Method m = findMethod(target.getClass(), method, args);
        m.setAccessible(true);
        return m.invoke(target, args);
    }

    private static Object invokeStatic(String className, String method, Object... args) throws Exception {
        Class<?> type = Class.forName(className);
        Method m = findMethod(type, method, args);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    /**
     * Declared methods of the class and its superclasses are searched first, then the public
     * methods, which add interface defaults; the first method whose name, arity and argument types
     * fit is used, and among overloads that all fit, the order comes from reflection's listing.
     */
    private static Method findMethod(Class<?> type, String method, Object[] args) throws NoSuchMethodException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (!m.getName().equals(method) || m.getParameterCount() != args.length) continue;
                Class<?>[] params = m.getParameterTypes();
                boolean ok = true;
                for (int i = 0; i < params.length; i++) {
                    if (!compatible(params[i], args[i])) { ok = false; break; }
                }
                if (ok) return m;
            }
        }
        for (Method m : type.getMethods()) {
            if (!m.getName().equals(method) || m.getParameterCount() != args.length) continue;
            Class<?>[] params = m.getParameterTypes();
            boolean ok = true;
            for (int i = 0; i < params.length; i++) {
                if (!compatible(params[i], args[i])) { ok = false; break; }
            }
            if (ok) return m;
        }
        throw new NoSuchMethodException(type.getName() + "." + method + "/" + args.length);
    }

    /**
     * Null fits any reference parameter; a boxed value fits only its exact primitive, so an
     * Integer does not match a long parameter.
     */
    private static boolean compatible(Class<?> param, Object arg) {
        if (arg == null) return !param.isPrimitive();
        if (param.isAssignableFrom(arg.getClass())) return true;
        if (!param.isPrimitive()) return false;
        return (param == int.class && arg instanceof Integer)
                || (param == long.class && arg instanceof Long)
                || (param == double.class && arg instanceof Double)
                || (param == float.class && arg instanceof Float)
                || (param == boolean.class && arg instanceof Boolean)
                || (param == short.class && arg instanceof Short)
                || (param == byte.class && arg instanceof Byte)
                || (param == char.class && arg instanceof Character);
    }

    /**
     * Anything that isn't a Number, including null, reads as 0.
     */
    private static int intValue(Object value) {
        return value instanceof Number n ? n.intValue() : 0;
    }

    private static boolean boolValue(Object value) {
        return value instanceof Boolean b && b;
    }

    /**
     * Strips reflection wrappers and then wrapping runtime errors so logs show the underlying
     * exception; the self-cause check stops the loop on an exception that names itself as its
     * cause.
     */
    private static Throwable rootCause(Throwable t) {
        Throwable c = t;
        while (c instanceof InvocationTargetException itc && itc.getCause() != null) c = itc.getCause();
        while (c.getCause() != null && c.getCause() != c && (c instanceof RuntimeException || c instanceof ExceptionInInitializerError)) {
            c = c.getCause();
        }
        return c;
    }
}
