/*
 * Every 100 ticks, for each settlement whose center chunk is loaded, counts live hostile mobs near
 * the center, raises or decays the settlement's defense alert, pushes its urban plan toward
 * defense, and logs threat changes. It then re-ranks guards from loaded citizens and, at most once
 * per 400 ticks per settlement, queues one patrol action toward a watch post for one idle guard.
 * Watch posts are created on the first processed pass, and the saved data is marked changed after
 * every 100-tick pass.
 */
package dev.calbero.service;

import dev.calbero.config.CoreFeaturePolicy;
import dev.calbero.world.ActionTicket;
import dev.calbero.world.CitizenData;
import dev.calbero.world.DefensePlan;
import dev.calbero.world.HistoricalEvent;
import dev.calbero.world.CalbeRoSavedData;
import dev.calbero.world.SettlementData;
import dev.calbero.world.SkillProfile;
import dev.calbero.world.UrbanPlan;

import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

public final class DefenseService {
    private static final long THREAT_INTERVAL = 100L;
    /**
     * Minimum gap between patrol scheduling for one settlement, measured from the plan's
     * lastPatrolAt.
     */
    private static final long PATROL_INTERVAL = 400L;

    private DefenseService() {
    }

    public static void tick(MinecraftServer minecraftServer, CalbeRoSavedData calbeRoSavedData) {
        long gameTime = minecraftServer.overworld().getGameTime();
        if (gameTime % THREAT_INTERVAL != 0L) {
            return;
        }
        for (SettlementData settlementData : calbeRoSavedData.settlements().values()) {
            ServerLevel serverLevel = PropertyService.findLevel(minecraftServer, settlementData.dimension());
            // Skipped settlements get no decay, guard changes or patrols on this pass.
            if (serverLevel == null || !serverLevel.hasChunkAt(settlementData.center())) {
                continue;
            }
            DefensePlan defensePlan = settlementData.defensePlan();
            ensureWatchPosts(settlementData, defensePlan);
            // Both values are read before the observation updates the plan, so the event check
            // below compares against the previous state.
            int previousAlert = defensePlan.alertLevel();
            long lastThreatAt = defensePlan.lastThreatAt();
            int threatCount = observeLoadedThreats(serverLevel, settlementData);
            if (threatCount > 0) {
                defensePlan.observeThreat(threatCount, gameTime);
            } else {
                defensePlan.decay();
            }
            if (defensePlan.alertLevel() > 0) {
                // Each pass adds 0.005 per alert level, for example 0.02 at alert 4.
                settlementData.urbanPlan().adaptPriority("defense", 0.005 * defensePlan.alertLevel());
            }
            // Logs when the alert level changed, or when threats are seen and the previous threat
            // was over 1000 ticks ago; with a prior threat at 3900 and threats at 5000 the gap is
            // 1100, so it logs even with an unchanged alert.
            if (defensePlan.alertLevel() != previousAlert
                    || threatCount > 0 && gameTime - lastThreatAt > 1_000L) {
                calbeRoSavedData.addEvent(HistoricalEvent.of(
                        gameTime,
                        HistoricalEvent.Type.THREAT_OBSERVED,
                        settlementData.id(),
                        settlementData.name() + " observed " + threatCount + " loaded hostile mobs; security alert=" + defensePlan.alertLevel() + "."
                ));
            }
            // Guards are re-ranked every pass even when no patrol is due.
            assignGuards(serverLevel, settlementData, defensePlan, calbeRoSavedData);
            if (gameTime - defensePlan.lastPatrolAt() < PATROL_INTERVAL) {
                continue;
            }
            schedulePatrol(serverLevel, settlementData, defensePlan, calbeRoSavedData, gameTime);
        }
        calbeRoSavedData.changed();
    }

    private static int observeLoadedThreats(ServerLevel serverLevel, SettlementData settlementData) {
        // The horizontal radius is the influence radius clamped to 32 to 96, so 20 becomes 32 and
        // 150 becomes 96; the vertical reach is 24 blocks.
        double radius = Math.min(96.0D, Math.max(32.0D, settlementData.influenceRadius()));
        BlockPos center = settlementData.center();
        AABB area = new AABB(
                center.getX(),
                center.getY(),
                center.getZ(),
                center.getX() + 1.0D,
                center.getY() + 1.0D,
                center.getZ() + 1.0D
        ).inflate(radius, 24.0D, radius);
        return serverLevel.getEntitiesOfClass(Monster.class, area, Entity::isAlive).size();
    }

    private static void ensureWatchPosts(SettlementData settlementData, DefensePlan defensePlan) {
        if (!defensePlan.watchPosts().isEmpty()) {
            return;
        }
        // Offset is half the influence radius clamped to 12 to 40, so 50 gives 25; posts sit at
        // the center's height and are raised to the surface at patrol time.
        int offset = Math.max(12, Math.min(40, settlementData.influenceRadius() / 2));
        defensePlan.addWatchPost(settlementData.center().offset(offset, 0, 0));
        defensePlan.addWatchPost(settlementData.center().offset(-offset, 0, 0));
        defensePlan.addWatchPost(settlementData.center().offset(0, 0, offset));
        defensePlan.addWatchPost(settlementData.center().offset(0, 0, -offset));
        // Because this runs only while the list is empty, military districts added later get no
        // posts.
        settlementData.urbanPlan().districts().stream()
                .filter(district -> district.type() == UrbanPlan.DistrictType.MILITARY)
                .forEach(district -> defensePlan.addWatchPost(district.center()));
    }

