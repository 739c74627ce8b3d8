/*
 * Keeps settlement property records in line with the world on a fixed schedule. Every 100 game
 * ticks it registers each loaded citizen's bed as a HOME property. Every 600 ticks it scans around
 * the settlement center and district centers, registering chests and barrels as WAREHOUSE
 * properties and deactivating warehouses whose block is gone. Both paths go through findOrCreate,
 * which reuses the record matching settlement, type, dimension and exact position or creates one
 * with a discovery event.
 */
package dev.calbero.service;

import dev.calbero.world.CitizenData;
import dev.calbero.world.HistoricalEvent;
import dev.calbero.world.CalbeRoSavedData;
import dev.calbero.world.PropertyData;
import dev.calbero.world.SettlementData;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;

public final class PropertyService {
    /**
     * Horizontal half-width of the warehouse scan; vertically it runs from 4 below to 10 above
     * each anchor, so each anchor covers 17 by 15 by 17 positions.
     */
    private static final int WAREHOUSE_RADIUS = 8;
    private static final int WAREHOUSE_VERTICAL_RADIUS = 4;

    private PropertyService() {
    }

    public static void tick(MinecraftServer server, CalbeRoSavedData data) {
        long gameTime = server.overworld().getGameTime();
        // On ticks divisible by 600 both steps run, homes first.
        if (gameTime % 100L == 0L) {
            syncLoadedVillagerProperties(server, data, gameTime);
        }
        if (gameTime % 600L == 0L) {
            discoverSettlementWarehouses(server, data, gameTime);
        }
    }

    private static void syncLoadedVillagerProperties(
            MinecraftServer server, CalbeRoSavedData data, long gameTime) {
        for (CitizenData citizen : data.citizens().values()) {
            if (citizen.settlementId() == null) {
                continue;
            }
            // The bed position comes from the villager brain's HOME memory; nothing happens when
            // that memory is empty.
            Villager villager = CitizenEntityService.findLoaded(server, citizen);
            if (villager == null) {
                continue;
            }
            villager.getBrain().getMemory(MemoryModuleType.HOME)
                    .ifPresent(home -> syncHome(citizen, home, data, gameTime));
        }
    }

    private static void syncHome(
            CitizenData citizen, GlobalPos home, CalbeRoSavedData data, long gameTime) {
        SettlementData settlement = data.settlements().get(citizen.settlementId());
        if (settlement == null) {
            return;
        }
        String dimension = home.dimension().location().toString();
        // A bed in a different dimension than the settlement is ignored.
        if (!settlement.dimension().equals(dimension)) {
            return;
        }
        PropertyData property = findOrCreate(
                data, settlement, PropertyData.Type.HOME, dimension, home.pos(), gameTime,
                citizen.citizenId());
        // Moving to a new bed removes the citizen from the old home's occupants before joining the
        // new one.
        if (citizen.homePropertyId() != null && !citizen.homePropertyId().equals(property.id())) {
            data.property(citizen.homePropertyId()).ifPresent(old -> old.removeOccupant(citizen.citizenId()));
        }
        // Computed before the home id is updated, so HOME_ASSIGNED is logged only on first
        // registration or a move, not on every 100-tick sync.
        boolean changed = !property.id().equals(citizen.homePropertyId());
        property.addOccupant(citizen.citizenId());
        if (property.ownerCitizenId() == null) {
            property.setOwnerCitizenId(citizen.citizenId());
        }
        property.validate(gameTime);
        citizen.setHomePropertyId(property.id());
        if (changed) {
            data.addEvent(HistoricalEvent.of(
                    gameTime,
                    HistoricalEvent.Type.HOME_ASSIGNED,
                    settlement.id(),
                    citizen.displayName() + " is physically registered at home/bed "
                            + home.pos() + ".",
                    citizen.citizenId()));
        }
        // Marks the saved data dirty on every sync, whether or not anything changed.
        data.changed();
    }

