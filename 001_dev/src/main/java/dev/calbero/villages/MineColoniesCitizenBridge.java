/*
 * Every 20 game ticks per dimension, this gathers living adult MineColonies citizens and splits
 * them into clusters linked within 112 horizontal blocks. It then drives one autonomous Living
 * Villages state per cluster through the manager, using reflection for every game and mod call.
 * Each village's State moves through three phases. First it tests one candidate site per pass and
 * prepares a construction transaction. Next it walks a chosen citizen to within 6 blocks of the
 * work target and commits, then 40 ticks later it validates the result and advances or fails the
 * stage. Planning and commit run between begin/end planning-scope calls paired in finally blocks,
 * and any error escaping a tick is logged at most once per 1200 ticks.
 */
package dev.calbero.villages;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;

/**
 * Alternate autonomous-expansion route for MineColonies citizen groups.
 *
 * <p>All Minecraft, MineColonies and Living Villages calls go through reflection.</p>
 *
 * <p>Every loaded group of adult citizens can create or update an autonomous village
 * state.  The group provides the labor at a site near its members, while Minecraft
 * pathfinding moves the chosen worker and the construction is validated after
 * block updates.</p>
 */
final class MineColoniesCitizenBridge {
    /**
     * Squared radii are compared with squared distances so no square root is needed; linking is
     * transitive, so a chain of citizens each within 112 blocks of the next forms one group even
     * when its ends are far apart.
     */
    private static final double LINK_RADIUS_SQR = 112D * 112D;
    /**
     * Compared with the full 3D squared distance, so a worker offset by (4, 2, 4) from the target
     * scores 16 + 4 + 16 = 36 and just qualifies.
     */
    private static final double WORK_RADIUS_SQR = 6D * 6D;
    /**
     * Horizontal 160-block radius used by the vanilla villager proximity check.
     */
    private static final double RESIDENT_RADIUS_SQR = 160D * 160D;
    /**
     * A guidance pass where the citizen has not moved adds 1, a refused navigation adds 2 more,
     * and movement resets the count to 0 before that bonus; three stationary refused passes give 3
     * + 3 + 3 = 9 and drop the site.
     */
    private static final int MAX_STUCK = 8;
    private static final int DIRECT_CANDIDATES_PER_PASS = 6;
    /**
     * Each ring radius is paired with eight directions, so the site cursor cycles through 7 * 8 =
     * 56 slots before repeating.
     */
    private static final int[] CANDIDATE_RINGS = {16, 24, 32, 40, 48, 56, 64};
    /**
     * Per-village progress keyed by the village's key() string, created on first run and shared by
     * all later ticks.
     */
    private static final Map<String, State> STATES = new ConcurrentHashMap<>();
    private static final Map<String, Long> NEXT_CENSUS_LOG = new ConcurrentHashMap<>();
    /**
     * Next game time at which each dimension may be scanned again; concurrent maps because entries
     * are keyed per dimension and read on every tick.
     */
    private static final Map<String, Long> NEXT_SCAN = new ConcurrentHashMap<>();
    /**
     * Starting at Long.MIN_VALUE makes the first error pass the 1200-tick check without
     * overflowing, since MIN_VALUE + 1200 stays negative.
     */
    private static long lastErrorLog = Long.MIN_VALUE;

    private MineColoniesCitizenBridge() {
    }

    static void tick(Object level, Object manager, long gameTime) {
        if (level == null || manager == null)
            return;
        try {
            String dimension = dimensionName(level);
            // The Long.MIN_VALUE default lets the first tick in a new dimension through.
            if (gameTime < NEXT_SCAN.getOrDefault(dimension, Long.MIN_VALUE))
                return;
            NEXT_SCAN.put(dimension, gameTime + 20L);

            List<Object> citizens = collectAdultCitizens(level);
            if (citizens.isEmpty())
                return;
            List<List<Object>> groups = connectedGroups(citizens);
            maybeLogCensus(dimension, citizens.size(), groups, gameTime);

            // Groups come largest first; a smaller group that joins a village already run in this
            // pass leaves it to that group, so one village and its State run once per pass.
            Set<Object> ran = Collections.newSetFromMap(new IdentityHashMap<>());
            for (List<Object> group : groups) {
                if (group.isEmpty())
                    continue;
                // The anchor is a real member position nearest the group's centroid, used to find
                // or create the dimension's shared village.
                Object anchor = residentAnchor(group);
                if (anchor == null)
                    continue;
                // One autonomous colony key per dimension for all MineColonies citizen groups.
                String colonyKey = dimension + "#minecolonies_citizens";
                // All groups in a dimension pass the same key, so several groups can resolve to
                // one village object, which the identity set below catches.
                Object village = invokeCompatible(manager, "findOrCreate", colonyKey, immutable(anchor), gameTime, Boolean.FALSE);
                if (village == null) {
                    log("MineColonies citizen group at {} could not create autonomous colony state", anchor);
                    continue;
                }
                if (!ran.add(village))
                    continue;
                // Repair errors are swallowed so one failing repair does not stop this group from
                // running its phases.
                try {
                    ResidentAnchorRepair.repair(manager, village, group);
                } catch (Throwable ignored) {
                }
                Object center = invokeNoArg(village, "center");
                if (center == null)
                        continue;
                String villageKey = String.valueOf(invokeNoArg(village, "key"));
                // State survives across ticks, so a pending job or validation resumes on the next
                // pass for the same village key.
                State state = STATES.computeIfAbsent(villageKey, ignored -> new State());
                if (!state.announced) {
                    state.announced = true;
                    log("MineColonies citizen group activated at {} with {} adult citizens (independent autonomous state)",
                            center, group.size());
                }
                runGroup(level, manager, village, group, state, gameTime);
            }
        } catch (Throwable t) {
            rateLimitedError("MineColonies citizen bridge tick failed", t, gameTime);
        }
    }

