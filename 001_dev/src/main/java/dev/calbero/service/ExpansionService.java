/*
 * Drives settlement expansion on a fixed period. Every 1200 overworld ticks, tick gives each
 * settlement a realm, advances open expansion missions, then considers starting a new mission for
 * each settlement. A mission first waits for an outpost construction project to complete. It then
 * moves two high-ranked settlers toward the target and founds a child settlement once both stand
 * within 10 blocks of it. All state is read by id from CalbeRoSavedData and changed in place, with
 * data.changed() called after most changes.
 */
package dev.calbero.service;

import dev.calbero.world.ActionTicket;
import dev.calbero.world.CitizenData;
import dev.calbero.world.ConstructionProject;
import dev.calbero.world.ExpansionMission;
import dev.calbero.world.HistoricalEvent;
import dev.calbero.world.CalbeRoSavedData;
import dev.calbero.world.RealmData;
import dev.calbero.world.SettlementData;
import dev.calbero.world.SkillProfile;
import dev.calbero.world.UrbanPlan;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.levelgen.Heightmap;

public final class ExpansionService {
    /**
     * tick does work only when overworld game time is an exact multiple of this value, so one pass
     * per 1200 ticks covers every dimension.
     */
    private static final long INTERVAL = 1200L;
    /**
     * Used three ways: as the number of settlers assigned to a mission, the number that must be
     * near the target, and the number moved into the new settlement.
     */
    private static final int REQUIRED_SETTLERS = 2;

    private ExpansionService() {
    }

    /**
     * Skips the mission status checks in advanceMissions, but foundSettlement still requires two
     * nearby settlers and a claimable area, so this call can return without founding anything.
     */
    public static void completeFoundingNow(ServerLevel level, SettlementData parent, RealmData realm, ExpansionMission mission, CalbeRoSavedData data, long now) {
        foundSettlement(level, parent, realm, mission, data, now);
    }

    public static void tick(MinecraftServer server, CalbeRoSavedData data) {
        long now = server.overworld().getGameTime();
        if (now % INTERVAL != 0L) {
            return;
        }
        // Realms are ensured first so that settlements still lacking a realm get one before
        // tryStartMission, which returns early when realmId is null.
        ensureRealms(data, now);
        advanceMissions(server, data, now);
        for (SettlementData settlement : List.copyOf(data.settlements().values())) {
            tryStartMission(server, settlement, data, now);
        }
    }

    private static void ensureRealms(CalbeRoSavedData data, long now) {
        for (SettlementData settlement : data.settlements().values()) {
            // This also covers a realm id that points at a missing realm: the settlement gets a
            // fresh realm built around its own id.
            if (settlement.realmId() == null || !data.realms().containsKey(settlement.realmId())) {
                RealmData realm = new RealmData(UUID.randomUUID(), settlement.name() + " Realm", settlement.id(), now);
                settlement.setRealmId(realm.id());
                data.putRealm(realm);
                data.addEvent(HistoricalEvent.of(now, HistoricalEvent.Type.REALM_FOUNDED, settlement.id(), realm.name() + " formed around " + settlement.name() + "."));
            }
        }
    }

