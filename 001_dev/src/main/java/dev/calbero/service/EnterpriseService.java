/*
 * Keeps settlement organizations in step with the physical world and staffs them. On every 800th
 * game tick, each settlement goes through four steps in order. First, enterprises are switched off
 * or back on depending on whether their building and warehouse are present and loaded. Second, new
 * enterprises are founded for qualifying properties. Third, stale worker links are removed.
 * Fourth, open places are filled with the best-scoring citizens. Public record and affinity
 * methods let worker actions add history to the worker's active enterprise and score tasks against
 * it.
 */
package dev.calbero.service;

import dev.calbero.world.CitizenData;
import dev.calbero.world.EnterpriseData;
import dev.calbero.world.HistoricalEvent;
import dev.calbero.world.CalbeRoSavedData;
import dev.calbero.world.PropertyData;
import dev.calbero.world.SettlementData;
import dev.calbero.world.SkillProfile;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

public final class EnterpriseService {
    /**
     * Work happens only when overworld game time is an exact multiple of this value, for example
     * at 1600 but not at 1601.
     */
    private static final long INTERVAL = 800L;

    private EnterpriseService() {}

    /**
     * Marks the saved data changed after every reconciliation pass, because each pass may change
     * enterprises, citizens and properties.
     */
    public static void tick(MinecraftServer server, CalbeRoSavedData data) {
        long now = server.overworld().getGameTime();
        if (now % INTERVAL != 0L) {
            return;
        }
        reconcileNow(server, data, now);
        data.changed();
    }

    /**
     * The step order matters. Assets are reconciled first, so the claim checks in discovery see
     * current active flags. Stale links are cleaned before assignment, so freed citizens can be
     * picked in the same pass. Unlike tick, this method does not mark the data changed itself.
     */
    public static void reconcileNow(MinecraftServer server, CalbeRoSavedData data, long gameTime) {
        for (SettlementData settlement : data.settlements().values()) {
            reconcileAssets(server, settlement, data);
            discoverOrganizations(server, settlement, data, gameTime);
            cleanAssignments(settlement, data);
            assignWorkers(settlement, data, gameTime);
        }
    }

    /**
     * Only active properties whose anchor block is present in a loaded chunk are considered.
     * Properties in unloaded areas wait for a later pass instead of being treated as missing.
     */
    private static void discoverOrganizations(MinecraftServer server, SettlementData settlement, CalbeRoSavedData data, long now) {
        for (UUID propertyId : settlement.properties()) {
            PropertyData property = data.properties().get(propertyId);
            if (property == null
                    || !property.active()
                    || !isPhysicalProperty(server, property)) {
                continue;
            }
            EnterpriseData.Type type = typeFor(property);
            if (type == null) {
                continue;
            }
            // An enterprise already exists if one of the same type in this settlement points at
            // this property or shares its source project. So a project that produced several
            // properties gets one organization per type, not one per property.
            boolean alreadyHas = data.enterprises().values().stream().anyMatch(e ->
                    e.settlementId().equals(settlement.id())
                            && e.type() == type
                            && (
                                property.id().equals(e.propertyId())
                                        || (
                                                property.sourceProjectId() != null
                                                        && property.sourceProjectId().equals(e.projectId())
                                        )
                            ));
            if (alreadyHas) {
                continue;
            }
            // With a null requester, a warehouse held by any active enterprise counts as taken, so
            // a new organization never shares an occupied warehouse.
            PropertyData inventory = findInventory(server, property, settlement, data, null);
            if (requiresInventory(type) && inventory == null) {
                continue;
            }
            // The founding time set here is later used in claim tie-breaking, where
            // earlier-founded enterprises keep contested warehouses.
            EnterpriseData enterprise = new EnterpriseData(UUID.randomUUID(), settlement.id(), type, now);
            enterprise.setPropertyId(property.id());
            enterprise.setInventoryPropertyId(inventory == null ? null : inventory.id());
            enterprise.setProjectId(property.sourceProjectId());
            // The best candidate only becomes owner here. It is not added as a worker or linked to
            // the enterprise; that happens in assignWorkers once the enterprise is active.
            CitizenData candidate = bestCandidate(settlement, enterprise, data, null);
            if (candidate != null) {
                enterprise.setOwnerCitizenId(candidate.citizenId());
            }
            data.putEnterprise(enterprise);
            data.addEvent(HistoricalEvent.of(
                    now,
                    HistoricalEvent.Type.ENTERPRISE_FOUNDED,
                    settlement.id(),
                    settlement.name() + " formed a " + type.name().toLowerCase().replace('_', ' ')
                            + " organization around physical property " + property.anchor()
                            + (inventory == null ? "." : " with real inventory at " + inventory.anchor() + "."),
                    candidate == null ? new UUID(0L, 0L) : candidate.citizenId()
            ));
        }
    }