    private static void runGroup(
            Object level,
            Object manager,
            Object village,
            List<Object> citizens,
            State state,
            long now
    ) throws Exception {
        // Validation outranks pending work, which outranks new planning; each call runs only one
        // of the three phases and returns.
        if (state.awaitingValidation != null) {
            if (now < state.validationTick)
                return;
            // validate returns null when the built stage checks out, or a failure message
            // otherwise.
            String validationFailure = (String) invokeStatic(
                    "dev.calbero.villages.SafeConstruction",
                    "validate",
                    state.awaitingValidation,
                    level
            );
            if (validationFailure == null) {
                // On success the plan is recorded, then the stage advances with progress 0;
                // completing stage 2 calls progress(village, 3, 0).
                invokeCompatible(manager, "recordCompleted", village, state.awaitingValidation);
                int completedStage = intValue(invokeNoArg(village, "stage"));
                invokeCompatible(manager, "progress", village, completedStage + 1, 0);
                log("MineColonies-citizen village at {} validated {} after block updates",
                        invokeNoArg(village, "center"), invokeNoArg(state.awaitingValidation, "name"));
            } else {
                invokeCompatible(manager, "fail", village, validationFailure);
                log("MineColonies-citizen village at {} failed validation for {}: {}",
                        invokeNoArg(village, "center"), invokeNoArg(state.awaitingValidation, "name"), validationFailure);
            }
            state.awaitingValidation = null;
            // Both outcomes wait 200 ticks before the next planning attempt.
            state.nextAttemptTick = now + 200L;
            return;
        }

        if (state.pending != null) {
            Object transaction = state.pending;
            Object plan = readField(transaction, "plan");
            // A null target means the plan has no footprint and the village has no center, so the
            // project cannot be walked to.
            Object target = workTarget(plan, village);
            if (target == null) {
                abandon(manager, village, state, "no work target");
                return;
            }
            Object worker = selectWorker(citizens, target, state.workerUuid);
            // No living, awake citizen is available; pending stays so a later pass can pick a
            // worker.
            if (worker == null)
                return;
            // Remembering the UUID makes selectWorker return this same citizen on later passes
            // while it stays available.
            state.workerUuid = uuid(worker);
            Object workerPos = invokeNoArg(worker, "blockPosition");

            if (workerPos != null && distanceSqr(workerPos, target) <= WORK_RADIUS_SQR) {
                int buildingStage = intValue(invokeNoArg(village, "stage"));
                // Progress 1 marks the stage as under construction before commit; the
                // transient-conflict branch resets it to 0.
                invokeCompatible(manager, "progress", village, buildingStage, 1);
                String failure;
                // The scope is ended in finally so an exception thrown by commit cannot leave
                // planning mode open.
                AutonomyProtectionScope.beginMineColoniesPlanning();
                try {
                    failure = (String) invokeCompatible(transaction, "commit", level);
                } finally {
                    AutonomyProtectionScope.endMineColoniesPlanning();
                }
                String stageName = String.valueOf(invokeNoArg(plan, "name"));
                log("MineColonies citizen {} at {} attempted {} for village {}: {}",
                        state.workerUuid, workerPos, stageName, invokeNoArg(village, "center"), failure == null ? "commit complete" : failure);
                if (failure == null) {
                    state.awaitingValidation = plan;
                    // Validation is deferred 40 ticks so block updates triggered by the commit
                    // have run first.
                    state.validationTick = now + 40L;
                } else if (failure.startsWith("entity intersects construction change")
                        || "world changed after planning".equals(failure)) {
                    // Transient conflict: keep the stage and replan on a later pass.
                    invokeCompatible(manager, "progress", village, buildingStage, 0);
                    invokeCompatible(manager, "forgetUnstarted", village);
                } else {
                    // Any other commit failure is reported to the manager, which decides what
                    // happens to the stage.
                    invokeCompatible(manager, "fail", village, failure);
                }
                // Every commit outcome clears the pending job and stuck tracking, so the next
                // phase starts fresh.
                state.pending = null;
                state.lastWorkerPos = null;
                state.stuck = 0;
                state.nextAttemptTick = now + 200L;
                return;
            }

            // Re-issue navigation at most once every 20 ticks.
            if (now >= state.nextGuidanceTick) {
                // Guidance runs at 0.66 speed; the result only says whether the navigator accepted
                // the path, not whether the citizen moved.
                boolean accepted = moveCitizen(worker, target, 0.66D);
                Object currentPos = invokeNoArg(worker, "blockPosition");
                // The comparison is with the position saved on the previous guidance pass, 20
                // ticks earlier, so standing still for a whole interval counts as stuck.
                if (samePos(currentPos, state.lastWorkerPos))
                    state.stuck++;
                else
                    state.stuck = 0;
                state.lastWorkerPos = immutable(currentPos);
                state.nextGuidanceTick = now + 20L;

                if (accepted) {
                    // Zero means nothing has been logged yet; afterwards guidance messages appear
                    // at most every 100 ticks.
                    if (state.lastGuidanceLog == 0L || now - state.lastGuidanceLog >= 100L) {
                        state.lastGuidanceLog = now;
                        log("Guiding MineColonies citizen {} at {} toward Living Villages work site {}",
                                state.workerUuid, currentPos, target);
                    }
                } else {
                    // A refused path counts as two extra stuck steps so unreachable targets are
                    // dropped sooner than slow walkers.
                    state.stuck += 2;
                }
                if (state.stuck >= MAX_STUCK) {
                    // Drop only this unreachable site and worker, then replan.
                    log("MineColonies citizen {} cannot reach prepared site {} for village {}; abandoning that site and replanning",
                            state.workerUuid, target, invokeNoArg(village, "center"));
                    invokeCompatible(manager, "forgetUnstarted", village);
                    state.pending = null;
                    state.workerUuid = null;
                    state.lastWorkerPos = null;
                    state.stuck = 0;
                    // After abandoning, replanning waits only 40 ticks instead of 200 because no
                    // construction was attempted.
                    state.nextAttemptTick = now + 40L;
                }
            }
            return;
        }

        if (now < state.nextAttemptTick)
            return;
        int stage = intValue(invokeNoArg(village, "stage"));
        Prepared prepared;
        AutonomyProtectionScope.beginMineColoniesPlanning();
        try {
            // Candidate planning runs inside the same planning scope as commit, closed in finally.
            prepared = findPreparedCitizenPlan(level, manager, village, citizens, state);
        } finally {
            AutonomyProtectionScope.endMineColoniesPlanning();
        }
        if (prepared == null) {
            // The search message is throttled to once per 200 ticks; lastPlanFailure shows why the
            // latest candidate was rejected.
            if (state.nextSearchLog == 0L || now >= state.nextSearchLog) {
                state.nextSearchLog = now + 200L;
                log("MineColonies-citizen village at {} is searching resident-near sites (stage={}, residents={}, last rejection={})",
                        invokeNoArg(village, "center"), stage, citizens.size(), state.lastPlanFailure == null ? "none" : state.lastPlanFailure);
            }
            // Each attempt tests one slot and scans happen every 20 ticks, so a full 56-slot sweep
            // takes at least 56 * 20 = 1120 ticks.
            state.nextAttemptTick = now + 20L;
            return;
        }
        Object plan = prepared.plan;
        Object transaction = prepared.txn;
        state.pending = transaction;
        state.workerUuid = null;
        state.lastWorkerPos = null;
        state.stuck = 0;
        // Setting the guidance time to now makes the next pass issue navigation at once.
        state.nextGuidanceTick = now;
        state.nextAttemptTick = now + 20L;
        // The change count is the size of the transaction's desired map, or 0 when it cannot be
        // read.
        long changeCount = desiredChangeCount(transaction);
        log("MineColonies-citizen village at {} prepared {} at {} with {} construction blocks and is waiting for one of its {} citizens",
                invokeNoArg(village, "center"), invokeNoArg(plan, "name"), prepared.site, changeCount, citizens.size());
    }

