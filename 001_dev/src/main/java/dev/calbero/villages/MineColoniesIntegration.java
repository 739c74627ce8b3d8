/*
 * Discovers Structurize structure-pack blueprints on each server, converts the ones that fit into
 * block-step templates tagged with village project types, and offers them in place of native
 * village build plans. On every 20th tick, tick collects an asynchronous directory walk into a
 * deduplicated queue and loads one blueprint at a time through a future, and analyze filters and
 * converts it. maybeReplacePlan ranks the templates for the requested project and keeps a
 * resumable Selection per dimension, need, site, route and style. advanceSelection moves that
 * Selection forward by one bounded increment per call, and on failure moves on to the next
 * entrance, rotation or template. All per-server state lives in STATES and is dropped by stop,
 * which also cancels pending futures.
 */
package dev.calbero.villages;

import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.neoforged.fml.ModList;

/** Optional MineColonies catalog consumer. It discovers structure pack blueprints, converts suitable ones into
 * templates, and uses them in place of native village plans when a safe placement and route are found. */
public final class MineColoniesIntegration {

    /**
     * MAX_DISCOVERED caps how many blueprint entries one discovery pass collects across all packs.
     * MAX_SELECTION_CALLS caps how many times a single selection can be advanced before it gives
     * up.
     */
    private static final int TRANSFORM_WORK = 2048, MAX_TEMPLATES = 96, MAX_DISCOVERED = 1024, MAX_SELECTION_CALLS = 120;
    /**
     * Weak keys mean a server that is no longer referenced elsewhere does not keep its state
     * alive, and stop also removes it explicitly. The asynchronous discovery task only fills its
     * own list and never touches this map or a State.
     */
    private static final Map<MinecraftServer, State> STATES = new WeakHashMap<>();

    private MineColoniesIntegration() {
    }

    static String diagnostics(MinecraftServer server) {
        // In this summary, discovered is the number of distinct pack:path entries ever seen, and
        // accepted is the number of converted templates.
        var s = STATES.get(server);
        return s == null ? "not initialized" : "failed=" + s.failed + ", discovered=" + s.seen.size()
                + ", accepted=" + s.templates.size() + ", queued=" + s.queue.size()
                + ", selections=" + s.selections.size();
    }

    static String selectionDiagnostics(MinecraftServer server) {
        var state = STATES.get(server);
        if (state == null || state.selections.isEmpty()) {
            return "selection-progress=none";
        }
        // Selections are listed in insertion order. Because of the post-increment test, entries 0
        // to 7 are printed, and a ninth entry adds "..." instead.
        var out = new StringJoiner(" | ", "selection-progress=[", "]");
        var count = 0;
        for (var entry : state.selections.entrySet()) {
            if (count++ >= 8) {
                out.add("...");
                break;
            }
            var key = entry.getKey();
            var selection = entry.getValue();
            // "exhausted" appears once templateIndex has moved past the last candidate, which is
            // when nextRotation ends the selection.
            var current = selection.templateIndex < selection.templates.size()
                    ? selection.templates.get(selection.templateIndex).path : "exhausted";
            // Pipes are turned into slashes so that issue text cannot be mistaken for the " | "
            // separator between entries, and the text is cut to 160 characters.
            var issue = selection.lastIssue == null ? "none" : selection.lastIssue.replace('|', '/');
            if (issue.length() > 160) {
                issue = issue.substring(0, 160);
            }
            out.add(key.need + "@" + key.site + "{template=" + selection.templateIndex + "/" + selection.templates.size()
                    + ":" + current + ", rotation=" + selection.rotationIndex + ", step=" + selection.stepIndex
                    + ", entrances=" + selection.entranceIndex + "/" + selection.entrances.size()
                    + ", prepared=" + selection.prepared + ", done=" + selection.done
                    + ", calls=" + selection.calls + ", issue=" + issue + "}");
        }
        return out.toString();
    }

    /** True only after catalog discovery ran without reflection failure and found at least one blueprint. */
    static boolean catalogHealthy(MinecraftServer server) {
        var s = STATES.get(server);
        return s != null && !s.failed && !s.seen.isEmpty();
    }

    /** Number of converted MineColonies templates accepted from the discovered catalog. */
    static int accepted(MinecraftServer server) {
        var s = STATES.get(server);
        return s == null ? 0 : s.templates.size();
    }

    static boolean selectionPending(MinecraftServer server) {
        var s = STATES.get(server);
        // A selection counts as pending only while it is unfinished and was requested within the
        // last 40 ticks. For example, one touched at tick 1000 is pending at tick 1040 but not at
        // tick 1041, so abandoned selections stop counting.
        var now = server.getTickCount();
        return s != null && s.selections.values().stream()
                .anyMatch(select -> !select.done && now - select.touched <= 40);
    }

