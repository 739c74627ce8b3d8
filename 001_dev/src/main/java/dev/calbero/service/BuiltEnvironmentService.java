/*
 * Turns finished construction projects into settlement property records that carry a capacity.
 * Every 1200 game ticks, tick scans all projects and passes each complete one whose settlement
 * still exists to onProjectCompleted. That method adds a primary property chosen by project kind,
 * an extra commercial property for mixed-use blocks, and warehouse or production-station
 * properties for placed storage and workstation blocks. Each creation first checks for an existing
 * matching property, which makes the repeated scans over already-finished projects idempotent.
 * Capacities grow with block count in steps of 180 blocks.
 */
package dev.calbero.service;

import dev.calbero.world.ConstructionProject;
import dev.calbero.world.HistoricalEvent;
import dev.calbero.world.CalbeRoSavedData;
import dev.calbero.world.PropertyData;
import dev.calbero.world.SettlementData;

import java.util.Comparator;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;

/**
 * Registers completed physical works as functional settlement properties with a capacity.
 */
public final class BuiltEnvironmentService {
    private BuiltEnvironmentService() {}

    public static void tick(MinecraftServer server, CalbeRoSavedData data) {
        long now = server.overworld().getGameTime();
        // Runs only on game ticks divisible by 1200. Finished projects are visited again on every
        // run, so the existence checks below are what prevent duplicates.
        if (now % 1200L != 0L) return;
        for (ConstructionProject project : data.constructionProjects().values()) {
            // A project counts as finished if either its status is COMPLETE or complete() is true.
            // A project whose settlement has been removed is skipped.
            if ((project.status() != ConstructionProject.Status.COMPLETE && !project.complete())
                    || !data.settlements().containsKey(project.settlementId())) continue;
            onProjectCompleted(project, data.settlements().get(project.settlementId()), now, data);
        }
    }

    public static void onProjectCompleted(ConstructionProject project, SettlementData settlement,
                                          long now, CalbeRoSavedData data) {
        // A project with no blocks is ignored, which also keeps physicalAnchor's fallback to
        // blocks().get(0) from running on an empty list.
        if (project == null || project.blocks().isEmpty()) return;
        PropertyData.Type primaryType = propertyType(project.kind());
        // Deduplicates by source project id plus property type. Kinds that map to null create no
        // primary property.
        if (primaryType != null && findProjectProperty(project.id(), primaryType, data).isEmpty()) {
            BlockPos anchor = physicalAnchor(project);
            PropertyData property = new PropertyData(UUID.randomUUID(), settlement.id(), primaryType,
                    settlement.dimension(), anchor, now);
            property.setSourceProjectId(project.id());
            property.setBuildingKind(project.kind().name());
            property.setCapacity(capacity(project.kind(), project.totalBlocks()));
            data.putProperty(property);
            data.addEvent(HistoricalEvent.of(now, HistoricalEvent.Type.BUILT_ASSET_REGISTERED,
                    settlement.id(), settlement.name() + " registered completed "
                    + project.kind().name().toLowerCase().replace('_', ' ')
                    + " as a usable physical asset with capacity " + property.capacity() + "."));
            // School and university founding events fire only together with the first
            // registration, so they are not repeated on later scans.
            if (project.kind() == ConstructionProject.Kind.SCHOOL) {
                data.addEvent(HistoricalEvent.of(now, HistoricalEvent.Type.SCHOOL_FOUNDED, settlement.id(),
                        settlement.name() + " opened a physically completed school at " + property.anchor() + "."));
            } else if (project.kind() == ConstructionProject.Kind.UNIVERSITY) {
                data.addEvent(HistoricalEvent.of(now, HistoricalEvent.Type.UNIVERSITY_FOUNDED, settlement.id(),
                        settlement.name() + " opened a physically completed university at " + property.anchor() + "."));
            }
        }
        // A mixed-use block gets a residential primary property plus this commercial one, and each
        // has its own existence check. The commercial capacity is a third of the block's capacity,
        // at least 4. For example, 900 blocks gives scale 5, so the capacity is 8+20=28, and 28/3
        // gives 9.
        if (project.kind() == ConstructionProject.Kind.MIXED_USE_BLOCK
                && findProjectProperty(project.id(), PropertyData.Type.COMMERCIAL_BUILDING, data).isEmpty()) {
            BlockPos anchor = physicalAnchor(project);
            PropertyData commercial = new PropertyData(UUID.randomUUID(), settlement.id(),
                    PropertyData.Type.COMMERCIAL_BUILDING, settlement.dimension(), anchor, now);
            commercial.setSourceProjectId(project.id());
            commercial.setBuildingKind(project.kind().name());
            commercial.setCapacity(Math.max(4, capacity(project.kind(), project.totalBlocks()) / 3));
            data.putProperty(commercial);
            data.addEvent(HistoricalEvent.of(now, HistoricalEvent.Type.BUILT_ASSET_REGISTERED, settlement.id(),
                    settlement.name() + " registered the commercial floors of a completed mixed-use block with capacity "
                            + commercial.capacity() + "."));
        }

        // Only placed blocks count. Chests and barrels match by suffix in any namespace, while
        // workstations must match exact ids in stationKind.
        project.blocks().stream().filter(ConstructionProject.PlannedBlock::placed).forEach(block -> {
            String id = block.blockId();
            if (id.endsWith(":chest") || id.endsWith(":barrel")) {
                ensureFunctionalProperty(project, settlement, block.pos(), PropertyData.Type.WAREHOUSE,
                        "storage", now, data);
            } else {
                String station = stationKind(id);
                if (station != null)
                    ensureFunctionalProperty(project, settlement, block.pos(), PropertyData.Type.PRODUCTION_STATION,
                            station, now, data);
            }
        });
    }

