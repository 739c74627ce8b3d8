/*
 * Every 800 game ticks, turns each loaded settlement's shortfalls in raw materials into a
 * gathering job for one idle villager citizen. tick ranks the settlement's needs and picks the
 * best free worker. It makes sure a suitable pickaxe is carried or can be taken from a warehouse,
 * then uses findResource to locate a reachable source block outside protected areas. Finally it
 * queues withdraw, gather and deposit tickets on that citizen. The RESOURCES table, filled once
 * through add, gives each gatherable output item its source blocks, yield, pickaxe tier and wood
 * flag.
 */
package dev.calbero.service;

import dev.calbero.config.CoreFeaturePolicy;
import dev.calbero.world.ActionTicket;
import dev.calbero.world.CitizenData;
import dev.calbero.world.CalbeRoSavedData;
import dev.calbero.world.ProductionNeed;
import dev.calbero.world.PropertyData;
import dev.calbero.world.SettlementData;
import dev.calbero.world.SkillProfile;
import dev.calbero.world.UrbanPlan;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.Heightmap;

public final class ProcurementService {
    /**
     * Keyed by output item id; only needs whose item appears here are procured, so adding a row is
     * what makes a new raw material gatherable.
     */
    private static final Map<String, ResourceSpec> RESOURCES = new LinkedHashMap<>();

    static {
        // Arguments are output item, items yielded per gather, pickaxe tier (0 means no pickaxe),
        // wood flag, then the blocks that drop it; clay_ball yields 4 per clay block with no
        // pickaxe, while raw_gold needs tier 3, which toolOptions limits to iron or better.
        add("minecraft:oak_log", 1, 0, true, "minecraft:oak_log");
        add("minecraft:spruce_log", 1, 0, true, "minecraft:spruce_log");
        add("minecraft:birch_log", 1, 0, true, "minecraft:birch_log");
        add("minecraft:jungle_log", 1, 0, true, "minecraft:jungle_log");
        add("minecraft:acacia_log", 1, 0, true, "minecraft:acacia_log");
        add("minecraft:dark_oak_log", 1, 0, true, "minecraft:dark_oak_log");
        add("minecraft:mangrove_log", 1, 0, true, "minecraft:mangrove_log");
        add("minecraft:cherry_log", 1, 0, true, "minecraft:cherry_log");
        add("minecraft:cobblestone", 1, 1, false, "minecraft:stone");
        add("minecraft:sand", 1, 0, false, "minecraft:sand", "minecraft:red_sand");
        add("minecraft:gravel", 1, 0, false, "minecraft:gravel");
        add("minecraft:clay_ball", 4, 0, false, "minecraft:clay");
        add("minecraft:coal", 1, 1, false, "minecraft:coal_ore", "minecraft:deepslate_coal_ore");
        add("minecraft:raw_copper", 2, 2, false, "minecraft:copper_ore", "minecraft:deepslate_copper_ore");
        add("minecraft:raw_iron", 1, 2, false, "minecraft:iron_ore", "minecraft:deepslate_iron_ore");
        add("minecraft:raw_gold", 1, 3, false, "minecraft:gold_ore", "minecraft:deepslate_gold_ore");
        add("minecraft:redstone", 4, 3, false, "minecraft:redstone_ore", "minecraft:deepslate_redstone_ore");
        add("minecraft:lapis_lazuli", 4, 2, false, "minecraft:lapis_ore", "minecraft:deepslate_lapis_ore");
        add("minecraft:diamond", 1, 3, false, "minecraft:diamond_ore", "minecraft:deepslate_diamond_ore");
    }

    private ProcurementService() {
    }

