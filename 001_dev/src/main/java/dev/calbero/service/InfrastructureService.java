/*
 * Every 1200 ticks, each settlement's road links are synced with their construction projects. If a
 * settlement has no road in progress, its best unlinked target is scored and a planning action is
 * queued on its most capable idle loaded citizen. When that action finishes, completePlanning
 * recomputes the best candidate, rasterises a straight road onto the terrain surface and stores it
 * as a construction project plus a BUILDING link. It also registers the target as a road hub. A
 * later tick sees the project COMPLETE and marks the link BUILT, rewarding the lead planner. A
 * settlement has at most one PLANNED or BUILDING link at a time.
 */
package dev.calbero.service;

import dev.calbero.world.ActionTicket;
import dev.calbero.world.CitizenData;
import dev.calbero.world.ConstructionProject;
import dev.calbero.world.HistoricalEvent;
import dev.calbero.world.InfrastructureLink;
import dev.calbero.world.CalbeRoSavedData;
import dev.calbero.world.PropertyData;
import dev.calbero.world.SettlementData;
import dev.calbero.world.SkillProfile;
import dev.calbero.world.UrbanPlan;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.Heightmap;

public final class InfrastructureService {
    /**
     * Tick period in game ticks.
     */
    private static final long INTERVAL = 1_200L;
    /**
     * Maximum straight-line length of a planned road, in blocks.
     */
    private static final int MAX_ROAD_LENGTH = 220;

    private InfrastructureService() {
    }

    public static void tick(MinecraftServer server, CalbeRoSavedData data) {
        long gameTime = server.overworld().getGameTime();
        if (gameTime % INTERVAL != 0) {
            return;
        }
        for (SettlementData settlement : data.settlements().values()) {
            // Statuses are refreshed for every settlement, even when its level or centre chunk is
            // not loaded.
            updateStatuses(settlement, data, gameTime);
            ServerLevel level = PropertyService.findLevel(server, settlement.dimension());
            // A settlement with a road still planned or under construction gets no new planning
            // until that road is built.
            if (level == null || !level.hasChunkAt(settlement.center()) || hasActiveLink(settlement, data)) {
                continue;
            }
            Candidate candidate = chooseCandidate(settlement, data);
            // The candidate is only checked for existence here; completePlanning picks it again
            // later. hasPlanningSession prevents queueing a second ticket while one is pending.
            if (candidate == null || hasPlanningSession(settlement, data)) {
                continue;
            }
            CitizenData planner = bestLoadedPlanner(level, settlement, data);
            if (planner == null) {
                continue;
            }
            // Skill shortens the session but never below 100 ticks. For example, INFRASTRUCTURE 10
            // and URBAN_PLANNING 5 give 300 - 70 - 20 = 210 ticks.
            int delay = Math.max(100, 300
                    - planner.skills().level(SkillProfile.Skill.INFRASTRUCTURE) * 7
                    - planner.skills().level(SkillProfile.Skill.URBAN_PLANNING) * 4);
            planner.pendingActions().addLast(ActionTicket.planDevelopment(
                    settlement.center(), delay, gameTime, "infrastructure_plan:" + settlement.id()));
            planner.mind().setCurrentGoal("plan_infrastructure", gameTime);
            data.addEvent(HistoricalEvent.of(gameTime, HistoricalEvent.Type.PLANNING_STARTED,
                    settlement.id(), planner.displayName() + " began a physical infrastructure planning session.",
                    planner.citizenId()));
        }
        // The data is marked changed on every interval, whether or not anything was queued.
        data.changed();
    }