    /**
     * Deduplicates by settlement, type and exact anchor position rather than by project, so a
     * position already registered earlier is not added again. New warehouses get capacity 8 and
     * new stations get capacity 3.
     */
    private static void ensureFunctionalProperty(ConstructionProject project, SettlementData settlement,
                                                 BlockPos pos, PropertyData.Type type, String stationKind,
                                                 long now, CalbeRoSavedData data) {
        boolean exists = data.properties().values().stream().anyMatch(property ->
                property.settlementId().equals(settlement.id())
                        && property.type() == type
                        && property.anchor().equals(pos));
        if (exists) return;
        PropertyData property = new PropertyData(UUID.randomUUID(), settlement.id(), type,
                settlement.dimension(), pos, now);
        property.setSourceProjectId(project.id());
        property.setBuildingKind(project.kind().name());
        if (type == PropertyData.Type.PRODUCTION_STATION) property.setStationKind(stationKind);
        property.setCapacity(type == PropertyData.Type.WAREHOUSE ? 8 : 3);
        data.putProperty(property);
    }

    private static Optional<PropertyData> findProjectProperty(UUID projectId, PropertyData.Type type,
                                                              CalbeRoSavedData data) {
        return data.properties().values().stream().filter(p ->
                type == p.type() && projectId.equals(p.sourceProjectId())).findFirst();
    }

    /**
     * Picks the placed block with the lowest Y, breaking ties by X and then Z. If nothing is
     * placed, it falls back to the first planned block.
     */
    private static BlockPos physicalAnchor(ConstructionProject project) {
        return project.blocks().stream().filter(ConstructionProject.PlannedBlock::placed)
                .min(Comparator.comparingInt((ConstructionProject.PlannedBlock b) -> b.pos().getY())
                        .thenComparingInt(b -> b.pos().getX())
                        .thenComparingInt(b -> b.pos().getZ()))
                .map(ConstructionProject.PlannedBlock::pos)
                .orElse(project.blocks().get(0).pos());
    }

    private static PropertyData.Type propertyType(ConstructionProject.Kind kind) {
        return switch (kind) {
            case HOUSE, ROW_HOUSE, MULTIFAMILY_HOUSE, HIGH_RISE, MIXED_USE_BLOCK ->
                    PropertyData.Type.RESIDENTIAL_BUILDING;
            case MARKET, COMMERCIAL_BUILDING, WORKSHOP -> PropertyData.Type.COMMERCIAL_BUILDING;
            case INDUSTRIAL_BUILDING -> PropertyData.Type.INDUSTRIAL_BUILDING;
            case CIVIC_BUILDING, SCHOOL, UNIVERSITY, CLINIC, FIRE_STATION, POST_OFFICE, COURTHOUSE, KEEP ->
                    PropertyData.Type.CIVIC_BUILDING;
            case WATCHTOWER, GATEHOUSE, WALL, CASTLE, OUTPOST -> PropertyData.Type.MILITARY_FACILITY;
            // A warehouse project gets no building-level property. Its storage is registered only
            // through the chests and barrels found in the block loop.
            case WAREHOUSE -> null;
            default -> null;
        };
    }

    private static int capacity(ConstructionProject.Kind kind, int totalBlocks) {
        // Integer steps of 180 blocks, never below 1. For example, a ROW_HOUSE with 720 blocks has
        // scale 4 and gets max(6, 12)=12, while one with 100 blocks has scale 1 and gets the floor
        // of 6.
        int scale = Math.max(1, totalBlocks / 180);
        return switch (kind) {
            case HOUSE -> 4;
            case ROW_HOUSE -> Math.max(6, 4 + scale * 2);
            case MULTIFAMILY_HOUSE -> Math.max(12, 8 + scale * 3);
            case HIGH_RISE -> Math.max(24, 12 + scale * 6);
            case MIXED_USE_BLOCK -> Math.max(12, 8 + scale * 4);
            case MARKET, COMMERCIAL_BUILDING -> Math.max(6, 4 + scale * 2);
            case WORKSHOP -> Math.max(4, 3 + scale);
            case INDUSTRIAL_BUILDING -> Math.max(8, 4 + scale * 2);
            case CIVIC_BUILDING, KEEP -> Math.max(8, 5 + scale);
            case SCHOOL -> Math.max(12, 8 + scale * 2);
            case UNIVERSITY -> Math.max(20, 12 + scale * 3);
            case CLINIC, FIRE_STATION, POST_OFFICE, COURTHOUSE -> Math.max(10, 6 + scale * 2);
            case WATCHTOWER, GATEHOUSE, WALL, CASTLE, OUTPOST -> Math.max(4, 2 + scale);
            case WAREHOUSE -> Math.max(8, 4 + scale * 2);
            default -> 1;
        };
    }

    /**
     * Only these exact vanilla ids count as stations. Any other block yields null and registers
     * nothing.
     */
    private static String stationKind(String blockId) {
        return switch (blockId) {
            case "minecraft:crafting_table" -> "crafting";
            case "minecraft:furnace" -> "furnace";
            case "minecraft:blast_furnace" -> "blast_furnace";
            case "minecraft:smoker" -> "smoker";
            case "minecraft:stonecutter" -> "stonecutter";
            case "minecraft:smithing_table" -> "smithing";
            default -> null;
        };
    }
}