    /**
     * Queues at most one procurement job per settlement per run, because the loop over needs
     * breaks after the first job is queued; skipped needs are retried on a later cycle.
     */
    public static void tick(MinecraftServer server, CalbeRoSavedData data) {
        if (!CoreFeaturePolicy.legacyWorldMutationAllowed()) {
            return;
        }
        long gameTime = server.overworld().getGameTime();
        if (gameTime % 800L != 0L) {
            return;
        }
        for (SettlementData settlement : data.settlements().values()) {
            ServerLevel level = PropertyService.findLevel(server, settlement.dimension());
            if (level == null || !level.hasChunkAt(settlement.center())) {
                continue;
            }
            // Looked up once per settlement; when no warehouse container is loaded the job is
            // still queued, just without a deposit step.
            PropertyData warehouse = firstLoadedWarehouse(server, settlement, data);
            // Highest priority first, ties broken by the larger missing amount, so a priority 50
            // need for 10 items comes before a priority 50 need for 3.
            List<ProductionNeed> needs = settlement.needs().values().stream()
                    .filter(need -> need.missingAmount() > 0 && RESOURCES.containsKey(need.itemId()))
                    .sorted(Comparator.comparingInt(ProductionNeed::priority).reversed()
                            .thenComparing(Comparator.comparingLong(ProductionNeed::missingAmount).reversed()))
                    .toList();
            for (ProductionNeed need : needs) {
                String goalId = "procure:" + need.itemId();
                // A need is skipped while any citizen of the settlement already holds a job tagged
                // with this goal id, so two workers are never sent for the same item.
                if (settlement.citizens().stream().map(data.citizens()::get).anyMatch(
                        citizen -> citizen != null && citizen.hasQueuedContext(goalId))) {
                    continue;
                }
                ResourceSpec spec = RESOURCES.get(need.itemId());
                CitizenData worker = bestWorker(level, settlement, data, spec);
                if (worker == null) {
                    continue;
                }
                Villager villager = CitizenEntityService.findLoaded(level, worker);
                if (villager == null) {
                    continue;
                }
                // The villager's own inventory is checked before any warehouse, so a carried
                // pickaxe avoids the withdraw step.
                String tool = chooseTool(villager.getInventory(), spec.pickaxeTier());
                PropertyData toolSource = null;
                if (spec.pickaxeTier() > 0 && tool == null) {
                    ToolSource stored = chooseStoredTool(server, settlement, data, spec.pickaxeTier());
                    if (stored != null) {
                        tool = stored.itemId();
                        toolSource = stored.warehouse();
                    }
                }
                // With no usable pickaxe anywhere, a need for one copy of the weakest acceptable
                // pickaxe is registered at five more priority, capped at 95, and this resource
                // waits; a priority 60 raw_iron need yields a priority 65 stone_pickaxe need.
                if (spec.pickaxeTier() > 0 && tool == null) {
                    String requiredTool = minimumTool(spec.pickaxeTier());
                    ProductionService.upsertNeed(settlement, requiredTool, 1L,
                            settlement.observedStock().getOrDefault(requiredTool, 0L),
                            Math.min(95, need.priority() + 5), gameTime, data);
                    continue;
                }
                ResourceTarget target = findResource(level, settlement, data, spec, gameTime, villager);
                if (target == null) {
                    continue;
                }
                SkillProfile.Skill skill = spec.wood() ? SkillProfile.Skill.WOODCUTTING : SkillProfile.Skill.MINING;
                // Wood takes 70 base ticks; other blocks take 100 plus 35 per pickaxe tier, so
                // cobblestone is 135 and diamond 205 before LearningService adjusts it for the
                // worker.
                int baseWork = spec.wood() ? 70 : 100 + spec.pickaxeTier() * 35;
                int workTicks = LearningService.effectiveWorkTicks(worker, skill,
                        "gather:" + spec.outputItemId(), baseWork);
                // Tickets run in queue order: fetch the stored tool, gather, then deposit; only
                // the first two carry the goal id that the duplicate check looks for.
                if (toolSource != null) {
                    worker.pendingActions().addLast(ActionTicket.withdrawFromStorage(
                            toolSource.anchor(), tool, 1, gameTime, goalId));
                }
                worker.pendingActions().addLast(ActionTicket.gatherBlock(
                        target.pos(), target.blockId(), spec.outputItemId(), spec.outputAmount(),
                        tool, workTicks, gameTime, goalId));
                if (warehouse != null) {
                    worker.pendingActions().addLast(ActionTicket.depositToStorage(
                            warehouse.anchor(), spec.outputItemId(), spec.outputAmount(), gameTime));
                }
                worker.mind().setCurrentGoal(goalId, gameTime);
                data.changed();
                break;
            }
        }
    }

