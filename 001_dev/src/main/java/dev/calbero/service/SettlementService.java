/*
 * Maps vanilla villagers to persistent citizen records and groups those citizens into settlements.
 * registerVillager first resolves a stable citizen id from the villager's persistent-data tag and
 * from any record whose runtime entity id matches this entity. It then either refreshes the
 * existing record or creates a new citizen. A new citizen joins the nearest settlement in the same
 * dimension within 192 blocks, or founds one when its block is a vanilla village. Settlement and
 * citizen names come from UUID hashes, so they are deterministic, and successful registrations
 * call data.changed() so the saved data is marked dirty.
 */
package dev.calbero.service;

import com.mojang.logging.LogUtils;

import dev.calbero.world.CitizenData;
import dev.calbero.world.HistoricalEvent;
import dev.calbero.world.CalbeRoSavedData;
import dev.calbero.world.SettlementData;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.Villager;

import org.slf4j.Logger;

public final class SettlementService {
    /**
     * Persistent-data key holding the citizen UUID. readCitizenIdentity, assignCitizenIdentity and
     * readOrCreateCitizenId all read or write it.
     */
    private static final String CITIZEN_ID_TAG = "calbero_citizen_id";
    /**
     * Public key. registerVillager accepts a villager whose entity UUID differs from a record's
     * retained runtime id only when this tag holds exactly that retained id.
     */
    public static final String CONVERSION_SOURCE_TAG = "calbero_conversion_source";
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Measured in blocks and compared as a squared distance (192 × 192 = 36864) between a
     * settlement center and the villager's block position.
     */
    private static final double SETTLEMENT_JOIN_RADIUS = 192.0;
    /**
     * pick combines these with SETTLEMENT_SUFFIX, giving 8 × 8 = 64 possible names, so two
     * settlements can share a name.
     */
    private static final List<String> SETTLEMENT_PREFIX = List.of(
            "Falken", "Grün", "Eisen", "Nord", "Sonnen", "Birken", "Stein", "Wald"
    );
    private static final List<String> SETTLEMENT_SUFFIX = List.of(
            "heim", "furt", "wacht", "hain", "dorf", "feld", "brück", "tal"
    );
    private static final List<String> FIRST_NAMES = List.of(
            "Anna", "Marta", "Lena", "Karl", "Erik", "Otto",
            "Hanna", "Emil", "Greta", "Jonas", "Mira", "Paul"
    );
    private static final List<String> FAMILY_NAMES = List.of(
            "Bauer", "Weber", "Müller", "Klein", "Fischer", "Wagner", "Schmidt", "Hoffmann"
    );

    private SettlementService() {
    }

    /**
     * Returns the citizen record for this villager, or null when the identity is ambiguous or
     * collides with another record. An existing record is only refreshed here and is never
     * replaced by a new one.
     */
    public static CitizenData registerVillager(ServerLevel level, Villager villager, CalbeRoSavedData data) {
        UUID id = resolveCitizenIdentity(villager, data);
        if (id == null) {
            return null;
        }

        CitizenData existing = data.citizens().get(id);
        if (existing != null) {
            UUID retained = existing.runtimeEntityId();
            // This is true when the villager carries CONVERSION_SOURCE_TAG equal to the record's
            // retained entity id, which marks a new entity that takes over the record.
            boolean explicitConversion = retained != null
                    && villager.getPersistentData().hasUUID(CONVERSION_SOURCE_TAG)
                    && retained.equals(villager.getPersistentData().getUUID(CONVERSION_SOURCE_TAG));
            // Deceased records are refused. So are records bound to another entity unless
            // explicitly converted: for example, retained A and villager B with no tag logs a
            // warning and returns null.
            if (existing.deceased() || (retained != null && !retained.equals(villager.getUUID()) && !explicitConversion)) {
                LOGGER.warn("Citizen mapping conflict: citizen={} retained entity={}, rejected entity={}; no record overwritten", id, retained, villager.getUUID());
                return null;
            }
            existing.updateEntitySnapshot(villager, level.dimension().location().toString(), level.getGameTime());
            data.changed();
            return existing;
        }

        // The nearest existing settlement wins. A new settlement is founded only when none is in
        // range and the villager's block counts as a village; otherwise the citizen is stored with
        // a null settlement id.
        SettlementData settlement = findSettlement(level, villager, data)
                .orElseGet(() -> level.isVillage(villager.blockPosition()) ? createSettlement(level, villager, data) : null);
        UUID settlementId = settlement == null ? null : settlement.id();
        // The first name uses the hash and the family name uses hash × 31, so the two choices
        // differ; int overflow in the multiplication is harmless because pick uses floorMod.
        CitizenData citizen = new CitizenData(
                id,
                settlementId,
                pick(FIRST_NAMES, id.hashCode()),
                pick(FAMILY_NAMES, id.hashCode() * 31)
        );
        citizen.updateEntitySnapshot(villager, level.dimension().location().toString(), level.getGameTime());
        data.putCitizen(citizen);
        if (settlement != null) {
            settlement.addCitizen(id);
            // A registration event is recorded only for citizens that actually joined a
            // settlement.
            data.addEvent(HistoricalEvent.of(level.getGameTime(), HistoricalEvent.Type.CITIZEN_REGISTERED, settlement.id(),
                    citizen.displayName() + " became a citizen.", id));
        }
        data.changed();
        return citizen;
    }

