/*
 * Drives autonomous village growth on the server side. Every 10 server ticks, tick runs the
 * integration and index hooks, then for each level runs the reachability repair, a per-level
 * runtime and the connectivity planner, in that order, all sharing one VillageSavedData. Each
 * level runtime periodically takes a snapshot of available adult villagers, chains them into
 * groups by a 112-block horizontal link, and records a colony for each group of three or more,
 * anchored on a nearby bell or on the group's mean position. On each pass it round-robins at most
 * two active colonies into a ColonyRuntime, which plans a build, steers a surface worker near it,
 * commits the prepared transaction and validates the result 40 ticks later. Runtime state lives in
 * a map keyed by server, and stop removes it and clears the per-level caches.
 */
package dev.calbero.villages;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiRecord;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.pathfinder.Path;

/**
 * Holds only static entry points and nested runtimes; the private constructor keeps it from being
 * instantiated.
 */
final class VillageDirector {
    /**
     * Minimum group size for a colony to be recorded; it also sets the baseline for the stage cap
     * in ColonyRuntime.tick.
     */
    private static final int MIN_VILLAGERS = 3;
    /**
     * Server ticks between work passes; colony planning also uses it as the short retry delay
     * while a search is still pending.
     */
    private static final int WORK_INTERVAL = 10;
    /**
     * Length of the detection window in game ticks.
     */
    private static final int DETECTION_INTERVAL = 400;
    /**
     * Back-off in game ticks after a commit, a validation or a rejected plan.
     */
    private static final int MAINTENANCE_INTERVAL = 200;
    /**
     * Upper bound on colonies ticked per level per work pass.
     */
    private static final int COLONIES_PER_PASS = 2;
    private static final int MAINTENANCE_SEARCH_COLUMNS = 64;
    /**
     * A colony counts as active only if it was seen within this many game ticks.
     */
    private static final int ACTIVE_MEMORY = 1200;
    private static final double WORK_REACH_DISTANCE_SQR = 1024.0;
    /**
     * Horizontal distance that links two villagers into one group; squared below as 12544 for the
     * comparisons.
     */
    private static final int VILLAGE_LINK_DISTANCE = 112;
    /**
     * Radius passed to the meeting-point query when looking for a bell.
     */
    private static final int BELL_SEARCH_RADIUS = 160;
    /**
     * Horizontal radius within which a villager counts as a colony resident; squared below as
     * 25600.
     */
    private static final int RESIDENT_RADIUS = 160;
    private static final double VILLAGE_LINK_DISTANCE_SQR = (double) VILLAGE_LINK_DISTANCE * VILLAGE_LINK_DISTANCE;
    private static final double RESIDENT_DISTANCE_SQR = (double) RESIDENT_RADIUS * RESIDENT_RADIUS;

    /**
     * Keyed by the server instance, so the runtime goes when stop removes it or the server is no
     * longer referenced.
     */
    private static final Map<MinecraftServer, ServerRuntime> SERVERS = new WeakHashMap<>();

    private VillageDirector() {
    }

    /**
     * Runs only on multiples of the work interval. For example, tick 25 gives 25 % 10 = 5 and
     * returns, while tick 30 does the work.
     */
    static void tick(MinecraftServer server) {
        int tick = server.getTickCount();
        if (tick % workInterval() != 0) return;
        // The server runtime is created lazily on the first work pass.
        ServerRuntime runtime = SERVERS.computeIfAbsent(server, unused -> new ServerRuntime());
        MineColoniesIntegration.tick(server);
        ColonyBuildingIndex.tick(server);
        // One saved-data object is fetched per pass and shared by every level and every step
        // below.
        VillageSavedData data = VillageSavedData.get(server);
        for (ServerLevel level : server.getAllLevels()) {
            ReachabilityRepair.tick(level, data, tick);
            // The level runtime receives game time rather than the server tick count, so all
            // colony scheduling below is measured in game ticks.
            runtime.level(level).tick(level, data, level.getGameTime());
            ConnectivityPlanner.tick(level, data, tick);
        }
    }

    /**
     * Drops the server runtime and clears each level's cached search, index, planner, entrance and
     * repair state.
     */
    static void stop(MinecraftServer server) {
        SERVERS.remove(server);
        MineColoniesIntegration.stop(server);
        for (ServerLevel level : server.getAllLevels()) {
            RoadSearch.clear(level);
            ColonyBuildingIndex.clear(level);
            ConnectivityPlanner.clear(level);
            VillageEntranceScanner.clear(level);
            ReachabilityRepair.clear(level);
        }
    }