    /**
     * Targets are the settlement centre, the plan's road hubs and the anchors of active important
     * properties. Every candidate starts at the settlement centre.
     */
    private static Candidate chooseCandidate(SettlementData settlement, CalbeRoSavedData data) {
        List<BlockPos> targets = new ArrayList<>();
        targets.add(settlement.center());
        targets.addAll(settlement.urbanPlan().roadHubs());
        settlement.properties().stream()
                .map(data.properties()::get)
                .filter(property -> property != null && property.active())
                .filter(InfrastructureService::importantTarget)
                .forEach(property -> targets.add(property.anchor()));

        Candidate best = null;
        for (BlockPos target : targets) {
            // Skips targets closer than 10 blocks (so the centre itself always drops out), targets
            // farther than MAX_ROAD_LENGTH, and target pairs already covered by a link with both
            // endpoints within 8 blocks.
            if (target.distSqr(settlement.center()) < 100
                    || Math.sqrt(target.distSqr(settlement.center())) > MAX_ROAD_LENGTH
                    || alreadyLinked(settlement.id(), settlement.center(), target, data)) {
                continue;
            }
            InfrastructureLink.Type type = typeForTarget(settlement, target);
            // Score = type priority + property importance + distance bonus, where the bonus
            // reaches its cap of 1.5 at 105 blocks. For example, roads priority 1.0 on a STREET to
            // a civic building 140 blocks away gives 1.0 + 1.8 + 1.5 = 4.3.
            double score = priorityFor(type, settlement) + importanceForTarget(target, settlement, data)
                    + Math.min(1.5, Math.sqrt(target.distSqr(settlement.center())) / 70.0);
            Candidate candidate = new Candidate(settlement.center(), target, type, score);
            // A strict comparison, so ties keep the earlier target in list order: centre, then
            // hubs, then properties.
            if (best == null || candidate.score() > best.score()) {
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Property types other than these seven never become road targets on their own.
     */
    private static boolean importantTarget(PropertyData property) {
        return property.type() == PropertyData.Type.CIVIC_BUILDING
                || property.type() == PropertyData.Type.MILITARY_FACILITY
                || property.type() == PropertyData.Type.INDUSTRIAL_BUILDING
                || property.type() == PropertyData.Type.COMMERCIAL_BUILDING
                || property.type() == PropertyData.Type.WAREHOUSE
                || property.type() == PropertyData.Type.RESIDENTIAL_BUILDING
                || property.type() == PropertyData.Type.HOME;
    }

    private static double importanceForTarget(BlockPos target,
                                              SettlementData settlement,
                                              CalbeRoSavedData data) {
        // When several active properties share the anchor, the highest weight wins. A road hub
        // that matches no property anchor scores 0.
        return settlement.properties().stream()
                .map(data.properties()::get)
                .filter(property -> property != null && property.active() && property.anchor().equals(target))
                .mapToDouble(property -> switch (property.type()) {
                    case CIVIC_BUILDING -> 1.8;
                    case MILITARY_FACILITY -> 1.3;
                    case WAREHOUSE, INDUSTRIAL_BUILDING -> 1.1;
                    case COMMERCIAL_BUILDING -> 0.9;
                    case RESIDENTIAL_BUILDING, HOME -> 0.7;
                    default -> 0.0;
                })
                .max()
                .orElse(0.0);
    }

    private static InfrastructureLink.Type typeForTarget(SettlementData settlement, BlockPos target) {
        // The road type follows the district whose centre is nearest to the target by squared
        // distance. A plan with no districts yields a plain STREET.
        UrbanPlan.District district = settlement.urbanPlan().districts().stream()
                .min(Comparator.comparingDouble(value -> value.center().distSqr(target)))
                .orElse(null);
        if (district == null) {
            return InfrastructureLink.Type.STREET;
        }
        return switch (district.type()) {
            case INDUSTRIAL, LOGISTICS -> InfrastructureLink.Type.INDUSTRIAL_ROAD;
            case MILITARY -> InfrastructureLink.Type.DEFENSE_ROAD;
            case COMMERCIAL, MIXED_USE -> InfrastructureLink.Type.ARTERIAL_ROAD;
            case EXPANSION -> InfrastructureLink.Type.TRADE_ROAD;
            default -> InfrastructureLink.Type.STREET;
        };
    }

    private static double priorityFor(InfrastructureLink.Type type, SettlementData settlement) {
        // Every type gets the plan's roads priority. Specialised types add a weighted share of a
        // second priority or of the density architecture value.
        double base = settlement.urbanPlan().priority("roads");
        return switch (type) {
            case INDUSTRIAL_ROAD -> base + settlement.urbanPlan().priority("industry") * 0.8;
            case DEFENSE_ROAD -> base + settlement.urbanPlan().priority("defense") * 0.7;
            case TRADE_ROAD -> base + settlement.urbanPlan().priority("trade") * 0.8;
            case ARTERIAL_ROAD -> base + settlement.urbanPlan().architecture("density") * 0.6;
            default -> base;
        };
    }

    /**
     * The candidate is chosen again here from the current state rather than carried over from
     * queue time, so it may differ from what the tick saw.
     */
    public static void completePlanning(ServerLevel level,
                                        CitizenData planner,
                                        CalbeRoSavedData data) {
        if (planner == null || planner.settlementId() == null) {
            return;
        }
        SettlementData settlement = data.settlements().get(planner.settlementId());
        // Guards against starting a second road if one became active while the session was queued.
        if (settlement == null || hasActiveLink(settlement, data)) {
            return;
        }
        Candidate candidate = chooseCandidate(settlement, data);
        if (candidate == null) {
            return;
        }
        long gameTime = level.getGameTime();
        if (!createPhysicalRoad(level, settlement, candidate, planner, gameTime, data)) {
            return;
        }
        // Practice grows with the road's score. A candidate scoring 4.3 yields 14 + 12.9 = 26.9
        // INFRASTRUCTURE practice.
        LearningService.practice(planner, SkillProfile.Skill.INFRASTRUCTURE,
                14.0 + candidate.score() * 3.0, null, gameTime, data);
        LearningService.practice(planner, SkillProfile.Skill.URBAN_PLANNING,
                5.0, null, gameTime, data);
        planner.mind().reinforceHeuristic("planned:infrastructure", 0.05);
        data.changed();
    }

    private static boolean createPhysicalRoad(ServerLevel level,
                                              SettlementData settlement,
                                              Candidate candidate,
                                              CitizenData planner,
                                              long gameTime,
                                              CalbeRoSavedData data) {
        String material = chooseRoadMaterial(settlement);
        // The project name is the lower-cased type with spaces plus the plan's generation, for
        // example "industrial road" followed by that number.
        ConstructionProject project = new ConstructionProject(
                UUID.randomUUID(),
                settlement.id(),
                settlement.dimension(),
                candidate.type().name().toLowerCase().replace('_', ' ') + " "
                        + settlement.urbanPlan().planningGeneration(),
                gameTime);
        project.setKind(ConstructionProject.Kind.ROAD);
        project.setDistrictType("INFRASTRUCTURE");
        project.setLeadPlannerId(planner == null ? null : planner.citizenId());
        // Complexity is 1 plus a hundredth of the road length, so a 150-block road gets 2.5.
        project.setComplexity(1.0 + Math.sqrt(candidate.from().distSqr(candidate.to())) / 100.0);

        // A set, because widened rows can overlap and each position should appear once.
        HashSet<BlockPos> blocks = new HashSet<>();
        int dx = candidate.to().getX() - candidate.from().getX();
        int dz = candidate.to().getZ() - candidate.from().getZ();
        // One sample per block along the dominant axis. From (0,_,0) to (30,_,10) gives 31
        // samples, with z advancing by a third of a block per step and rounded.
        int steps = Math.max(Math.abs(dx), Math.abs(dz));
        // Roads are three blocks wide when road_quality exceeds 0.65, otherwise one; width / 2
        // gives offsets -1..1 or just 0.
        int width = settlement.urbanPlan().architecture("road_quality") > 0.65 ? 3 : 1;
        boolean completeLoadedPath = true;
        for (int step = 0; step <= steps; step++) {
            // Guards the division when both endpoints share x and z.
            double t = steps == 0 ? 0.0 : step / (double) steps;
            int x = (int) Math.round(candidate.from().getX() + dx * t);
            int z = (int) Math.round(candidate.from().getZ() + dz * t);
            BlockPos center = new BlockPos(x, candidate.from().getY(), z);
            // Any unloaded column marks the path incomplete. Scanning continues, but the whole
            // road is abandoned below rather than built in part.
            if (!level.hasChunkAt(center)) {
                completeLoadedPath = false;
                continue;
            }
            for (int offset = -(width / 2); offset <= width / 2; offset++) {
                // Widening runs perpendicular to the dominant axis: an x-dominant road widens
                // along z, and a z-dominant road along x.
                int bx = Math.abs(dx) >= Math.abs(dz) ? x : x + offset;
                int bz = Math.abs(dx) >= Math.abs(dz) ? z + offset : z;
                if (!level.hasChunkAt(new BlockPos(bx, candidate.from().getY(), bz))) {
                    completeLoadedPath = false;
                    continue;
                }
                // The from-point's y is used only for chunk checks. Each road block sits at the
                // MOTION_BLOCKING_NO_LEAVES heightmap value of its column.
                int bh = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);
                blocks.add(new BlockPos(bx, bh, bz));
            }
        }
        if (!completeLoadedPath) {
            return false;
        }
        // A road from chooseCandidate has at most 221 samples × 3 width = 663 positions, so the
        // 1000 limit is not reached for those candidates.
        blocks.stream().limit(1_000).forEach(position -> project.addBlock(position, material, material));
        if (project.blocks().isEmpty()) {
            return false;
        }
        data.putConstructionProject(project);

        InfrastructureLink link = new InfrastructureLink(
                UUID.randomUUID(), settlement.id(), candidate.type(), candidate.from(), candidate.to(), gameTime);
        link.setProjectId(project.id());
        link.setStatus(InfrastructureLink.Status.BUILDING);
        data.putInfrastructureLink(link);
        // Registering the target as a hub makes it a candidate later, where alreadyLinked filters
        // out this same pair.
        settlement.urbanPlan().addRoadHub(candidate.to());
        data.addEvent(HistoricalEvent.of(gameTime, HistoricalEvent.Type.INFRASTRUCTURE_PLANNED,
                settlement.id(), settlement.name() + " planned a physical "
                + candidate.type().name().toLowerCase().replace('_', ' ') + " of "
                + project.totalBlocks() + " blocks from " + candidate.from() + " to " + candidate.to() + "."));
        return true;
    }

    /**
     * Picks the listed material with the largest observed stock. Ties keep the earlier entry, so
     * with no stock of any of them gravel is used.
     */
    private static String chooseRoadMaterial(SettlementData settlement) {
        String[] materials = {
                "minecraft:gravel", "minecraft:cobblestone", "minecraft:stone", "minecraft:dirt"
        };
        String best = materials[0];
        long bestStock = Long.MIN_VALUE;
        for (String material : materials) {
            long stock = settlement.observedStock().getOrDefault(material, 0L);
            if (stock > bestStock) {
                bestStock = stock;
                best = material;
            }
        }
        return best;
    }

    private static void updateStatuses(SettlementData settlement,
                                       CalbeRoSavedData data,
                                       long gameTime) {
        for (InfrastructureLink link : data.infrastructureLinks().values()) {
            if (!link.settlementId().equals(settlement.id()) || link.projectId() == null) {
                continue;
            }
            ConstructionProject project = data.constructionProjects().get(link.projectId());
            if (project == null) {
                continue;
            }
            // The BUILT check keeps the improvement, skill reward and completion event to one
            // occurrence per link. With road_quality 0.5 the link improves by 0.15 + 0.025 =
            // 0.175.
            if (project.status() == ConstructionProject.Status.COMPLETE && link.status() != InfrastructureLink.Status.BUILT) {
                link.setStatus(InfrastructureLink.Status.BUILT);
                link.improve(0.15 + settlement.urbanPlan().architecture("road_quality") * 0.05);
                settlement.urbanPlan().adaptArchitecture("road_quality", 0.02);
                if (project.leadPlannerId() != null) {
                    CitizenData planner = data.citizens().get(project.leadPlannerId());
                    if (planner != null) {
                        LearningService.practice(planner, SkillProfile.Skill.INFRASTRUCTURE,
                                10.0 + project.complexity() * 3.0, null, gameTime, data);
                        planner.mind().reinforceHeuristic("planned:ROAD", 0.06);
                    }
                }
                data.addEvent(HistoricalEvent.of(gameTime, HistoricalEvent.Type.INFRASTRUCTURE_COMPLETED,
                        settlement.id(), settlement.name() + " completed physical "
                        + link.type().name().toLowerCase().replace('_', ' ') + " between "
                        + link.from() + " and " + link.to() + "."));
            } else if (project.status() == ConstructionProject.Status.ACTIVE
                    || project.status() == ConstructionProject.Status.PLANNED) {
                link.setStatus(InfrastructureLink.Status.BUILDING);
            }
        }
    }

    /**
     * A planning ticket is pending when any citizen of the settlement has the marker queued in its
     * context.
     */
    private static boolean hasPlanningSession(SettlementData settlement, CalbeRoSavedData data) {
        String marker = "infrastructure_plan:" + settlement.id();
        return settlement.citizens().stream()
                .map(data.citizens()::get)
                .anyMatch(citizen -> citizen != null && citizen.hasQueuedContext(marker));
    }

    private static CitizenData bestLoadedPlanner(ServerLevel level,
                                                 SettlementData settlement,
                                                 CalbeRoSavedData data) {
        return settlement.citizens().stream()
                .map(data.citizens()::get)
                .filter(citizen -> citizen != null && citizen.pendingActions().isEmpty())
                .filter(citizen -> CitizenEntityService.findLoaded(level, citizen) != null)
                .max(Comparator.comparingDouble(citizen ->
                        citizen.skills().level(SkillProfile.Skill.INFRASTRUCTURE) * 2.5
                                + citizen.skills().level(SkillProfile.Skill.ROADBUILDING) * 1.8
                                + citizen.skills().level(SkillProfile.Skill.URBAN_PLANNING) * 1.2
                                + citizen.mind().goalWeight("infrastructure") * 2.0
                                + citizen.mind().longTermThinking()))
                .orElse(null);
    }

    private static boolean hasActiveLink(SettlementData settlement, CalbeRoSavedData data) {
        return data.infrastructureLinks().values().stream()
                .filter(link -> link.settlementId().equals(settlement.id()))
                .anyMatch(link -> link.status() == InfrastructureLink.Status.PLANNED
                        || link.status() == InfrastructureLink.Status.BUILDING);
    }

    /**
     * Both orientations are checked, so a link from B to A also blocks a new link from A to B.
     */
    private static boolean alreadyLinked(UUID settlementId,
                                         BlockPos from,
                                         BlockPos to,
                                         CalbeRoSavedData data) {
        return data.infrastructureLinks().values().stream()
                .filter(link -> link.settlementId().equals(settlementId))
                .anyMatch(link -> endpointsNear(link, from, to) || endpointsNear(link, to, from));
    }

    /**
     * Traffic is recorded on every BUILT link of the settlement, and the data is marked changed
     * even when there are none.
     */
    public static void recordSettlementTraffic(UUID settlementId,
                                               long gameTime,
                                               CalbeRoSavedData data) {
        data.infrastructureLinks().values().stream()
                .filter(link -> link.settlementId().equals(settlementId)
                        && link.status() == InfrastructureLink.Status.BUILT)
                .forEach(link -> link.recordTraffic(gameTime));
        data.changed();
    }

    private static boolean endpointsNear(InfrastructureLink link, BlockPos from, BlockPos to) {
        // Endpoints match when each is within 8 blocks, squared distance below 64.
        return link.from().distSqr(from) < 64 && link.to().distSqr(to) < 64;
    }

    /**
     * Score is the sum computed in chooseCandidate, and the `from` point is always the settlement
     * centre.
     */
    private record Candidate(BlockPos from, BlockPos to, InfrastructureLink.Type type, double score) {
    }
}
