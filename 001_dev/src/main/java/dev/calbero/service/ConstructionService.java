/*
 * Turns planned construction projects into queued citizen work. Every 100 game ticks, tick walks
 * all projects and finalizes those that report complete. For each other project it finds the next
 * replaceable planned block and picks an idle, loaded citizen as builder. It then checks how much
 * of that block's material the builder carries and a warehouse holds, and either records a
 * production need or queues a withdraw ticket followed by up to six build tickets. Every ticket
 * carries the context string "construction:" plus the project id, and projectInProgress checks for
 * that same string, so a project gets no new batch while any settlement citizen still has its
 * tickets queued. Factory methods create one-block or 3x3 foundation projects for tick to pick up
 * later.
 */
package dev.calbero.service;

import dev.calbero.config.CoreFeaturePolicy;
import dev.calbero.world.ActionTicket;
import dev.calbero.world.CitizenData;
import dev.calbero.world.ConstructionProject;
import dev.calbero.world.HistoricalEvent;
import dev.calbero.world.CalbeRoSavedData;
import dev.calbero.world.PropertyData;
import dev.calbero.world.SettlementData;
import dev.calbero.world.SkillProfile;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

public final class ConstructionService {
    /**
     * Upper bound on build tickets per pass; the batch is also capped by available material, so 4
     * available items allow at most 4 tickets.
     */
    private static final int BUILD_BATCH = 6;

    private ConstructionService() {
    }

    /**
     * Cancelled projects are skipped before anything else, and complete() is checked before the
     * COMPLETE status, so a finished project reaches finalizeProject again on later passes; that
     * method stops early when markComplete returns false.
     */
    public static void tick(MinecraftServer server, CalbeRoSavedData data) {
        if (!CoreFeaturePolicy.legacyWorldMutationAllowed()) {
            return;
        }
        // Construction is only scheduled every 100 game ticks.
        long now = server.overworld().getGameTime();
        // A game time of 1200 runs the pass; 1250 returns at once.
        if (now % 100L != 0L) {
            return;
        }
        for (ConstructionProject project : data.constructionProjects().values()) {
            if (project.status() == ConstructionProject.Status.CANCELLED) {
                continue;
            }
            SettlementData settlement = data.settlements().get(project.settlementId());
            if (settlement == null) {
                continue;
            }
            if (project.complete()) {
                finalizeProject(project, settlement, now, data);
                continue;
            }
            if (project.status() == ConstructionProject.Status.COMPLETE) {
                continue;
            }
            ServerLevel level = PropertyService.findLevel(server, project.dimension());
            if (level == null) {
                continue;
            }
            // Skip projects that already have queued work for some citizen.
            if (projectInProgress(settlement, project, data)) {
                continue;
            }
            // Besides choosing a block, this call marks already-present blocks as placed, so the
            // remaining count below already reflects them.
            ConstructionProject.PlannedBlock next = nextBuildable(level, project, data);
            if (next == null) {
                continue;
            }
            // Counts every unplaced block of this material across the whole project, including
            // blocks in unloaded chunks, clamped to int; it becomes the quantity of any production
            // need.
            int remaining = (int) Math.min(Integer.MAX_VALUE, project.blocks().stream()
                    .filter(block -> !block.placed() && block.materialItemId().equals(next.materialItemId()))
                    .count());
            // The builder must have an empty queue and a loaded entity, because the carried
            // inventory is read from that entity.
            CitizenData builder = bestIdleLoadedBuilder(level, settlement, project, data);
            if (builder == null) {
                continue;
            }
            Villager loaded = CitizenEntityService.findLoaded(level, builder);
            if (loaded == null) {
                continue;
            }
            int carried = countCarried(loaded, next.materialItemId());
            PropertyData warehouse = warehouseWith(server, settlement, data, next.materialItemId());
            Container warehouseContainer = warehouse == null ? null : StorageService.loadedContainer(server, warehouse);
            // Stock comes from the builder's inventory plus the first warehouse found holding at
            // least one of the item; carrying 2 with 10 stored gives 12.
            long available = carried + (warehouseContainer == null ? 0L : StorageService.count(warehouseContainer, next.materialItemId()));
            if (available <= 0L) {
                // No material at hand: register a production need for the missing item.
                ProductionService.upsertNeed(settlement, next.materialItemId(), remaining,
                        settlement.observedStock().getOrDefault(next.materialItemId(), 0L), 82, now, data);
                continue;
            }
            // The limit is the smaller of BUILD_BATCH and the available stock; 3 available gives
            // at most 3 blocks, 40 available gives at most 6.
            List<ConstructionProject.PlannedBlock> batch = buildableBatch(level, project, next.materialItemId(),
                    (int) Math.min(BUILD_BATCH, available));
            if (batch.isEmpty()) {
                continue;
            }
            String context = "construction:" + project.id();
            // A batch of 6 with 2 carried queues a withdrawal of 4 before the build tickets, so
            // the builder fetches material first. Without a warehouse the available stock equals
            // what is carried, so missing stays at 0.
            int missing = Math.max(0, batch.size() - carried);
            if (missing > 0 && warehouse != null) {
                builder.pendingActions().addLast(ActionTicket.withdrawFromStorage(warehouse.anchor(),
                        next.materialItemId(), missing, now, context));
            }
            SkillProfile.Skill skill = specialistFor(project.kind());
            // A complexity of 2.5 gives 28 + 10 = 38 base ticks, which LearningService then
            // adjusts for this builder's skill.
            int baseWork = 28 + (int) Math.round(project.complexity() * 4.0);
            int workTicks = LearningService.effectiveWorkTicks(builder, skill, "construction:" + project.kind().name(), baseWork);
            for (ConstructionProject.PlannedBlock block : batch) {
                builder.pendingActions().addLast(ActionTicket.buildBlock(block.pos(), block.materialItemId(), block.blockId(),
                        now, context, project.id(), workTicks));
            }
            // Status is set to ACTIVE on every dispatched batch, not only the first.
            project.setStatus(ConstructionProject.Status.ACTIVE);
            builder.mind().setCurrentGoal("build:" + project.kind().name().toLowerCase(), now);
            data.addEvent(HistoricalEvent.of(now, HistoricalEvent.Type.CONSTRUCTION_STARTED, settlement.id(),
                    builder.displayName() + " started a physical " + batch.size() + "-block work batch on " + project.name() + ".",
                    builder.citizenId()));
            data.changed();
        }
    }