    /**
     * Keeps one LevelRuntime per dimension, keyed by the dimension id string rather than by the
     * level object.
     */
    private static final class ServerRuntime {
        private final Map<String, LevelRuntime> levels = new HashMap<>();

        LevelRuntime level(ServerLevel level) {
            return this.levels.computeIfAbsent(level.dimension().location().toString(), unused -> new LevelRuntime());
        }
    }

    /**
     * Holds per-level state: colony runtimes by colony key, the most recent villager snapshot, the
     * round-robin cursor into the active list, and flags that make the census and grouping logs
     * appear once per runtime.
     */
    private static final class LevelRuntime {
        private final Map<String, ColonyRuntime> colonies = new HashMap<>();
        private List<Villager> villagers = List.of();
        private int colonyCursor;
        private boolean initialized;
        private boolean censusLogged;
        private boolean groupingLogged;

        void tick(ServerLevel level, VillageSavedData data, long now) {
            // The citizen bridge runs on every work pass, whether or not detection runs.
            MineColoniesCitizenBridge.tick(level, data, now);

            // Detection runs on the first call for a level and then on the first work pass of each
            // 400-tick window of game time (work passes follow the server tick count, which can be
            // offset from game time). The villager snapshot is reused between detections, so colony
            // ticks filter it again.
            if (now % DETECTION_INTERVAL < workInterval() || !this.initialized) {
                // Set before detection so that later passes wait for the next detection window.
                this.initialized = true;
                this.villagers = livingVillagers(level);
                List<Integer> groups = discover(level, data, this.villagers, now);
                // The census counts every alive adult villager and those carrying the persistent
                // citizen tag, and logs them next to the size of the controllable snapshot.
                if (!this.censusLogged) {
                    this.censusLogged = true;
                    int adults = 0;
                    int overlays = 0;
                    for (Entity entity : level.getAllEntities()) {
                        if (entity instanceof Villager villager
                                && villager.isAlive()
                                && !villager.isBaby()) {
                            adults++;
                            if (villager.getPersistentData().contains("calbero_citizen_id")) {
                                overlays++;
                            }
                        }
                    }
                    LivingVillages.LOGGER.info(
                            "Autonomy census in {}: controllable adult villagers={}, all adult villagers={}, Living World overlay identities={}",
                            level.dimension().location(), this.villagers.size(), adults, overlays);
                }
                if (!this.groupingLogged) {
                    this.groupingLogged = true;
                    // Counts the groups large enough to become colonies; the logged sizes include
                    // smaller groups too.
                    long eligible = groups.stream().filter(size -> size >= MIN_VILLAGERS).count();
                    LivingVillages.LOGGER.info(
                            "Village grouping in {}: component sizes={}, qualifying groups={}, link radius={} blocks, resident radius={} blocks",
                            level.dimension().location(), groups, eligible, VILLAGE_LINK_DISTANCE, RESIDENT_RADIUS);
                }
            }

            String dimension = level.dimension().location().toString();
            // A colony is active here only if it is in this dimension, was seen recently, and has
            // at least one snapshot villager within the resident radius. Sorting by key keeps the
            // round-robin order stable between passes.
            List<VillageSavedData.ColonyData> active = data.colonies().stream()
                    .filter(colony -> colony.dimension().equals(dimension))
                    .filter(colony -> recentlySeen(now, colony.lastSeen()))
                    .filter(colony -> this.villagers.stream().anyMatch(villager ->
                            horizontalDistanceSqr(villager.blockPosition(), colony.center()) <= RESIDENT_DISTANCE_SQR))
                    .sorted(Comparator.comparing(VillageSavedData.ColonyData::key))
                    .toList();
            // Resetting the cursor means the next non-empty list starts at its first colony.
            if (active.isEmpty()) {
                this.colonyCursor = 0;
                return;
            }
            // Example: with five active colonies and cursor 4, indices 4 and 0 are ticked and the
            // cursor becomes (4 + 2) % 5 = 1. The modulo keeps indices in range if the active list
            // shrinks between passes.
            int processed = Math.min(COLONIES_PER_PASS, active.size());
            for (int i = 0; i < processed; i++) {
                VillageSavedData.ColonyData colony = active.get((this.colonyCursor + i) % active.size());
                this.colonies.computeIfAbsent(colony.key(), unused -> new ColonyRuntime())
                        .tick(level, data, colony, this.villagers, now);
            }
            this.colonyCursor = (this.colonyCursor + processed) % active.size();
        }