    private static void tryStartMission(MinecraftServer server, SettlementData parent, CalbeRoSavedData data, long now) {
        // A parent needs development level 4 or more and at least 8 citizens before expansion is
        // considered.
        if (parent.realmId() == null || parent.developmentLevel() < 4 || parent.citizens().size() < 8) {
            return;
        }
        RealmData realm = data.realms().get(parent.realmId());
        if (realm == null) {
            return;
        }
        // Each parent may have only one open mission; any mission not FOUNDED or CANCELLED blocks
        // a new one.
        boolean active = data.expansionMissions().values().stream().anyMatch(mission -> mission.parentSettlementId().equals(parent.id()) && mission.status() != ExpansionMission.Status.FOUNDED && mission.status() != ExpansionMission.Status.CANCELLED);
        if (active) {
            return;
        }
        // Realm size cap: development 4 gives 1 + 2 = 3 settlements, and development 7 gives 1 + 3
        // = 4. The max keeps the cap at 2 or more.
        int capacity = 1 + Math.max(1, parent.developmentLevel() / 2);
        if (realm.settlements().size() >= capacity) {
            return;
        }
        // Example: drive 0.5, expansion priority 0.2, prosperity 10 (adds 0.1) and 10 citizens
        // (adds 0.15) sum to 0.95, which just passes the threshold.
        double drive = realm.expansionDrive() + parent.urbanPlan().priority("expansion") + parent.prosperity() * 0.01D + parent.citizens().size() * 0.015D;
        if (drive < 0.95D) {
            return;
        }
        ServerLevel level = PropertyService.findLevel(server, parent.dimension());
        if (level == null) {
            return;
        }
        BlockPos target = findExpansionTarget(level, parent, data);
        if (target == null || !level.hasChunkAt(target)) {
            return;
        }
        CitizenData planner = bestPlannerNear(level, parent, data);
        if (planner == null) {
            return;
        }
        // The outpost project generated for this new EXPANSION district is what the mission waits
        // on before any settlers move.
        UrbanPlan.District outpostDistrict = parent.urbanPlan().addDistrict(UrbanPlan.DistrictType.EXPANSION, target, 14, 0.60D, now);
        UUID outpostProject = ProceduralArchitectureService.generate(level, parent, outpostDistrict, ConstructionProject.Kind.OUTPOST, planner, now, data);
        ExpansionMission mission = new ExpansionMission(UUID.randomUUID(), realm.id(), parent.id(), parent.dimension(), target, outpostProject, now);
        data.putExpansionMission(mission);
        // Starting a mission lowers the plan's expansion priority by 0.08 and the realm drive by
        // 0.06, with a floor of 0.10. Drive must build back up before the next mission.
        parent.urbanPlan().adaptPriority("expansion", -0.08D);
        realm.setExpansionDrive(Math.max(0.10D, realm.expansionDrive() - 0.06D));
        data.addEvent(HistoricalEvent.of(now, HistoricalEvent.Type.EXPANSION_STARTED, parent.id(), parent.name() + " began a material-backed expansion mission toward " + target + ".", planner.citizenId()));
        data.changed();
    }

    private static void advanceMissions(MinecraftServer server, CalbeRoSavedData data, long now) {
        for (ExpansionMission mission : data.expansionMissions().values()) {
            if (mission.status() == ExpansionMission.Status.FOUNDED || mission.status() == ExpansionMission.Status.CANCELLED) {
                continue;
            }
            SettlementData parent = data.settlements().get(mission.parentSettlementId());
            RealmData realm = data.realms().get(mission.realmId());
            ServerLevel level = PropertyService.findLevel(server, mission.dimension());
            // A missing parent, realm or level skips the mission for this pass without cancelling
            // it, so it resumes once they are found again.
            if (parent == null || realm == null || level == null) {
                continue;
            }
            ConstructionProject outpost = data.constructionProjects().get(mission.outpostProjectId());
            // Only a missing outpost project cancels the mission; an incomplete one just makes it
            // wait.
            if (outpost == null) {
                mission.setStatus(ExpansionMission.Status.CANCELLED);
                data.changed();
                continue;
            }
            // Once the outpost is complete, the mission switches to MOVING_SETTLERS and goes on to
            // the arrival check in the same pass.
            if (mission.status() == ExpansionMission.Status.BUILDING_OUTPOST) {
                if (outpost.status() == ConstructionProject.Status.COMPLETE) {
                    mission.setStatus(ExpansionMission.Status.MOVING_SETTLERS);
                    assignSettlers(level, parent, mission, data, now);
                    data.changed();
                } else {
                    continue;
                }
            }
            if (mission.status() != ExpansionMission.Status.MOVING_SETTLERS) {
                continue;
            }
            // Settlers are refilled every pass, because assignSettlers picks only loaded villagers
            // and may have found fewer than two earlier.
            assignSettlers(level, parent, mission, data, now);
            int arrived = 0;
            for (UUID settlerId : mission.settlers()) {
                CitizenData citizen = data.citizens().get(settlerId);
                Villager villager = CitizenEntityService.findLoaded(level, citizen);
                // Unloaded settlers are neither counted as arrived nor given new move orders.
                if (villager == null) {
                    continue;
                }
                // 100 is 10 blocks squared, measured from the villager to the centre of the target
                // block.
                if (villager.distanceToSqr(mission.target().getX() + 0.5D, mission.target().getY() + 0.5D, mission.target().getZ() + 0.5D) <= 100.0D) {
                    arrived++;
                } else {
                    CitizenData settler = data.citizens().get(settlerId);
                    // A move order is added only to an empty queue, so repeated passes do not
                    // stack duplicate orders.
                    if (settler != null && settler.pendingActions().isEmpty()) {
                        settler.pendingActions().addLast(ActionTicket.moveTo(mission.target(), now, "colonize:" + mission.id()));
                    }
                }
            }
            if (arrived >= REQUIRED_SETTLERS) {
                foundSettlement(level, parent, realm, mission, data, now);
            }
        }
    }