    public static void stop(MinecraftServer server) {
        // cancel(false) does not interrupt a directory walk that is already running. Its result is
        // simply never read, because the state has been removed from the map.
        var state = STATES.remove(server);
        if (state != null) {
            if (state.discovery != null) {
                state.discovery.cancel(false);
            }
            if (state.loading != null) {
                state.loading.cancel(false);
            }
        }
    }

    public static void tick(Object server) {
        // Work runs only on ticks divisible by 20, and only when both mods are loaded. Any
        // argument that is not a MinecraftServer is ignored.
        if (!(server instanceof MinecraftServer s) || s.getTickCount() % 20 != 0
                || !ModList.get().isLoaded("minecolonies") || !ModList.get().isLoaded("structurize")) {
            return;
        }
        // The state is created on the first eligible tick. The failed flag is permanent, so after
        // a failure nothing runs again until stop removes the state.
        var state = STATES.computeIfAbsent(s, ignored -> new State());
        if (state.failed) {
            return;
        }
        try {
            // Resolving the class first means a missing Structurize class throws here and is
            // caught below, which disables the integration.
            var packsClass = Class.forName("com.ldtteam.structurize.storage.StructurePacks");
            if (state.discovery != null && state.discovery.isDone()) {
                // join is reached only after isDone, so it does not block. The seen set is keyed
                // by "pack:path", so each refresh enqueues only blueprints that were not
                // discovered before.
                for (var entry : state.discovery.join()) {
                    if (state.seen.add(entry.pack + ":" + entry.path)) {
                        CatalogPriority.enqueue(state.queue, entry);
                    }
                }
                state.discovery = null;
            }
            if (state.loading != null && state.loading.isDone()) {
                // If the load completed exceptionally, join throws CompletionException, which is a
                // RuntimeException, and the catch below marks the state as failed.
                var blueprint = state.loading.join();
                state.loading = null;
                if (blueprint != null && state.templates.size() < 256) {
                    // state.current is the entry that was dequeued when this load started, so it
                    // names the template's source pack and path.
                    var template = analyze(blueprint, state.current);
                    if (template != null) {
                        state.templates.add(template);
                    }
                }
            }
            // refresh starts at 0, so the first eligible tick runs discovery. After that a new
            // pass starts at most every 12,000 ticks, or after 200 ticks when no enabled pack was
            // found.
            if (state.discovery == null && s.getTickCount() >= state.refresh) {
                state.refresh = s.getTickCount() + 12_000;
                var packs = new LinkedHashMap<String, java.nio.file.Path>();
                if (packsClass.getMethod("getPackMetas").invoke(null) instanceof java.util.Collection<?> metas) {
                    for (var meta : metas) {
                        // Boolean.TRUE.equals treats a null isDisabled result as enabled. A later
                        // meta with the same name replaces the earlier path in this map.
                        if (!Boolean.TRUE.equals(call(meta, "isDisabled"))) {
                            packs.put((String) call(meta, "getName"), (java.nio.file.Path) call(meta, "getPath"));
                        }
                    }
                }
                if (packs.isEmpty()) {
                    state.refresh = s.getTickCount() + 200;
                }
                // The walk runs off the calling thread and reads only the packs map built above.
                state.discovery = CompletableFuture.supplyAsync(() -> {
                    var found = new ArrayList<Entry>();
                    for (var pack : packs.entrySet()) {
                        try (var stream = Files.walk(pack.getValue(), 12)) {
                            // Within a pack, files are sorted by priority and then by path text.
                            // Each pack adds at most 128 entries and never more than the remaining
                            // room under MAX_DISCOVERED. For example, after 1000 entries the next
                            // pack can add at most 24.
                            stream.filter(path -> path.toString().endsWith(".blueprint"))
                                    .sorted(Comparator.<java.nio.file.Path>comparingInt(MineColoniesIntegration::discoveryPriority)
                                            .thenComparing(java.nio.file.Path::toString))
                                    .limit(Math.min(128, MAX_DISCOVERED - found.size()))
                                    .forEach(path -> found.add(new Entry(pack.getKey(), pack.getValue()
                                            .relativize(path).toString().replace('\\', '/'))));
                        } catch (Exception error) {
                            // A pack that fails to enumerate is logged and skipped, and the walk
                            // continues with the next pack.
                            LivingVillages.LOGGER.debug("BLUEPRINT: Pack enumeration failed: {}", pack.getKey(), error);
                        }
                        if (found.size() >= MAX_DISCOVERED) {
                            break;
                        }
                    }
                    // A final sort across all packs puts residence-like names first, then orders
                    // by pack and path. This makes the result order independent of the order in
                    // which packs were walked.
                    found.sort(Comparator.comparingInt((Entry entry) -> discoveryPriority(entry.path))
                            .thenComparing(Entry::pack).thenComparing(Entry::path));
                    return found;
                });
            }
            // Only one load is in flight at a time, and loading stops once 256 templates have been
            // accepted.
            if (state.loading == null && !state.queue.isEmpty() && state.templates.size() < 256) {
                state.current = state.queue.removeFirst();
                // A return value that is not a CompletableFuture raises ClassCastException, which
                // disables the integration through the catch below.
                state.loading = (CompletableFuture<?>) packsClass.getMethod("getBlueprintFuture",
                        String.class, String.class, net.minecraft.core.HolderLookup.Provider.class)
                        .invoke(null, state.current.pack, state.current.path, s.registryAccess());
            }
        } catch (ReflectiveOperationException | LinkageError | RuntimeException error) {
            // Any reflection, linkage or runtime error here disables the integration for this
            // server until stop is called.
            state.failed = true;
            LivingVillages.LOGGER.warn("Optional MineColonies integration disabled safely: {}", error.toString());
        }
    }