    private static Prepared findPreparedCitizenPlan(Object level, Object manager, Object village, List<Object> citizens, State state)
            throws Exception {
        // When no citizen has a position, the village center stands in as the anchor for site
        // offsets and elevation checks.
        Object residentAnchor = residentAnchor(citizens);
        if (residentAnchor == null)
            residentAnchor = invokeNoArg(village, "center");
        if (residentAnchor == null)
            return null;
        int stage = intValue(invokeNoArg(village, "stage"));
        Object villageCenter = invokeNoArg(village, "center");
        if (villageCenter == null)
            villageCenter = residentAnchor;
        // The building style is detected at the resident anchor, not at the candidate site.
        Object style = invokeStatic("dev.calbero.villages.VillageStyle", "detect", level, residentAnchor);
        Collection<?> reserved = Collections.emptyList();
        try {
            Object value = invokeCompatible(manager, "reservedSites", village);
            if (value instanceof Collection<?> c)
                reserved = c;
        } catch (Throwable ignored) {
            // Without reserved sites the candidate is not checked for overlap.
        }
        int anchorX = coord(residentAnchor, "getX");
        int anchorY = coord(residentAnchor, "getY");
        int anchorZ = coord(residentAnchor, "getZ");
        String firstFailure = null;
        // One candidate slot per pass; the cursor walks the rings and eight directions over time.
        for (int step = 0; step < 1; step++) {
            // floorMod keeps the slot in 0..55 even after the int cursor wraps negative; cursor 13
            // gives ring index 1 (24 blocks) and direction 5.
            int slot = Math.floorMod(state.siteCursor++, CANDIDATE_RINGS.length * 8);
            int ring = CANDIDATE_RINGS[slot / 8];
            int direction = slot % 8;
            // Directions map to offsets as 0:(+r,0), 1:(+r,+r), 2:(0,+r), 3:(-r,+r), 4:(-r,0),
            // 5:(-r,-r), 6:(0,-r), 7:(+r,-r); direction 5 with ring 24 gives dx = -24, dz = -24.
            int dx = direction == 0 || direction == 1 || direction == 7 ? ring : direction == 3 || direction == 4 || direction == 5 ? -ring : 0;
            int dz = direction == 1 || direction == 2 || direction == 3 ? ring : direction == 5 || direction == 6 || direction == 7 ? -ring : 0;
            int x = anchorX + dx;
            int z = anchorZ + dz;
            // A candidate whose natural surface differs from the anchor's Y by more than 24 blocks
            // is rejected before costlier checks.
            int groundY = intValue(invokeStatic("dev.calbero.villages.VillageBlueprints", "naturalSurfaceY", level, x, z));
            if (Math.abs(groundY - anchorY) > 24) {
                firstFailure = "candidate surface is more than 24 blocks from resident elevation";
                continue;
            }
            // The spread check samples a 3x3 grid around the column; an exception there yields
            // Integer.MAX_VALUE, which always fails this test.
            if (surfaceSpread(level, x, z) > 10) {
                firstFailure = "local terrain spread exceeds 10 blocks";
                continue;
            }
            Object candidate = newBlockPos(x, groundY, z);
            // Candidates closer than 14 blocks horizontally to any reserved site are skipped;
            // exactly 14 blocks away is allowed.
            if (nearReserved(candidate, reserved, 14D * 14D)) {
                firstFailure = "candidate overlaps a reserved Living Villages site";
                continue;
            }
            Object plan;
            try {
                // Blueprint creation gets the village center, the current stage, the candidate, an
                // empty list, the detected style and the group size.
                plan = invokeStatic(
                        "dev.calbero.villages.VillageBlueprints",
                        "create",
                        level,
                        villageCenter,
                        stage,
                        candidate,
                        List.of(),
                        style,
                        citizens.size()
                );
            } catch (Throwable t) {
                // Reflection wraps the real error in InvocationTargetException, so the cause is
                // unwrapped to report the underlying exception type and message.
                Throwable cause = rootCause(t);
                firstFailure = "blueprint creation failed: " + cause.getClass().getSimpleName() + ": " + cause.getMessage();
                continue;
            }
            if (plan == null) {
                // A null plan gets its rejection text from CatalogPriority, which also receives
                // the state and candidate.
                firstFailure = CatalogPriority.nullPlanFailure(level, state, candidate);
                continue;
            }
            Object txn;
            try {
                txn = invokeStatic("dev.calbero.villages.SafeConstruction", "prepare", level, plan);
            } catch (Throwable t) {
                Throwable cause = rootCause(t);
                firstFailure = "construction preparation failed: " + cause.getClass().getSimpleName() + ": " + cause.getMessage();
                continue;
            }
            // Only a non-null transaction whose valid() returns true ends the search; the site is
            // then stored in the village's sites map under the current stage.
            if (txn != null && boolValue(invokeNoArg(txn, "valid"))) {
                try {
                    Object sites = readField(village, "sites");
                    // The put is unchecked and replaces any site already stored for this stage;
                    // failures here are ignored so the prepared job still proceeds.
                    if (sites instanceof Map<?, ?> map)
                        ((Map<Integer, Object>) map).put(stage, immutable(candidate));
                    try {
                        invokeNoArg(manager, "setDirty");
                    } catch (Throwable ignored) {
                    }
                } catch (Throwable ignored) {
                }
                state.lastPlanFailure = null;
                return new Prepared(plan, txn, immutable(candidate));
            }
            // An invalid transaction's own failure field becomes the rejection reason.
            firstFailure = txn == null ? "prepare returned null" : String.valueOf(readField(txn, "failure"));
        }
        // The reason is kept for the throttled search log, even when it is null.
        state.lastPlanFailure = firstFailure;
        return null;
    }