        /**
         * Keeps villagers that VillageOwnership reports available and that are not babies,
         * ensuring each has its fallback kit, and returns an unmodifiable copy.
         */
        private static List<Villager> livingVillagers(ServerLevel level) {
            List<Villager> result = new ArrayList<>();
            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof Villager villager
                        && VillageOwnership.available(level, villager)
                        && !villager.isBaby()) {
                    VillagerFallbackKit.ensure(villager);
                    result.add(villager);
                }
            }
            return List.copyOf(result);
        }

        /**
         * For every group of at least three villagers, finds or creates a colony at a base
         * position and passes whether a bell was found. Returns all group sizes in descending
         * order for logging.
         */
        private static List<Integer> discover(
                ServerLevel level,
                VillageSavedData data,
                List<Villager> villagers,
                long now
        ) {
            List<List<Villager>> groups = connectedVillageGroups(villagers);

            for (List<Villager> group : groups) {
                if (group.size() < MIN_VILLAGERS) {
                    continue;
                }
                // Groups reaching this point have at least three members, so the average is always
                // present. Example: x positions 0, 10 and 21 average 10.33, which rounds to 10.
                int centerX = (int) Math.round(group.stream().mapToInt(Villager::getBlockX).average().orElse(0.0D));
                int centerY = (int) Math.round(group.stream().mapToInt(Villager::getBlockY).average().orElse(64.0D));
                int centerZ = (int) Math.round(group.stream().mapToInt(Villager::getBlockZ).average().orElse(0.0D));
                BlockPos bell = findBell(level, new BlockPos(centerX, centerY, centerZ));
                int baseX = bell == null ? centerX : bell.getX();
                int baseZ = bell == null ? centerZ : bell.getZ();
                // Without a bell, the base takes the mean x and z and the surface height of that
                // column instead of the mean y.
                int baseY = bell == null
                        ? level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, baseX, baseZ)
                        : bell.getY();
                data.findOrCreate(level.dimension().location().toString(), new BlockPos(baseX, baseY, baseZ), now, bell != null);
            }
            return groups.stream().map(List::size).sorted(Comparator.reverseOrder()).toList();
        }

        /**
         * Breadth-first search over the link graph, so villagers share a group when a chain of
         * links joins them. For example, villagers at x = 0, 100 and 200 form one group even
         * though the outer two are 200 blocks apart. Each dequeue scans every still-unvisited
         * villager.
         */
        private static List<List<Villager>> connectedVillageGroups(List<Villager> villagers) {
            List<List<Villager>> groups = new ArrayList<>();
            Deque<Villager> unvisited = new ArrayDeque<>(villagers);

            while (!unvisited.isEmpty()) {
                List<Villager> group = new ArrayList<>();
                Deque<Villager> pending = new ArrayDeque<>();
                pending.add(unvisited.removeFirst());
                while (!pending.isEmpty()) {
                    Villager current = pending.removeFirst();
                    group.add(current);
                    List<Villager> neighbors = unvisited.stream()
                            .filter(candidate -> linkedVillagePositions(current.blockPosition(), candidate.blockPosition()))
                            .toList();
                    // Removing neighbours from the unvisited set before queuing them puts each
                    // villager into at most one group, and into the queue only once.
                    unvisited.removeAll(neighbors);
                    pending.addAll(neighbors);
                }
                groups.add(List.copyOf(group));
            }
            return groups;
        }

        /**
         * Looks for meeting points within the bell radius, keeps those in loaded chunks whose
         * block is really a bell, and returns the one horizontally nearest the center, or null if
         * none qualify.
         */
        private static BlockPos findBell(ServerLevel level, BlockPos center) {
            return level.getPoiManager().getInRange(
                    holder -> holder.is(PoiTypes.MEETING),
                    center,
                    BELL_SEARCH_RADIUS,
                    PoiManager.Occupancy.ANY
            ).map(PoiRecord::getPos)
                    .filter(level::hasChunkAt)
                    .filter(pos -> level.getBlockState(pos).is(Blocks.BELL))
                    .min(Comparator.comparingDouble(pos -> horizontalDistanceSqr(pos, center)))
                    .orElse(null);
        }
    }

    /**
     * Per-colony state machine. It holds either a prepared transaction waiting for a worker or a
     * committed plan waiting for validation, plus the retry tick, the guided worker and its
     * target, and the timers that throttle logs.
     */
    private static final class ColonyRuntime {
        private SafeConstruction.Transaction pending;
        private long nextAttemptTick;
        private BuildPlan awaitingValidation;
        private long validationTick;
        private UUID guidedWorker;
        private BlockPos guidedTarget;
        private long nextGuidanceTick;
        private long nextWaitingLog;
        private long nextRejectionLog;

        /**
         * Steps in order: gather residents and repair anchors, then stop for protected or empty
         * colonies. Next come finishing any pending validation, recovery, reachability waits and
         * the stage-zero bell shortcut, then throttling and the stage cap. Finally it either plans
         * a new build or moves a worker and commits the pending one.
         */
        void tick(
                ServerLevel level,
                VillageSavedData data,
                VillageSavedData.ColonyData colony,
                List<Villager> villagers,
                long now
        ) {
            // Residents are filtered again because the snapshot can be up to one detection window
            // old.
            List<Villager> residents = villagers.stream()
                    .filter(villager -> VillageOwnership.available(level, villager)
                            && horizontalDistanceSqr(villager.blockPosition(), colony.center()) <= RESIDENT_DISTANCE_SQR)
                    .toList();
            // Anchor repair runs before the protected-settlement and resident checks, so it also
            // runs for colonies that return early below.
            ResidentAnchorRepair.repair(data, colony, residents);
            if (VillageOwnership.protectedSettlement(level, colony.center())) {
                return;
            }
            if (residents.size() < 1) {
                return;
            }
            // Validation waits for the delay and for every target chunk to be loaded. It then
            // combines the validator's result with a state comparison at each final position;
            // success moves the colony to the next stage with progress 0.
            if (this.awaitingValidation != null) {
                if (now < this.validationTick)
                    return;
                if (SafeConstruction.finalStates(this.awaitingValidation).keySet().stream()
                        .anyMatch(pos -> !level.hasChunkAt(pos)))
                    return;
                String failure = SafeConstruction.validate(this.awaitingValidation, level);
                for (var expected : SafeConstruction.finalStates(this.awaitingValidation).entrySet()) {
                    if (!SafeConstruction.sameFunctionalState(expected.getValue(), level.getBlockState(expected.getKey())))
                        failure = "delayed validation mismatch at " + expected.getKey();
                }
                if (failure == null) {
                    data.recordCompleted(colony, this.awaitingValidation);
                    data.progress(colony, colony.stage() + 1, 0);
                    LivingVillages.LOGGER.info("Village at {} validated {} after block updates", colony.center(), this.awaitingValidation.name());
                } else {
                    data.fail(colony, failure);
                }
                this.awaitingValidation = null;
                // Success or failure both back off for the maintenance interval before new
                // planning.
                this.nextAttemptTick = now + MAINTENANCE_INTERVAL;
                return;
            }
            if (colony.cursor() != 0 || colony.safetyFailure()) {
                data.recoverStalledAutonomy(colony);
            }
            // While reachability repair is pending for this colony, any prepared transaction and
            // unstarted plan data are discarded and nothing is built.
            if (ReachabilityRepair.pending(level, colony)) {
                if (this.pending != null || data.planning(colony)) {
                    this.pending = null;
                    data.forgetUnstarted(colony);
                }
                return;
            }
            // A bell-anchored colony at stage 0 moves to stage 1 without building anything.
            if (colony.stage() == 0 && colony.bellAnchored()) {
                data.progress(colony, 1, 0);
                return;
            }

            if (now < this.nextAttemptTick) {
                return;
            }
            // The stage cap grows by two per resident beyond three and is capped at 25. Example: 3
            // residents give 13, 5 give 17, and 9 or more give 25.
            int maxStage = Math.min(25, 13 + Math.max(0, residents.size() - MIN_VILLAGERS) * 2);
            if (colony.stage() >= maxStage) {
                return;
            }

            // Planning phase: any earlier guidance is dropped before a new plan is prepared.
            if (this.pending == null) {
                this.clearGuidance();
                BuildPlan plan = planFor(level, data, colony, colony.stage());
                if (plan == null) {
                    // The search log is throttled to once per 1200 game ticks.
                    if (now >= this.nextWaitingLog) {
                        this.nextWaitingLog = now + 20L * 60L;
                        LivingVillages.LOGGER.info(
                                "Village at {} is autonomously searching (stage={}, residents={}, road={}, MineColonies={})",
                                colony.center(),
                                colony.stage(),
                                residents.size(),
                                RoadSearch.diagnostics(level),
                                MineColoniesIntegration.diagnostics(level.getServer())
                        );
                    }
                    // Retries after 10 ticks while a road search or selection is still pending,
                    // otherwise after 200.
                    nextAttemptTick = now + ((RoadSearch.recentlyPending(level)
                            || MineColoniesIntegration.selectionPending(level.getServer())) ? WORK_INTERVAL : MAINTENANCE_INTERVAL);
                    return;
                }
                // Preparing the transaction records the prior and desired block states. A rejected
                // site clears the unstarted plan data and backs off.
                this.pending = SafeConstruction.prepare(level, plan);
                if (!pending.valid()) {
                    if (now >= this.nextRejectionLog) {
                        this.nextRejectionLog = now + 20L * 60L;
                        LivingVillages.LOGGER.info(
                                "Village at {} safely rejected a planned site: {}",
                                colony.center(),
                                pending.failure
                        );
                    }
                    data.forgetUnstarted(colony);
                    this.pending = null;
                    this.nextAttemptTick = now + MAINTENANCE_INTERVAL;
                    return;
                }
                // The worker phase starts at least 20 ticks after preparation.
                nextAttemptTick = now + 20L;
                // Counts only positions whose desired state differs from the state captured at
                // preparation.
                long plannedChanges = pending.desired.entrySet().stream()
                        .filter(entry -> !pending.before.get(entry.getKey()).equals(entry.getValue()))
                        .count();
                LivingVillages.LOGGER.info(
                        "Village at {} prepared {} with {} synthesized construction blocks and is waiting for a worker",
                        colony.center(),
                        plan.name(),
                        plannedChanges
                );
                return;
            }

            // The worker aims for two blocks beyond the footprint's minimum x and z corner and
            // three blocks above it. For example, a minimum corner of (100, 64, 200) gives (98,
            // 67, 198); a plan without a footprint uses the colony center.
            BlockPos anchor = pending.plan.footprint() == null
                    ? colony.center()
                    : new BlockPos(
                            pending.plan.footprint().minX() - 2,
                            pending.plan.footprint().minY() + 3,
                            pending.plan.footprint().minZ() - 2
                    );
            // Without an awake resident near the surface, the commit waits for a later pass.
            Villager worker = selectSurfaceWorker(this, level, residents, anchor);
            if (worker == null) {
                return;
            }
            // The worker is equipped before the distance check, so this repeats on every pass
            // while it walks toward the site.
            VillagerFallbackKit.equipForProject(worker, pending.plan);
            // The worker is too far when more than 6 blocks away, measured as a 3D squared
            // distance above 36.
            if (tooFar(worker, anchor)) {
                // This call returns the same villager through the guidance fields set by the
                // previous call.
                Villager directionedWorker = selectSurfaceWorker(this, level, residents, anchor);
                if (directionedWorker != null && now >= this.nextGuidanceTick) {
                    VillagerMovementPolicy.Result result = directWorker(level, directionedWorker, anchor, 0.62D);
                    WorkerReachabilityGuard.observe(this, data, colony, result, directionedWorker, anchor);
                    // A worker told to wait is retried after 20 ticks; otherwise guidance is
                    // renewed after 100 ticks.
                    this.nextGuidanceTick = now + (result == VillagerMovementPolicy.Result.WAIT ? 20L : 100L);
                }
                this.nextAttemptTick = now + 20L;
                return;
            }
            this.clearGuidance();
            // Progress 1 at the unchanged stage marks a commit as underway; the stage advances
            // only after delayed validation succeeds.
            data.progress(colony, colony.stage(), 1);
            // Persist the in-progress marker before any blocks are changed.
            level.getServer().overworld().getDataStorage().save();
            String error = pending.commit(level);
            LivingVillages.LOGGER.info(
                    "Village at {} attempted {}: {}",
                    colony.center(),
                    pending.plan.name(),
                    error == null ? "commit complete" : error
            );
            // A successful commit is validated after 40 ticks. An entity in the way or a world
            // change since planning resets progress and clears the unstarted plan so it is
            // prepared again. Any other error is recorded as a colony failure.
            if (error == null) {
                this.awaitingValidation = pending.plan;
                this.validationTick = now + 40L;
            } else if (error.startsWith("entity intersects construction change")
                    || error.equals("world changed after planning")) {
                data.progress(colony, colony.stage(), 0);
                data.forgetUnstarted(colony);
            } else {
                data.fail(colony, error);
            }
            // The transaction is always discarded after an attempt, and new work waits for the
            // maintenance interval.
            this.pending = null;
            this.nextAttemptTick = now + MAINTENANCE_INTERVAL;
            this.clearGuidance();
        }

        /**
         * Builds the plan for one stage. Style, site and project choice are stored through the
         * saved data's supplier calls, and a road path from the connected anchor is required for
         * every stage after 0. Returns null while no site or road is available.
         */
        private static BuildPlan planFor(
                ServerLevel level,
                VillageSavedData data,
                VillageSavedData.ColonyData colony,
                int stage
        ) {
            VillageStyle style = data.styleFor(colony, () -> VillageStyle.detect(level, colony.center()));
            BlockPos site = data.siteFor(colony, stage, () -> (BlockPos) ResidentSiteResolver.resolve(level, colony, stage, data));
            if (site == null) {
                return null;
            }
            int infrastructure = colony.infrastructureStartStage();
            VillageProjectType project = data.needFor(colony, () -> VillageNeeds.choose(level, colony));
            // The door target lies toward negative z from the site. For example, site (50, 70, 80)
            // with entrance distance 4 gives (50, 70, 76).
            BlockPos doorTarget = site.offset(0, 0, -project.entranceDistance());
            List<BlockPos> path = stage == 0 ? List.of()
                    : VillageBlueprints.resolveRoadTo(level,
                            data.connectedAnchor(colony, level, site), doorTarget);
            // With no road yet, the plan is abandoned. The unstarted plan data is cleared only
            // once the road search reports finished for this anchor and door.
            if (stage > 0 && path.isEmpty()) {
                if (RoadSearch.finished(level, data.connectedAnchor(colony, level, site), doorTarget))
                    data.forgetUnstarted(colony);
                return null;
            }
            return VillageBlueprints.create(level, colony.center(), stage, site, path, style, infrastructure, project);
        }

        private Villager guidedWorker(List<Villager> villagers, BlockPos anchor) {
            if (this.guidedWorker != null && anchor.equals(this.guidedTarget)) {
                Villager existing = villagers.stream()
                        .filter(villager -> villager.getUUID().equals(this.guidedWorker))
                        .filter(villager -> !villager.isSleeping())
                        .findFirst()
                        .orElse(null);
                if (existing != null) {
                    return existing;
                }
            }
            clearGuidance();
            Villager selected = villagers.stream()
                    .filter(villager -> !villager.isSleeping())
                    .min(Comparator.comparingDouble(villager -> villager.blockPosition().distSqr(anchor)))
                    .orElse(null);
            if (selected != null) {
                LivingVillages.LOGGER.info(
                        "Assigned autonomous worker {} at {} toward {}",
                        selected.getUUID(),
                        selected.blockPosition(),
                        anchor
                );
                this.guidedWorker = selected.getUUID();
                this.guidedTarget = anchor.immutable();
            }
            return selected;
        }

        /**
         * Resetting the guidance tick to 0 lets a newly assigned worker be directed on the next
         * pass.
         */
        private void clearGuidance() {
            this.guidedWorker = null;
            this.guidedTarget = null;
            this.nextGuidanceTick = 0L;
        }

        /**
         * Projects the target onto the surface. It checks whether the current path or brain walk
         * target already ends within 2 blocks of it, and lets the movement policy decide. Only
         * when the policy returns ISSUE is a new path planned; then it returns KEEP if a path was
         * found, otherwise WAIT.
         */
        private static VillagerMovementPolicy.Result directWorker(
                ServerLevel level,
                Villager villager,
                BlockPos target,
                double speedModifier
        ) {
            int groundY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, target.getX(), target.getZ());
            BlockPos movementTarget = new BlockPos(target.getX(), groundY, target.getZ());
            Path path = villager.getNavigation().getPath();
            boolean pathActive = path != null && !path.isDone();
            // A squared distance of 4 or less means the path ends within 2 blocks of the surface
            // target.
            boolean matchesTarget = pathActive && path.getTarget().distSqr(movementTarget) <= 4.0D;
            var brainTarget = villager.getBrain().getMemory(MemoryModuleType.WALK_TARGET);
            boolean drivenBrainMatches = brainTarget.isPresent()
                    && brainTarget.get().getTarget().currentBlockPosition().distSqr(movementTarget) <= 4.0D;
            VillagerMovementPolicy.Result policy = VillagerMovementPolicy.decide(
                    pathActive, false, false, drivenBrainMatches);
            if (policy != VillagerMovementPolicy.Result.ISSUE) {
                return policy;
            }
            Path goalPath = stagedWorkerPath(level, villager, movementTarget);
            if (goalPath != null) {
                BlockPos navigationTarget = goalPath.getTarget();
                LivingVillages.LOGGER.info("Replanned autonomous worker {} at {} toward {}",
                        villager.getUUID(), villager.blockPosition(), navigationTarget);
                // Writing the walk target into brain memory means the next call's brain check sees
                // a matching target; navigation is then started on the same path.
                villager.getBrain().setMemory(MemoryModuleType.WALK_TARGET,
                        new WalkTarget(navigationTarget, (float) speedModifier, 2));
                villager.getNavigation().moveTo(goalPath, speedModifier);
                return VillagerMovementPolicy.Result.KEEP;
            }
            return VillagerMovementPolicy.Result.WAIT;
        }

        private static boolean tooFar(Villager villager, BlockPos target) {
            return villager.blockPosition().distSqr(target) > 36.0D;
        }

        private static Villager nearestWorker(List<Villager> villagers, BlockPos target) {
            return villagers.stream()
                    .filter(villager -> !villager.isSleeping())
                    .min(Comparator.comparingDouble(villager -> villager.blockPosition().distSqr(target)))
                    .orElse(null);
        }

        private static boolean hasNoWalkTarget(Villager villager) {
            return villager.getBrain().getMemory(MemoryModuleType.WALK_TARGET).isEmpty();
        }

        private static boolean navigationIsDone(Villager villager) {
            return villager.getNavigation().isDone();
        }

        /**
         * Example: with the surface at y 70, a villager at y 63 qualifies, since the gap is 7,
         * while one at y 61 does not, since the gap is 9.
         */
        private static boolean surfaceWorker(ServerLevel level, Villager villager) {
            BlockPos position = villager.blockPosition();
            int groundY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, position.getX(), position.getZ());
            // Only villagers within 8 blocks of the surface height qualify as workers.
            return Math.abs(groundY - position.getY()) <= 8;
        }

        /**
         * Reuses the guided worker if the anchor is unchanged and that villager is still awake and
         * near the surface. Otherwise it clears guidance, picks the awake surface villager with
         * the smallest 3D squared distance to the anchor, and records it as guided. The strict
         * comparison keeps the earlier villager on ties.
         */
        private static Villager selectSurfaceWorker(
                ColonyRuntime runtime,
                ServerLevel level,
                List<Villager> villagers,
                BlockPos anchor
        ) {
            if (runtime.guidedWorker != null && anchor.equals(runtime.guidedTarget)) {
                for (Villager villager : villagers) {
                    if (villager.getUUID().equals(runtime.guidedWorker)
                            && !villager.isSleeping()
                            && surfaceWorker(level, villager)) {
                        return villager;
                    }
                }
            }
            runtime.clearGuidance();
            Villager selected = null;
            double selectedDistance = Double.MAX_VALUE;
            for (Villager villager : villagers) {
                if (villager.isSleeping() || !surfaceWorker(level, villager)) {
                    continue;
                }
                double distance = villager.blockPosition().distSqr(anchor);
                if (distance < selectedDistance) {
                    selected = villager;
                    selectedDistance = distance;
                }
            }
            if (selected != null) {
                LivingVillages.LOGGER.info(
                        "Assigned surface autonomous worker {} at {} toward {}",
                        selected.getUUID(),
                        selected.blockPosition(),
                        anchor
                );
                runtime.guidedWorker = selected.getUUID();
                runtime.guidedTarget = anchor.immutable();
            }
            return selected;
        }

        /**
         * Rotates the forward and lateral offsets into world axes from the unit direction. For
         * example, heading east (1, 0) with forward 8 and lateral 4 gives an offset of (8, 4).
         * Waypoints whose surface is more than 4 blocks above or below the villager are skipped,
         * and only paths that can reach the waypoint are returned.
         */
        private static Path tryStagedPath(
                ServerLevel level,
                Villager villager,
                BlockPos start,
                double directionX,
                double directionZ,
                double forward,
                double lateral
        ) {
            int stageX = start.getX() + (int) Math.round(directionX * forward - directionZ * lateral);
            int stageZ = start.getZ() + (int) Math.round(directionZ * forward + directionX * lateral);
            int groundY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, stageX, stageZ);
            if (Math.abs(groundY - start.getY()) > 4) return null;
            BlockPos waypoint = new BlockPos(stageX, groundY, stageZ);
            Path path = villager.getNavigation().createPath(waypoint, 2);
            return path != null && path.canReach() ? path : null;
        }

        /**
         * Stops the current navigation first, so a villager with no new path is left standing. A
         * direct path is tried only within 32 horizontal blocks; otherwise the nearer waypoints
         * are tried in order.
         */
        private static Path stagedWorkerPath(ServerLevel level, Villager villager, BlockPos target) {
            BlockPos start = villager.blockPosition();
            PathNavigation navigation = villager.getNavigation();
            navigation.stop();
            int dx = target.getX() - start.getX();
            int dz = target.getZ() - start.getZ();
            // Example: dx 30 and dz 40 give a distance of 50, so no direct path is tried and the
            // direction is (0.6, 0.8).
            double distance = Math.sqrt((double) dx * dx + (double) dz * dz);
            if (distance <= 32.0D) {
                Path direct = navigation.createPath(target, 2);
                if (direct != null && direct.canReach()) return direct;
            }
            if (distance < 1.0D) return null;
            // Try short waypoints toward the target, first straight ahead, then offset to either side.
            double directionX = dx / distance;
            double directionZ = dz / distance;
            Path staged = tryStagedPath(level, villager, start, directionX, directionZ, 10.0D, 0.0D);
            if (staged == null) staged = tryStagedPath(level, villager, start, directionX, directionZ, 8.0D, 4.0D);
            if (staged == null) staged = tryStagedPath(level, villager, start, directionX, directionZ, 8.0D, -4.0D);
            if (staged == null) staged = tryStagedPath(level, villager, start, directionX, directionZ, 6.0D, 6.0D);
            if (staged == null) staged = tryStagedPath(level, villager, start, directionX, directionZ, 6.0D, -6.0D);
            if (staged == null) staged = tryStagedPath(level, villager, start, directionX, directionZ, 4.0D, 4.0D);
            if (staged == null) staged = tryStagedPath(level, villager, start, directionX, directionZ, 4.0D, -4.0D);
            if (staged == null) staged = tryStagedPath(level, villager, start, directionX, directionZ, 3.0D, 0.0D);
            return staged;
        }
    }

    /**
     * Ignores height, so colony and grouping checks treat villagers at any y in a column alike.
     */
    private static double horizontalDistanceSqr(BlockPos first, BlockPos second) {
        double x = first.getX() - second.getX();
        double z = first.getZ() - second.getZ();
        return x * x + z * z;
    }

    private static int workInterval() {
        return WORK_INTERVAL;
    }

    /**
     * Requires lastSeen not to lie in the future. For example, with now 5000, a lastSeen of 3800
     * gives age 1200 and counts, while 3799 does not.
     */
    static boolean recentlySeen(long now, long lastSeen) {
        long age = now - lastSeen;
        return age >= 0L && age <= ACTIVE_MEMORY;
    }

    /**
     * Villagers at exactly 112 horizontal blocks still link, because the comparison is inclusive.
     */
    static boolean linkedVillagePositions(BlockPos first, BlockPos second) {
        return horizontalDistanceSqr(first, second) <= VILLAGE_LINK_DISTANCE_SQR;
    }
}
