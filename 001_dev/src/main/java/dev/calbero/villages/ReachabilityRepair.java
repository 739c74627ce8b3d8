/*
 * Finds villagers that keep failing to path to their home, job site or meeting point, and builds a
 * road so they can reach it. tick is the only driver. On every call it first steers residents from
 * finished repairs toward their targets. At most once per INTERVAL it samples up to four adult
 * residents in rotation through observe, which counts unreachable checks per resident and target
 * and queues a Task once FAILURE_THRESHOLD is reached. It then advances the queued task with the
 * lowest priority value through road search, preflight, a progress mark saved to disk, commit, and
 * a real-villager path check before the connection is recorded.
 */
package dev.calbero.villages;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.pathfinder.Path;

final class ReachabilityRepair {
    /**
     * Observation and task passes run at most once per this many units of now; follow-ups are
     * handled on every call.
     */
    private static final int INTERVAL = 40;
    /**
     * Failed path checks needed for the same resident and target before a task is queued.
     */
    private static final int FAILURE_THRESHOLD = 3;
    /**
     * Cap on queued tasks; at the cap, failures are still counted but no new task is created.
     */
    private static final int MAX_TASKS = 32;
    /**
     * Keyed weakly by level, so a level's state can be dropped once nothing else holds the level.
     */
    private static final Map<ServerLevel, State> STATES = new WeakHashMap<>();

    /**
     * One task per village key and target block, so several residents failing toward the same
     * block share a task.
     */
    private record Key(String village, BlockPos target) {
    }

    private record ObservationKey(UUID resident, BlockPos target) {
    }

    /**
     * failures counts unreachable checks; touched is the last time it was updated, and entries
     * untouched for over 2400 are purged.
     */
    private static final class Observation {
        int failures;
        long touched;
    }

    /**
     * After a repair, the reporting resident is steered to the target until expires; commandIssued
     * becomes true once drive has issued or kept a path.
     */
    private static final class FollowUp {
        final BlockPos target;
        final long expires;
        boolean commandIssued;

        FollowUp(BlockPos target, long expires) {
            this.target = target;
            this.expires = expires;
        }
    }

    /**
     * priority is the index of the matched memory (0 home, 1 job site, 2 meeting point). built is
     * non-null only after a successful commit. validateAt is when validation may begin. state is a
     * status text for diagnostics.
     */
    private static final class Task {
        final Key key;
        final BlockPos origin;
        final UUID reporter;
        final int priority;
        BuildPlan built;
        long validateAt;
        String state = "queued";

        Task(Key key, BlockPos origin, UUID reporter, int priority) {
            this.key = key;
            this.origin = origin;
            this.reporter = reporter;
            this.priority = priority;
        }
    }

    /**
     * cursor is the rotation start in the resident list, created and completed are lifetime
     * counters, and next is the earliest time of the next pass.
     */
    private static final class State {
        final Map<ObservationKey, Observation> observations = new LinkedHashMap<>();
        final Map<Key, Task> tasks = new LinkedHashMap<>();
        final Map<UUID, FollowUp> followUps = new LinkedHashMap<>();
        int cursor;
        int created;
        int completed;
        long next;
    }

    static void clear(ServerLevel level) {
        STATES.remove(level);
    }

    /**
     * True while any queued task carries this settlement's key, whatever its status.
     */
    static boolean pending(ServerLevel level, VillageSavedData.ColonyData settlement) {
        State state = STATES.get(level);
        return state != null && state.tasks.keySet().stream().anyMatch(key -> key.village.equals(settlement.key()));
    }

    static String diagnostics(ServerLevel level) {
        State state = STATES.get(level);
        if (state == null) return "created=0, pending=0, completed=0";
        String text = "created=" + state.created + ", pending=" + state.tasks.size()
                + ", completed=" + state.completed;
        // Reports the status of the first task in insertion order, which need not be the task
        // being worked on.
        Task first = state.tasks.values().stream().findFirst().orElse(null);
        return first == null ? text : text + ", state=" + first.state;
    }