    /**
     * Deactivates an enterprise whose building is gone or inactive, or whose anchor block is air,
     * or which needs a warehouse and has none. Otherwise the enterprise is activated and its
     * warehouse link refreshed.
     */
    private static void reconcileAssets(MinecraftServer server, SettlementData settlement, CalbeRoSavedData data) {
        for (EnterpriseData enterprise : data.enterprises().values()) {
            if (!enterprise.settlementId().equals(settlement.id())) {
                continue;
            }
            PropertyData building = enterprise.propertyId() == null
                    ? null
                    : data.properties().get(enterprise.propertyId());
            if (building == null || !building.active()) {
                enterprise.setActive(false);
                continue;
            }
            ServerLevel level = PropertyService.findLevel(server, building.dimension());
            // An unloaded anchor chunk leaves the enterprise exactly as it was, so organizations
            // in areas no player is near are not disbanded.
            if (level == null || !level.hasChunkAt(building.anchor())) {
                continue;
            }
            if (!isPhysicalProperty(server, building)) {
                enterprise.setActive(false);
                continue;
            }
            PropertyData inventory = enterprise.inventoryPropertyId() == null
                    ? null
                    : data.properties().get(enterprise.inventoryPropertyId());
            // A re-search only happens when the stored warehouse is missing, inactive, not a
            // warehouse, or has no loaded container. A stored warehouse that still passes is kept
            // as is. Passing the enterprise as requester means only earlier-founded active
            // enterprises can block a new choice.
            if (!isPhysicalInventory(server, inventory)) {
                inventory = findInventory(server, building, settlement, data, enterprise);
            }
            // Types outside requiresInventory stay active with a null warehouse.
            if (requiresInventory(enterprise.type()) && inventory == null) {
                enterprise.setInventoryPropertyId(null);
                enterprise.setActive(false);
                continue;
            }
            enterprise.setInventoryPropertyId(inventory == null ? null : inventory.id());
            enterprise.setActive(true);
        }
    }

    /**
     * Prefers the anchor property itself when it is an unclaimed warehouse with a loaded
     * container. Otherwise it ranks the settlement's usable warehouses by shared source project,
     * then by squared distance. Example: warehouse A from the same project at distSqr 400 beats
     * warehouse B from another project at distSqr 25, because the first key is 0 for A and 1 for
     * B.
     */
    private static PropertyData findInventory(
            MinecraftServer server,
            PropertyData anchor,
            SettlementData settlement,
            CalbeRoSavedData data,
            EnterpriseData requester) {
        if (anchor.type() == PropertyData.Type.WAREHOUSE
                && isPhysicalInventory(server, anchor)
                && !claimedByPriorEnterprise(anchor.id(), requester, data)) {
            return anchor;
        }
        return StorageService.warehouses(settlement, data).stream()
                .filter(property -> isPhysicalInventory(server, property))
                .filter(property -> !claimedByPriorEnterprise(property.id(), requester, data))
                .sorted(Comparator
                        .comparingInt((PropertyData property) ->
                                anchor.sourceProjectId() != null
                                        && anchor.sourceProjectId().equals(property.sourceProjectId()) ? 0 : 1)
                        .thenComparingDouble(property -> property.anchor().distSqr(anchor.anchor())))
                .findFirst()
                .orElse(null);
    }

