/*
 * Every 600 game ticks, for each settlement, citizens without a household there get a
 * single-member one, at most one pair of well-related singles is merged, unsettled households are
 * rehoused, and the urban plan is nudged by the share of households without a dwelling. Rehousing
 * goes through moveHousehold, which validates, picks real bed heads near the target, snapshots
 * every property, citizen home and villager HOME memory it will touch, applies the move, and
 * restores those snapshots if a runtime exception escapes. All steps mutate the shared
 * CalbeRoSavedData maps in place, and data.changed() marks them dirty.
 */
package dev.calbero.service;

import dev.calbero.world.CitizenData;
import dev.calbero.world.HistoricalEvent;
import dev.calbero.world.HouseholdData;
import dev.calbero.world.CalbeRoSavedData;
import dev.calbero.world.PropertyData;
import dev.calbero.world.SettlementData;
import dev.calbero.world.SocialRelation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;

public final class HouseholdService {
    /**
     * Period in game ticks; with Minecraft's 20 ticks per second this is one pass every 30
     * seconds.
     */
    private static final long INTERVAL = 600;

    private HouseholdService() {
    }

    public static void tick(MinecraftServer server, CalbeRoSavedData data) {
        long now = server.overworld().getGameTime();
        // Runs only when the overworld time is an exact multiple, e.g. 1200 runs and 1201 returns
        // at once.
        if (now % INTERVAL != 0) return;
        // Order matters: every citizen needs a household before merging, merged households are
        // rehoused in the same pass, and pressure is measured after assignments.
        for (SettlementData settlement : data.settlements().values()) {
            bootstrapHouseholds(settlement, data, now);
            mergeCompatibleSingles(settlement, data, now);
            assignDwellings(server, settlement, data, now);
            adaptHousingPressure(settlement, data);
        }
        // Marked dirty on every pass, whether or not anything changed.
        data.changed();
    }

    /**
     * A citizen is left alone only if its household exists and belongs to this settlement;
     * otherwise it leaves any old household and founds a fresh single-member one, logged as
     * HOUSEHOLD_FOUNDED. Ids with no citizen record are skipped.
     */
    private static void bootstrapHouseholds(SettlementData settlement, CalbeRoSavedData data, long now) {
        for (UUID citizenId : settlement.citizens()) {
            CitizenData citizen = data.citizens().get(citizenId);
            if (citizen == null) continue;
            if (citizen.householdId() != null) {
                HouseholdData existing = data.households().get(citizen.householdId());
                if (existing != null && existing.settlementId().equals(settlement.id())) continue;
                if (existing != null) existing.removeMember(citizen.citizenId(), now);
                citizen.setHouseholdId(null);
            }
            HouseholdData household = new HouseholdData(UUID.randomUUID(), settlement.id(), now);
            household.addMember(citizenId, now);
            data.putHousehold(household);
            citizen.setHouseholdId(household.id());
            data.addEvent(HistoricalEvent.of(now, HistoricalEvent.Type.HOUSEHOLD_FOUNDED, settlement.id(),
                    citizen.displayName() + " formed a persistent household.", citizenId));
        }
    }