    /**
     * Returns null to reject a blueprint. To pass, it must have no missing mods, a size of 3 to 25
     * on x and z and 3 to 24 on y, a volume of at most 8192, a primary offset inside its box, and
     * no entities. For example, a 20×21×20 blueprint fits every axis limit, but its volume of 8400
     * rejects it.
     */
    private static Template analyze(Object blueprint, Entry source) throws ReflectiveOperationException {
        var missing = call(blueprint, "getMissingMods");
        if (missing instanceof String[] mods && mods.length > 0) {
            return null;
        }
        var x = ((Number) call(blueprint, "getSizeX")).intValue();
        var y = ((Number) call(blueprint, "getSizeY")).intValue();
        var z = ((Number) call(blueprint, "getSizeZ")).intValue();
        if (x < 3 || z < 3 || x > 25 || z > 25 || y < 3 || y > 24 || (long) x * y * z > 8192) {
            return null;
        }
        var offset = (BlockPos) call(blueprint, "getPrimaryBlockOffset");
        if (offset == null || offset.getX() < 0 || offset.getX() >= x || offset.getY() < 0
                || offset.getY() >= y || offset.getZ() < 0 || offset.getZ() >= z) {
            return null;
        }
        var entities = call(blueprint, "getEntities");
        if (entities instanceof Object[] values && values.length > 0) {
            return null;
        }
        // An air step is emitted first for every cell of the box, relative to the primary offset.
        // Each later block step for the same position therefore comes after the step that clears
        // it, so a template holds one step per cell plus one per blueprint block.
        var steps = new ArrayList<BuildPlan.Step>();
        for (var px = 0; px < x; px++) {
            for (var py = 0; py < y; py++) {
                for (var pz = 0; pz < z; pz++) {
                    steps.add(new BuildPlan.Step(new BlockPos(px, py, pz).subtract(offset),
                            Blocks.AIR.defaultBlockState(), BuildPlan.ReplaceMode.NATURAL_GROUND));
                }
            }
        }
        var hasEntry = false;
        var hasBed = false;
        var hasStorage = false;
        var hasWork = false;
        var hasFarmland = false;
        var hasComposter = false;
        var hasLectern = false;
        for (var info : (java.util.List<?>) call(blueprint, "getBlockInfoAsList")) {
            var pos = (BlockPos) call(info, "getPos");
            var state = (BlockState) call(info, "getState");
            var key = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
            // Hut blocks become air but continue through the remaining checks. Substitution blocks
            // and structure void pass the forbidden-output test here and are resolved against the
            // world in advanceSelection.
            if (key.startsWith("minecolonies:") && key.contains("blockhut")) {
                state = Blocks.AIR.defaultBlockState();
            } else if (SafeConstruction.forbiddenOutput(state)
                    && !key.equals("structurize:blocksubstitution")
                    && !key.equals("structurize:blocksolidsubstitution")
                    && !state.is(Blocks.STRUCTURE_VOID)) {
                return null;
            }
            var hasData = Boolean.TRUE.equals(call(info, "hasTileEntityData"));
            // Block-entity data is accepted only for the minecolonies and domum_ornamentum
            // namespaces, beds, chests, barrels, furnaces and lecterns. Any other block carrying
            // data rejects the whole blueprint.
            if (hasData && !key.startsWith("minecolonies:") && !key.startsWith("domum_ornamentum:") && !(state.getBlock() instanceof net.minecraft.world.level.block.BedBlock)
                    && !(state.getBlock() instanceof net.minecraft.world.level.block.ChestBlock)
                    && !state.is(Blocks.BARREL) && !(state.getBlock() instanceof net.minecraft.world.level.block.AbstractFurnaceBlock)
                    && !state.is(Blocks.LECTERN)) {
                return null;
            }
            // A block entity outside the minecraft and domum_ornamentum namespaces rejects the
            // blueprint, even if it passed the data check above.
            if (!key.startsWith("minecraft:") && !key.startsWith("domum_ornamentum:")
                    && state.hasBlockEntity()) {
                return null;
            }
            var relative = pos.subtract(offset);
            CompoundTag data = null;
            // The tag is copied, so removing keys does not change the blueprint's own data. The
            // listed keys are stripped from the copy before it is stored in the step.
            if (state.hasBlockEntity() && call(info, "getTileEntityData") instanceof CompoundTag blockData) {
                data = blockData.copy();
                for (var secret : List.of("id", "x", "y", "z", "Items", "LootTable", "LootTableSeed", "Owner", "Command")) {
                    data.remove(secret);
                }
            }
            steps.add(new BuildPlan.Step(relative, state, BuildPlan.ReplaceMode.NATURAL_GROUND, data));
            // Only lower door halves count as an entry, matching the entrance search in
            // advanceSelection and entranceDistance.
            hasEntry |= state.getBlock() instanceof DoorBlock
                    && state.getValue(DoorBlock.HALF) == net.minecraft.world.level.block.state.properties.DoubleBlockHalf.LOWER;
            hasBed |= state.getBlock() instanceof net.minecraft.world.level.block.BedBlock;
            hasStorage |= state.getBlock() instanceof net.minecraft.world.level.block.ChestBlock
                    || state.is(Blocks.BARREL);
            hasFarmland |= state.is(Blocks.FARMLAND);
            hasComposter |= state.is(Blocks.COMPOSTER);
            // A brewing stand counts toward CHURCH in the same way as a lectern.
            hasLectern |= state.is(Blocks.LECTERN) || state.is(Blocks.BREWING_STAND);
            hasWork |= state.is(Blocks.SMITHING_TABLE) || state.is(Blocks.STONECUTTER)
                    || state.is(Blocks.BLAST_FURNACE) || state.is(Blocks.FLETCHING_TABLE) || state.is(Blocks.LOOM);
        }
        // One template can serve several project types. FARM requires both farmland and a
        // composter, and a template without a lower door half or without any type is rejected.
        var functions = EnumSet.noneOf(VillageProjectType.class);
        if (hasBed) {
            functions.add(VillageProjectType.COTTAGE);
        }
        if (hasStorage) {
            functions.add(VillageProjectType.WAREHOUSE);
            functions.add(VillageProjectType.MARKET);
        }
        if (hasWork) {
            functions.add(VillageProjectType.WORKSHOP);
        }
        if (hasFarmland && hasComposter) {
            functions.add(VillageProjectType.FARM);
        }
        if (hasLectern) {
            functions.add(VillageProjectType.CHURCH);
        }
        if (!hasEntry || functions.isEmpty()) {
            return null;
        }
        LivingVillages.LOGGER.debug("BLUEPRINT: Candidate MineColonies blueprint: {} / {} ({})", source.pack, source.path, functions);
        return new Template(source.pack, source.path, List.copyOf(steps), functions);
    }