    /**
     * Returns true when another active enterprise already lists this property as its warehouse and
     * ranks before the requester. Example: two enterprises both founded at time 800 are ordered by
     * comparing their ids, and the lower id wins. A null requester loses to every active holder.
     */
    private static boolean claimedByPriorEnterprise(
            UUID propertyId,
            EnterpriseData requester,
            CalbeRoSavedData data
    ) {
        return data.enterprises().values().stream()
                .filter(EnterpriseData::active)
                .filter(enterprise -> propertyId.equals(enterprise.inventoryPropertyId()))
                .filter(enterprise -> requester == null || !enterprise.id().equals(requester.id()))
                // Claims are resolved by founding time, then by id, so the earlier
                // enterprise keeps the warehouse regardless of iteration order.
                .anyMatch(enterprise -> requester == null
                        || enterprise.foundedAt() < requester.foundedAt()
                        || (enterprise.foundedAt() == requester.foundedAt()
                                && enterprise.id().compareTo(requester.id()) < 0));
    }

    /**
     * A property counts as physical when its chunk is loaded and its anchor block is not air.
     * Warehouses additionally need a container that StorageService can load.
     */
    private static boolean isPhysicalProperty(MinecraftServer server, PropertyData property) {
        if (property == null
                || !property.active()) {
            return false;
        }
        ServerLevel level = PropertyService.findLevel(server, property.dimension());
        if (level == null
                || !level.hasChunkAt(property.anchor())
                || level.getBlockState(property.anchor()).isAir()) {
            return false;
        }
        return property.type() != PropertyData.Type.WAREHOUSE
                || StorageService.loadedContainer(server, property) != null;
    }

    /**
     * Null-safe, so callers can pass a property looked up by an id that may no longer exist.
     */
    private static boolean isPhysicalInventory(MinecraftServer server, PropertyData property) {
        return property != null
                && property.active()
                && property.type() == PropertyData.Type.WAREHOUSE
                && StorageService.loadedContainer(server, property) != null;
    }

    /**
     * Types not listed here, such as DEFENSE_WORKS or EDUCATION, can be founded and stay active
     * without any warehouse.
     */
    private static boolean requiresInventory(EnterpriseData.Type type) {
        return type == EnterpriseData.Type.LOGISTICS
                || type == EnterpriseData.Type.MARKET
                || type == EnterpriseData.Type.COMMERCIAL
                || type == EnterpriseData.Type.WORKSHOP
                || type == EnterpriseData.Type.INDUSTRIAL;
    }

    /**
     * Works in two passes. Worker lists drop citizens who no longer exist or now belong to another
     * settlement or none. Then citizens drop their link to enterprises that are missing, inactive
     * or foreign.
     */
    private static void cleanAssignments(SettlementData settlement, CalbeRoSavedData data) {
        for (EnterpriseData enterprise : data.enterprises().values()) {
            if (!enterprise.settlementId().equals(settlement.id())) continue;
            // This edits the enterprise's own worker set in place, so the change persists with the
            // enterprise.
            enterprise.workers().removeIf(id -> {
                CitizenData worker = data.citizens().get(id);
                return worker == null || worker.settlementId() == null
                        || !worker.settlementId().equals(settlement.id());
            });
        }
        for (UUID citizenId : settlement.citizens()) {
            CitizenData citizen = data.citizens().get(citizenId);
            if (citizen == null || citizen.enterpriseId() == null) continue;
            EnterpriseData enterprise = data.enterprises().get(citizen.enterpriseId());
            // Citizens lose their enterprise link when it points to a missing or inactive
            // enterprise, or to one in another settlement. They are also removed from that
            // enterprise's worker list.
            if (enterprise == null || !enterprise.active()
                    || !enterprise.settlementId().equals(settlement.id())) {
                if (enterprise != null) {
                    enterprise.workers().remove(citizenId);
                }
                citizen.setEnterpriseId(null);
            }
        }
    }

