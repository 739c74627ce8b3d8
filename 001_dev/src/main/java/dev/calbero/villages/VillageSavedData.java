/*
 * Keeps a persistent record of autonomous villages ("colonies") for the whole server, stored once
 * in the overworld's data storage and written to and read from NBT by save and load. Each colony
 * is keyed by its dimension plus its packed center position. Callers get the instance via get,
 * locate or create a colony with findOrCreate, then use the memoizing lookups (siteFor, routeFor,
 * styleFor, needFor), which call the supplied planner only when nothing usable is stored. Progress
 * is advanced through progress, recordCompleted, fail, forgetUnstarted and recoverStalledAutonomy.
 * Every mutation calls setDirty so the game later persists it, and any change of center must
 * remove and reinsert the map entry because the key depends on it.
 */
package dev.calbero.villages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;

final class VillageSavedData extends SavedData {
    /**
     * Mutable state of one village; the outer class reads and writes its private fields directly.
     * Sites map a stage number to its chosen build position, and routes map a stage to its path,
     * with negative keys reserved for connection routes.
     */
    static final class ColonyData {
        private final String dimension;
        private BlockPos center;
        private int stage;
        private int cursor;
        private long lastSeen;
        private boolean bellAnchored;
        /**
         * An empty failure or nextNeed string means "none"; both are persisted as strings and
         * never null.
         */
        private String failure = "";
        private String nextNeed = "";
        private String style;
    private int infrastructureStartStage;
    private final Map<Integer, BlockPos> sites = new LinkedHashMap<>();
        private final Map<Integer, List<BlockPos>> routes = new LinkedHashMap<>();
        private final Map<Integer, SchematicUpgradePolicy.SchematicState> schematics = new LinkedHashMap<>();

        ColonyData(String dimension, BlockPos center, int stage, int cursor,
                long lastSeen, boolean bellAnchored, String style, int infrastructureStartStage) {
            this.dimension = dimension;
            this.center = center;
            this.stage = stage;
            this.cursor = cursor;
            this.lastSeen = lastSeen;
            this.bellAnchored = bellAnchored;
            this.style = style;
            this.infrastructureStartStage = infrastructureStartStage;
        }
        /**
         * The key embeds the center, so after the center moves the colony must be re-put under its
         * new key or lookups by key go stale.
         */
        String key() { return dimension + "|" + center.asLong(); }
        String dimension() { return dimension; }
        BlockPos center() { return center; }
        int stage() { return stage; }
        int cursor() { return cursor; }
        long lastSeen() { return lastSeen; }
        int infrastructureStartStage() { return infrastructureStartStage; }
        boolean bellAnchored() { return bellAnchored; }
        boolean safetyFailure() { return !failure.isBlank(); }
        String failureReason() { return failure; }
    }

    private static final String DATA_NAME = "living_villages";
    /**
     * New instances come from the no-arg constructor when nothing is stored, otherwise from load.
     */
    private static final SavedData.Factory<VillageSavedData> FACTORY = new SavedData.Factory<>(
            VillageSavedData::new, VillageSavedData::load, DataFixTypes.LEVEL);
    private final Map<String, ColonyData> colonies = new LinkedHashMap<>();