    public static Object maybeReplacePlan(Object original, Object rawLevel, Object rawVillageOrigin, int stage, Object rawCenter, Object rawRoad, Object rawStyle, int size) {
        // This reset runs before every early return below.
        SchematicUpgradePolicy.reset();
        if (!(original instanceof BuildPlan plan) || !(rawLevel instanceof ServerLevel level)
                || !(rawCenter instanceof BlockPos requestedCenter) || !(rawStyle instanceof VillageStyle style) || stage == 0) {
            return original;
        }
        var state = STATES.get(level.getServer());
        if (state == null || state.failed || state.templates.isEmpty()) {
            return CatalogGate.unavailable(state, original);
        }
        VillageProjectType need;
        BlockPos center;
        try {
            // The project type is the plan name up to its first '-', upper-cased, so "cottage-2"
            // gives COTTAGE. An unknown prefix makes valueOf throw IllegalArgumentException, and
            // the native plan is returned.
            need = VillageProjectType.valueOf(plan.name().substring(0, plan.name().indexOf('-')).toUpperCase(Locale.ROOT));
            center = (BlockPos) SchematicUpgradePolicy.resolveSite(level, rawVillageOrigin, stage, need, requestedCenter, size);
        } catch (IllegalArgumentException ignored) {
            return original;
        }
        // With no planned route the only route point is the ground under the village's anchor, 5
        // blocks north of the centre and outside the meeting place (the fallback of
        // VillageSavedData.connectedAnchor); the route's first point is where road search starts.
        var route = plan.route().isEmpty() ? List.of(((BlockPos) rawVillageOrigin).north(5).below()) : plan.route();
        // A block entity at the site, or any protected context there, keeps the native plan.
        if (level.getBlockEntity(center) != null
                || SchematicUpgradePolicy.protectedContext(TerrainProtection.protectedAt(level, center))
                || ColonyBuildingIndex.protectedAt(level, center)) {
            return original;
        }
        var ordered = new ArrayList<Template>();
        // Candidates keep the order produced by SchematicPolicy.rank. Only those that serve the
        // requested type are kept, and at most 8 of them.
        for (var candidate : (List<Template>) SchematicPolicy.rank(state.templates, need, stage)) {
            if (!candidate.functions.contains(need)) continue;
            if (ordered.size() >= 8) break;
            ordered.add(candidate);
        }
        if (ordered.isEmpty()) return CatalogPriority.noCandidates(state, original);
        // The key includes a copy of the route and the style, so a different route or style at the
        // same site starts a separate selection.
        var selectionKey = new SelectionKey(level.dimension().location().toString(), need,
                center.immutable(), List.copyOf(route), style);
        var selection = state.selections.get(selectionKey);
        // A new selection replaces the stored one in three cases: none exists; a finished failed
        // one was built against a different catalog size, since new templates may now fit; or a
        // finished success is requested in an upgrade context but is not an upgrade plan.
        if (selection == null || (selection.done && selection.result == null
                && selection.catalogSize != state.templates.size())
                // A same-site upgrade does not reuse the finished selection that first built the house.
                || (selection.done && selection.result != null && SchematicUpgradePolicy.isUpgradeContext()
                && !SchematicUpgradePolicy.isUpgradePlan(selection.result))) {
            // Once 64 selections exist, the earliest inserted one is evicted, following
            // LinkedHashMap insertion order.
            if (state.selections.size() >= 64) {
                state.selections.remove(state.selections.keySet().iterator().next());
            }
            selection = new Selection(state.templates.size(), ordered);
            state.selections.put(selectionKey, selection);
        }
        // touched is refreshed on every request, which is what selectionPending measures against.
        selection.touched = level.getServer().getTickCount();
        if (selection.done) {
            // A finished selection without a result defers to replanPlan with the original plan. A
            // successful one returns the same cached plan on every later call.
            return selection.result == null ? SchematicUpgradePolicy.replanPlan(original) : selection.result;
        }
        return SchematicUpgradePolicy.afterSelection(
                (BuildPlan) SelectionPump.pump(level, center, style, need, route, selection), level, rawVillageOrigin, stage);
    }
    /**
     * Returns null until a plan is accepted. Each call either transforms up to 512 steps, checks
     * the site and prepares the selection, or tries one entrance. For example, a 3000-step
     * template transforms over six calls, with the sixth also preparing, and route work begins on
     * the seventh.
     */
    private static BuildPlan advanceSelection(ServerLevel level, BlockPos center, VillageStyle style,
            VillageProjectType need, java.util.List<BlockPos> route, Selection selection) {
        // The post-increment lets calls 0 through 119 do work. The 121st call ends the selection
        // as failed, and a pending road search also spends this budget.
        if (selection.calls++ >= MAX_SELECTION_CALLS) {
            selection.lastIssue = "bounded selection budget exhausted";
            selection.done = true;
            return null;
        }
        if (selection.templateIndex >= selection.templates.size()) {
            selection.lastIssue = "all candidates exhausted";
            selection.done = true;
            return null;
        }
        var template = selection.templates.get(selection.templateIndex);
        // Road search starts one block above the first route point.
        var start = route.getFirst().above();
        // rotationIndex indexes the rotations ordered nearest-entrance first, after
        // SchematicUpgradePolicy.rotations has processed them. nextRotation wraps the index at
        // Rotation.values().length.
        var rotation = (Rotation) SchematicUpgradePolicy.rotations(orderedRotations(template, center, start)).get(selection.rotationIndex);
        if (!selection.prepared) {
            // stepIndex persists between calls, so transformation resumes where the previous call
            // stopped.
            var endStep = Math.min(template.steps.size(), selection.stepIndex + 512);
            while (selection.stepIndex < endStep) {
                var step = template.steps.get(selection.stepIndex);
                // The relative position is rotated about the primary offset and then shifted to
                // the site, so the primary block always lands on center.
                var pos = center.offset(step.pos().rotate(rotation));
                // Wood is adapted to the style before rotation, so adapt sees the blueprint's
                // original properties.
                var state = MineColoniesIntegration.adapt(step.state(), style).rotate(rotation);
                var key = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
                // Substitution blocks and structure void take the world's current state, so the
                // step rewrites that position unchanged.
                if (key.equals("structurize:blocksubstitution") || state.is(Blocks.STRUCTURE_VOID)) {
                    state = level.getBlockState(pos);
                } else if (key.equals("structurize:blocksolidsubstitution")) {
                    try {
                        state = (BlockState) Class.forName("com.ldtteam.structurize.util.BlockUtils")
                                .getMethod("getSubstitutionBlockAtWorld", net.minecraft.world.level.Level.class,
                                        BlockPos.class, java.util.function.Function.class)
                                .invoke(null, level, pos, (java.util.function.Function<BlockPos, BlockState>) level::getBlockState);
                    } catch (ReflectiveOperationException | RuntimeException | LinkageError cause) {
                        selection.lastIssue = "solid substitution failed: " + cause;
                        nextRotation(selection);
                        return null;
                    }
                }
                // A forbidden or null result abandons the rest of this rotation, including steps
                // that were already transformed.
                if (state == null || SafeConstruction.forbiddenOutput(state)) {
                    selection.lastIssue = "forbidden transformed block at " + pos + ": " + state;
                    nextRotation(selection);
                    return null;
                }
                var transformed = new BuildPlan.Step(pos, state, step.mode(), step.data());
                selection.structure.add(transformed);
                // Later block steps overwrite the earlier air entry for the same position.
                // projected therefore holds the final state of each cell, while structure keeps
                // both steps.
                selection.projected.put(pos, state);
                selection.minX = Math.min(selection.minX, pos.getX());
                selection.minY = Math.min(selection.minY, pos.getY());
                selection.minZ = Math.min(selection.minZ, pos.getZ());
                selection.maxX = Math.max(selection.maxX, pos.getX());
                selection.maxY = Math.max(selection.maxY, pos.getY());
                selection.maxZ = Math.max(selection.maxZ, pos.getZ());
                // Both the cell in front of and the cell behind each lower door half become
                // entrance candidates. The walkability check later filters out the blocked ones.
                if (state.getBlock() instanceof DoorBlock && state.getValue(DoorBlock.HALF)
                        == net.minecraft.world.level.block.state.properties.DoubleBlockHalf.LOWER) {
                    var facing = state.getValue(DoorBlock.FACING);
                    selection.entrances.add(pos.relative(facing));
                    selection.entrances.add(pos.relative(facing.getOpposite()));
                }
                selection.stepIndex++;
            }
            // An unfinished transform returns here, and the next call continues from stepIndex.
            if (selection.stepIndex < template.steps.size()) {
                selection.lastIssue = "transforming " + selection.stepIndex + "/" + template.steps.size();
                return null;
            }
            // The bounding box comes from the min and max tracked over every transformed position,
            // including the air-clearing steps.
            selection.box = new BoundingBox(selection.minX, selection.minY, selection.minZ,
                    selection.maxX, selection.maxY, selection.maxZ);
            // In an upgrade context the site check is skipped, since the site is expected to be
            // occupied.
            var siteFailure = SchematicUpgradePolicy.isUpgradeContext() ? null : SafeConstruction.siteFailure(level, selection.box);
            if (siteFailure != null) {
                selection.lastIssue = "site rejected: " + siteFailure + " box=" + selection.box;
                nextRotation(selection);
                return null;
            }
            // The overlay is built from the level and the projected states, and it is what the
            // walkability check below reads.
            selection.overlay = new SafeConstruction.Overlay(level, selection.projected);
            // Entrances are tried nearest first by Manhattan distance to the road start.
            // Preparation uses up this call, and route work begins on the next one.
            selection.entrances.sort(java.util.Comparator.comparingInt(start::distManhattan));
            selection.prepared = true;
            selection.lastIssue = "prepared with " + selection.entrances.size() + " entrance endpoints";
            return null;
        }
        if (selection.entranceIndex >= selection.entrances.size()) {
            selection.lastIssue = "rotation has no usable entrance";
            nextRotation(selection);
            return null;
        }
        var endpoint = selection.entrances.get(selection.entranceIndex);
        // An unwalkable entrance only moves on to the next entrance and stays within the current
        // rotation.
        if (!SafeConstruction.walkable(selection.overlay, endpoint)) {
            selection.lastIssue = "entrance endpoint is not walkable: " + endpoint;
            selection.entranceIndex++;
            return null;
        }
        var path = VillageRoadPlanner.resolve(level, start, endpoint);
        if (path.isEmpty()) {
            // An empty path counts as a failure only once RoadSearch reports the search finished.
            // Otherwise the same entrance is retried on the next call.
            if (RoadSearch.finished(level, start, endpoint)) {
                selection.lastIssue = "no route to entrance: " + endpoint;
                selection.entranceIndex++;
            } else {
                selection.lastIssue = "route search pending: " + start + " -> " + endpoint;
            }
            return null;
        }
        var roadSteps = VillageRoadPlanner.buildRoad(level, path, style);
        if (roadSteps.isEmpty()) {
            selection.lastIssue = "route produced no construction steps";
            selection.entranceIndex++;
            return null;
        }
        // Road steps come before the structure steps in the plan.
        var steps = new ArrayList<>(roadSteps);
        steps.addAll(selection.structure);
        // The plan name takes the form "minecolonies:<need>:<pack>:<path>", decorated with the
        // rotation.
        var plan = new BuildPlan(SchematicUpgradePolicy.decorateName("minecolonies:" + need + ":" + template.pack + ":" + template.path, rotation),
                steps, selection.box, path);
        var transaction = SafeConstruction.prepare(level, plan);
        if (!transaction.valid()) {
            selection.lastIssue = "transaction rejected: " + transaction.failure
                    + "; structure=" + selection.projected.size() + ", road=" + roadSteps.size();
            // An entity in the way, or a world change, ends the selection without a result, so the
            // caller falls back through replanPlan.
            if (transaction.failure != null && (transaction.failure.startsWith("entity intersects construction change")
                    || transaction.failure.equals("world changed after planning"))) {
                selection.lastIssue = "native fallback for temporarily occupied MineColonies site: " + transaction.failure;
                selection.done = true;
                return null;
            }
            // nextRotation does not reset this counter, so it counts across rotations and
            // templates. The fourth rejection ends the selection.
            selection.transactionRejections++;
            if (selection.transactionRejections >= 4) {
                selection.lastIssue = "native fallback after four unsafe MineColonies transactions; last="
                        + transaction.failure;
                selection.done = true;
                return null;
            }
            nextRotation(selection);
            return null;
        }
        selection.lastIssue = "selected " + template.path + " with route=" + path.size();
        selection.result = plan;
        selection.done = true;
        return plan;
    }

