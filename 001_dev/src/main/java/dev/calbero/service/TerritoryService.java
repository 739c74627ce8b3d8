/*
 * Records territorial claims for settlements that belong to a realm, refusing any claim that
 * overlaps another settlement's claims. Every 1200 ticks, reconcile walks settlements in
 * UUID-string order and claims territory for each realm member that lacks an active claim, using
 * its influence radius clamped to 24–128. claim returns an existing active claim instead of
 * creating a second one. Otherwise it checks all other settlements' claims, stores the new claim
 * and records a history event.
 */
package dev.calbero.service;

import dev.calbero.world.HistoricalEvent;
import dev.calbero.world.CalbeRoSavedData;
import dev.calbero.world.SettlementData;
import dev.calbero.world.TerritoryClaim;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;

public final class TerritoryService {
    private static final int MIN_RADIUS = 24;
    private static final int MAX_RADIUS = 128;

    private TerritoryService() {
    }

    public static void tick(CalbeRoSavedData data, long gameTime) {
        if (gameTime % 1200 != 0) {
            return;
        }
        reconcile(data, gameTime);
    }

    public static void reconcile(CalbeRoSavedData data, long gameTime) {
        // Sorting by id string fixes the order, so when two candidate areas overlap, the
        // settlement with the earlier id claims first and the later one is refused.
        List<SettlementData> settlements = data.settlements().values().stream()
                .sorted(Comparator.comparing(settlement -> settlement.id().toString()))
                .toList();
        for (SettlementData settlement : settlements) {
            if (settlement.realmId() != null && activeClaim(settlement.id(), data) == null) {
                claim(settlement.realmId(), settlement.id(), settlement.dimension(), settlement.center(),
                        radiusFor(settlement), gameTime, data);
            }
        }
    }

    public static TerritoryClaim claim(UUID realmId,
                                       UUID settlementId,
                                       String dimension,
                                       BlockPos center,
                                       int requestedRadius,
                                       long gameTime,
                                       CalbeRoSavedData data) {
        TerritoryClaim existing = activeClaim(settlementId, data);
        if (existing != null) {
            return existing;
        }
        // Clamps the radius to [24, 128]; for example, 10 becomes 24, 200 becomes 128, and 64
        // stays 64.
        int radius = Math.max(MIN_RADIUS, Math.min(MAX_RADIUS, requestedRadius));
        if (!canClaim(settlementId, dimension, center, radius, data)) {
            return null;
        }
        TerritoryClaim claim = new TerritoryClaim(UUID.randomUUID(), realmId, settlementId, dimension, center, radius, gameTime);
        data.putTerritoryClaim(claim);
        data.addEvent(HistoricalEvent.of(gameTime, HistoricalEvent.Type.TERRITORY_CLAIMED, settlementId,
                "A conflict-free territorial claim was recorded at " + center + " with radius " + radius + "."));
        return claim;
    }

    /**
     * The settlement's own claims are ignored. Other settlements' claims block an overlap whatever
     * their status, since no status filter is applied here.
     */
    public static boolean canClaim(UUID settlementId,
                                   String dimension,
                                   BlockPos center,
                                   int radius,
                                   CalbeRoSavedData data) {
        return data.territoryClaims().values().stream()
                .filter(claim -> !claim.settlementId().equals(settlementId))
                .noneMatch(claim -> claim.overlaps(dimension, center, radius));
    }

    /**
     * Returns the first ACTIVE claim of the settlement, or null when there is none.
     */
    public static TerritoryClaim activeClaim(UUID settlementId, CalbeRoSavedData data) {
        return data.territoryClaims().values().stream()
                .filter(claim -> claim.status() == TerritoryClaim.Status.ACTIVE)
                .filter(claim -> claim.settlementId().equals(settlementId))
                .findFirst()
                .orElse(null);
    }

    /**
     * Uses the same [24, 128] clamp as claim, here applied to the settlement's influence radius.
     */
    public static int radiusFor(SettlementData settlement) {
        return Math.max(MIN_RADIUS, Math.min(MAX_RADIUS, settlement.influenceRadius()));
    }
}