    /**
     * Scans blocks in list order and returns the first unplaced block in a loaded chunk whose
     * current state can be replaced. Positions occupied by some other block are passed over, and
     * it returns null when nothing qualifies.
     */
    private static ConstructionProject.PlannedBlock nextBuildable(ServerLevel level, ConstructionProject project,
                                                                  CalbeRoSavedData data) {
        for (ConstructionProject.PlannedBlock block : project.blocks()) {
            if (block.placed() || !level.hasChunkAt(block.pos())) {
                continue;
            }
            Block expected = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(block.blockId()));
            // Blocks already present in the world are marked as placed.
            if (level.getBlockState(block.pos()).is(expected)) {
                project.markPlaced(block.pos());
                data.changed();
                continue;
            }
            if (level.getBlockState(block.pos()).canBeReplaced()) {
                return block;
            }
        }
        return null;
    }

    /**
     * Collects up to limit blocks of one material, in list order, that are unplaced, in loaded
     * chunks, and either already hold the expected block or can be replaced.
     */
    private static List<ConstructionProject.PlannedBlock> buildableBatch(ServerLevel level, ConstructionProject project,
                                                                         String materialItemId, int limit) {
        List<ConstructionProject.PlannedBlock> batch = new ArrayList<>();
        for (ConstructionProject.PlannedBlock block : project.blocks()) {
            if (batch.size() >= limit) {
                break;
            }
            if (block.placed() || !block.materialItemId().equals(materialItemId) || !level.hasChunkAt(block.pos())) {
                continue;
            }
            Block expected = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(block.blockId()));
            if (level.getBlockState(block.pos()).is(expected) || level.getBlockState(block.pos()).canBeReplaced()) {
                batch.add(block);
            }
        }
        return batch;
    }

    /**
     * Does its work only when markComplete returns true. It then rewards the lead planner if one
     * is recorded and nudges the settlement's expansion priority. It also notifies
     * BuiltEnvironmentService and logs a completion event.
     */
    private static void finalizeProject(ConstructionProject project, SettlementData settlement, long now,
                                        CalbeRoSavedData data) {
        if (!project.markComplete(now)) {
            return;
        }
        CitizenData planner = project.leadPlannerId() == null ? null : data.citizens().get(project.leadPlannerId());
        if (planner != null) {
            // A complexity of 3 gives 36 architecture and 24 urban-planning practice.
            LearningService.practice(planner, SkillProfile.Skill.ARCHITECTURE, 12.0 * project.complexity(), null, now, data);
            LearningService.practice(planner, SkillProfile.Skill.URBAN_PLANNING, 8.0 * project.complexity(), null, now, data);
            planner.mind().reinforceHeuristic("planned:" + project.kind().name(), 0.1);
            planner.mind().adaptPersonality(0.002, 0.0, 0.001, 0.003);
        }
        // A complexity of 4 raises the expansion priority by 0.02.
        settlement.urbanPlan().adaptPriority("expansion", 0.005 * project.complexity());
        BuiltEnvironmentService.onProjectCompleted(project, settlement, now, data);
        data.addEvent(HistoricalEvent.of(now, HistoricalEvent.Type.PROJECT_COMPLETED, settlement.id(),
                settlement.name() + " physically completed " + project.name() + " (" + project.kind().name().toLowerCase()
                        + ", " + project.totalBlocks() + " blocks).",
                project.leadPlannerId() == null ? new UUID(0L, 0L) : project.leadPlannerId()));
        data.changed();
    }

    /**
     * Creates a one-block project with a random id in the settlement's dimension. It does not
     * check the world; tick decides later whether the position can be built.
     */
    public static UUID createBlockProject(SettlementData settlement, BlockPos pos, String itemId, String blockId,
                                          String name, long now, CalbeRoSavedData data) {
        ConstructionProject project = new ConstructionProject(UUID.randomUUID(), settlement.id(), settlement.dimension(),
                name, now);
        project.addBlock(pos, itemId, blockId);
        data.putConstructionProject(project);
        return project.id();
    }

    public static UUID createFoundationProject(SettlementData settlement, BlockPos center, String itemId, String blockId,
                                               String name, long now, CalbeRoSavedData data) {
        ConstructionProject project = new ConstructionProject(UUID.randomUUID(), settlement.id(), settlement.dimension(),
                name, now);
        // 3x3 footprint centred on the given position.
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                project.addBlock(center.offset(x, 0, z), itemId, blockId);
            }
        }
        data.putConstructionProject(project);
        return project.id();
    }

    /**
     * Returns false for null inputs, an unknown settlement, a warehouse from another settlement,
     * an unloaded container, or a container without the item. Stock is only checked here, not
     * reserved or withdrawn. On success the project is timestamped with overworld game time.
     */
    public static boolean requestBlockPlacement(MinecraftServer server, CitizenData citizen, PropertyData warehouse,
                                                BlockPos pos, String itemId, String blockId,
                                                CalbeRoSavedData data) {
        if (citizen == null || citizen.settlementId() == null || warehouse == null || pos == null) {
            return false;
        }
        SettlementData settlement = data.settlements().get(citizen.settlementId());
        if (settlement == null || !settlement.id().equals(warehouse.settlementId())) {
            return false;
        }
        Container container = StorageService.loadedContainer(server, warehouse);
        if (container == null || StorageService.count(container, itemId) < 1L) {
            return false;
        }
        createBlockProject(settlement, pos, itemId, blockId, "Requested construction",
                server.overworld().getGameTime(), data);
        return true;
    }

    /**
     * Scans every citizen of the settlement for a queued ticket tagged with this project's
     * context; citizen ids missing from the saved data are ignored.
     */
    private static boolean projectInProgress(SettlementData settlement, ConstructionProject project,
                                             CalbeRoSavedData data) {
        String context = "construction:" + project.id();
        for (UUID citizenId : settlement.citizens()) {
            CitizenData citizen = data.citizens().get(citizenId);
            if (citizen != null && citizen.hasQueuedContext(context)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first warehouse, in StorageService order, whose container is loaded and holds at
     * least one of the item.
     */
    private static PropertyData warehouseWith(MinecraftServer server, SettlementData settlement,
                                              CalbeRoSavedData data, String itemId) {
        for (PropertyData property : StorageService.warehouses(settlement, data)) {
            Container container = StorageService.loadedContainer(server, property);
            if (container != null && StorageService.count(container, itemId) >= 1L) {
                return property;
            }
        }
        return null;
    }

    /**
     * Scores idle, loaded citizens and keeps the highest. With building 4, specialist 3, goal
     * weight 0.5, heuristic 0.2, initiative 0.3 and 2 carried items, the score is 6 + 6 + 1 + 0.2
     * + 0.3 + 20 = 33.5. The carried bonus of 10 per item often outweighs skill. It returns null
     * when no citizen qualifies.
     */
    private static CitizenData bestIdleLoadedBuilder(ServerLevel level, SettlementData settlement,
                                                     ConstructionProject project, CalbeRoSavedData data) {
        SkillProfile.Skill specialist = specialistFor(project.kind());
        return settlement.citizens().stream()
                .map(data.citizens()::get)
                .filter(candidate -> candidate != null)
                .filter(candidate -> candidate.pendingActions().isEmpty())
                .filter(candidate -> CitizenEntityService.findLoaded(level, candidate) != null)
                .max(Comparator.comparingDouble(candidate -> {
                    Villager loaded = CitizenEntityService.findLoaded(level, candidate);
                    // The material comes from the project's nextPending, which may differ from the
                    // block tick chose through nextBuildable.
                    String itemId = project.nextPending().map(ConstructionProject.PlannedBlock::materialItemId).orElse("");
                    int carried = loaded == null ? 0 : countCarried(loaded, itemId);
                    return candidate.skills().level(SkillProfile.Skill.BUILDING) * 1.5
                            + candidate.skills().level(specialist) * 2.0
                            + candidate.mind().goalWeight("build") * 2.0
                            + candidate.mind().heuristic("build:" + project.kind().name())
                            + candidate.mind().initiative()
                            + carried * 10.0;
                }))
                .orElse(null);
    }

    /**
     * Sums every inventory stack whose registry key string equals itemId; stacks of 16 and 5 give
     * 21.
     */
    private static int countCarried(Villager villager, String itemId) {
        int count = 0;
        for (int i = 0; i < villager.getInventory().getContainerSize(); i++) {
            ItemStack stack = villager.getInventory().getItem(i);
            if (!stack.isEmpty() && BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().equals(itemId)) {
                count += stack.getCount();
            }
        }
        return count;
    }

    /**
     * Kinds not listed map to BUILDING, so for those kinds the builder score weights BUILDING
     * twice, at 1.5 and again at 2.0.
     */
    private static SkillProfile.Skill specialistFor(ConstructionProject.Kind kind) {
        return switch (kind) {
            case ROAD -> SkillProfile.Skill.ROADBUILDING;
            case WALL, WATCHTOWER, GATEHOUSE, KEEP, CASTLE -> SkillProfile.Skill.FORTIFICATION;
            case HIGH_RISE, INDUSTRIAL_BUILDING, CIVIC_BUILDING, SCHOOL, UNIVERSITY, CLINIC,
                    FIRE_STATION, POST_OFFICE, COURTHOUSE, MIXED_USE_BLOCK -> SkillProfile.Skill.ENGINEERING;
            default -> SkillProfile.Skill.BUILDING;
        };
    }
}