    /**
     * Clears all per-rotation work and restores the bound sentinels, so the next rotation starts
     * fresh. For example, rotationIndex 3 becomes 4, which reaches Rotation's four values, so it
     * wraps to 0 and templateIndex advances. calls and transactionRejections keep their values.
     */
    private static void nextRotation(Selection selection) {
        selection.structure.clear();
        selection.projected.clear();
        selection.entrances.clear();
        selection.stepIndex = selection.entranceIndex = 0;
        selection.prepared = false;
        selection.box = null;
        selection.overlay = null;
        selection.minX = selection.minY = selection.minZ = Integer.MAX_VALUE;
        selection.maxX = selection.maxY = selection.maxZ = Integer.MIN_VALUE;
        selection.rotationIndex++;
        if (selection.rotationIndex >= Rotation.values().length) {
            selection.rotationIndex = 0;
            selection.templateIndex++;
        }
        if (selection.templateIndex >= selection.templates.size()) {
            selection.done = true;
        }
    }

    private static List<Rotation> orderedRotations(Template template, BlockPos center, BlockPos start) {
        var rotations = new ArrayList<>(List.of(Rotation.values()));
        // Rotations are sorted by the squared distance from their nearest door-adjacent cell to
        // the start, with ties broken by enum order.
        rotations.sort(java.util.Comparator
                .comparingLong((Rotation rotation) -> entranceDistance(template, center, start, rotation))
                .thenComparingInt(Enum::ordinal));
        return rotations;
    }