    /**
     * Singles are ordered oldest first, so the older household absorbs the younger one. A pair
     * needs a relation in at least one direction and a two-way relationScore above 110, e.g. 90
     * one way plus 30 the other gives 120. At most one merge happens per call because of the break
     * below; others wait for later passes.
     */
    private static void mergeCompatibleSingles(SettlementData settlement, CalbeRoSavedData data, long now) {
        List<HouseholdData> singles = data.households().values().stream()
                .filter(h -> h.settlementId().equals(settlement.id()))
                .filter(h -> h.members().size() == 1)
                .sorted(Comparator.comparing(HouseholdData::foundedAt)).toList();
        // Households absorbed during this call, so the snapshot list cannot offer them again after
        // removal from the map.
        Set<UUID> consumed = new HashSet<>();
        for (HouseholdData first : singles) {
            if (consumed.contains(first.id())) continue;
            // Single households have exactly one member, so the first element is that member.
            UUID aId = first.members().iterator().next();
            CitizenData a = data.citizens().get(aId);
            if (a == null) continue;
            HouseholdData bestHousehold = null;
            int bestScore = 110;
            for (HouseholdData candidate : singles) {
                if (first.id().equals(candidate.id()) || consumed.contains(candidate.id())) continue;
                UUID bId = candidate.members().iterator().next();
                CitizenData b = data.citizens().get(bId);
                if (b == null) continue;
                SocialRelation ab = a.relationships().get(bId);
                SocialRelation ba = b.relationships().get(aId);
                // Pairs with no relation either way are skipped rather than scored as zero.
                if (ab == null && ba == null) continue;
                int score = relationScore(ab) + relationScore(ba);
                if (score > bestScore) {
                    bestScore = score;
                    bestHousehold = candidate;
                }
            }
            if (bestHousehold == null) continue;
            UUID bId = bestHousehold.members().iterator().next();
            // The absorbed member leaves its old dwelling. The receiver's dwelling does not list
            // it yet, so the grown household fails isConsistentlyHoused and is rehoused by
            // assignDwellings in this same pass.
            if (bestHousehold.dwellingPropertyId() != null) {
                PropertyData oldHome = data.properties().get(bestHousehold.dwellingPropertyId());
                if (oldHome != null) oldHome.removeOccupant(bId);
            }
            first.addMember(bId, now);
            CitizenData b = data.citizens().get(bId);
            if (b != null) b.setHouseholdId(first.id());
            data.households().remove(bestHousehold.id());
            consumed.add(bestHousehold.id());
            // Merging adds 0.08 stability to the surviving household.
            first.reinforceStability(0.08);
            data.addEvent(HistoricalEvent.of(now, HistoricalEvent.Type.HOUSEHOLD_MERGED, settlement.id(),
                    a.displayName() + " and " + (b == null ? bId : b.displayName())
                            + " chose to share a household after sustained positive relations.", aId, bId));
            break;
        }
    }

    /**
     * Negative romance is clamped to zero, while negative friendship, trust or respect still lower
     * the sum; a missing relation scores 0.
     */
    private static int relationScore(SocialRelation relation) {
        if (relation == null) return 0;
        return relation.friendship() + relation.trust() + relation.respect()
                + Math.max(0, relation.romance());
    }

    /**
     * Candidate dwellings are the settlement's active HOME and RESIDENTIAL_BUILDING properties.
     * Each household with members that is not consistently housed tries those whose remaining
     * capacity fits it, tightest fit first; the stable sort keeps larger capacity first on ties.
     * Example: a household of 2 with options of remaining 5 and 2 tries the 2 first.
     */
    private static void assignDwellings(MinecraftServer server, SettlementData settlement, CalbeRoSavedData data, long now) {
        List<PropertyData> dwellings = settlement.properties().stream()
                .map(data.properties()::get)
                .filter(property -> property != null && property.active())
                .filter(property -> property.type() == PropertyData.Type.RESIDENTIAL_BUILDING
                        || property.type() == PropertyData.Type.HOME)
                .sorted(Comparator.comparingInt(PropertyData::capacity).reversed()).toList();
        for (HouseholdData household : new ArrayList<>(data.households().values())) {
            if (!household.settlementId().equals(settlement.id()) || household.members().isEmpty()) continue;
            PropertyData current = household.dwellingPropertyId() == null ? null
                    : data.properties().get(household.dwellingPropertyId());
            if (isConsistentlyHoused(server, household, current, data)) continue;
            dwellings.stream()
                    .sorted(Comparator.comparingInt(property -> remainingCapacity(property, household)))
                    .filter(property -> remainingCapacity(property, household) >= household.members().size())
                    .anyMatch(property -> moveHousehold(server, household, property, data, now) == MoveResult.MOVED);
        }
    }