    private static void assignGuards(
            ServerLevel serverLevel,
            SettlementData settlementData,
            DefensePlan defensePlan,
            CalbeRoSavedData calbeRoSavedData
    ) {
        // Example: 20 citizens at alert 2 give 20 / 8 + 2 = 4 guards; there is at least 1 and at
        // most 8.
        int maxGuards = Math.min(Math.max(1, settlementData.citizens().size() / 8 + defensePlan.alertLevel()), 8);
        // Pick the best-suited loaded citizens, ranked by security aptitude.
        Set<UUID> guardIds = settlementData.citizens().stream()
                .map(calbeRoSavedData.citizens()::get)
                .filter(citizenData -> citizenData != null)
                .filter(citizenData -> {
                    // Only citizens with a loaded villager for which ownsPhysicalAutonomy holds
                    // are eligible, so unloaded citizens drop out of the guard set on this pass.
                    Villager villager = CitizenEntityService.findLoaded(serverLevel, citizenData);
                    return villager != null && CoreFeaturePolicy.ownsPhysicalAutonomy(villager);
                })
                .sorted(Comparator.comparingDouble((CitizenData citizenData) -> citizenData.skills().level(SkillProfile.Skill.SECURITY) * 3.0D
                        + citizenData.skills().level(SkillProfile.Skill.FORTIFICATION) * 1.5D
                        + citizenData.mind().initiative() + citizenData.mind().riskTolerance()).reversed())
                .limit(maxGuards)
                .map(CitizenData::citizenId)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        // The insertion-ordered set keeps the ranking, best first, and replaces the previous guard
        // set.
        defensePlan.setGuards(guardIds);
    }

    private static void schedulePatrol(
            ServerLevel serverLevel,
            SettlementData settlementData,
            DefensePlan defensePlan,
            CalbeRoSavedData calbeRoSavedData,
            long gameTime
    ) {
        // Returning without markPatrol means the settlement tries again on the next 100-tick pass.
        if (defensePlan.guards().isEmpty() || defensePlan.watchPosts().isEmpty()) {
            return;
        }
        // Only guards with an empty action queue are candidates; the one with the highest security
        // level plus "security" goal weight is chosen, so at most one patrol starts per interval.
        CitizenData guard = defensePlan.guards().stream()
                .map(calbeRoSavedData.citizens()::get)
                .filter(citizenData -> citizenData != null && citizenData.pendingActions().isEmpty())
                .filter(citizenData -> {
                    Villager villager = CitizenEntityService.findLoaded(serverLevel, citizenData);
                    return villager != null && CoreFeaturePolicy.ownsPhysicalAutonomy(villager);
                })
                .max(Comparator.comparingDouble(citizenData -> citizenData.skills().level(SkillProfile.Skill.SECURITY)
                        + citizenData.mind().goalWeight("security")))
                .orElse(null);
        if (guard == null) {
            return;
        }
        // Rotate through watch posts per patrol interval, offset per guard.
        int watchIndex = Math.floorMod((int) (gameTime / PATROL_INTERVAL + guard.citizenId().getLeastSignificantBits()), defensePlan.watchPosts().size());
        BlockPos watchPost = defensePlan.watchPosts().get(watchIndex);
        // The post's stored height is replaced by the heightmap top that ignores leaves, so the
        // target is at ground surface.
        BlockPos surfacePos = new BlockPos(
                watchPost.getX(),
                serverLevel.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, watchPost.getX(), watchPost.getZ()),
                watchPost.getZ()
        );
        Villager villager = CitizenEntityService.findLoaded(serverLevel, guard);
        BlockPos reachableTarget = NavigationTargetService.reachableNear(villager, surfacePos, 4, 10);
        // Marking the patrol even on failure makes the settlement wait a full interval before
        // trying an unreachable post again.
        if (reachableTarget == null) {
            defensePlan.markPatrol(gameTime);
            return;
        }
        // Example: security 10 gives 180 - 50 = 130 ticks, and security 20 or higher reaches the
        // 80-tick floor.
        int actionDuration = Math.max(80, 180 - guard.skills().level(SkillProfile.Skill.SECURITY) * 5);
        // The queue was empty per the guard filter, so this patrol is its only action; the reason
        // tag names the settlement.
        guard.pendingActions().addLast(ActionTicket.patrol(
                reachableTarget,
                actionDuration,
                gameTime,
                "security_patrol:" + settlementData.id()
        ));
        guard.mind().setCurrentGoal("security_patrol", gameTime);
        defensePlan.markPatrol(gameTime);
        calbeRoSavedData.addEvent(HistoricalEvent.of(
                gameTime,
                HistoricalEvent.Type.PATROL_STARTED,
                settlementData.id(),
                guard.displayName() + " began a physical patrol toward " + reachableTarget + ".",
                guard.citizenId()
        ));
    }
}