    private static long entranceDistance(Template template, BlockPos center, BlockPos target, Rotation rotation) {
        // A template with no lower door half scores Long.MAX_VALUE for every rotation, so enum
        // order alone decides.
        var best = Long.MAX_VALUE;
        for (var step : template.steps) {
            var state = step.state().rotate(rotation);
            if (!(state.getBlock() instanceof DoorBlock)
                    || state.getValue(DoorBlock.HALF)
                    != net.minecraft.world.level.block.state.properties.DoubleBlockHalf.LOWER) {
                continue;
            }
            var pos = center.offset(step.pos().rotate(rotation));
            var facing = state.getValue(DoorBlock.FACING);
            for (var candidate : java.util.List.of(pos.relative(facing), pos.relative(facing.getOpposite()))) {
                // Long arithmetic keeps the squared sum from overflowing. For example, candidate
                // (3,64,0) and target (0,64,4) give 9+0+16=25.
                var dx = (long) candidate.getX() - target.getX();
                var dy = (long) candidate.getY() - target.getY();
                var dz = (long) candidate.getZ() - target.getZ();
                best = Math.min(best, dx * dx + dy * dy + dz * dz);
            }
        }
        return best;
    }

    private static Object call(Object target, String method) throws ReflectiveOperationException {
        // Invokes a public no-argument method by name on the runtime class. Lookup or invocation
        // failures propagate as ReflectiveOperationException.
        return target.getClass().getMethod(method).invoke(target);
    }