    private static int surfaceSpread(Object level, int x, int z) {
        int minimum = Integer.MAX_VALUE;
        int maximum = Integer.MIN_VALUE;
        try {
            // Samples are the center, four points 4 blocks along the axes and four diagonal
            // corners; heights 64 to 71 give a spread of 7, which passes.
            for (int[] sample : new int[][]{{0, 0}, {-4, 0}, {4, 0}, {0, -4}, {0, 4}, {-4, -4}, {4, -4}, {-4, 4}, {4, 4}}) {
                int y = intValue(invokeStatic("dev.calbero.villages.VillageBlueprints", "naturalSurfaceY", level, x + sample[0], z + sample[1]));
                minimum = Math.min(minimum, y);
                maximum = Math.max(maximum, y);
            }
        } catch (Throwable ignored) {
            return Integer.MAX_VALUE;
        }
        return maximum - minimum;
    }

    /**
     * A null candidate or null collection counts as no overlap, and sites whose coordinates cannot
     * be read are skipped.
     */
    private static boolean nearReserved(Object candidate, Collection<?> reserved, double radiusSquared) {
        if (candidate == null || reserved == null)
            return false;
        for (Object site : reserved) {
            if (site == null)
                continue;
            try {
                if (horizontalDistanceSqr(candidate, site) < radiusSquared)
                    return true;
            } catch (Throwable ignored) {
            }
        }
        return false;
    }