    static void tick(ServerLevel level, VillageSavedData store, long now) {
        State state = STATES.computeIfAbsent(level, ignored -> new State());
        // Follow-ups run before the interval gate, so movement is checked on every call.
        Iterator<Map.Entry<UUID, FollowUp>> followUps = state.followUps.entrySet().iterator();
        while (followUps.hasNext()) {
            Map.Entry<UUID, FollowUp> item = followUps.next();
            FollowUp follow = item.getValue();
            if (now > follow.expires) {
                followUps.remove();
                continue;
            }
            Entity entity = level.getEntity(item.getKey());
            if (!(entity instanceof Villager resident) || !VillageOwnership.available(level, resident)) {
                followUps.remove();
                continue;
            }
            // A squared distance of at most 4 means within two blocks, so the follow-up is done.
            if (resident.blockPosition().distSqr(follow.target) <= 4.0) {
                followUps.remove();
                continue;
            }
            // drive is retried until it returns true; after that the follow-up ends once
            // navigation reports done.
            if (!follow.commandIssued) {
                follow.commandIssued = drive(resident, follow.target);
            } else if (resident.getNavigation().isDone()) {
                followUps.remove();
            }
        }
        if (now < state.next) return;
        state.next = now + INTERVAL;
        // Forget failure counts not refreshed for more than 2400.
        state.observations.entrySet().removeIf(item -> now - item.getValue().touched > 2_400L);

        List<Villager> residents = new ArrayList<>();
        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof Villager resident && VillageOwnership.available(level, resident)
                    && !resident.isBaby()) residents.add(resident);
        }
        // Samples up to four residents starting at cursor and wrapping. With 6 residents and
        // cursor 4, indices 4, 5, 0 and 1 are observed and cursor becomes 2.
        for (int offset = 0; offset < Math.min(4, residents.size()); offset++) {
            observe(level, store, state, residents.get(Math.floorMod(state.cursor + offset, residents.size())), now);
        }
        if (!residents.isEmpty()) state.cursor = Math.floorMod(state.cursor + 4, residents.size());

        Task task = state.tasks.values().stream().min(Comparator.comparingInt(item -> item.priority)).orElse(null);
        if (task == null) return;
        VillageSavedData.ColonyData settlement = store.colonies().stream()
                .filter(item -> item.key().equals(task.key.village)).findFirst().orElse(null);
        // The colony no longer exists in the store, so its task is dropped.
        if (settlement == null) {
            state.tasks.remove(task.key);
            return;
        }
        // Protected, quarantined or gated settlements keep the task queued with a status and retry
        // on later passes.
        if (VillageOwnership.protectedSettlement(level, settlement.center())) {
            task.state = "protected settlement";
            return;
        }
        if (settlement.safetyFailure()) {
            task.state = "quarantined: " + settlement.failureReason();
            return;
        }
        // A nonzero settlement cursor while this task has built nothing blocks starting a new
        // build.
        if (settlement.cursor() != 0 && task.built == null) {
            task.state = "persisted mutation gate";
            return;
        }
        Entity entity = level.getEntity(task.reporter);
        // A dead or missing reporter ends the task; if a road was already committed, the progress
        // mark is reset to 0 first.
        if (entity == null || !entity.isAlive()) {
            if (task.built != null) store.progress(settlement, settlement.stage(), 0);
            state.tasks.remove(task.key);
            return;
        }
        if (!(entity instanceof Villager resident) || !VillageOwnership.available(level, resident)
                || !level.hasChunkAt(task.key.target)) {
            task.state = "reporter or target unavailable";
            return;
        }

        // Validation starts at validateAt. It needs both a passing construction check and a real
        // path from the reporter. Until 200 after validateAt a failure just retries; after that
        // each failing pass reports the failure to the store, and the task stays queued.
        if (task.built != null) {
            if (now < task.validateAt) {
                task.state = "waiting for validation";
                return;
            }
            String validation = SafeConstruction.validate(task.built, level);
            if (validation == null && reachable(resident, task.key.target)) {
                store.recordConnection(settlement, task.key.target, task.built.route());
                store.progress(settlement, settlement.stage(), 0);
                state.tasks.remove(task.key);
                state.completed++;
                // The reporter is steered to the repaired target for up to 1200.
                state.followUps.put(resident.getUUID(), new FollowUp(task.key.target, now + 1_200L));
                LivingVillages.LOGGER.info(
                        "PATH: Repaired {} after real villager navigation validation", task.key.target);
            } else if (now >= task.validateAt + 200L) {
                task.state = validation == null
                        ? "constructed route unreachable" : validation;
                store.fail(settlement, validation == null
                        ? "constructed connection failed villager navigation at " + task.key.target
                        : validation);
            }
            return;
        }

        // The resident is already within two blocks of the target, so no road is needed.
        if (resident.blockPosition().distSqr(task.key.target) <= 4.0) {
            state.tasks.remove(task.key);
            return;
        }
        if (!level.hasChunkAt(task.origin)) {
            task.state = "origin chunk unavailable";
            return;
        }
        List<BlockPos> route = List.of();
        // Up to four search steps run per pass. An empty route means either still searching or
        // exhausted, which finished() tells apart.
        // The road ends beside the target block (a bed, job site or bell fills its own cell).
        BlockPos goal = roadGoal(level, task.key.target);
        // Stops early as soon as a step returns a non-empty route.
        for (int attempt = 0; attempt < 4 && route.isEmpty(); attempt++) {
            route = RoadSearch.advance(level, task.origin, goal);
        }
        // finished means the bounded search space is exhausted, which quarantines the settlement
        // with a direct-path diagnostic; otherwise the search just continues next pass.
        if (route.isEmpty()) {
            task.state = RoadSearch.finished(level, task.origin, goal)
                    ? "no safe bounded route" : "searching";
            if (RoadSearch.finished(level, task.origin, goal)) {
                String reason = "no safe bounded reachability route to " + task.key.target + " ("
                        + RoadSearch.directDiagnostic(level, task.origin, task.key.target) + ")";
                task.state = "quarantined: " + reason;
                store.fail(settlement, reason);
            }
            return;
        }
        // When a route of more than two cells starts on the block under origin, that cell is
        // dropped so the plan begins at the next one.
        if (route.size() > 2 && route.get(0).equals(task.origin.below())) {
            route = List.copyOf(route.subList(1, route.size()));
        }
        // The style is only detected through the supplier when the store needs one.
        BuildPlan plan = VillageBlueprints.roadPlan(level, route,
                store.styleFor(settlement, () -> VillageStyle.detect(level, settlement.center())),
                "reachability-repair");
        SafeConstruction.Transaction transaction = SafeConstruction.prepare(level, plan);
        if (!transaction.valid()) {
            task.state = "preflight: " + transaction.failure;
            // An entity standing in the change area counts as transient, so the task retries
            // without failing the settlement.
            if (!transaction.failure.startsWith("entity intersects construction change")) {
                store.fail(settlement, transaction.failure);
            }
            return;
        }
        // Progress 1 is written and overworld data storage saved before any block changes, so the
        // in-progress mark reaches disk ahead of the world edit.
        store.progress(settlement, settlement.stage(), 1);
        level.getServer().overworld().getDataStorage().save();
        String failure = transaction.commit(level);
        if (failure == null) {
            task.built = plan;
            // Validation is deferred by 40 so the world and the villager's pathing see the new
            // blocks.
            task.validateAt = now + 40L;
            task.state = "waiting for validation";
        } else if (failure.startsWith("entity intersects construction change")
                || failure.equals("world changed after planning")) {
            task.state = "commit retry: " + failure;
            store.progress(settlement, settlement.stage(), 0);
        } else {
            task.state = "commit failed: " + failure;
            store.fail(settlement, failure);
        }
    }

    /**
     * Acts only for an awake resident with a walk target. The first of home, job site and meeting
     * point lying within two blocks of that target decides the outcome, and the method returns
     * after it. If none matches, nothing is recorded.
     */
    private static void observe(ServerLevel level, VillageSavedData store, State state,
            Villager resident, long now) {
        Optional<WalkTarget> walk = resident.getBrain().getMemory(MemoryModuleType.WALK_TARGET);
        if (walk.isEmpty() || resident.isSleeping()) return;
        BlockPos target = walk.get().getTarget().currentBlockPosition();
        int priority = 0;
        for (var type : List.of(MemoryModuleType.HOME, MemoryModuleType.JOB_SITE,
                MemoryModuleType.MEETING_POINT)) {
            Optional<GlobalPos> known = resident.getBrain().getMemory(type);
            // A memory is skipped if it is absent, in another dimension, or far from the walk
            // target, if the resident is already near the target, or if the target chunk is not
            // loaded.
            if (known.isEmpty() || !known.get().dimension().equals(level.dimension())
                    || known.get().pos().distSqr(target) > 4.0
                    || resident.blockPosition().distSqr(target) <= 4.0
                    || !level.hasChunkAt(target)) {
                priority++;
                continue;
            }
            // Picks the nearest healthy colony in this dimension whose center is within 80 blocks
            // of the resident and within 160 of the target.
            VillageSavedData.ColonyData settlement = store.colonies().stream()
                    .filter(item -> item.dimension().equals(level.dimension().location().toString())
                            && !item.safetyFailure())
                    .filter(item -> item.center().distSqr(resident.blockPosition()) <= 80.0 * 80.0
                            && item.center().distSqr(target) <= 160.0 * 160.0)
                    .min(Comparator.comparingDouble(item ->
                            item.center().distSqr(resident.blockPosition())))
                    .orElse(null);
            if (settlement == null) return;
            if (VillageOwnership.protectedSettlement(level, settlement.center())) return;
            ObservationKey key = new ObservationKey(resident.getUUID(), target.immutable());
            // One successful path check resets this resident's failure count for the target.
            if (reachable(resident, target)) {
                state.observations.remove(key);
                return;
            }
            // At 256 entries the oldest inserted observation is evicted to make room for a new
            // key.
            if (state.observations.size() >= 256 && !state.observations.containsKey(key)) {
                state.observations.remove(state.observations.keySet().iterator().next());
            }
            Observation observation = state.observations.computeIfAbsent(key, ignored -> new Observation());
            observation.touched = now;
            // Counts one failure per sampled pass, so a resident must be sampled three times while
            // failing before a task is considered.
            if (++observation.failures >= FAILURE_THRESHOLD) {
                Key taskKey = new Key(settlement.key(), target.immutable());
                if (!state.tasks.containsKey(taskKey) && state.tasks.size() < MAX_TASKS) {
                    // The road starts from the store's connected anchor for this settlement and
                    // target.
                    BlockPos origin = store.connectedAnchor(settlement, level, target);
                    state.tasks.put(taskKey, new Task(taskKey, origin.immutable(), resident.getUUID(), priority));
                    state.created++;
                    LivingVillages.LOGGER.info(
                            "PATH: Repeated villager navigation failure queued shared connection to {}", target);
                }
            }
            return;
        }
    }

    /** The first walkable block beside the target, or the target itself when none is. */
    private static BlockPos roadGoal(ServerLevel level, BlockPos target) {
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            if (SafeConstruction.walkable(level, target.relative(direction))) return target.relative(direction);
        }
        return target;
    }

    /**
     * createPath with accuracy 1 may return a partial path, so canReach is required as well as a
     * non-null path.
     */
    private static boolean reachable(Villager resident, BlockPos target) {
        Path path = resident.getNavigation().createPath(target, 1);
        return path != null && path.canReach();
    }

    /**
     * Returns whether the resident is now moving toward target. KEEP keeps the current path and
     * counts as issued, while WAIT defers to the next tick. Otherwise a fresh reachable path is
     * required. The can't-reach memory is cleared and WALK_TARGET set to match, so the brain's
     * walk target agrees with the path being followed at speed 0.65.
     */
    private static boolean drive(Villager resident, BlockPos target) {
        Path current = resident.getNavigation().getPath();
        boolean pathActive = current != null && !current.isDone();
        boolean pathGoalMatches = pathActive && current.canReach()
                && current.getTarget().distSqr(target) <= 1.0;
        Optional<WalkTarget> walk = resident.getBrain().getMemory(MemoryModuleType.WALK_TARGET);
        boolean walkActive = walk.isPresent();
        boolean walkGoalMatches = walkActive
                && walk.get().getTarget().currentBlockPosition().distSqr(target) <= 1.0;
        VillagerMovementPolicy.Result decision = VillagerMovementPolicy.decide(
                pathActive, pathGoalMatches, walkActive, walkGoalMatches);
        if (decision == VillagerMovementPolicy.Result.KEEP) return true;
        if (decision == VillagerMovementPolicy.Result.WAIT) return false;

        Path path = resident.getNavigation().createPath(target, 1);
        if (path == null || !path.canReach()) return false;
        resident.getBrain().eraseMemory(MemoryModuleType.CANT_REACH_WALK_TARGET_SINCE);
        resident.getBrain().setMemory(MemoryModuleType.WALK_TARGET,
                new WalkTarget(target, 0.65F, 1));
        resident.getNavigation().moveTo(path, 0.65D);
        return true;
    }
}