    private static int discoveryPriority(java.nio.file.Path path) {
        // Lower values are discovered first. A lower-cased name containing residence, house or
        // home scores 0, otherwise 10, and names not ending in "1.blueprint" add 3. So
        // "House1.blueprint" scores 0, "house2.blueprint" 3, "farm1.blueprint" 10 and
        // "farm2.blueprint" 13.
        var name = path.getFileName().toString().toLowerCase(Locale.ROOT);
        return (name.contains("residence") || name.contains("house") || name.contains("home") ? 0 : 10)
                + (name.endsWith("1.blueprint") ? 0 : 3);
    }

    private static int discoveryPriority(String path) {
        // This String overload lets the cross-pack sort rank entries by their stored relative
        // paths.
        return discoveryPriority(java.nio.file.Path.of(path));
    }

    /** Converts recognizable vanilla wood to the Living Villages style while preserving the block state properties. */
    static BlockState adapt(BlockState source, VillageStyle style) {
        var block = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(source.getBlock());
        // Only vanilla blocks are adapted, and blocks from any other namespace keep their state.
        if (!block.getNamespace().equals("minecraft")) return source;
        BlockState target = null;
        if (source.is(BlockTags.PLANKS)) target = style.wall();
        else if (source.is(BlockTags.LOGS)) target = style.corner();
        else if (source.is(BlockTags.WOODEN_STAIRS)) target = style.roofStair();
        else if (source.is(BlockTags.WOODEN_SLABS)) target = style.roofSlab();
        else if (source.is(BlockTags.WOODEN_FENCES)) target = style.fence();
        // The style block must have exactly the same block class as the source. Otherwise the
        // original state is kept, for example when a style's stair uses a different class.
        if (target == null || target.getBlock().getClass() != source.getBlock().getClass()) return source;
        for (var property : source.getProperties()) {
            // Every source property must exist on the target, otherwise the original state is
            // returned unchanged. The target's own defaults survive only for properties the source
            // lacks.
            if (!target.hasProperty(property)) return source;
            target = copyProperty(source, target, property);
        }
        return target;
    }

