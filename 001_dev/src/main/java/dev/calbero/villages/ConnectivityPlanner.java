/*
 * Connects colony entrances to the colony's road network by road building, at most one connection
 * per call and level. Each eligible colony's entrances come from its recorded route entrances, the
 * building index and the entrance scanner, with duplicates removed. For the first entrance with a
 * usable route, a road plan is prepared, progress is saved, and then the plan is committed.
 */
package dev.calbero.villages;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

final class ConnectivityPlanner {
    private static final Map<ServerLevel, Long> NEXT = new WeakHashMap<>();

    static void clear(ServerLevel level) { NEXT.remove(level); }

    static void tick(ServerLevel level, VillageSavedData data, long tick) {
        // Checks run every 40 ticks per level. Any attempted connection, whether it succeeds or
        // fails, pushes the next check 1200 ticks out.
        if (tick < NEXT.getOrDefault(level, 0L)) return;
        NEXT.put(level, tick + 40L);
        for (VillageSavedData.ColonyData colony : data.colonies()) {
            if (!colony.dimension().equals(level.dimension().location().toString()) || colony.safetyFailure()
                    || colony.cursor() != 0 || data.planning(colony) || ReachabilityRepair.pending(level, colony)
                    || !VillageDirector.recentlySeen(level.getGameTime(), colony.lastSeen())
                    || !level.hasChunkAt(colony.center()) || VillageOwnership.protectedSettlement(level, colony.center())) continue;
            Set<BlockPos> entrances = new LinkedHashSet<>(data.routeEntrances(colony));
            entrances.addAll(ColonyBuildingIndex.entrances(level));
            entrances.addAll(VillageEntranceScanner.advance(level, colony.center()));
            for (BlockPos entrance : entrances) {
                // 25,600 is 160 squared, so entrances more than 160 blocks from the centre are
                // ignored.
                if (entrance.distSqr(colony.center()) > 25_600.0D) continue;
                BlockPos anchor = data.connectedAnchor(colony, level, entrance);
                // The anchor is already at the entrance or next to it, so no road is needed.
                if (anchor.distSqr(entrance) <= 1.0D) continue;
                List<BlockPos> route = RoadSearch.advance(level, anchor, entrance);
                if (route.isEmpty()) continue;
                SafeConstruction.Transaction transaction = SafeConstruction.prepare(level,
                        VillageBlueprints.roadPlan(level, route, data.styleFor(colony, () -> VillageStyle.detect(level, colony.center())), "minecolonies-entrance"));
                if (!transaction.valid()) {
                    LivingVillages.LOGGER.debug("PATH: Connection rejected: {}", transaction.failure);
                    NEXT.put(level, tick + 1_200L); return;
                }
                LivingVillages.LOGGER.debug("PATH: Planning connection from {} to {}", anchor, entrance);
                // The in-progress mark is saved to disk before the world is changed.
                data.progress(colony, colony.stage(), 1);
                level.getServer().overworld().getDataStorage().save();
                String failure = transaction.commit(level);
                if (failure == null) {
                    data.recordConnection(colony, entrance, route);
                    data.progress(colony, colony.stage(), 0);
                } else if (failure.startsWith("entity intersects construction change")
                        || failure.equals("world changed after planning")) data.progress(colony, colony.stage(), 0);
                else data.fail(colony, failure);
                NEXT.put(level, tick + 1_200L); return;
            }
        }
    }
}