    /**
     * Fills each active enterprise of the settlement up to its capacity, one candidate at a time.
     * It stops early when bestCandidate runs out of eligible citizens.
     */
    private static void assignWorkers(SettlementData settlement, CalbeRoSavedData data, long now) {
        List<EnterpriseData> enterprises = data.enterprises().values().stream()
                .filter(EnterpriseData::active)
                .filter(e -> e.settlementId().equals(settlement.id()))
                .toList();
        for (EnterpriseData enterprise : enterprises) {
            int capacity;
            if (enterprise.propertyId() == null) {
                capacity = 2;
            } else {
                // Capacity comes from the building, with a floor of 1. For example, capacity 0
                // gives 1, capacity 5 gives 5, and an unknown property id gives 2.
                capacity = Math.max(1, data.property(enterprise.propertyId())
                        .map(PropertyData::capacity)
                        .orElse(2));
            }
            while (enterprise.workers().size() < capacity) {
                // Current workers are excluded, but bestCandidate still allows citizens already
                // linked to this enterprise. If such a citizen ranks first, the loop stops instead
                // of retrying, because the same citizen would be chosen again.
                CitizenData candidate = bestCandidate(settlement, enterprise, data, enterprise.workers());
                if (candidate == null || candidate.enterpriseId() != null) {
                    break;
                }
                // The worker set, the citizen's enterprise id and the property workplace are all
                // updated together. This keeps cleanAssignments and the record methods consistent.
                enterprise.addWorker(candidate.citizenId());
                candidate.setEnterpriseId(enterprise.id());
                assignCalbeRoWorkplace(candidate, enterprise, data);
                if (enterprise.ownerCitizenId() == null) {
                    enterprise.setOwnerCitizenId(candidate.citizenId());
                }
                // Strengthening the work goal slightly raises this citizen's future score, because
                // goalWeight("work") is part of the ranking in bestCandidate.
                candidate.mind().reinforceGoal("work", 0.015);
                data.addEvent(HistoricalEvent.of(
                        now,
                        HistoricalEvent.Type.WORKER_ASSIGNED,
                        settlement.id(),
                        candidate.displayName() + " joined "
                                + enterprise.type().name().toLowerCase().replace('_', ' ')
                                + " " + enterprise.id() + ".",
                        candidate.citizenId()
                ));
            }
        }
    }

    /**
     * Picks, from the settlement's citizens, the highest score among those who are unattached or
     * already linked to this enterprise. Example: primary skill 10, work goal 0.5, initiative 0.3
     * and management 4 give 20 + 0.5 + 0.3 + 1.4 = 22.2. The result is null when nobody qualifies.
     */
    private static CitizenData bestCandidate(
            SettlementData settlement,
            EnterpriseData enterprise,
            CalbeRoSavedData data,
            Set<UUID> excluded
    ) {
        SkillProfile.Skill skill = primarySkill(enterprise.type());
        return settlement.citizens().stream()
                .filter(id -> excluded == null || !excluded.contains(id))
                .map(data.citizens()::get)
                .filter(c -> c != null && (c.enterpriseId() == null || enterprise.id().equals(c.enterpriseId())))
                .max(Comparator.comparingDouble(c -> c.skills().level(skill) * 2.0
                        + c.mind().goalWeight("work")
                        + c.mind().initiative()
                        // Management skill adds a smaller bonus on top of the primary skill.
                        + c.skills().level(SkillProfile.Skill.MANAGEMENT) * 0.35))
                .orElse(null);
    }

    /**
     * Returns 0 for a worker with no active enterprise. Otherwise it returns the enterprise's
     * learned affinity for the output, plus a flat 12 when the required station suits the
     * enterprise type.
     */
    public static double workerProductionAffinity(
            CitizenData worker,
            String outputKey,
            String requiredStation,
            CalbeRoSavedData data
    ) {
        if (worker == null || worker.enterpriseId() == null) {
            return 0.0;
        }
        EnterpriseData enterprise = data.enterprises().get(worker.enterpriseId());
        if (enterprise == null || !enterprise.active()) {
            return 0.0;
        }
        double affinity = enterprise.affinity(outputKey);
        if (matchesStation(enterprise.type(), requiredStation)) {
            affinity += 12.0;
        }
        return affinity;
    }

