/*
 * Builds a per-level index of colony building boxes, fetched by reflection from the colony mod.
 * When the mod is loaded, tick runs once every 20 ticks and refreshes the index every 1200 ticks.
 * Between refreshes it scans one building at a time, at most 128 cells per call, for lower door
 * halves. A door side counts as an entrance when it lies outside every building and both sides of
 * the door are walkable. protectedAt and entrances read the results. After a lookup failure, every
 * position counts as protected and no entrances are reported until clear is called.
 */
package dev.calbero.villages;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Tuple;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.neoforged.fml.ModList;

final class ColonyBuildingIndex {
    /**
     * Weak keys let a level's index be dropped once the level itself is no longer referenced.
     */
    private static final Map<ServerLevel, Index> INDEX = new WeakHashMap<>();

    private record Building(BoundingBox box, BlockPos anchor) { }

    private static final class Index {
        List<Building> buildings = List.of();
        final Set<BlockPos> entrances = new LinkedHashSet<>();
        /**
         * buildingCursor chooses the building being scanned, and cellCursor is the next flat cell
         * index inside its box.
         */
        int buildingCursor;
        int cellCursor;
        boolean failed;
        /**
         * The server tick at or after which the building list is fetched again.
         */
        long refresh;
    }

    static void clear(ServerLevel level) { INDEX.remove(level); }

    static boolean protectedAt(ServerLevel level, BlockPos position) {
        Index entry = INDEX.get(level);
        if (entry == null) return false;
        if (entry.failed) return true;
        // Only the x and z columns are compared, so any height inside a building's footprint
        // counts as protected.
        return entry.buildings.stream().anyMatch(building -> position.getX() >= building.box.minX()
                && position.getX() <= building.box.maxX() && position.getZ() >= building.box.minZ()
                && position.getZ() <= building.box.maxZ());
    }

    static Set<BlockPos> entrances(ServerLevel level) {
        Index entry = INDEX.get(level);
        return entry == null || entry.failed ? Set.of() : Set.copyOf(entry.entrances);
    }

    static void tick(MinecraftServer server) {
        if (!ModList.get().isLoaded("minecolonies") || server.getTickCount() % 20 != 0) return;
        for (ServerLevel level : server.getAllLevels()) {
            Index entry = INDEX.computeIfAbsent(level, ignored -> new Index());
            if (entry.failed) continue;
            try {
                if (server.getTickCount() >= entry.refresh) {
                    entry.refresh = server.getTickCount() + 1200L;
                    Object manager = Class.forName("com.minecolonies.api.colony.IColonyManager").getMethod("getInstance").invoke(null);
                    Object colonies = manager.getClass().getMethod("getColonies", Level.class).invoke(manager, level);
                    List<Building> buildings = new ArrayList<>();
                    for (Object colony : (List<?>) colonies) {
                        Object buildingManager = call(colony, "getServerBuildingManager");
                        Map<?, ?> values = (Map<?, ?>) call(buildingManager, "getBuildings");
                        for (Object building : values.values()) {
                            Tuple<?, ?> tuple = (Tuple<?, ?>) call(building, "getCorners");
                            if (tuple != null && tuple.getA() instanceof BlockPos min
                                    && tuple.getB() instanceof BlockPos max) buildings.add(new Building(
                                    BoundingBox.fromCorners(min, max), (BlockPos) call(building, "getPosition")));
                        }
                    }
                    entry.buildings = List.copyOf(buildings);
                    // A new building list invalidates the old entrances and scan positions, so the
                    // scan starts over.
                    entry.entrances.clear();
                    entry.buildingCursor = 0;
                    entry.cellCursor = 0;
                }
                if (entry.buildings.isEmpty()) continue;
                // floorMod wraps the ever-growing cursor, so the buildings are scanned
                // round-robin.
                Building building = entry.buildings.get(Math.floorMod(entry.buildingCursor, entry.buildings.size()));
                BoundingBox box = building.box;
                // Boxes wider than 64 in x or z, or taller than 48, are skipped whole rather than
                // scanned.
                if (box.getXSpan() > 64 || box.getZSpan() > 64 || box.getYSpan() > 48) {
                    entry.buildingCursor++; entry.cellCursor = 0; continue;
                }
                int total = box.getXSpan() * box.getYSpan() * box.getZSpan(); int checked = 0;
                while (checked++ < 128 && entry.cellCursor < total) {
                    int i = entry.cellCursor++;
                    // The flat index runs x first, then y, then z. For a box 3 wide and 2 tall, i
                    // = 7 gives x offset 7 % 3 = 1, y offset 7 / 3 % 2 = 0 and z offset 7 / 6 = 1.
                    BlockPos position = new BlockPos(box.minX() + i % box.getXSpan(),
                            box.minY() + i / box.getXSpan() % box.getYSpan(), box.minZ() + i / (box.getXSpan() * box.getYSpan()));
                    // A cell in an unloaded chunk still uses up budget and is not revisited until
                    // the next pass.
                    if (!level.hasChunkAt(position)) continue;
                    BlockState state = level.getBlockState(position);
                    if (state.getBlock() instanceof DoorBlock && state.getValue(DoorBlock.HALF) == DoubleBlockHalf.LOWER) {
                        Direction facing = state.getValue(DoorBlock.FACING);
                        for (Direction direction : List.of(facing, facing.getOpposite())) {
                            BlockPos side = position.relative(direction);
                            // The side must be walkable, and so must the cell on the door's other
                            // side, which makes the door passable.
                            if (!protectedAt(level, side) && SafeConstruction.walkable(level, side)
                                    && SafeConstruction.walkable(level, position.relative(direction.getOpposite())))
                                entry.entrances.add(side.immutable());
                        }
                    }
                }
                if (entry.cellCursor >= total) { entry.cellCursor = 0; entry.buildingCursor++; }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
                // The failed flag stops further scanning of this level and turns protectedAt into
                // a blanket block.
                entry.failed = true; LivingVillages.LOGGER.warn("MineColonies reservation lookup failed; autonomous construction paused in {}: {}", level.dimension().location(), failure.toString());
            }
        }
    }

    private static Object call(Object value, String method) throws ReflectiveOperationException {
        return value.getClass().getMethod(method).invoke(value);
    }
}