    /**
     * Walks columns on a 3-block grid around the settlement center, top surface downward, and
     * returns the first source block the villager can reach, or null when nothing is found or a
     * budget runs out.
     */
    private static ResourceTarget findResource(
            ServerLevel level, SettlementData settlement, CalbeRoSavedData data,
            ResourceSpec spec, long gameTime, Villager villager) {
        // An influence radius of 40 gives a search radius of 58; the cap is 72.
        int radius = Math.min(72, settlement.influenceRadius() + 18);
        // Both offsets change each 800-tick cycle and differ per settlement, so successive runs
        // probe different columns; xOffset is 0 to 4 and zOffset 0 to 2, e.g. xOffset 4 gives 8
        // mod 3 = 2.
        int xOffset = Math.floorMod((int) (gameTime / 800L) + settlement.id().hashCode(), 5);
        int zOffset = Math.floorMod(xOffset * 2, 3);
        // Counts every y level examined across all columns, including skipped positions; the
        // candidate budget lets only 24 matching blocks get a reach check, and a 25th match ends
        // the search with null.
        int samples = 7000;
        int verifiedCandidates = 24;
        for (int dx = -radius + xOffset; dx <= radius; dx += 3) {
            for (int dz = -radius + zOffset; dz <= radius; dz += 3) {
                if (samples <= 0) {
                    return null;
                }
                int dist = dx * dx + dz * dz;
                // Columns closer than 18 blocks to the center (18 squared is 324) or outside the
                // radius circle are skipped.
                if (dist < 324 || dist > radius * radius) {
                    continue;
                }
                int x = settlement.center().getX() + dx;
                int z = settlement.center().getZ() + dz;
                int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                // Wood is searched from 8 above to 5 below the heightmap top; other blocks from
                // the top down 48 levels, never below the world's minimum build height.
                int min = spec.wood() ? top - 5 : Math.max(level.getMinBuildHeight(), top - 48);
                int max = spec.wood() ? top + 8 : top;
                for (int y = max; y >= min && samples > 0; y--, samples--) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (!level.hasChunkAt(pos) || protectedArea(pos, settlement, data)) {
                        continue;
                    }
                    String blockId = BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock()).toString();
                    if (spec.sourceBlocks().contains(blockId)) {
                        if (verifiedCandidates-- <= 0) {
                            return null;
                        }
                        if (NavigationTargetService.canReach(villager, pos, 2)) {
                            return new ResourceTarget(pos, blockId);
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Protected means under 10 blocks (squared distance below 100) from any active property
     * anchor, or within a non-agricultural district's radius plus 4; a radius 12 district protects
     * 16 blocks around its center.
     */
    private static boolean protectedArea(BlockPos pos, SettlementData settlement, CalbeRoSavedData data) {
        for (UUID propertyId : settlement.properties()) {
            PropertyData property = data.properties().get(propertyId);
            if (property != null && property.active() && property.anchor().distSqr(pos) < 100) {
                return true;
            }
        }
        return settlement.urbanPlan().districts().stream().anyMatch(district ->
                district.type() != UrbanPlan.DistrictType.AGRICULTURAL
                        && district.center().distSqr(pos) < (district.radius() + 4.0) * (district.radius() + 4.0));
    }

    /**
     * Only citizens with an empty action queue and a loaded villager qualify; the matching skill
     * level counts double, plus work goal weight, initiative and the learned heuristic for this
     * output. Null when nobody qualifies.
     */
    private static CitizenData bestWorker(
            ServerLevel level, SettlementData settlement, CalbeRoSavedData data, ResourceSpec spec) {
        SkillProfile.Skill skill = spec.wood() ? SkillProfile.Skill.WOODCUTTING : SkillProfile.Skill.MINING;
        return settlement.citizens().stream()
                .map(data.citizens()::get)
                .filter(citizen -> citizen != null && citizen.pendingActions().isEmpty())
                .filter(citizen -> CitizenEntityService.findLoaded(level, citizen) != null)
                .max(Comparator.comparingDouble(citizen ->
                        citizen.skills().level(skill) * 2.0
                                + citizen.mind().goalWeight("work")
                                + citizen.mind().initiative()
                                + citizen.mind().heuristic("gather:" + spec.outputItemId())))
                .orElse(null);
    }

    private static PropertyData firstLoadedWarehouse(
            MinecraftServer server, SettlementData settlement, CalbeRoSavedData data) {
        for (PropertyData warehouse : StorageService.warehouses(settlement, data)) {
            if (StorageService.loadedContainer(server, warehouse) != null) {
                return warehouse;
            }
        }
        return null;
    }

    /**
     * Warehouses are tried in the order StorageService lists them, and the first one holding any
     * acceptable pickaxe wins with its best one, even if a later warehouse holds a better tool.
     */
    private static ToolSource chooseStoredTool(
            MinecraftServer server, SettlementData settlement, CalbeRoSavedData data, int pickaxeTier) {
        List<String> options = toolOptions(pickaxeTier);
        for (PropertyData warehouse : StorageService.warehouses(settlement, data)) {
            Container container = StorageService.loadedContainer(server, warehouse);
            if (container == null) {
                continue;
            }
            for (String option : options) {
                if (StorageService.count(container, option) <= 0) {
                    continue;
                }
                return new ToolSource(warehouse, option);
            }
        }
        return null;
    }

    /**
     * Tier 0 resources get a null tool, which is passed as is into the gather ticket.
     */
    private static String chooseTool(SimpleContainer bag, int pickaxeTier) {
        if (pickaxeTier <= 0) {
            return null;
        }
        for (String option : toolOptions(pickaxeTier)) {
            if (contains(bag, option)) {
                return option;
            }
        }
        return null;
    }

    /**
     * Lists acceptable pickaxes best first: tier 1 accepts wooden and up, tier 2 stone and up,
     * tier 3 or any other value iron and up; the last entry matches minimumTool.
     */
    private static List<String> toolOptions(int pickaxeTier) {
        return switch (pickaxeTier) {
            case 1 -> List.of(
                    "minecraft:netherite_pickaxe", "minecraft:diamond_pickaxe",
                    "minecraft:iron_pickaxe", "minecraft:stone_pickaxe", "minecraft:wooden_pickaxe");
            case 2 -> List.of(
                    "minecraft:netherite_pickaxe", "minecraft:diamond_pickaxe",
                    "minecraft:iron_pickaxe", "minecraft:stone_pickaxe");
            default -> List.of(
                    "minecraft:netherite_pickaxe", "minecraft:diamond_pickaxe", "minecraft:iron_pickaxe");
        };
    }

    private static boolean contains(SimpleContainer bag, String itemId) {
        for (int i = 0; i < bag.getContainerSize(); i++) {
            ItemStack stack = bag.getItem(i);
            if (!stack.isEmpty() && BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().equals(itemId)) {
                return true;
            }
        }
        return false;
    }

    private static String minimumTool(int pickaxeTier) {
        return switch (pickaxeTier) {
            case 1 -> "minecraft:wooden_pickaxe";
            case 2 -> "minecraft:stone_pickaxe";
            default -> "minecraft:iron_pickaxe";
        };
    }

    /**
     * Set.of rejects a repeated source block within one row, failing class initialization; a
     * repeated output id replaces the earlier row.
     */
    private static void add(
            String output, int amount, int pickaxeTier, boolean wood, String... sourceBlocks) {
        RESOURCES.put(output, new ResourceSpec(output, amount, Set.of(sourceBlocks), pickaxeTier, wood));
    }

    private record ResourceSpec(
            String outputItemId, int outputAmount, Set<String> sourceBlocks,
            int pickaxeTier, boolean wood) {
    }

    private record ResourceTarget(BlockPos pos, String blockId) {
    }

    private record ToolSource(PropertyData warehouse, String itemId) {
    }
}