    /**
     * Records a production result completed by a worker of an active enterprise.
     * The first time a recipe is recorded, a learning event is added to the history.
     */
    public static void recordPhysicalProduction(
            CitizenData worker,
            String recipeId,
            String requiredStation,
            String output,
            int amount,
            long gameTime,
            CalbeRoSavedData data
    ) {
        // Production by unattached workers, or by workers of inactive enterprises, is ignored and
        // leaves the data unchanged.
        if (worker == null || worker.enterpriseId() == null) {
            return;
        }
        EnterpriseData enterprise = data.enterprises().get(worker.enterpriseId());
        if (enterprise == null || !enterprise.active()) {
            return;
        }
        // The recipe's novelty is checked before recording, so the check reflects the state prior
        // to this production. A null recipe id never produces a learning event.
        boolean firstOccurrence = recipeId != null && !enterprise.learnedRecipes().contains(recipeId);
        enterprise.recordProduction(recipeId, output, amount, gameTime);
        if (firstOccurrence && recipeId != null) {
            data.addEvent(HistoricalEvent.of(
                    gameTime,
                    HistoricalEvent.Type.ENTERPRISE_LEARNED,
                    enterprise.settlementId(),
                    "Enterprise " + enterprise.id() + " retained practical knowledge of "
                            + recipeId + " after " + worker.displayName()
                            + " physically completed it.",
                    worker.citizenId()
            ));
        }
        CitizenData owner = enterprise.ownerCitizenId() == null
                ? null
                : data.citizens().get(enterprise.ownerCitizenId());
        // Only the owner doing the work personally practises management, at 2.0 per recorded
        // production.
        if (owner != null && owner.citizenId().equals(worker.citizenId())) {
            LearningService.practice(owner, SkillProfile.Skill.MANAGEMENT, 2.0, null, gameTime, data);
        }
        data.changed();
    }

    /**
     * Only LOGISTICS and MARKET enterprises give a bonus: 10 plus 0.05 times the square root of
     * organizational experience. For example, experience 400 gives 10 + 20 × 0.05 = 11. Negative
     * experience is clamped to 0, giving exactly 10.
     */
    public static double workerLogisticsAffinity(CitizenData worker, CalbeRoSavedData data) {
        if (worker == null || worker.enterpriseId() == null) {
            return 0.0;
        }
        EnterpriseData enterprise = data.enterprises().get(worker.enterpriseId());
        if (enterprise == null || !enterprise.active()) {
            return 0.0;
        }
        return enterprise.type() == EnterpriseData.Type.LOGISTICS
                || enterprise.type() == EnterpriseData.Type.MARKET
                ? 10.0 + Math.sqrt(Math.max(0.0, enterprise.organizationalExperience())) * 0.05
                : 0.0;
    }

    /**
     * Accepts COMMERCIAL enterprises as well, although workerLogisticsAffinity gives them 0.
     * Deliveries are stored as production under prefixed recipe and output keys, with the amount
     * raised to at least 1.
     */
    public static void recordPhysicalLogistics(
            CitizenData worker,
            String itemId,
            int amount,
            long gameTime,
            CalbeRoSavedData data
    ) {
        if (worker == null || worker.enterpriseId() == null) {
            return;
        }
        EnterpriseData enterprise = data.enterprises().get(worker.enterpriseId());
        if (enterprise == null || !enterprise.active()
                || (enterprise.type() != EnterpriseData.Type.LOGISTICS
                        && enterprise.type() != EnterpriseData.Type.MARKET
                        && enterprise.type() != EnterpriseData.Type.COMMERCIAL)) {
            return;
        }
        enterprise.recordProduction(
                "logistics:" + itemId,
                "delivered:" + itemId,
                Math.max(1, amount),
                gameTime
        );
        data.changed();
    }

    /**
     * Each call records exactly one built block under prefixed keys, and only for the four
     * construction-capable types.
     */
    public static void recordPhysicalConstruction(
            CitizenData worker,
            String blockId,
            long gameTime,
            CalbeRoSavedData data
    ) {
        if (worker == null || worker.enterpriseId() == null) {
            return;
        }
        EnterpriseData enterprise = data.enterprises().get(worker.enterpriseId());
        if (enterprise == null || !enterprise.active()
                || (enterprise.type() != EnterpriseData.Type.CONSTRUCTION_GUILD
                        && enterprise.type() != EnterpriseData.Type.CIVIC_WORKS
                        && enterprise.type() != EnterpriseData.Type.WORKSHOP
                        && enterprise.type() != EnterpriseData.Type.DEFENSE_WORKS)) {
            return;
        }
        enterprise.recordProduction(
                "construction:" + blockId,
                "built_block:" + blockId,
                1,
                gameTime
        );
        data.changed();
    }