    /**
     * Tops up the mission to two settlers from the parent's loaded citizens who are not already
     * settlers. Each new settler gets a move order and the found_new_settlement goal.
     */
    private static void assignSettlers(ServerLevel level, SettlementData parent, ExpansionMission mission, CalbeRoSavedData data, long now) {
        if (mission.settlers().size() >= REQUIRED_SETTLERS) {
            return;
        }
        // Candidates rank by initiative + risk tolerance + 0.10 x logistics + 0.05 x building,
        // highest first. Example: 0.6 + 0.4 + 5 x 0.10 + 2 x 0.05 = 1.6.
        parent.citizens().stream()
                .map(data.citizens()::get)
                .filter(citizen -> citizen != null && !mission.settlers().contains(citizen.citizenId()))
                .filter(citizen -> CitizenEntityService.findLoaded(level, citizen) != null)
                .sorted(Comparator.comparingDouble((CitizenData citizen) -> citizen.mind().initiative() + citizen.mind().riskTolerance() + citizen.skills().level(SkillProfile.Skill.LOGISTICS) * 0.10D + citizen.skills().level(SkillProfile.Skill.BUILDING) * 0.05D).reversed())
                .limit(REQUIRED_SETTLERS - mission.settlers().size())
                .forEach(citizen -> {
                    mission.addSettler(citizen.citizenId());
                    if (citizen.pendingActions().isEmpty()) {
                        citizen.pendingActions().addLast(ActionTicket.moveTo(mission.target(), now, "colonize:" + mission.id()));
                    }
                    citizen.mind().setCurrentGoal("found_new_settlement", now);
                });
    }

    /**
     * Re-checks arrival itself, so callers such as completeFoundingNow cannot found a settlement
     * without two loaded settlers within 10 blocks of the target.
     */
    private static void foundSettlement(ServerLevel level, SettlementData parent, RealmData realm, ExpansionMission mission, CalbeRoSavedData data, long now) {
        List<CitizenData> settlers = mission.settlers().stream()
                .map(data.citizens()::get)
                .filter(citizen -> citizen != null)
                .filter(citizen -> {
                    Villager villager = CitizenEntityService.findLoaded(level, citizen);
                    return villager != null && villager.distanceToSqr(mission.target().getX() + 0.5D, mission.target().getY() + 0.5D, mission.target().getZ() + 0.5D) <= 100.0D;
                })
                .limit(REQUIRED_SETTLERS)
                .toList();
        if (settlers.size() < REQUIRED_SETTLERS) {
            return;
        }
        // The area is checked first with radius 40, and the claim below must also succeed. A
        // failure at either step returns before the child is stored.
        if (!TerritoryService.canClaim(null, mission.dimension(), mission.target(), 40, data)) {
            return;
        }
        UUID childId = UUID.randomUUID();
        // The name counts the realm's existing settlements: a realm with two gives "<parent> Mark
        // 3".
        String name = parent.name() + " Mark " + (realm.settlements().size() + 1);
        SettlementData child = new SettlementData(childId, name, mission.dimension(), mission.target(), now);
        child.setRealmId(realm.id());
        child.setDevelopmentLevel(1);
        child.setInfluenceRadius(40);
        child.urbanPlan().addDistrict(UrbanPlan.DistrictType.OLD_TOWN, mission.target(), 12, 0.70D, now);
        if (TerritoryService.claim(realm.id(), child.id(), child.dimension(), child.center(), 40, now, data) == null) {
            return;
        }
        // The child is stored and joined to the realm before any settlers are moved into it.
        data.putSettlement(child);
        realm.addSettlement(child.id());
        for (CitizenData citizen : settlers) {
            Villager villager = CitizenEntityService.findLoaded(level, citizen);
            // This must run before the home and workplace ids are cleared, because
            // detachOldProperty reads them to find the properties.
            detachOldProperty(citizen, data);
            parent.removeCitizen(citizen.citizenId());
            child.addCitizen(citizen.citizenId());
            citizen.setSettlementId(child.id());
            citizen.setHomePropertyId(null);
            citizen.setWorkplacePropertyId(null);
            // Erasing the home, job-site and meeting-point memories keeps the villager from
            // walking back to its old settlement's points.
            villager.getBrain().eraseMemory(MemoryModuleType.HOME);
            villager.getBrain().eraseMemory(MemoryModuleType.JOB_SITE);
            villager.getBrain().eraseMemory(MemoryModuleType.MEETING_POINT);
            citizen.mind().reinforceHeuristic("goal:settlement_growth", 0.15D);
        }
        mission.setFoundedSettlementId(child.id());
        realm.reinforceCohesion(0.02D);
        data.addEvent(HistoricalEvent.of(now, HistoricalEvent.Type.COLONY_FOUNDED, child.id(), name + " was physically founded by " + settlers.size() + " settlers from " + parent.name() + ".", settlers.stream().map(CitizenData::citizenId).toArray(UUID[]::new)));
        data.changed();
    }

