/*
 * Creates and periodically rechecks outposts that link a realm's settlement to a military facility
 * in the Nether or the End through portal blocks. establish runs its inputs through the feature
 * policy, a size cap, realm membership, dimension and facility checks, then builds a candidate. It
 * stores the candidate only if physicallyReachable confirms the portal blocks at both ends and a
 * non-air facility anchor near the target gateway. tick calls validateBudgeted on game times
 * divisible by 600, which rechecks a rotating slice of stored outposts and passes each result to
 * validate.
 */
package dev.calbero.service;

import dev.calbero.config.CoreFeaturePolicy;
import dev.calbero.world.DimensionOutpost;
import dev.calbero.world.HistoricalEvent;
import dev.calbero.world.CalbeRoSavedData;
import dev.calbero.world.PropertyData;
import dev.calbero.world.RealmData;
import dev.calbero.world.SettlementData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Constructs and validates military outposts that are physically reachable through a portal in another dimension. */
public final class DimensionOutpostService {
    /**
     * Ticks between validation passes; tick only runs on multiples of it, and validateBudgeted
     * divides by it to number the pass for rotation.
     */
    private static final long VALIDATION_INTERVAL = 600L;
    /**
     * Most outposts rechecked in one pass, and also the stride by which the starting offset
     * advances between passes.
     */
    private static final int VALIDATION_BUDGET = 32;
    /**
     * establish refuses new outposts once the stored map holds this many.
     */
    private static final int MAX_OUTPOSTS = 512;
    /**
     * Manhattan distance limit between the facility anchor and the target gateway, enforced both
     * when establishing and on every revalidation.
     */
    private static final int MAX_GATEWAY_DISTANCE = 64;

    private DimensionOutpostService() {}

    public static DimensionOutpost establish(MinecraftServer server, UUID realmId, UUID originSettlementId,
                                             UUID facilityPropertyId, String originDimension, BlockPos originGateway,
                                             String targetDimension, BlockPos targetGateway,
                                             CalbeRoSavedData data) {
        // Delegates with diagnosticOverride false, so the feature-policy switch applies.
        return establish(server, realmId, originSettlementId, facilityPropertyId, originDimension, originGateway,
                targetDimension, targetGateway, data, false);
    }

    /**
     * Returns the stored outpost, or null when any check fails, in which case nothing is stored
     * and no event is logged.
     */
    public static DimensionOutpost establish(MinecraftServer server, UUID realmId, UUID originSettlementId,
                                             UUID facilityPropertyId, String originDimension, BlockPos originGateway,
                                             String targetDimension, BlockPos targetGateway,
                                             CalbeRoSavedData data, boolean diagnosticOverride) {
        // Because && binds tighter than ||, diagnosticOverride skips only the feature-policy
        // check; the null checks and the cap still apply.
        if (!diagnosticOverride && !CoreFeaturePolicy.dimensionOutpostsEnabled()
                || server == null || data == null || originGateway == null || targetGateway == null
                || data.dimensionOutposts().size() >= MAX_OUTPOSTS) return null;
        RealmData realm = data.realms().get(realmId);
        SettlementData origin = data.settlements().get(originSettlementId);
        // The origin settlement must belong to the realm and lie in originDimension, and the
        // target must be a different dimension that is the Nether or the End.
        if (realm == null || origin == null || !realm.settlements().contains(originSettlementId)
                || !origin.dimension().equals(originDimension) || originDimension.equals(targetDimension)
                || !isSupportedTarget(targetDimension)) return null;
        PropertyData facility = data.properties().get(facilityPropertyId);
        // Example of the distance rule: anchor (0,64,0) and gateway (30,70,20) give 30+6+20=56,
        // within 64, so it passes.
        if (facility == null || !facility.active() || facility.type() != PropertyData.Type.MILITARY_FACILITY
                || !facility.settlementId().equals(originSettlementId)
                || !facility.dimension().equals(targetDimension)
                || facility.anchor().distManhattan(targetGateway) > MAX_GATEWAY_DISTANCE) return null;
        // A facility can back only one outpost; a second request for the same facility returns
        // null.
        if (data.dimensionOutposts().values().stream().anyMatch(value -> value.facilityPropertyId().equals(facilityPropertyId))) return null;
        // Overworld game time is the shared clock for creation, validation and the event
        // timestamp.
        long gameTime = server.overworld().getGameTime();
        DimensionOutpost candidate = new DimensionOutpost(UUID.randomUUID(), realmId, originSettlementId,
                facilityPropertyId, originDimension, originGateway, targetDimension, targetGateway, gameTime);
        // The candidate is checked before it is stored, so an outpost is persisted only while both
        // portal chunks are loaded and the portal blocks are present.
        if (!physicallyReachable(server, candidate, data)) return null;
        candidate.validate(true, gameTime);
        data.putDimensionOutpost(candidate);
        data.addEvent(HistoricalEvent.of(gameTime, HistoricalEvent.Type.DIMENSION_OUTPOST_ESTABLISHED, originSettlementId,
                "A physically reachable outpost was established in " + targetDimension + "."));
        return candidate;
    }