    /**
     * Links the citizen to the enterprise's building as a workplace. It does nothing when the
     * enterprise has no building or the building is inactive.
     */
    private static void assignCalbeRoWorkplace(
            CitizenData citizen,
            EnterpriseData enterprise,
            CalbeRoSavedData data
    ) {
        if (citizen == null
                || enterprise == null
                || enterprise.propertyId() == null) {
            return;
        }
        PropertyData property = data.properties().get(enterprise.propertyId());
        if (property == null
                || !property.active()) {
            return;
        }
        // A citizen moving to another workplace is removed from the
        // previous property's worker list.
        if (citizen.workplacePropertyId() != null
                && !citizen.workplacePropertyId().equals(property.id())) {
            data.property(citizen.workplacePropertyId())
                    .ifPresent(previous -> previous.removeWorker(citizen.citizenId()));
        }
        property.addWorker(citizen.citizenId());
        citizen.setWorkplacePropertyId(property.id());
    }

    /**
     * Maps a property to the enterprise type founded around it. Building kinds are compared as
     * exact, case-sensitive strings. Property types not listed give null, so discovery founds
     * nothing for them.
     */
    private static EnterpriseData.Type typeFor(PropertyData property) {
        return switch (property.type()) {
            case WAREHOUSE -> EnterpriseData.Type.LOGISTICS;
            case COMMERCIAL_BUILDING -> "MARKET".equals(property.buildingKind())
                    ? EnterpriseData.Type.MARKET
                    : "WORKSHOP".equals(property.buildingKind())
                    ? EnterpriseData.Type.WORKSHOP
                    : EnterpriseData.Type.COMMERCIAL;
            case INDUSTRIAL_BUILDING -> EnterpriseData.Type.INDUSTRIAL;
            case MILITARY_FACILITY -> EnterpriseData.Type.DEFENSE_WORKS;
            case CIVIC_BUILDING -> {
                if ("SCHOOL".equals(property.buildingKind())) {
                    yield EnterpriseData.Type.EDUCATION;
                }
                if ("UNIVERSITY".equals(property.buildingKind())) {
                    yield EnterpriseData.Type.RESEARCH_INSTITUTE;
                }
                yield EnterpriseData.Type.CIVIC_WORKS;
            }
            default -> null;
        };
    }

    /**
     * The default covers the remaining types, such as WORKSHOP and INDUSTRIAL, which rank
     * candidates by crafting.
     */
    private static SkillProfile.Skill primarySkill(EnterpriseData.Type type) {
        return switch (type) {
            case FARM -> SkillProfile.Skill.FARMING;
            case MINE -> SkillProfile.Skill.MINING;
            case FORESTRY -> SkillProfile.Skill.WOODCUTTING;
            case FOOD_PRODUCTION -> SkillProfile.Skill.COOKING;
            case SMITHY -> SkillProfile.Skill.SMITHING;
            case LOGISTICS -> SkillProfile.Skill.LOGISTICS;
            case MARKET, COMMERCIAL -> SkillProfile.Skill.TRADE;
            case CONSTRUCTION_GUILD, CIVIC_WORKS -> SkillProfile.Skill.BUILDING;
            case DEFENSE_WORKS -> SkillProfile.Skill.FORTIFICATION;
            case EDUCATION, RESEARCH_INSTITUTE -> SkillProfile.Skill.RESEARCH;
            default -> SkillProfile.Skill.CRAFTING;
        };
    }

    /**
     * A null station never matches. INDUSTRIAL matches every non-null station except "handcraft",
     * while the other listed types match only their named stations.
     */
    private static boolean matchesStation(EnterpriseData.Type type, String station) {
        if (station == null) {
            return false;
        }
        return switch (type) {
            case FOOD_PRODUCTION -> "furnace".equals(station)
                    || "smoker".equals(station)
                    || "campfire".equals(station);
            case SMITHY -> "smithing".equals(station)
                    || "blast_furnace".equals(station);
            case COMMERCIAL, WORKSHOP -> "crafting".equals(station)
                    || "handcraft".equals(station)
                    || "stonecutter".equals(station);
            case INDUSTRIAL -> !"handcraft".equals(station);
            default -> false;
        };
    }
}