    /**
     * Removes the citizen from its former home and workplace records. A property id with no
     * matching property is ignored.
     */
    private static void detachOldProperty(CitizenData citizen, CalbeRoSavedData data) {
        if (citizen.homePropertyId() != null) {
            data.property(citizen.homePropertyId()).ifPresent(property -> property.removeOccupant(citizen.citizenId()));
        }
        if (citizen.workplacePropertyId() != null) {
            data.property(citizen.workplacePropertyId()).ifPresent(property -> property.removeWorker(citizen.citizenId()));
        }
    }

    private static BlockPos findExpansionTarget(ServerLevel level, SettlementData parent, CalbeRoSavedData data) {
        // Example: development 4 gives 120 blocks per axis, and 7 or more is capped at 150.
        // Diagonal directions offset both axes, so 120 becomes about 170 blocks.
        int distance = Math.min(150, 80 + parent.developmentLevel() * 10);
        // Sets which of the eight directions is tried first; floorMod keeps a negative hashCode in
        // 0..7. The start shifts when planningGeneration changes.
        int offset = Math.floorMod(parent.urbanPlan().planningGeneration() + parent.id().hashCode(), 8);
        int[][] vectors = {{1,0},{1,1},{0,1},{-1,1},{-1,0},{-1,-1},{0,-1},{1,-1}};
        for (int i = 0; i < vectors.length; i++) {
            int[] v = vectors[(offset + i) % vectors.length];
            int x = parent.center().getX() + v[0] * distance;
            int z = parent.center().getZ() + v[1] * distance;
            // This probe at minimum build height only checks that the chunk is loaded before the
            // heightmap is read.
            BlockPos probe = new BlockPos(x, level.getMinBuildHeight(), z);
            if (!level.hasChunkAt(probe)) {
                continue;
            }
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos target = new BlockPos(x, y, z);
            // A target is rejected if any other settlement in the same dimension has its centre
            // closer than 96 blocks.
            boolean overlaps = data.settlements().values().stream().anyMatch(settlement -> !settlement.id().equals(parent.id()) && settlement.dimension().equals(parent.dimension()) && settlement.center().distSqr(target) < 96.0D * 96.0D);
            if (!overlaps && level.hasChunkAt(target)) {
                return target;
            }
        }
        // Returns null when all eight directions are unloaded or too close to another settlement.
        return null;
    }

    /**
     * Scores loaded citizens by urban planning + architecture + 3 x long-term thinking. Returns
     * null when none of the settlement's citizens is loaded.
     */
    private static CitizenData bestPlannerNear(ServerLevel level, SettlementData settlement, CalbeRoSavedData data) {
        return settlement.citizens().stream()
                .map(data.citizens()::get)
                .filter(citizen -> citizen != null)
                .filter(citizen -> CitizenEntityService.findLoaded(level, citizen) != null)
                .max(Comparator.comparingDouble(citizen -> citizen.skills().level(SkillProfile.Skill.URBAN_PLANNING) + citizen.skills().level(SkillProfile.Skill.ARCHITECTURE) + citizen.mind().longTermThinking() * 3.0D))
                .orElse(null);
    }
}