    /**
     * The type parameter ties getValue and setValue to the same property value type.
     */
    private static <T extends Comparable<T>> BlockState copyProperty(
            BlockState source, BlockState target, Property<T> property) {
        return target.setValue(property, source.getValue(property));
    }

    /**
     * pack is the pack name, and path is the blueprint file relative to that pack's root, with
     * forward slashes.
     */
    private record Entry(String pack, String path) {
    }

    /**
     * The steps are positioned relative to the primary offset, with one air step per cell followed
     * by the blueprint's block steps.
     */
    private record Template(String pack, String path, java.util.List<BuildPlan.Step> steps,
                            Set<VillageProjectType> functions) {
    }

    /**
     * Record equality covers every component, including element-wise route equality, so identical
     * requests map to the same selection.
     */
    private record SelectionKey(String dimension, VillageProjectType need, BlockPos site,
                                java.util.List<BlockPos> route, VillageStyle style) {
    }

    private static final class Selection {
        /**
         * This is the catalog size when the selection was created, compared later to decide
         * whether a failed selection is retried.
         */
        final int catalogSize;
        final java.util.List<Template> templates;
        final java.util.List<BuildPlan.Step> structure = new ArrayList<>();
        /**
         * Keeps the final state per world position for the overlay and for the structure count in
         * rejection messages.
         */
        final Map<BlockPos, BlockState> projected = new LinkedHashMap<>();
        final java.util.List<BlockPos> entrances = new ArrayList<>();
        /**
         * These cursors persist between calls. nextRotation resets stepIndex and entranceIndex,
         * and it advances rotationIndex and templateIndex.
         */
        int templateIndex, rotationIndex, stepIndex, entranceIndex;
        int transactionRejections;
        /**
         * The sentinels make the first transformed position set every bound.
         */
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE,
                maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        boolean prepared, done;
        /**
         * touched is the server tick of the last request, and calls counts invocations of
         * advanceSelection against MAX_SELECTION_CALLS.
         */
        long touched, calls;
        String lastIssue = "not started";
        net.minecraft.world.level.levelgen.structure.BoundingBox box;
        SafeConstruction.Overlay overlay;
        BuildPlan result;

        Selection(int catalogSize, java.util.List<Template> templates) {
            this.catalogSize = catalogSize;
            // Copying the candidate list keeps it fixed while the selection steps through it.
            this.templates = java.util.List.copyOf(templates);
        }
    }

    private static final class State {
        boolean failed;
        /**
         * This is the server tick at or after which the next discovery pass may start.
         */
        long refresh;
        CompletableFuture<java.util.List<Entry>> discovery;
        CompletableFuture<?> loading;
        Entry current;
        final ArrayDeque<Entry> queue = new ArrayDeque<>();
        final java.util.List<Template> templates = new ArrayList<>();
        final Set<String> seen = new HashSet<>();
        /**
         * Insertion order decides which selection is evicted at the 64-entry cap and the order in
         * which selections are listed in diagnostics.
         */
        final LinkedHashMap<SelectionKey, Selection> selections = new LinkedHashMap<>();
    }
}