    public static void tick(MinecraftServer server, CalbeRoSavedData data) {
        if (!CoreFeaturePolicy.dimensionOutpostsEnabled()) return;
        long gameTime = server.overworld().getGameTime();
        // Only every 600th tick triggers a pass: time 1200 runs, 1201 returns at once.
        if (gameTime % VALIDATION_INTERVAL != 0L) return;
        validateBudgeted(server, data, gameTime);
    }

    /** Validates at most VALIDATION_BUDGET outposts per call, rotating the starting offset each interval. */
    public static int validateBudgeted(MinecraftServer server, CalbeRoSavedData data, long gameTime) {
        // Copying and sorting by id gives a stable order between passes, so the rotating window
        // eventually covers every outpost.
        ArrayList<DimensionOutpost> values = new ArrayList<>(data.dimensionOutposts().values());
        values.sort(Comparator.comparing(DimensionOutpost::id));
        if (values.isEmpty()) return 0;
        int count = Math.min(VALIDATION_BUDGET, values.size());
        // Example: 40 outposts at time 1800 is pass 3, start = floorMod(96, 40) = 16, so indices
        // 16..39 then 0..7 are checked; pass 4 starts at 128 mod 40 = 8.
        int start = Math.floorMod((gameTime / VALIDATION_INTERVAL) * VALIDATION_BUDGET, values.size());
        for (int i = 0; i < count; i++) {
            DimensionOutpost outpost = values.get((start + i) % values.size());
            // Each visited outpost gets its current reachability through validate; nothing is
            // removed here.
            outpost.validate(physicallyReachable(server, outpost, data), gameTime);
        }
        if (count > 0) data.changed();
        return count;
    }

    /**
     * Chunks that are not loaded count as unreachable. The facility is rechecked because its
     * property may have changed since establishment.
     */
    public static boolean physicallyReachable(MinecraftServer server, DimensionOutpost outpost,
                                              CalbeRoSavedData data) {
        if (!isSupportedTarget(outpost.targetDimension())) return false;
        ServerLevel origin = PropertyService.findLevel(server, outpost.originDimension());
        ServerLevel target = PropertyService.findLevel(server, outpost.targetDimension());
        if (origin == null || target == null || !origin.hasChunkAt(outpost.originGateway())
                || !target.hasChunkAt(outpost.targetGateway())) return false;
        // The origin side must hold a nether portal block for a Nether target and an end portal
        // block otherwise.
        if (!isOriginGateway(origin.getBlockState(outpost.originGateway()), outpost.targetDimension())) return false;
        // On an End target either an end portal or an end gateway block counts.
        if (!isTargetGateway(target.getBlockState(outpost.targetGateway()), outpost.targetDimension())) return false;
        PropertyData facility = data.properties().get(outpost.facilityPropertyId());
        // The anchor block must also be loaded and not air.
        return facility != null && facility.active() && facility.type() == PropertyData.Type.MILITARY_FACILITY
                && facility.dimension().equals(outpost.targetDimension())
                && facility.anchor().distManhattan(outpost.targetGateway()) <= MAX_GATEWAY_DISTANCE
                && target.hasChunkAt(facility.anchor()) && !target.getBlockState(facility.anchor()).isAir();
    }

    /**
     * Compares against the string form of the dimension keys' locations, so a null or unknown id
     * yields false.
     */
    private static boolean isSupportedTarget(String dimension) {
        return Level.NETHER.location().toString().equals(dimension)
                || Level.END.location().toString().equals(dimension);
    }

    private static boolean isOriginGateway(BlockState state, String targetDimension) {
        // Only reached after isSupportedTarget has passed, so the non-Nether branch means the End.
        return Level.NETHER.location().toString().equals(targetDimension)
                ? state.is(Blocks.NETHER_PORTAL) : state.is(Blocks.END_PORTAL);
    }

    private static boolean isTargetGateway(BlockState state, String targetDimension) {
        return Level.NETHER.location().toString().equals(targetDimension)
                ? state.is(Blocks.NETHER_PORTAL) : state.is(Blocks.END_PORTAL) || state.is(Blocks.END_GATEWAY);
    }
}
