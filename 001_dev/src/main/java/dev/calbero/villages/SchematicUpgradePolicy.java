/*
 * Steers village construction toward upgrading an existing house in place. resolveSite runs first
 * for a build slot: it finds the nearest colony, looks back through earlier stages for a site
 * whose recorded schematic has a next-level version in the loaded catalog, and stores the outcome
 * in a per-thread Ctx. The later hooks on the same thread (ranking, level and rotation choice,
 * naming, protection and block-entity filters) read that Ctx to favour the matching upgrade and to
 * relax checks inside its footprint. record, loadSite and saveSite keep the per-stage schematic
 * names and sites that the next resolveSite reads, and a failed upgrade suppresses its slot for a
 * while.
 */
package dev.calbero.villages;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SchematicUpgradePolicy {
    /**
     * Captures a run of digits that ends the string or sits just before a trailing ".blueprint",
     * e.g. "cottage3.blueprint" gives 3; level keeps the last such match.
     */
    private static final Pattern LEVEL = Pattern.compile("(\\d+)(?=\\.blueprint$|$)", Pattern.CASE_INSENSITIVE);
    /**
     * Per-thread result of the latest resolveSite; every later hook in this class reads it, so
     * those hooks must run on the same thread after resolveSite and before the next reset.
     */
    private static final ThreadLocal<Ctx> CTX = new ThreadLocal<>();
    /**
     * Maps "position#stage" keys to the server tick before which resolveSite skips the upgrade
     * search for that slot; shared across threads, and expired entries are removed only when
     * resolveSite next sees them.
     */
    private static final Map<String, Long> SUPPRESS_UNTIL = new ConcurrentHashMap<>();
    /**
     * Demand cycle for stages at or beyond maxStages; COTTAGE fills four of the twelve slots,
     * FARM, WORKSHOP and MARKET two each, CHURCH and WAREHOUSE one each.
     */
    private static final String[] INFRA = {
            "MARKET","COTTAGE","FARM","WORKSHOP","CHURCH","COTTAGE","WAREHOUSE","FARM","COTTAGE","WORKSHOP","MARKET","COTTAGE"};

    private SchematicUpgradePolicy() {}

    /**
     * Element type of each colony's schematics map. That map is read and written only through the
     * reflective helpers below, which keep each stage's schematic plan name as a String.
     */
    interface SchematicState {
    }

    /**
     * Clears this thread's context; resolveSite calls it first so an upgrade decided for an
     * earlier slot never carries into the next.
     */
    static void reset() { CTX.remove(); }

    /**
     * Picks where a stage builds: an earlier site to upgrade, or fallback. The require value is
     * upper-cased only for matching against needForStage, while catalogHasUpgrade receives it
     * unchanged. Every exit sets a Ctx, so the later hooks always see a decision, and any
     * exception in the search also ends at fallback with upgrade false.
     */
    static Object resolveSite(Object level, Object nextPos, int stage, Object require, Object fallback, int maxStages) {
        reset();
        String req = String.valueOf(require).toUpperCase(Locale.ROOT);
        // Suppression key, the same one afterSelection writes when no upgrade plan is selected.
        String key = String.valueOf(nextPos) + '#' + stage;
        long now = tick(level);
        Long until = SUPPRESS_UNTIL.get(key);
        // While the slot is suppressed the search is skipped entirely; if the server tick can't be
        // read, now is 0.
        if (until != null && now < until) { CTX.set(new Ctx(false, fallback, "", "", "", 0, desiredLevel(stage), "", key)); return fallback; }
        if (until != null) SUPPRESS_UNTIL.remove(key);
        try {
            Object data = savedData(level);
            Object colony = nearestColony(data, level, nextPos);
            if (colony == null) { CTX.set(new Ctx(false, fallback, "", "", "", 0, desiredLevel(stage), "", key)); return fallback; }
            Map<?, ?> schematics = mapField(colony, "schematics");
            Map<?, ?> sites = mapField(colony, "sites");
            if (schematics == null || sites == null || schematics.isEmpty()) { CTX.set(new Ctx(false, fallback, "", "", "", 0, desiredLevel(stage), "", key)); return fallback; }
            int desired = desiredLevel(stage);
            // Walks from the newest earlier stage to the oldest, so the most recent matching site
            // wins. Only the newest record at a site counts: an older, lower record there is a house
            // that a later stage has already upgraded.
            Set<Object> newer = new HashSet<>();
            for (int i = stage - 1; i >= 0; i--) {
                // newer.add returns false for a site already seen at a later stage, so that older
                // record is skipped; a null site is never added and is rejected by the check below
                // instead.
                if (sites.get(i) != null && !newer.add(sites.get(i))) continue;
                // Only stages that asked for the same building type qualify, e.g. with maxStages
                // 10 and require "cottage", stages 1, 4 and 7 match.
                if (!needForStage(i, maxStages).equals(req)) continue;
                Object oldName = schematics.get(i);
                Object oldPos = sites.get(i);
                // Only string names with a schematic prefix and a recorded site go on; anything
                // else is passed over.
                if (!(oldName instanceof String name) || oldPos == null || !isSchematicName(name)) continue;
                Meta old = meta(name);
                if (old.level >= desired) continue; // 已有目标级及以上，不重复
                // An upgrade is taken only if the catalog offers the next level of the same pack
                // and family; otherwise the walk continues to older stages.
                if (catalogHasUpgrade(level, require, old, desired)) {
                    // The old site becomes the Ctx origin, which decorateName later encodes into
                    // the new plan's name.
                    CTX.set(new Ctx(true, oldPos, name, old.pack, old.family, old.level, desired, old.rotation, key));
                    return oldPos;
                }
            }
        } catch (Throwable ignored) {}
        CTX.set(new Ctx(false, fallback, "", "", "", 0, desiredLevel(stage), "", key));
        return fallback;
    }

    /**
     * Score adjustment for a candidate plan while upgrading: +9000 for the exact next level of the
     * old pack and family, -12000 for anything else or any read failure, 0 outside an upgrade.
     * Because of the cap, an old level 5 wants level 5 again.
     */
    static int rankBoost(Object plan) {
        Ctx c = CTX.get();
        if (c == null || !c.upgrade) return 0;
        try {
            String pack = String.valueOf(field(plan, "pack"));
            String path = String.valueOf(field(plan, "path"));
            String fam = family(path);
            int lv = level(path);
            // 必须与旧建筑同包同族、且等级 = 原级+1（封顶 5）
            int want = Math.min(5, c.oldLevel + 1);
            if (!pack.equals(c.oldPack) || !fam.equals(c.oldFamily) || lv != want) return -12000;
            return 9000;
        } catch (Throwable ex) { return -12000; }
    }

    /**
     * Level the selector aims for: 1 outside an upgrade, else the old level plus one capped at 5,
     * e.g. 2 becomes 3.
     */
    static int selectionLevel(int stage) {
        Ctx c = CTX.get();
        if (c == null || !c.upgrade) return 1;
        return Math.min(5, c.oldLevel + 1);
    }

    /**
     * Moves entries equal to the rotation saved at the old site to the front so the upgrade keeps
     * its orientation; ArrayList.sort is stable, so the other entries keep their order. Lists
     * shorter than two, or no saved rotation, come back as the same instance.
     */
    static List<?> rotations(List<?> selected) {
        Ctx c = CTX.get();
        if (c == null || !c.upgrade || c.rotation == null || c.rotation.isBlank() || selected == null || selected.size() < 2) return selected;
        ArrayList<Object> out = new ArrayList<>(selected);
        out.sort((a, b) -> Boolean.compare(!String.valueOf(a).equals(c.rotation), !String.valueOf(b).equals(c.rotation)));
        return out;
    }

    static String decorateName(String savedName, Object copyOrigin) {
        Ctx c = CTX.get();
        if (c == null) return savedName;
        String name = savedName;
        if (c.upgrade && name.startsWith("minecolonies:")) name = "minecolonies-upgrade:" + name.substring("minecolonies:".length());
        long o = asLong(c.origin);
        return stripMeta(name) + "@o" + o + "@r" + copyOrigin;
    }

    /**
     * Keeps the selected plan only if it carries the upgrade prefix; otherwise the null return
     * plus the entry written below make resolveSite return fallback for this same key until the
     * stored tick passes.
     */
    static Object afterSelection(Object plan, Object level, Object boundary, int stage) {
        Ctx c = CTX.get();
        if (c == null || !c.upgrade) return plan;
        String name = planName(plan);
        if (plan != null && name != null && name.startsWith("minecolonies-upgrade:")) return plan;
        // 取不到升级方案 → 把该旧 site 抑制 200 tick
        SUPPRESS_UNTIL.put(c.key, tick(level) + 200L);
        return null;
    }

    /**
     * Builds a BuildPlan named "schematic-replan" with an empty list through the first
     * two-argument constructor found; if that constructor rejects these arguments, or the class
     * can't be loaded, the given plan is returned.
     */
    static Object replanPlan(Object plan) {
        try {
            Class<?> buildPlan = Class.forName("dev.calbero.villages.BuildPlan");
            for (Constructor<?> ctor : buildPlan.getDeclaredConstructors()) {
                Class<?>[] params = ctor.getParameterTypes();
                if (params.length != 2) continue;
                ctor.setAccessible(true);
                return ctor.newInstance("schematic-replan", List.of());
            }
        } catch (Throwable ignored) {}
        return plan;
    }

    /**
     * Same as filterSiteFailure with the arguments in the other order.
     */
    static String filterSiteFailureValue(String failure, Object plan) { return filterSiteFailure(plan, failure); }

    /**
     * Upgrade plans report no site failure (null); other plans keep the one given.
     */
    static String filterSiteFailure(Object plan, String failure) {
        return isUpgradePlan(plan) ? null : failure;
    }

    /**
     * Upgrade plans never count the site as protected; for other plans the flag passes through.
     */
    static boolean protectedCheck(boolean protectedSite, Object plan) {
        return isUpgradePlan(plan) ? false : protectedSite;
    }

    /**
     * Same rule keyed on this thread's Ctx instead of a plan, for callers that only have the flag.
     */
    static boolean protectedContext(boolean protectedSite) {
        return isUpgradeContext() ? false : protectedSite;
    }

    /**
     * Upgrade plans treat every state as soft; other plans ask SafeConstruction's one-argument
     * soft method and get false if it can't be found or throws.
     */
    static boolean softForPlan(Object state, Object plan) {
        if (isUpgradePlan(plan)) return true;
        try {
            for (Method method : Class.forName("dev.calbero.villages.SafeConstruction").getDeclaredMethods()) {
                if (!method.getName().equals("soft") || method.getParameterCount() != 1) continue;
                method.setAccessible(true);
                return Boolean.TRUE.equals(method.invoke(null, state));
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * In an upgrade, block entities of beds, signs, banners and skulls, matched by class-name
     * substring, are dropped (null) instead of replaced; everything else passes through.
     */
    static Object filterReplaceBlockEntity(Object blockEntity, Object plan) {
        if (blockEntity == null || !isUpgradePlan(plan)) return blockEntity;
        String type = blockEntity.getClass().getName();
        if (type.contains("BedBlockEntity") || type.contains("SignBlockEntity") || type.contains("BannerBlockEntity") || type.contains("SkullBlockEntity")) return null;
        return blockEntity;
    }

    static boolean neighborConflict(boolean conflict, Object plan, Object pos) {
        // Reads as (conflict and not upgrade) or (conflict and outside footprint): a conflict
        // survives for normal plans everywhere, but for upgrade plans only outside the footprint.
        // A footprint that can't be read counts as outside, so the conflict stays.
        return conflict && !isUpgradePlan(plan) || conflict && !insideFootprint(plan, pos);
    }

    /**
     * Like filterReplaceBlockEntity, but only for neighbors inside the upgrade footprint; a
     * neighbor whose position can't be read is returned unchanged.
     */
    static Object filterNeighborBlockEntity(Object blockEntity, Object plan) {
        if (blockEntity == null || !isUpgradePlan(plan)) return blockEntity;
        try {
            if (insideFootprint(plan, blockEntity.getClass().getMethod("getBlockPos").invoke(blockEntity))) {
                String type = blockEntity.getClass().getName();
                if (type.contains("BedBlockEntity") || type.contains("SignBlockEntity") || type.contains("BannerBlockEntity") || type.contains("SkullBlockEntity")) return null;
            }
        } catch (Throwable ignored) {}
        return blockEntity;
    }

    static boolean isUpgradeContext() {
        Ctx c = CTX.get();
        return c != null && c.upgrade;
    }

    static void record(Object data, Object plan) {
        String name = planName(plan);
        if (data == null || name == null || !isSchematicName(name)) return;
        try {
            int stage = ((Number) field(data, "stage")).intValue();
            Map<Object, Object> names = mutableMapField(data, "schematics");
            if (names != null) names.put(stage, name);
            Meta meta = meta(name);
            if (meta.origin != Long.MIN_VALUE) {
                Object pos = blockPosOf(meta.origin);
                Map<Object, Object> sites = mutableMapField(data, "sites");
                if (pos != null && sites != null) sites.put(stage, pos);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Restores a stage's schematic name from a saved tag into the schematics map; blank names are
     * skipped, and a tag without a Schematic entry of the checked type changes nothing.
     */
    static void loadSite(Object data, Object tag) {
        try {
            Method contains = tag.getClass().getMethod("contains", String.class, int.class);
            if (!Boolean.TRUE.equals(contains.invoke(tag, "Schematic", 8))) return;
            int stage = ((Number) tag.getClass().getMethod("getInt", String.class).invoke(tag, "Stage")).intValue();
            String name = String.valueOf(tag.getClass().getMethod("getString", String.class).invoke(tag, "Schematic"));
            Map<Object, Object> names = mutableMapField(data, "schematics");
            if (names != null && !name.isBlank()) names.put(stage, name);
        } catch (Throwable ignored) {}
    }

    /**
     * Writes the name recorded for the entry's key, the stage, into the tag under "Schematic" so
     * loadSite can read it back; blank or non-string names write nothing.
     */
    static void saveSite(Object data, Object stageEntry, Object tag) {
        try {
            Object stageObj = ((Map.Entry<?,?>) stageEntry).getKey();
            Map<?, ?> names = mapField(data, "schematics");
            if (names == null) return;
            Object name = names.get(stageObj);
            if (name instanceof String s && !s.isBlank()) {
                tag.getClass().getMethod("putString", String.class, String.class).invoke(tag, "Schematic", s);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * The upgrade prefix added by decorateName is what marks a plan as an upgrade for all the
     * filters above.
     */
    static boolean isUpgradePlan(Object plan) {
        String name = planName(plan);
        return name != null && name.startsWith("minecolonies-upgrade:");
    }

    private static boolean isSchematicName(String name) {
        return name.startsWith("minecolonies:") || name.startsWith("minecolonies-upgrade:");
    }

    /**
     * Reads the plan's name() reflectively, public lookup first, then declared; null when neither
     * works. A name() returning null gives the text "null", which no prefix check accepts.
     */
    private static String planName(Object plan) {
        if (plan == null) return null;
        try {
            Method name = plan.getClass().getMethod("name");
            name.setAccessible(true);
            return String.valueOf(name.invoke(plan));
        } catch (Throwable ignored) {
            try {
                Method name = plan.getClass().getDeclaredMethod("name");
                name.setAccessible(true);
                return String.valueOf(name.invoke(plan));
            } catch (Throwable ex) { return null; }
        }
    }

    /**
     * Loads the village saved data through VillageSavedData's first one-argument get, passing the
     * level's server.
     */
    private static Object savedData(Object level) throws Exception {
        Object server = level.getClass().getMethod("getServer").invoke(level);
        for (Method m : Class.forName("dev.calbero.villages.VillageSavedData").getDeclaredMethods()) {
            if (m.getName().equals("get") && m.getParameterCount() == 1) { m.setAccessible(true); return m.invoke(null, server); }
        }
        return null;
    }

    /**
     * Closest colony in the same dimension by horizontal distance, within 160 blocks (25600
     * squared); ties keep the earlier one. The dimension test is a prefix match, so an unreadable
     * dimension (empty string) accepts every colony.
     */
    private static Object nearestColony(Object data, Object level, Object pos) throws Exception {
        if (data == null) return null;
        Map<?, ?> colonies = mapField(data, "colonies");
        if (colonies == null) return null;
        String dim = dimension(level);
        Object best = null; double bestD = Double.MAX_VALUE;
        for (Object colony : colonies.values()) {
            if (!String.valueOf(field(colony, "dimension")).startsWith(dim)) continue;
            double d = horizontalDist2(field(colony, "center"), pos);
            if (d < bestD && d <= 160.0 * 160.0) { bestD = d; best = colony; }
        }
        return best;
    }

    /**
     * Searches the server's loaded template list for one offering require whose pack and family
     * equal the old ones and whose level is exactly the next level and not above desired. A
     * template without a function Set is not filtered by require. Example: old level 2, desired 3:
     * a level 3 template of the same family qualifies, a level 4 one doesn't.
     */
    private static boolean catalogHasUpgrade(Object level, Object require, Meta old, int desired) {
        try {
            Object server = level.getClass().getMethod("getServer").invoke(level);
            Field statesField = Class.forName("dev.calbero.villages.MineColoniesIntegration").getDeclaredField("STATES");
            statesField.setAccessible(true);
            Object state = ((Map<?, ?>) statesField.get(null)).get(server);
            if (state == null) return false;
            Object templates = field(state, "templates");
            if (!(templates instanceof List<?> list)) return false;
            for (Object template : list) {
                Object functions = field(template, "functions");
                if (functions instanceof Set<?> set && !set.contains(require)) continue;
                String pack = String.valueOf(field(template, "pack"));
                String path = String.valueOf(field(template, "path"));
                int lv = level(path);
                int want = Math.min(5, old.level + 1);
                if (pack.equals(old.pack) && family(path).equals(old.family) && lv == want && lv <= desired) return true;
            }
            return false;
        } catch (Throwable ex) { return false; }
    }

    /**
     * Building type each stage asks for: stage 0 the meeting place, stages up to maxStages-1 cycle
     * cottage, farm, workshop, later stages walk INFRA. With maxStages 10, stage 4 gives COTTAGE
     * and stage 12 gives INFRA[2], FARM.
     */
    private static String needForStage(int stage, int maxStages) {
        if (stage <= 0) return "MEETING_PLACE";
        if (stage < maxStages) {
            int r = Math.floorMod(stage - 1, 3);
            return r == 0 ? "COTTAGE" : r == 1 ? "FARM" : "WORKSHOP";
        }
        return INFRA[Math.floorMod(stage - maxStages, INFRA.length)];
    }

    /**
     * Stages 0-1 want level 1, 2-4 level 2, 5-8 level 3, 9-12 level 4, anything later 5.
     */
    private static int desiredLevel(int stage) {
        if (stage <= 1) return 1; if (stage <= 4) return 2; if (stage <= 8) return 3; if (stage <= 12) return 4; return 5;
    }

    /**
     * Level from trailing digits, clamped to 1..5: "hut12.blueprint" gives 5, a path without
     * digits gives 1, and digits too large for an int leave the previous value.
     */
    private static int level(String path) {
        Matcher m = LEVEL.matcher(stripMeta(path)); int out = 1;
        while (m.find()) { try { out = Integer.parseInt(m.group(1)); } catch (Exception ignored) {} }
        return Math.max(1, Math.min(5, out));
    }

    /**
     * Family is the lower-cased path with the level digits removed, so "Hut2.blueprint" and
     * "hut3.blueprint" share "hut.blueprint"; the pack comparison elsewhere stays case-sensitive.
     */
    private static String family(String path) {
        return stripMeta(path).toLowerCase(Locale.ROOT).replaceFirst("\\d+(?=\\.blueprint$)", "");
    }

    private static Meta meta(String name) {
        String base = name; long origin = Long.MIN_VALUE; String rot = "";
        int oi = base.lastIndexOf("@o");
        if (oi >= 0) {
            int ri = base.indexOf("@r", oi);
            String oText = ri >= 0 ? base.substring(oi + 2, ri) : base.substring(oi + 2);
            try { origin = Long.parseLong(oText); } catch (Exception ignored) {}
            if (ri >= 0) rot = base.substring(ri + 2);
            base = base.substring(0, oi);
        }
        String prefix = base.startsWith("minecolonies-upgrade:") ? "minecolonies-upgrade:" : "minecolonies:";
        String stripped = base.startsWith(prefix) ? base.substring(prefix.length()) : base;
        String[] split = stripped.split(":", 3);
        String pack = split.length > 1 ? split[1] : "";
        String path = split.length > 2 ? split[2] : "";
        return new Meta(pack, path, family(path), level(path), origin, rot);
    }

    private static String stripMeta(String name) { int i = name.indexOf("@o"); return i >= 0 ? name.substring(0, i) : name; }

    /**
     * Inclusive box test on the plan's footprint; any failure or a null footprint counts as
     * outside.
     */
    private static boolean insideFootprint(Object plan, Object pos) {
        try {
            Object box = plan.getClass().getMethod("footprint").invoke(plan);
            if (box == null) return false;
            int x = ((Number) pos.getClass().getMethod("getX").invoke(pos)).intValue();
            int y = ((Number) pos.getClass().getMethod("getY").invoke(pos)).intValue();
            int z = ((Number) pos.getClass().getMethod("getZ").invoke(pos)).intValue();
            int minX = ((Number) box.getClass().getMethod("minX").invoke(box)).intValue();
            int maxX = ((Number) box.getClass().getMethod("maxX").invoke(box)).intValue();
            int minY = ((Number) box.getClass().getMethod("minY").invoke(box)).intValue();
            int maxY = ((Number) box.getClass().getMethod("maxY").invoke(box)).intValue();
            int minZ = ((Number) box.getClass().getMethod("minZ").invoke(box)).intValue();
            int maxZ = ((Number) box.getClass().getMethod("maxZ").invoke(box)).intValue();
            return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
        } catch (Throwable ex) { return false; }
    }

    private static String dimension(Object level) {
        try { Object key = level.getClass().getMethod("dimension").invoke(level); return String.valueOf(key.getClass().getMethod("location").invoke(key)); }
        catch (Throwable ex) { return ""; }
    }

    /**
     * Squared XZ distance; an unreadable position returns Double.MAX_VALUE, which never passes the
     * colony radius check.
     */
    private static double horizontalDist2(Object a, Object b) {
        try {
            double dx = ((Number) a.getClass().getMethod("getX").invoke(a)).doubleValue() - ((Number) b.getClass().getMethod("getX").invoke(b)).doubleValue();
            double dz = ((Number) a.getClass().getMethod("getZ").invoke(a)).doubleValue() - ((Number) b.getClass().getMethod("getZ").invoke(b)).doubleValue();
            return dx * dx + dz * dz;
        } catch (Throwable ex) { return Double.MAX_VALUE; }
    }

    private static long asLong(Object pos) {
        try { return ((Number) pos.getClass().getMethod("asLong").invoke(pos)).longValue(); } catch (Throwable ex) { return Long.MIN_VALUE; }
    }

    /**
     * Turns a packed long back into a BlockPos, or null on failure.
     */
    private static Object blockPosOf(long value) {
        try { return Class.forName("net.minecraft.core.BlockPos").getMethod("of", long.class).invoke(null, value); } catch (Throwable ex) { return null; }
    }

    /**
     * Server tick count, or 0 if it can't be read.
     */
    private static long tick(Object level) {
        try { Object server = level.getClass().getMethod("getServer").invoke(level); return ((Number) server.getClass().getMethod("getTickCount").invoke(server)).longValue(); }
        catch (Throwable ex) { return 0L; }
    }

    private static Object field(Object owner, String name) throws Exception {
        Field f = findField(owner.getClass(), name); f.setAccessible(true); return f.get(owner);
    }

    /**
     * Walks up the superclass chain so inherited fields are found too.
     */
    private static Field findField(Class<?> type, String name) throws NoSuchFieldException {
        Class<?> current = type;
        while (current != null) {
            try { return current.getDeclaredField(name); } catch (NoSuchFieldException ignored) { current = current.getSuperclass(); }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * A value that isn't a Map fails the cast and yields null, as does a missing field.
     */
    @SuppressWarnings("unchecked")
    private static Map<Object, Object> mutableMapField(Object owner, String name) { try { return (Map<Object, Object>) field(owner, name); } catch (Throwable ex) { return null; } }
    private static Map<?, ?> mapField(Object owner, String name) { try { Object v = field(owner, name); return v instanceof Map<?, ?> m ? m : null; } catch (Throwable ex) { return null; } }

    /**
     * Parsed parts of a stored schematic name; origin is a packed position or Long.MIN_VALUE.
     */
    private record Meta(String pack, String path, String family, int level, long origin, String rotation) {}
    /**
     * Decision of resolveSite for this thread: upgrade flag, chosen origin, old plan's name, pack,
     * family and level, the stage's desired level, the saved rotation, and the suppression key.
     */
    private record Ctx(boolean upgrade, Object origin, String oldPlan, String oldPack, String oldFamily, int oldLevel, int desiredLevel, String rotation, String key) {}
}