    /**
     * Keeps the settlements in the same dimension string that lie within the join radius, then
     * takes the one with the smallest squared distance to the villager's block.
     */
    private static Optional<SettlementData> findSettlement(ServerLevel level, Villager villager, CalbeRoSavedData data) {
        String dimension = level.dimension().location().toString();
        double maxDistanceSqr = SETTLEMENT_JOIN_RADIUS * SETTLEMENT_JOIN_RADIUS;
        return data.settlements().values().stream()
                .filter(settlement -> settlement.dimension().equals(dimension))
                .filter(settlement -> settlement.center().distSqr(villager.blockPosition()) <= maxDistanceSqr)
                .min(Comparator.comparingDouble(settlement -> settlement.center().distSqr(villager.blockPosition())));
    }

    private static SettlementData createSettlement(ServerLevel level, Villager villager, CalbeRoSavedData data) {
        UUID id = UUID.randomUUID();
        // The prefix uses the full hash, while the suffix uses the hash shifted right 8 bits
        // unsigned, so the two come from different bits. For example, hash 0x305 (773) gives
        // floorMod(773, 8) = 5, "Birken", and 0x305 >>> 8 = 3, "hain", making "Birkenhain".
        String name = pick(SETTLEMENT_PREFIX, id.hashCode()) + pick(SETTLEMENT_SUFFIX, id.hashCode() >>> 8);
        // The anchor is the villager's meeting-point memory when that memory lies in this level's
        // dimension; otherwise it falls back to the villager's own block.
        BlockPos anchor = villager.getBrain().getMemory(MemoryModuleType.MEETING_POINT)
                .filter(point -> point.dimension().equals(level.dimension()))
                .map(point -> point.pos())
                .orElse(villager.blockPosition());
        SettlementData settlement = new SettlementData(
                id,
                name,
                level.dimension().location().toString(),
                anchor,
                level.getGameTime()
        );
        data.putSettlement(settlement);
        data.addEvent(HistoricalEvent.of(level.getGameTime(), HistoricalEvent.Type.SETTLEMENT_FOUNDED, settlement.id(),
                settlement.name() + " was registered from a real vanilla village."));
        return settlement;
    }

    /**
     * Returns the tagged citizen id, stamping the entity UUID as the tag first when none exists.
     */
    public static UUID ensureCitizenIdentity(Villager villager) {
        return readOrCreateCitizenId(villager);
    }

    /**
     * A record whose runtimeEntityId equals this entity wins, and its id is written back to the
     * tag. If two such records exist, the result is null. With no matching record, the existing
     * tag is used, or the entity UUID is stamped as the tag.
     */
    public static UUID resolveCitizenIdentity(Villager villager, CalbeRoSavedData data) {
        UUID tag = readCitizenIdentity(villager);
        CitizenData mapped = null;
        for (CitizenData candidate : data.citizens().values()) {
            if (!villager.getUUID().equals(candidate.runtimeEntityId())) {
                continue;
            }
            if (mapped != null) {
                LOGGER.warn("Ambiguous runtime mapping for entity={}; citizen registration deferred", villager.getUUID());
                return null;
            }
            mapped = candidate;
        }
        if (mapped != null) {
            // A tag equal to the entity's own UUID is tolerated because readOrCreateCitizenId
            // writes exactly that by default. Any other mismatching tag defers registration.
            if (tag != null && !tag.equals(mapped.citizenId()) && !tag.equals(villager.getUUID())) {
                LOGGER.warn("Citizen identity conflict: entity={} tag={} record={}; registration deferred",
                        villager.getUUID(), tag, mapped.citizenId());
                return null;
            }
            assignCitizenIdentity(villager, mapped.citizenId());
            return mapped.citizenId();
        }
        return tag == null ? readOrCreateCitizenId(villager) : tag;
    }

    public static UUID readCitizenIdentity(Villager villager) {
        CompoundTag tag = villager.getPersistentData();
        return tag.hasUUID(CITIZEN_ID_TAG) ? tag.getUUID(CITIZEN_ID_TAG) : null;
    }

    public static void assignCitizenIdentity(Villager villager, UUID id) {
        villager.getPersistentData().putUUID(CITIZEN_ID_TAG, id);
    }

    /**
     * New citizens take the entity UUID as their citizen id. Writing it to the tag makes later
     * calls return the same value.
     */
    private static UUID readOrCreateCitizenId(Villager villager) {
        CompoundTag tag = villager.getPersistentData();
        if (tag.hasUUID(CITIZEN_ID_TAG)) {
            return tag.getUUID(CITIZEN_ID_TAG);
        }
        UUID id = villager.getUUID();
        tag.putUUID(CITIZEN_ID_TAG, id);
        return id;
    }

    /**
     * floorMod keeps the index in [0, size) for negative hashes; for example, hash -3 with size 8
     * gives index 5.
     */
    private static String pick(List<String> values, int hash) {
        return values.get(Math.floorMod(hash, values.size()));
    }
}