    private static void discoverSettlementWarehouses(
            MinecraftServer server, CalbeRoSavedData data, long gameTime) {
        for (SettlementData settlement : data.settlements().values()) {
            ServerLevel level = findLevel(server, settlement.dimension());
            if (level == null || !level.hasChunkAt(settlement.center())) {
                continue;
            }
            // Overlapping cubes around nearby anchors reach the same blocks again, but
            // findOrCreate matches on exact position so no duplicate record is made.
            List<BlockPos> anchors = new ArrayList<>();
            anchors.add(settlement.center());
            settlement.urbanPlan().districts().forEach(district -> anchors.add(district.center()));
            for (BlockPos anchor : anchors) {
                for (int dx = -WAREHOUSE_RADIUS; dx <= WAREHOUSE_RADIUS; dx++) {
                    for (int dy = -WAREHOUSE_VERTICAL_RADIUS; dy <= WAREHOUSE_VERTICAL_RADIUS + 6; dy++) {
                        for (int dz = -WAREHOUSE_RADIUS; dz <= WAREHOUSE_RADIUS; dz++) {
                            BlockPos pos = anchor.offset(dx, dy, dz);
                            if (!level.hasChunkAt(pos)) {
                                continue;
                            }
                            BlockState state = level.getBlockState(pos);
                            if (!isStorageBlock(state) || !isCanonicalChest(level, pos, state)) {
                                continue;
                            }
                            PropertyData warehouse = findOrCreate(
                                    data, settlement, PropertyData.Type.WAREHOUSE,
                                    settlement.dimension(), pos, gameTime, null);
                            warehouse.validate(gameTime);
                        }
                    }
                }
            }
            // Deactivates an active warehouse only when its anchor chunk is loaded and the block
            // there is no longer a chest or barrel; warehouses in unloaded chunks keep their
            // state.
            for (UUID propertyId : settlement.properties()) {
                PropertyData property = data.properties().get(propertyId);
                if (property != null && property.type() == PropertyData.Type.WAREHOUSE
                        && property.active()
                        && property.dimension().equals(settlement.dimension())
                        && level.hasChunkAt(property.anchor())
                        && !isStorageBlock(level.getBlockState(property.anchor()))) {
                    property.deactivate();
                }
            }
        }
        data.changed();
    }

    /**
     * Scans every property record linearly; a match is reused whether active or not and gets the
     * owner only if it had none. A new record gets a random id and a WAREHOUSE_DISCOVERED or
     * PROPERTY_DISCOVERED event.
     */
    private static PropertyData findOrCreate(
            CalbeRoSavedData data, SettlementData settlement, PropertyData.Type type,
            String dimension, BlockPos pos, long gameTime, UUID owner) {
        Optional<PropertyData> existing = data.properties().values().stream()
                .filter(property -> property.settlementId().equals(settlement.id()))
                .filter(property -> property.type() == type)
                .filter(property -> property.dimension().equals(dimension))
                .filter(property -> property.anchor().equals(pos))
                .findFirst();
        if (existing.isPresent()) {
            PropertyData property = existing.get();
            if (owner != null && property.ownerCitizenId() == null) {
                property.setOwnerCitizenId(owner);
            }
            property.validate(gameTime);
            return property;
        }

        PropertyData property = new PropertyData(
                UUID.randomUUID(), settlement.id(), type, dimension, pos, gameTime);
        if (owner != null) {
            property.setOwnerCitizenId(owner);
        }
        data.putProperty(property);
        HistoricalEvent.Type eventType = type == PropertyData.Type.WAREHOUSE
                ? HistoricalEvent.Type.WAREHOUSE_DISCOVERED
                : HistoricalEvent.Type.PROPERTY_DISCOVERED;
        data.addEvent(HistoricalEvent.of(gameTime, eventType, settlement.id(),
                type + " property discovered at " + pos + "."));
        return property;
    }

    private static boolean isStorageBlock(BlockState state) {
        // Any ChestBlock counts, so subclasses of it are treated as storage too.
        return state.is(Blocks.BARREL) || state.getBlock() instanceof ChestBlock;
    }

    /** A chest counts only if the other half of its double chest, if any,
     * does not sort before it (by x, then z, then y), so a double chest yields one
     * property. Non-chest storage always counts. */
    private static boolean isCanonicalChest(ServerLevel level, BlockPos pos, BlockState state) {
        if (!(state.getBlock() instanceof ChestBlock)) {
            return true;
        }
        for (Direction direction : Direction.values()) {
            if (direction == Direction.UP || direction == Direction.DOWN) {
                continue;
            }
            BlockPos neighbor = pos.relative(direction);
            // Example: halves at x 5 and x 6 on the same z; the x 6 half finds its connected
            // neighbour at x 5 sorting first and is skipped, while the x 5 half is kept.
            if (level.getBlockState(neighbor).getBlock() == state.getBlock()
                    && state.getValue(ChestBlock.TYPE) != ChestType.SINGLE
                    && direction == ChestBlock.getConnectedDirection(state)
                    && comparePos(neighbor, pos) < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns a negative value when left sorts first.
     */
    private static int comparePos(BlockPos left, BlockPos right) {
        int byX = Integer.compare(left.getX(), right.getX());
        if (byX != 0) {
            return byX;
        }
        int byZ = Integer.compare(left.getZ(), right.getZ());
        if (byZ != 0) {
            return byZ;
        }
        return Integer.compare(left.getY(), right.getY());
    }

    /**
     * Matches the dimension's registry id string, such as minecraft:overworld, and returns null
     * when no server level has it.
     */
    public static ServerLevel findLevel(MinecraftServer server, String dimension) {
        for (ServerLevel level : server.getAllLevels()) {
            if (level.dimension().location().toString().equals(dimension)) {
                return level;
            }
        }
        return null;
    }
}