    /**
     * Returns the first failing check as its status, touching nothing, before the try block
     * starts.
     */
    public static MoveResult moveHousehold(MinecraftServer server, HouseholdData household, PropertyData destination,
                                           CalbeRoSavedData data, long now) {
        if (server == null || household == null || data == null || household.members().isEmpty()) {
            return MoveResult.INVALID_HOUSEHOLD;
        }
        if (destination == null || !destination.active()
                || !household.settlementId().equals(destination.settlementId())
                || (destination.type() != PropertyData.Type.HOME
                && destination.type() != PropertyData.Type.RESIDENTIAL_BUILDING)) {
            return MoveResult.INVALID_TARGET;
        }
        // A household already fully settled in this destination is reported instead of being moved
        // again.
        if (isConsistentlyHoused(server, household, destination, data)) return MoveResult.ALREADY_HOUSED;
        // Members already listed as occupants don't use capacity: capacity 4 with occupants
        // {member, outsider} leaves 3 for a household of 3.
        if (remainingCapacity(destination, household) < household.members().size()) return MoveResult.NO_CAPACITY;
        ServerLevel level = PropertyService.findLevel(server, destination.dimension());
        // Beds are read from world blocks, so the anchor chunk must be loaded.
        if (level == null || !level.hasChunkAt(destination.anchor())) return MoveResult.TARGET_NOT_LOADED;
        List<CitizenData> members = new ArrayList<>();
        for (UUID memberId : household.members()) {
            CitizenData citizen = data.citizens().get(memberId);
            // One missing, deceased or foreign member rejects the whole move, so households never
            // move partially.
            if (citizen == null || citizen.deceased()
                    || !household.settlementId().equals(citizen.settlementId())) {
                return MoveResult.INVALID_HOUSEHOLD;
            }
            members.add(citizen);
        }
        List<HomeSlot> availableHomes = findPhysicalHomes(level, destination, household, data, members.size());
        // Each member needs its own bed; with too few nothing has changed yet.
        if (availableHomes.size() < members.size()) return MoveResult.NO_PHYSICAL_HOMES;

        PropertyData previousDwelling = household.dwellingPropertyId() == null ? null
                : data.properties().get(household.dwellingPropertyId());
        // Captured before the try so the catch can restore the household's dwelling fields.
        UUID previousDwellingId = household.dwellingPropertyId();
        UUID previousDwellingProjectId = household.dwellingProjectId();
        Map<CitizenData, UUID> previousHomeIds = new LinkedHashMap<>();
        Map<Villager, Optional<GlobalPos>> previousBrainHomes = new LinkedHashMap<>();
        Map<PropertyData, Set<UUID>> previousOccupants = new LinkedHashMap<>();
        Map<PropertyData, UUID> previousOwners = new LinkedHashMap<>();
        Set<UUID> createdHomeIds = new LinkedHashSet<>();
        // History length before the move; rollback trims any events appended after it.
        int eventCount = data.history().size();
        try {
            // snapshotProperty keeps only the first snapshot per property, so later calls on the
            // same property cannot overwrite its pre-move state.
            snapshotProperty(previousDwelling, previousOccupants, previousOwners);
            snapshotProperty(destination, previousOccupants, previousOwners);
            List<PropertyData> assignedHomes = new ArrayList<>();
            // Member i gets slot i, and slots come nearest first, so earlier members in household
            // order get closer beds. This loop only records state and creates missing HOME
            // properties.
            for (int index = 0; index < members.size(); index++) {
                CitizenData citizen = members.get(index);
                previousHomeIds.put(citizen, citizen.homePropertyId());
                PropertyData previousHome = citizen.homePropertyId() == null ? null
                        : data.properties().get(citizen.homePropertyId());
                snapshotProperty(previousHome, previousOccupants, previousOwners);
                HomeSlot slot = availableHomes.get(index);
                PropertyData home = slot.property();
                // A slot without a property is an unclaimed bed head; a capacity-1 HOME owned by
                // the citizen is created and noted in createdHomeIds so rollback can delete it.
                if (home == null) {
                    home = new PropertyData(UUID.randomUUID(), destination.settlementId(),
                            PropertyData.Type.HOME, destination.dimension(), slot.bedHead(), now);
                    home.setCapacity(1);
                    home.setOwnerCitizenId(citizen.citizenId());
                    data.putProperty(home);
                    createdHomeIds.add(home.id());
                    data.addEvent(HistoricalEvent.of(now, HistoricalEvent.Type.PROPERTY_DISCOVERED,
                            destination.settlementId(), "HOME property discovered at physical bed "
                                    + slot.bedHead() + "."));
                }
                // New homes are snapshotted too, with their empty occupant set.
                snapshotProperty(home, previousOccupants, previousOwners);
                assignedHomes.add(home);
                Villager loaded = CitizenEntityService.findLoaded(level, citizen);
                if (loaded != null) {
                    // Recorded before any change so rollback can restore or erase the memory.
                    previousBrainHomes.put(loaded, loaded.getBrain().getMemory(MemoryModuleType.HOME));
                }
            }

            // Members are detached from their old home and dwelling before assignment; a member
            // keeping the same home is removed here and re-added below.
            for (CitizenData citizen : members) {
                if (citizen.homePropertyId() != null) {
                    data.property(citizen.homePropertyId())
                            .ifPresent(home -> home.removeOccupant(citizen.citizenId()));
                }
                if (previousDwelling != null) previousDwelling.removeOccupant(citizen.citizenId());
            }
            for (int index = 0; index < members.size(); index++) {
                CitizenData citizen = members.get(index);
                PropertyData home = assignedHomes.get(index);
                // An existing owner is kept; only ownerless homes take the occupant as owner.
                if (home.ownerCitizenId() == null) home.setOwnerCitizenId(citizen.citizenId());
                home.addOccupant(citizen.citizenId());
                home.validate(now);
                citizen.setHomePropertyId(home.id());
                destination.addOccupant(citizen.citizenId());
                Villager loaded = CitizenEntityService.findLoaded(level, citizen);
                if (loaded != null) {
                    // Points the villager's HOME memory at the assigned bed head, which
                    // isConsistentlyHoused later checks.
                    loaded.getBrain().setMemory(MemoryModuleType.HOME,
                            GlobalPos.of(level.dimension(), home.anchor()));
                }
            }
            // The household's dwelling fields are set only after every member has been placed.
            household.setDwellingPropertyId(destination.id(), now);
            household.setDwellingProjectId(destination.sourceProjectId(), now);
            household.reinforceStability(0.03);
            data.addEvent(HistoricalEvent.of(now, HistoricalEvent.Type.HOUSEHOLD_MOVED,
                    destination.settlementId(), "Household " + household.id()
                            + " moved transactionally into physical "
                            + (destination.buildingKind() == null ? destination.type().name().toLowerCase()
                            : destination.buildingKind().toLowerCase()) + " at "
                            + destination.anchor() + " with " + members.size()
                            + " distinct real bed home(s).", household.members().toArray(UUID[]::new)));
            data.changed();
            return MoveResult.MOVED;
        } catch (RuntimeException exception) {
            // Restore every snapshot taken before the move and discard homes and events created by it.
            previousOccupants.forEach((property, occupants) -> {
                // Occupant sets are restored in place, since the same property objects stay in the
                // shared maps.
                property.occupants().clear();
                property.occupants().addAll(occupants);
            });
            // Owners are restored to their recorded values, null included.
            previousOwners.forEach(PropertyData::setOwnerCitizenId);
            previousHomeIds.forEach(CitizenData::setHomePropertyId);
            previousBrainHomes.forEach((villager, previous) -> {
                if (previous.isPresent()) {
                    villager.getBrain().setMemory(MemoryModuleType.HOME, previous.get());
                } else {
                    // An absent prior memory is erased so the villager does not keep the new bed.
                    villager.getBrain().eraseMemory(MemoryModuleType.HOME);
                }
            });
            // Created homes are removed from the global map and, if the settlement exists, from
            // its property list.
            SettlementData settlement = data.settlements().get(destination.settlementId());
            for (UUID homeId : createdHomeIds) {
                data.properties().remove(homeId);
                if (settlement != null) settlement.removeProperty(homeId);
            }
            while (data.history().size() > eventCount) data.history().remove(data.history().size() - 1);
            // Restores the dwelling and project ids captured before the move.
            household.setDwellingPropertyId(previousDwellingId, now);
            household.setDwellingProjectId(previousDwellingProjectId, now);
            data.changed();
            return MoveResult.ROLLED_BACK;
        }
    }