    /**
     * Always uses overworld storage, whatever dimension a colony is in; each colony's dimension
     * string keeps them apart.
     */
    static VillageSavedData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
    }

    static VillageSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        VillageSavedData data = new VillageSavedData();
        ListTag list = tag.getList("Colonies", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag value = list.getCompound(i);
            int savedStage = value.getInt("Stage");
            int savedCursor = value.getInt("Cursor");
            // For compounds without InfrastructureStart, derive it from progress: stage 3 with
            // cursor 5 gives 4, stage 3 with cursor 0 gives 3, and stage 0 with cursor 0 is raised
            // to the minimum of 1.
            int infrastructureStart = value.contains("InfrastructureStart", Tag.TAG_INT)
                    ? value.getInt("InfrastructureStart") : Math.max(1, savedStage + (savedCursor > 0 ? 1 : 0));
            ColonyData colony = new ColonyData(value.getString("Dimension"), BlockPos.of(value.getLong("Center")),
                    savedStage, savedCursor, value.getLong("LastSeen"), value.getBoolean("BellAnchored"),
                    value.getString("Style"), infrastructureStart);
            colony.failure = value.getString("SafetyFailure");
            colony.nextNeed = value.getString("NextNeed");
            ListTag sites = value.getList("Sites", Tag.TAG_COMPOUND);
            for (int j = 0; j < sites.size(); j++) {
                CompoundTag site = sites.getCompound(j);
                colony.sites.put(site.getInt("Stage"), BlockPos.of(site.getLong("Pos")));
                // Lets SchematicUpgradePolicy read its own per-site data from the same compound
                // that holds the stage and position.
                SchematicUpgradePolicy.loadSite(colony, site);
            }
            ListTag routes = value.getList("Routes", Tag.TAG_COMPOUND);
            for (int j = 0; j < routes.size(); j++) {
                CompoundTag savedRoute = routes.getCompound(j);
                List<BlockPos> path = new ArrayList<>();
                for (long packed : savedRoute.getLongArray("Path")) {
                    path.add(BlockPos.of(packed));
                }
                colony.routes.put(savedRoute.getInt("Stage"), List.copyOf(path));
            }
            // If two saved entries share a key, the later one replaces the earlier.
            data.colonies.put(colony.key(), colony);
        }
        return data;
    }

    /**
     * Returns the nearest colony in the same dimension whose center is within 160 blocks
     * horizontally (squared distance 25600), ignoring height; otherwise creates a new one at stage
     * 0, cursor 0, with no style and infrastructure start 1.
     */
    ColonyData findOrCreate(String dimension, BlockPos nearby, long gameTime, boolean bellAnchored) {
        ColonyData existing = colonies.values().stream()
                .filter(colony -> colony.dimension.equals(dimension))
                .filter(colony -> horizontalDistanceSqr(colony.center, nearby) <= 160.0 * 160.0)
                .min((first, second) -> Double.compare(horizontalDistanceSqr(first.center, nearby),
                        horizontalDistanceSqr(second.center, nearby)))
                .orElse(null);
        if (existing != null) {
            // A bell only re-centers a colony that has built nothing yet: no stage, no cursor, no
            // sites.
            if (bellAnchored && !existing.bellAnchored && existing.stage == 0
                    && existing.cursor == 0 && existing.sites.isEmpty()) {
                // The entry must be removed under the old key before the center changes, since the
                // key is derived from the center.
                String oldKey = existing.key();
                colonies.remove(oldKey);
                existing.center = nearby.immutable();
                existing.bellAnchored = true;
                existing.stage = 0;
                existing.cursor = 0;
                existing.sites.clear();
                existing.routes.clear();
                existing.style = "";
                existing.infrastructureStartStage = 1;
                colonies.put(existing.key(), existing);
                LivingVillages.LOGGER.info("Realigned autonomous village to bell at {} in {}; expansion restarted safely", nearby, dimension);
            }
            // Refreshing lastSeen marks the data dirty even when nothing else changed.
            existing.lastSeen = gameTime;
            setDirty();
            return existing;
        }
        ColonyData created = new ColonyData(dimension, nearby.immutable(), 0, 0, gameTime, bellAnchored, "", 1);
        colonies.put(created.key(), created);
        setDirty();
        LivingVillages.LOGGER.info("Discovered autonomous village at {} in {}", nearby, dimension);
        return created;
    }

    private static double horizontalDistanceSqr(BlockPos a, BlockPos b) {
        double dx = a.getX() - b.getX();
        double dz = a.getZ() - b.getZ();
        return dx * dx + dz * dz;
    }

    Collection<ColonyData> colonies() { return colonies.values(); }

    /**
     * Unlike the checks below, this one uses full 3D distance: a colony 3 blocks higher at the
     * same x and z fails here (9 > 4) but passes the horizontal tests.
     */
    boolean hasRecordedProgress(String dimension, BlockPos nearby) {
        return colonies.values().stream()
                .filter(colony -> colony.dimension.equals(dimension))
                .filter(colony -> colony.center.distSqr(nearby) <= 4.0)
                .anyMatch(colony -> colony.stage > 0 || colony.cursor > 0);
    }

    /**
     * A stage counts as completed once the colony's current stage is past it; stage 5 completes
     * target 4 but not target 5.
     */
    boolean hasCompletedStage(String dimension, BlockPos nearby, int targetStage) {
        return colonies.values().stream()
                .filter(colony -> colony.dimension.equals(dimension))
                .filter(colony -> horizontalDistanceSqr(colony.center, nearby) <= 4.0)
                .anyMatch(colony -> colony.stage > targetStage);
    }

    boolean hasPlannedRoute(String dimension, BlockPos nearby, int targetStage) {
        return colonies.values().stream()
                .filter(colony -> colony.dimension.equals(dimension))
                .filter(colony -> horizontalDistanceSqr(colony.center, nearby) <= 4.0)
                .anyMatch(colony -> colony.sites.containsKey(targetStage)
                        && colony.routes.containsKey(targetStage)
                        && !colony.routes.get(targetStage).isEmpty());
    }

    /**
     * Has no distance limit and returns nearby itself when the dimension has no colony.
     */
    BlockPos recordedCenterNear(String dimension, BlockPos nearby) {
        return colonies.values().stream()
                .filter(colony -> colony.dimension.equals(dimension))
                .min((first, second) -> Double.compare(horizontalDistanceSqr(first.center, nearby),
                        horizontalDistanceSqr(second.center, nearby)))
                .map(colony -> colony.center)
                .orElse(nearby);
    }

    /**
     * A null plan is not stored, so the planner is asked again on the next call; a stored site is
     * returned without calling it.
     */
    BlockPos siteFor(ColonyData colony, int targetStage, Supplier<BlockPos> planner) {
        BlockPos existing = colony.sites.get(targetStage);
        if (existing != null) return existing;
        BlockPos chosen = planner.get();
        if (chosen == null) return null;
        chosen = chosen.immutable();
        colony.sites.put(targetStage, chosen);
        setDirty();
        return chosen;
    }

    /**
     * Includes the center so new sites avoid it as well as every planned site.
     */
    Collection<BlockPos> reservedSites(ColonyData colony) {
        var values = new ArrayList<>(colony.sites.values());
        values.add(colony.center);
        return List.copyOf(values);
    }

    /**
     * Entry 0 is always the center; a stored site under key 0 is filtered out and never overrides
     * it. Later entries follow site insertion order.
     */
    Map<Integer, BlockPos> sitesBefore(ColonyData colony, int targetStage) {
        Map<Integer, BlockPos> prior = new LinkedHashMap<>();
        prior.put(0, colony.center);
        colony.sites.entrySet().stream()
                .filter(entry -> entry.getKey() > 0 && entry.getKey() < targetStage)
                .forEach(entry -> prior.put(entry.getKey(), entry.getValue()));
        return prior;
    }

    /**
     * Builds a graph from every stored route, connection routes included, and walks it from the
     * ground block five blocks north of the center. It picks the reachable position closest to
     * origin and returns the block above it. With nothing reachable, it returns center.north(5).
     */
    BlockPos connectedAnchor(ColonyData colony, ServerLevel level, BlockPos origin) {
        BlockPos fallback = colony.center.north(5).below();
        VillageGraph graph = new VillageGraph();
        colony.routes.values().forEach(route -> graph.add(route, level));
        return graph.reachable(fallback).stream()
                .min(Comparator.comparingDouble(position -> position.distSqr(origin)))
                .orElse(fallback).above();
    }

    /**
     * A stored name that no longer matches a constant is cleared and the style is detected again,
     * then persisted.
     */
    VillageStyle styleFor(ColonyData colony, Supplier<VillageStyle> detector) {
        if (!colony.style.isBlank()) {
            try { return VillageStyle.valueOf(colony.style); }
            catch (IllegalArgumentException ignored) { colony.style = ""; }
        }
        VillageStyle detected = detector.get();
        colony.style = detected.name();
        setDirty();
        LivingVillages.LOGGER.info("Village at {} adopted {} building style", colony.center,
                detected.name().toLowerCase());
        return detected;
    }

    /**
     * An empty plan is returned but not stored, so the next call plans again; a non-empty plan is
     * kept as an unmodifiable copy.
     */
    List<BlockPos> routeFor(ColonyData colony, int targetStage,
            Supplier<List<BlockPos>> planner) {
        List<BlockPos> existing = colony.routes.get(targetStage);
        if (existing != null && !existing.isEmpty()) return existing;
        List<BlockPos> planned = List.copyOf(planner.get());
        if (!planned.isEmpty()) {
            colony.routes.put(targetStage, planned);
            setDirty();
        }
        return planned;
    }


    void progress(ColonyData colony, int stage, int cursor) {
        colony.stage = stage;
        colony.cursor = cursor;
        setDirty();
    }

    /**
     * Only acts before any block of the current stage is placed (cursor 0), dropping that stage's
     * site and route so the next plan starts fresh.
     */
    void forgetUnstarted(ColonyData colony) {
        if (colony.cursor != 0) return;
        colony.sites.remove(colony.stage);
        colony.routes.remove(colony.stage);
        setDirty();
    }

    void fail(ColonyData colony, String reason) {
        colony.failure = reason;
        setDirty();
    }

        void recordConnection(ColonyData colony, BlockPos gate, List<BlockPos> route) {
        // Connection routes use negative keys so they never collide with stage numbers
        int key = -1 - Math.floorMod(gate.hashCode(), Integer.MAX_VALUE - 1);
        colony.routes.put(key, List.copyOf(route));
        setDirty();
    }

        /**
         * Takes the end of every non-empty route, stage and connection routes alike, one block up.
         */
        Set<BlockPos> routeEntrances(ColonyData colony) {
        Set<BlockPos> entrances = new HashSet<>();
        for (List<BlockPos> route : colony.routes.values()) {
            if (!route.isEmpty()) {
                entrances.add(route.getLast().above());
            }
        }
        return entrances;
    }

    /**
     * True once a site is chosen for the current stage.
     */
    boolean planning(ColonyData colony) { return colony.sites.containsKey(colony.stage); }

    /**
     * Clearing nextNeed makes the next needFor call re-analyze. When stage 0 finishes with a
     * stage-0 site, the colony moves its center onto that site, becomes bell-anchored and is
     * rekeyed.
     */
    void recordCompleted(ColonyData colony, BuildPlan plan) {
        SchematicUpgradePolicy.record(colony, plan);
        colony.nextNeed = "";
        if (!plan.route().isEmpty()) colony.routes.put(colony.stage, List.copyOf(plan.route()));
        if (colony.stage == 0 && colony.sites.containsKey(0)) {
            colonies.remove(colony.key());
            colony.center = colony.sites.get(0);
            colony.bellAnchored = true;
            colonies.put(colony.key(), colony);
        }
        setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (ColonyData colony : colonies.values()) {
            CompoundTag value = new CompoundTag();
            value.putString("Dimension", colony.dimension);
            value.putLong("Center", colony.center.asLong());
            value.putInt("Stage", colony.stage);
            value.putInt("Cursor", colony.cursor);
            value.putString("SafetyFailure", colony.failure);
            value.putString("NextNeed", colony.nextNeed);
            value.putLong("LastSeen", colony.lastSeen);
            value.putBoolean("BellAnchored", colony.bellAnchored);
            value.putString("Style", colony.style);
            value.putInt("InfrastructureStart", colony.infrastructureStartStage);
            ListTag sites = new ListTag();
            for (var entry : colony.sites.entrySet()) {
                CompoundTag site = new CompoundTag();
                site.putInt("Stage", entry.getKey());
                site.putLong("Pos", entry.getValue().asLong());
                // Counterpart of loadSite; adds the policy's per-site data to the same compound.
                SchematicUpgradePolicy.saveSite(colony, entry, site);
                sites.add(site);
            }
            value.put("Sites", sites);
            ListTag routes = new ListTag();
            for (var entry : colony.routes.entrySet()) {
                CompoundTag savedRoute = new CompoundTag();
                savedRoute.putInt("Stage", entry.getKey());
                savedRoute.putLongArray("Path", entry.getValue().stream().mapToLong(BlockPos::asLong).toArray());
                routes.add(savedRoute);
            }
            value.put("Routes", routes);
            list.add(value);
        }
        tag.put("Colonies", list);
        return tag;
    }

    /**
     * The cached need stays until recordCompleted or recoverStalledAutonomy clears it. An
     * unrecognized stored name falls through to the analyzer, whose result overwrites it.
     */
    VillageProjectType needFor(ColonyData colony, Supplier<VillageProjectType> analyzer) {
        if (!colony.nextNeed.isEmpty()) {
            try { return VillageProjectType.valueOf(colony.nextNeed); }
            catch (IllegalArgumentException ignored) {}
        }
        VillageProjectType analyzed = analyzer.get();
        colony.nextNeed = analyzed.name();
        setDirty();
        return analyzed;
    }

    /**
     * Keeps the stage number but clears cursor, failure, need, site and route, so the same stage
     * is planned and built again from the beginning.
     */
    void recoverStalledAutonomy(ColonyData colony) {
        colony.cursor = 0;
        colony.failure = "";
        colony.nextNeed = "";
        colony.sites.remove(colony.stage);
        colony.routes.remove(colony.stage);

        setDirty();
    }
}