    /**
     * Carries the plan, its prepared transaction and the chosen site from planning back to
     * runGroup.
     */
    private static final class Prepared {
        final Object plan;
        final Object txn;
        final Object site;

        Prepared(Object plan, Object txn, Object site) {
            this.plan = plan;
            this.txn = txn;
            this.site = site;
        }
    }

    /**
     * The target stands 2 blocks outside the footprint's minimum X and Z corner, raised 3 blocks;
     * a minimum corner of (100, 64, 200) gives (98, 67, 198).
     */
    private static Object workTarget(Object plan, Object village) throws Exception {
        Object lot = invokeNoArg(plan, "footprint");
        if (lot == null)
            return invokeNoArg(village, "center");
        int x = intValue(invokeNoArg(lot, "minX")) - 2;
        int y = intValue(invokeNoArg(lot, "minY")) + 3;
        int z = intValue(invokeNoArg(lot, "minZ")) - 2;
        return newBlockPos(x, y, z);
    }

    private static long desiredChangeCount(Object transaction) {
        try {
            Object desired = readField(transaction, "desired");
            if (!(desired instanceof Map<?, ?> map))
                return 0L;
            return map.size();
        } catch (Throwable t) {
            return 0L;
        }
    }

    /**
     * Clears the pending job and worker but leaves nextAttemptTick untouched, so planning resumes
     * when the existing cooldown expires.
     */
    private static void abandon(Object manager, Object village, State state, String reason) {
        try {
            invokeCompatible(manager, "forgetUnstarted", village);
        } catch (Throwable ignored) {
        }
        state.pending = null;
        state.workerUuid = null;
        state.lastWorkerPos = null;
        state.stuck = 0;
        log("MineColonies-citizen village at {} abandoned prepared project: {}",
                safeInvoke(village, "center"), reason);
    }

    /**
     * Scans every entity in the level; entities whose isAlive cannot be read are treated as not
     * alive.
     */
    private static List<Object> collectAdultCitizens(Object level) throws Exception {
        List<Object> result = new ArrayList<>();
        Object value = invokeNoArg(level, "getAllEntities");
        if (!(value instanceof Iterable<?> entities))
            return result;
        for (Object entity : entities) {
            if (entity == null || !isMineColoniesCitizen(entity) || !boolValue(safeInvoke(entity, "isAlive")))
                continue;
            // Citizen data is read through getCitizenData first, then getCivilianData.
            Object data = safeInvoke(entity, "getCitizenData");
            if (data == null)
                data = safeInvoke(entity, "getCivilianData");
            // Citizens without data are skipped, as are children.
            if (data == null || boolValue(safeInvoke(data, "isChild")))
                continue;
            result.add(entity);
        }
        return result;
    }

    /**
     * Walking the superclass chain by class name accepts subclasses without loading the
     * MineColonies class directly.
     */
    private static boolean isMineColoniesCitizen(Object entity) {
        for (Class<?> type = entity.getClass(); type != null; type = type.getSuperclass()) {
            if ("com.minecolonies.core.entity.citizen.EntityCitizen".equals(type.getName()))
                return true;
        }
        return false;
    }