    /**
     * True only when the dwelling is active, is the household's recorded dwelling and lists every
     * member, and each member has a distinct active HOME in the same dimension that lists it and
     * sits on a real bed head. Unloaded villagers pass the memory check; a loaded one must
     * remember that exact bed head in the level's dimension.
     */
    private static boolean isConsistentlyHoused(MinecraftServer server, HouseholdData household,
                                                PropertyData dwelling, CalbeRoSavedData data) {
        if (dwelling == null || !dwelling.active()
                || !dwelling.id().equals(household.dwellingPropertyId())
                || !dwelling.occupants().containsAll(household.members())) {
            return false;
        }
        ServerLevel level = PropertyService.findLevel(server, dwelling.dimension());
        if (level == null) return false;
        Set<BlockPos> homes = new HashSet<>();
        for (UUID memberId : household.members()) {
            CitizenData citizen = data.citizens().get(memberId);
            PropertyData home = citizen == null || citizen.homePropertyId() == null ? null
                    : data.properties().get(citizen.homePropertyId());
            if (home == null || !home.active() || home.type() != PropertyData.Type.HOME
                    || !home.occupants().contains(memberId)
                    || !home.dimension().equals(dwelling.dimension())
                    || !isPhysicalBedHead(level, home.anchor()) || !homes.add(home.anchor())) {
                return false;
            }
            Villager loaded = CitizenEntityService.findLoaded(level, citizen);
            if (loaded != null && loaded.getBrain().getMemory(MemoryModuleType.HOME)
                    .filter(memory -> memory.dimension().equals(level.dimension())
                            && memory.pos().equals(home.anchor())).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Capacity minus occupants outside the household, floored at 0; capacity 2 with 3 outsiders
     * gives 0.
     */
    private static int remainingCapacity(PropertyData property, HouseholdData household) {
        long foreign = property.occupants().stream().filter(id -> !household.members().contains(id)).count();
        return Math.max(0, property.capacity() - (int) foreign);
    }

    /**
     * A HOME dwelling offers at most itself as one slot, so only one-member households can move
     * into it. A building offers known HOME beds within distSqr 256, then unclaimed bed heads in a
     * box of 16 blocks sideways and 6 vertically, all sorted nearest first and cut to needed.
     */
    private static List<HomeSlot> findPhysicalHomes(ServerLevel level, PropertyData dwelling,
                                                    HouseholdData household, CalbeRoSavedData data, int needed) {
        if (dwelling.type() == PropertyData.Type.HOME) {
            return homeAvailable(dwelling, household, level)
                    ? List.of(new HomeSlot(dwelling.anchor(), dwelling)) : List.of();
        }
        LinkedHashMap<BlockPos, PropertyData> beds = new LinkedHashMap<>();
        data.properties().values().stream()
                .filter(property -> property.active() && property.type() == PropertyData.Type.HOME)
                .filter(property -> property.settlementId().equals(dwelling.settlementId()))
                .filter(property -> property.dimension().equals(dwelling.dimension()))
                .filter(property -> property.anchor().distSqr(dwelling.anchor()) <= 256)
                .filter(property -> homeAvailable(property, household, level))
                .sorted(Comparator.comparingDouble(property -> property.anchor().distSqr(dwelling.anchor())))
                .forEach(property -> beds.putIfAbsent(property.anchor(), property));
        // Scan the surroundings for unclaimed bed heads that have no HOME property yet.
        BlockPos center = dwelling.anchor();
        // The box covers 13 by 33 by 33 positions, each checked for a bed.
        for (int y = -6; y <= 6; y++) for (int x = -16; x <= 16; x++) for (int z = -16; z <= 16; z++) {
            BlockPos candidate = center.offset(x, y, z);
            // containsKey keeps a known HOME entry from being replaced by a bare position. Beds
            // occupied by another household, or already holding a HOME property not gathered
            // above, are skipped.
            if (beds.containsKey(candidate) || !level.hasChunkAt(candidate) || !isPhysicalBedHead(level, candidate)
                    || bedClaimedByOther(candidate, household, data)
                    || data.properties().values().stream().anyMatch(property -> property.active()
                            && property.type() == PropertyData.Type.HOME
                            && property.dimension().equals(dwelling.dimension())
                            && property.anchor().equals(candidate))) {
                continue;
            }
            // A null value marks a bed that still needs a new HOME property.
            beds.put(candidate, null);
        }
        // Known and new beds are merged by distance from the anchor before the limit, so a near
        // bare bed can beat a farther known home.
        return beds.entrySet().stream()
                .sorted(Comparator.comparingDouble(entry -> entry.getKey().distSqr(dwelling.anchor())))
                .limit(needed)
                .map(entry -> new HomeSlot(entry.getKey(), entry.getValue())).toList();
    }

    /**
     * An empty occupant set also passes, so unoccupied homes count as available.
     */
    private static boolean homeAvailable(PropertyData home, HouseholdData household, ServerLevel level) {
        return isPhysicalBedHead(level, home.anchor())
                && home.occupants().stream().allMatch(household.members()::contains);
    }

    /**
     * True if any active HOME at this bed head lists an occupant outside the household.
     */
    private static boolean bedClaimedByOther(BlockPos bedHead, HouseholdData household, CalbeRoSavedData data) {
        return data.properties().values().stream()
                .filter(property -> property.active() && property.type() == PropertyData.Type.HOME)
                .filter(property -> property.anchor().equals(bedHead))
                .anyMatch(property -> property.occupants().stream()
                        .anyMatch(id -> !household.members().contains(id)));
    }

    private static boolean isPhysicalBedHead(ServerLevel level, BlockPos pos) {
        // Unloaded positions count as no bed instead of being read.
        if (!level.hasChunkAt(pos)) return false;
        BlockState state = level.getBlockState(pos);
        // Only the head half qualifies, so each two-block bed yields one position.
        return state.is(BlockTags.BEDS) && state.getBlock() instanceof BedBlock
                && state.hasProperty(BedBlock.PART)
                && state.getValue(BedBlock.PART) == BedPart.HEAD;
    }

    private static void snapshotProperty(PropertyData property, Map<PropertyData, Set<UUID>> occupants,
                                         Map<PropertyData, UUID> owners) {
        // First snapshot wins; null properties are ignored.
        if (property == null || occupants.containsKey(property)) return;
        occupants.put(property, new LinkedHashSet<>(property.occupants()));
        owners.put(property, property.ownerCitizenId());
    }

    /**
     * Bed head plus its existing HOME property, or null when one must be created.
     */
    private record HomeSlot(BlockPos bedHead, PropertyData property) {
    }

    /**
     * Only MOVED means state changed and stayed changed; ROLLED_BACK means changes were made and
     * then undone.
     */
    public enum MoveResult {
        MOVED,
        ALREADY_HOUSED,
        INVALID_HOUSEHOLD,
        INVALID_TARGET,
        NO_CAPACITY,
        NO_PHYSICAL_HOMES,
        TARGET_NOT_LOADED,
        ROLLED_BACK
    }

    /**
     * Pressure is the share of the settlement's households with no dwelling id or one that
     * resolves to no property. Example: 2 of 4 gives 0.5, above 0.25 so housing priority gets
     * +0.06, and above 0.45 so density gets +0.015; 1 of 4 is exactly 0.25 and gives -0.01.
     */
    private static void adaptHousingPressure(SettlementData settlement, CalbeRoSavedData data) {
        long households = data.households().values().stream().filter(h -> h.settlementId().equals(settlement.id())).count();
        if (households == 0) return;
        long homeless = data.households().values().stream()
                .filter(h -> h.settlementId().equals(settlement.id()))
                .filter(h -> h.dwellingPropertyId() == null || data.properties().get(h.dwellingPropertyId()) == null)
                .count();
        double pressure = (double) homeless / households;
        settlement.urbanPlan().adaptPriority("housing", pressure > 0.25 ? 0.06 : -0.01);
        if (pressure > 0.45) settlement.urbanPlan().adaptArchitecture("density", 0.015);
    }
}