    /**
     * Reports whether a living vanilla villager stands within the resident radius of the center.
     */
    private static boolean hasVanillaVillagerNear(Object level, Object center) {
        // Any reflection failure during the scan yields false.
        try {
            Object value = invokeNoArg(level, "getAllEntities");
            if (!(value instanceof Iterable<?> entities))
                return false;
            for (Object entity : entities) {
                if (entity == null || !isVanillaVillager(entity) || !boolValue(safeInvoke(entity, "isAlive")))
                    continue;
                Object pos = safeInvoke(entity, "blockPosition");
                if (pos != null && horizontalDistanceSqr(pos, center) <= RESIDENT_RADIUS_SQR)
                    return true;
            }
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean isVanillaVillager(Object entity) {
        for (Class<?> type = entity.getClass(); type != null; type = type.getSuperclass()) {
            if ("net.minecraft.world.entity.npc.Villager".equals(type.getName()))
                return true;
        }
        return false;
    }

    /**
     * Breadth-first flood fill: each citizen taken from the queue pulls every still-ungrouped
     * citizen within the link radius into its group. Citizens at x = 0, 100 and 200 form one group
     * because each neighbouring pair is within 112 blocks.
     */
    private static List<List<Object>> connectedGroups(List<Object> citizens) throws Exception {
        ArrayDeque<Object> pending = new ArrayDeque<>(citizens);
        List<List<Object>> groups = new ArrayList<>();
        while (!pending.isEmpty()) {
            ArrayDeque<Object> queue = new ArrayDeque<>();
            List<Object> group = new ArrayList<>();
            queue.add(pending.removeFirst());
            while (!queue.isEmpty()) {
                Object current = queue.removeFirst();
                group.add(current);
                Object currentPos = invokeNoArg(current, "blockPosition");
                List<Object> linked = new ArrayList<>();
                for (Object other : pending) {
                    Object otherPos = invokeNoArg(other, "blockPosition");
                    // A missing position throws here and the whole tick aborts into the
                    // rate-limited error log.
                    if (horizontalDistanceSqr(currentPos, otherPos) <= LINK_RADIUS_SQR)
                        linked.add(other);
                }
                pending.removeAll(linked);
                queue.addAll(linked);
            }
            groups.add(List.copyOf(group));
        }
        // Largest groups come first so that when groups share a village, the biggest one drives
        // it.
        groups.sort((a, b) -> Integer.compare(b.size(), a.size()));
        return groups;
    }

    /**
     * Picks the member position nearest the horizontal centroid and median height, weighting
     * vertical distance by 4 so the anchor stays at the group's usual floor level.
     */
    private static Object residentAnchor(List<Object> citizens) throws Exception {
        if (citizens.isEmpty())
            return null;
        double averageX = 0D;
        double averageZ = 0D;
        List<Integer> ys = new ArrayList<>();
        List<Object> positions = new ArrayList<>();
        for (Object citizen : citizens) {
            Object pos = invokeNoArg(citizen, "blockPosition");
            if (pos == null)
                continue;
            positions.add(pos);
            averageX += coord(pos, "getX");
            averageZ += coord(pos, "getZ");
            ys.add(coord(pos, "getY"));
        }
        if (positions.isEmpty())
            return null;
        Collections.sort(ys);
        averageX /= positions.size();
        averageZ /= positions.size();
        // For an even count the upper median is used; heights 60, 62, 70, 90 give index 2, which
        // is 70.
        int medianY = ys.get(ys.size() / 2);
        Object best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Object pos : positions) {
            double dx = coord(pos, "getX") - averageX;
            double dz = coord(pos, "getZ") - averageZ;
            double dy = coord(pos, "getY") - medianY;
            double d = dx * dx + dz * dz + dy * dy * 4D;
            if (d < bestDistance) {
                bestDistance = d;
                best = pos;
            }
        }
        return best;
    }

    /**
     * Skips dead or sleeping citizens and returns the preferred worker as soon as it is found.
     * Otherwise it picks the nearest by 3D squared distance, and per-citizen errors are ignored.
     */
    private static Object selectWorker(List<Object> citizens, Object target, UUID preferred) {
        Object best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Object citizen : citizens) {
            try {
                if (!boolValue(safeInvoke(citizen, "isAlive")))
                    continue;
                Object data = safeInvoke(citizen, "getCitizenData");
                if (data != null && boolValue(safeInvoke(data, "isAsleep")))
                    continue;
                UUID uuid = uuid(citizen);
                if (preferred != null && preferred.equals(uuid))
                    return citizen;
                Object pos = safeInvoke(citizen, "blockPosition");
                if (pos == null)
                    continue;
                double distance = distanceSqr(pos, target);
                // Citizens with a job who are not idle get a penalty of 1,000,000, equal to 1000
                // blocks squared, so a busy citizen 10 blocks away (score 1,000,100) loses to a
                // free one up to 1000 blocks away.
                if ((data == null || safeInvoke(data, "getJob") == null || boolValue(safeInvoke(data, "isIdleAtJob"))) == false)
                    distance += 1_000_000D;
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = citizen;
                }
            } catch (Throwable ignored) {
            }
        }
        return best;
    }

    /**
     * Returns true when the navigator accepted the move; a result that is not a Boolean also
     * counts as accepted.
     */
    private static boolean moveCitizen(Object citizen, Object target, double speed) {
        try {
            Object navigation = invokeNoArg(citizen, "getNavigation");
            if (navigation == null)
                return false;
            // First try the navigator's walkTo.
            try {
                // Any failure of walkTo, including its absence, falls through to stop plus moveTo.
                Object walk = invokeCompatible(navigation, "walkTo", target, speed);
                return !(walk instanceof Boolean b) || b;
            } catch (Throwable ignored) {
                // Fall back to stop plus moveTo below.
            }
            try {
                invokeNoArg(navigation, "stop");
            } catch (Throwable ignored) {
            }
            // The +0.5 offsets aim at the center of the target block rather than its corner.
            double x = coord(target, "getX") + 0.5D;
            double y = coord(target, "getY");
            double z = coord(target, "getZ") + 0.5D;
            Object move = invokeCompatible(navigation, "moveTo", x, y, z, speed);
            return !(move instanceof Boolean b) || b;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * The census is logged at most once per 1200 ticks per dimension; the default 0 allows the
     * first log once game time is non-negative.
     */
    private static void maybeLogCensus(String dimension, int citizenCount, List<List<Object>> groups, long now) {
        if (now < NEXT_CENSUS_LOG.getOrDefault(dimension, 0L))
            return;
        NEXT_CENSUS_LOG.put(dimension, now + 1_200L);
        List<Integer> sizes = new ArrayList<>();
        for (List<Object> group : groups)
            sizes.add(group.size());
        log("MineColonies autonomy census in {}: controllable adult citizens={}, groups={} (all loaded citizen groups are handled automatically)",
                dimension, citizenCount, sizes);
    }

    private static final class State {
        boolean announced;
        /**
         * The prepared transaction waiting for a worker to arrive; non-null means runGroup is in
         * the guidance phase.
         */
        Object pending;
        /**
         * The plan committed and awaiting validation at validationTick; non-null takes priority
         * over everything else.
         */
        Object awaitingValidation;
        long validationTick;
        long nextAttemptTick;
        long nextGuidanceTick;
        long nextSearchLog;
        long lastGuidanceLog;
        UUID workerUuid;
        Object lastWorkerPos;
        int stuck;
        /**
         * Only advanced, never reset, so successive passes walk through all 56 ring and direction
         * slots.
         */
        int siteCursor;
        String lastPlanFailure;
    }

    /**
     * The dimension's location string keys NEXT_SCAN and NEXT_CENSUS_LOG and prefixes the colony
     * key.
     */
    private static String dimensionName(Object level) throws Exception {
        return String.valueOf(invokeNoArg(invokeNoArg(level, "dimension"), "location"));
    }

    private static Object newBlockPos(int x, int y, int z) throws Exception {
        Class<?> blockPosClass = Class.forName("net.minecraft.core.BlockPos");
        Constructor<?> ctor = blockPosClass.getConstructor(int.class, int.class, int.class);
        return ctor.newInstance(x, y, z);
    }

    private static UUID uuid(Object entity) {
        Object value = safeInvoke(entity, "getUUID");
        return value instanceof UUID id ? id : null;
    }

    private static boolean samePos(Object a, Object b) {
        return a == b || a != null && a.equals(b);
    }

    /**
     * Falls back to the original object when it has no usable immutable() method.
     */
    private static Object immutable(Object pos) {
        if (pos == null)
            return null;
        Object immutable = safeInvoke(pos, "immutable");
        return immutable == null ? pos : immutable;
    }

    private static int coord(Object pos, String method) throws Exception {
        return intValue(invokeNoArg(pos, method));
    }

    private static double horizontalDistanceSqr(Object a, Object b) throws Exception {
        double dx = coord(a, "getX") - coord(b, "getX");
        double dz = coord(a, "getZ") - coord(b, "getZ");
        return dx * dx + dz * dz;
    }

    private static double distanceSqr(Object a, Object b) throws Exception {
        double dx = coord(a, "getX") - coord(b, "getX");
        double dy = coord(a, "getY") - coord(b, "getY");
        double dz = coord(a, "getZ") - coord(b, "getZ");
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Null and non-numeric results become 0, so an unreadable stage is treated as stage 0.
     */
    private static int intValue(Object value) {
        return value instanceof Number n ? n.intValue() : 0;
    }

    private static boolean boolValue(Object value) {
        return value instanceof Boolean b && b;
    }

    /**
     * Turns any reflection failure, or a null target, into a null result for best-effort reads.
     */
    private static Object safeInvoke(Object target, String method) {
        if (target == null)
            return null;
        try {
            return invokeNoArg(target, method);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Searches declared fields up the superclass chain, so private fields of parent classes are
     * found too.
     */
    private static Object readField(Object target, String name) throws Exception {
        Class<?> type = target.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException ignored) {
                type = type.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static Object invokeNoArg(Object target, String method) throws Exception {
        Method selected = findMethod(target.getClass(), method);
        selected.setAccessible(true);
        return selected.invoke(target);
    }

    /**
     * Calls the first method found whose name and arity match and whose parameter types accept the
     * given arguments.
     */
    private static Object invokeCompatible(Object target, String method, Object... args) throws Exception {
        Method selected = findMethod(target.getClass(), method, args);
        selected.setAccessible(true);
        return selected.invoke(target, args);
    }

    private static Object invokeStatic(String className, String method, Object... args) throws Exception {
        Method selected = findMethod(Class.forName(className), method, args);
        selected.setAccessible(true);
        return selected.invoke(null, args);
    }

    private static Method findMethod(Class<?> type, String method) throws NoSuchMethodException {
        return findMethod(type, method, new Object[0]);
    }

    /**
     * Declared methods are searched first through the superclass chain, reaching non-public ones.
     * Public getMethods() follows, which adds interface methods.
     */
    private static Method findMethod(Class<?> type, String method, Object[] args) throws NoSuchMethodException {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (Method candidate : current.getDeclaredMethods()) {
                if (!candidate.getName().equals(method) || candidate.getParameterCount() != args.length)
                    continue;
                Class<?>[] params = candidate.getParameterTypes();
                boolean compatible = true;
                for (int i = 0; i < params.length; i++) {
                    if (!compatible(params[i], args[i])) {
                        compatible = false;
                        break;
                    }
                }
                if (compatible)
                    return candidate;
            }
        }
        for (Method candidate : type.getMethods()) {
            if (!candidate.getName().equals(method) || candidate.getParameterCount() != args.length)
                continue;
            Class<?>[] params = candidate.getParameterTypes();
            boolean compatible = true;
            for (int i = 0; i < params.length; i++) {
                if (!compatible(params[i], args[i])) {
                    compatible = false;
                    break;
                }
            }
            if (compatible)
                return candidate;
        }
        throw new NoSuchMethodException(type.getName() + "." + method + "/" + args.length);
    }

    /**
     * A null argument fits any reference parameter. A boxed value fits only its own primitive
     * type, so an Integer will not match a long parameter and callers must pass exact wrapper
     * types.
     */
    private static boolean compatible(Class<?> type, Object value) {
        if (value == null)
            return !type.isPrimitive();
        if (type.isAssignableFrom(value.getClass()))
            return true;
        if (!type.isPrimitive())
            return false;
        return type == int.class && value instanceof Integer
                || type == long.class && value instanceof Long
                || type == boolean.class && value instanceof Boolean
                || type == double.class && value instanceof Double
                || type == float.class && value instanceof Float
                || type == short.class && value instanceof Short
                || type == byte.class && value instanceof Byte
                || type == char.class && value instanceof Character;
    }


    private static Throwable rootCause(Throwable throwable) {
        Throwable current = throwable;
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        // The identity set stops the walk if a cause chain loops back on itself.
        while (current != null && seen.add(current)) {
            Throwable next = null;
            if (current instanceof InvocationTargetException ite) {
                next = ite.getTargetException();
            }
            if (next == null)
                next = current.getCause();
            if (next == null || next == current)
                return current;
            current = next;
        }
        return current == null ? throwable : current;
    }

    /**
     * The single timestamp is shared by all dimensions, so one error log per 1200 ticks is the
     * limit across the whole server.
     */
    private static void rateLimitedError(String message, Throwable throwable, long now) {
        if (now < lastErrorLog + 1_200L)
            return;
        lastErrorLog = now;
        Throwable cause = rootCause(throwable);
        System.err.println("[Living Villages] " + message + ": "
                + cause.getClass().getSimpleName() + ": " + cause.getMessage());
        cause.printStackTrace(System.err);
    }

    /**
     * Logs through the LivingVillages LOGGER using its info(String, Object...) method, found by
     * reflection.
     */
    private static void log(String format, Object... args) {
        try {
            Class<?> owner = Class.forName("dev.calbero.villages.LivingVillages");
            Field field = owner.getDeclaredField("LOGGER");
            field.setAccessible(true);
            Object logger = field.get(null);
            Method info = logger.getClass().getMethod("info", String.class, Object[].class);
            info.invoke(logger, format, args);
        } catch (Throwable t) {
            String message = format;
            for (Object arg : args)
                message = message.replaceFirst("\\{\\}", Matcher.quoteReplacement(String.valueOf(arg)));
            System.out.println("[Living Villages] " + message);
        }
    }
}
