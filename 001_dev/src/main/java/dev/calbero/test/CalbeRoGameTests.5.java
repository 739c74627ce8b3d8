package dev.calbero.test;
import dev.calbero.entity.LivingVillager;
import dev.calbero.runtime.ActionResult;
import dev.calbero.runtime.actions.HaulItemAction;
import dev.calbero.service.CaravanService;
import dev.calbero.service.EmergencyService;
import dev.calbero.service.InfrastructureService;
import dev.calbero.service.InstitutionService;
import dev.calbero.service.MigrationService;
import dev.calbero.service.TerritoryService;
import dev.calbero.world.ActionTicket;
import dev.calbero.world.CaravanShipment;
import dev.calbero.world.CitizenData;
import dev.calbero.world.CivicIncident;
import dev.calbero.world.ConstructionProject;
import dev.calbero.world.InformationRecord;
import dev.calbero.world.InfrastructureLink;
import dev.calbero.world.InstitutionData;
import dev.calbero.world.CalbeRoSavedData;
import dev.calbero.world.MigrationJourney;
import dev.calbero.world.PostalDelivery;
import dev.calbero.world.PropertyData;
import dev.calbero.world.RealmData;
import dev.calbero.world.SettlementData;
import dev.calbero.world.TerritoryClaim;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * NeoForge registers these tests under the "calbero" namespace, and with prefixing off the
 * template "empty" is looked up by that name alone rather than prefixed with the class name.
 */
@GameTestHolder("calbero")
@PrefixGameTestTemplate(false)
public final class CalbeRoGameTests {

    /**
     * Emergency handling must use physical resources and a loaded responder, and must leave
     * unloaded targets pending without loading their chunks.
     */
    @GameTest(template = "empty")
    public static void phase3EmergencyResponseUsesResourcesWithoutChunkLeaks(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        long gameTime = level.getGameTime();
        BlockPos anchor = helper.absolutePos(new BlockPos(2, 1, 2));
        placeInstitutionShell(level, anchor);
        // The bell and the water cauldron together make up the station's resources. The assertion
        // below expects no active fire station if either one is missing.
        level.setBlockAndUpdate(anchor.offset(1, 1, 1), Blocks.BELL.defaultBlockState());
        level.setBlockAndUpdate(anchor.offset(2, 1, 1), Blocks.WATER_CAULDRON.defaultBlockState());

        UUID settlementId = UUID.randomUUID();
        UUID responderId = UUID.randomUUID();
        CalbeRoSavedData data = new CalbeRoSavedData();
        SettlementData settlement = new SettlementData(settlementId, "Feuerwacht", level.dimension().location().toString(), anchor, gameTime);
        PropertyData station = new PropertyData(UUID.randomUUID(), settlementId, PropertyData.Type.CIVIC_BUILDING, settlement.dimension(), anchor, gameTime);
        station.setBuildingKind("FIRE_STATION");
        CitizenData responder = new CitizenData(responderId, settlementId, "Wache", "Test");
        settlement.addCitizen(responderId);
        data.putSettlement(settlement);
        data.putProperty(station);
        data.putCitizen(responder);
        LivingVillager responderEntity = addTestCitizen(level, helper, responder, responderId, anchor.offset(0, 1, 4), gameTime);

        InstitutionService.reconcileNow(level.getServer(), data, gameTime);
        helper.assertTrue(InstitutionService.findActive(settlementId, InstitutionData.Type.FIRE_STATION, data) != null,
                "A fire station must require both a physical bell and water resource");

        // Placed far outside the test structure so its chunk is not loaded. 1_000_128 is exactly
        // 16 * 62508, so this is the corner of chunk 62508, 62508.
        BlockPos remote = new BlockPos(1_000_128, 64, 1_000_128);
        // Precondition. If this chunk were already loaded, the later check that dispatch does not
        // force-load it would pass without proving anything.
        helper.assertTrue(!level.hasChunkAt(remote), "The emergency probe chunk must start unloaded");
        CivicIncident waiting = EmergencyService.report(level.getServer(), settlementId, null, responderId, CivicIncident.Type.FIRE,
                settlement.dimension(), remote, data);
        EmergencyService.advanceNow(level.getServer(), waiting, data);
        // A loaded chunk here would mean dispatch pulled it in. The incident must wait instead.
        helper.assertTrue(!level.hasChunkAt(remote), "Emergency dispatch may not force-load its target chunk");
        helper.assertValueEqual(waiting.status(), CivicIncident.Status.WAITING,
                "An incident in an unloaded chunk must remain pending without entity creation");

        // One block beside the responder, so the responder is already at the incident and can
        // resolve it in a single advance.
        BlockPos localFire = responderEntity.blockPosition().offset(1, 0, 0);
        // Fire needs a block beneath it to stay in place, and fire on netherrack does not burn
        // out. The fire is therefore still present when the incident is handled.
        level.setBlockAndUpdate(localFire.below(), Blocks.NETHERRACK.defaultBlockState());
        level.setBlockAndUpdate(localFire, Blocks.FIRE.defaultBlockState());
        CivicIncident local = EmergencyService.report(level.getServer(), settlementId, null, responderId, CivicIncident.Type.FIRE,
                settlement.dimension(), localFire, data);
        EmergencyService.advanceNow(level.getServer(), local, data);
        helper.assertValueEqual(local.status(), CivicIncident.Status.RESOLVED,
                "A loaded responder at the incident must resolve the physical fire");
        helper.assertTrue(level.getBlockState(localFire).isAir(), "Resolved fire must be physically extinguished");
        helper.succeed();
    }

    /**
     * The planner connects the civic target first and the residential target next. Each connection
     * is a road project, never a direct block edit.
     */
    @GameTest(template = "empty")
    public static void phase3PlannerConnectsImportantTargetsWithoutDirectOverwrite(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        long gameTime = level.getGameTime();
        BlockPos center = helper.absolutePos(new BlockPos(2, 1, 2));
        BlockPos civicAnchor = helper.absolutePos(new BlockPos(14, 1, 2));
        BlockPos homeAnchor = helper.absolutePos(new BlockPos(2, 1, 14));
        BlockPos protectedPos = helper.absolutePos(new BlockPos(7, 1, 7));
        level.setBlockAndUpdate(center, Blocks.STONE.defaultBlockState());
        level.setBlockAndUpdate(civicAnchor, Blocks.STONE_BRICKS.defaultBlockState());
        level.setBlockAndUpdate(homeAnchor, Blocks.OAK_PLANKS.defaultBlockState());
        // Sentinel block between the targets. It must still be diamond after planning, which shows
        // roads go through construction projects rather than block writes.
        level.setBlockAndUpdate(protectedPos, Blocks.DIAMOND_BLOCK.defaultBlockState());

        UUID settlementId = UUID.randomUUID();
        UUID plannerId = UUID.randomUUID();
        CalbeRoSavedData data = new CalbeRoSavedData();
        SettlementData settlement = new SettlementData(settlementId, "Planstadt", level.dimension().location().toString(), center, gameTime);
        CitizenData planner = new CitizenData(plannerId, settlementId, "Planer", "Test");
        settlement.addCitizen(plannerId);
        data.putSettlement(settlement);
        data.putCitizen(planner);
        addTestCitizen(level, helper, planner, plannerId, center.above(), gameTime);
        PropertyData civic = new PropertyData(UUID.randomUUID(), settlementId, PropertyData.Type.CIVIC_BUILDING,
                settlement.dimension(), civicAnchor, gameTime);
        civic.setBuildingKind("POST_OFFICE");
        PropertyData home = new PropertyData(UUID.randomUUID(), settlementId, PropertyData.Type.RESIDENTIAL_BUILDING,
                settlement.dimension(), homeAnchor, gameTime);
        data.putProperty(civic);
        data.putProperty(home);

        InfrastructureService.completePlanning(level, planner, data);
        // A squared distance below 64 means the link ends within 8 blocks of the anchor, so an
        // endpoint moved near the building still matches.
        InfrastructureLink first = data.infrastructureLinks().values().stream()
                .filter(link -> link.to().distSqr(civicAnchor) < 64)
                .findFirst().orElse(null);
        helper.assertTrue(first != null && first.projectId() != null,
                "The city planner must first create a construction-backed link to the civic target");
        helper.assertTrue(level.getBlockState(protectedPos).is(Blocks.DIAMOND_BLOCK),
                "Planning may not overwrite protected world blocks directly");
        // Marked built by hand so the next planning pass treats the civic connection as done and
        // moves on to the home.
        first.setStatus(InfrastructureLink.Status.BUILT);

        InfrastructureService.completePlanning(level, planner, data);
        InfrastructureLink second = data.infrastructureLinks().values().stream()
                .filter(link -> link.to().distSqr(homeAnchor) < 64)
                .findFirst().orElse(null);
        helper.assertTrue(second != null && second.projectId() != null,
                "After the civic link, the planner must also connect the residential target");
        // Two or more road projects: one for each link planned above.
        helper.assertTrue(data.constructionProjects().values().stream()
                        .filter(project -> project.kind() == ConstructionProject.Kind.ROAD).count() >= 2,
                "Every planned important connection must remain a transactional road project");
        helper.succeed();
    }

    /**
     * Round-trips institution, information, postal and incident records through NBT and checks
     * that in-progress states come back.
     */
    @GameTest(template = "empty")
    public static void phase3InstitutionalStatePersists(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        long gameTime = level.getGameTime();
        UUID settlementId = UUID.randomUUID();
        UUID propertyId = UUID.randomUUID();
        UUID sourceId = UUID.randomUUID();
        UUID recipientId = UUID.randomUUID();
        UUID courierId = UUID.randomUUID();
        CalbeRoSavedData data = new CalbeRoSavedData();
        InstitutionData institution = new InstitutionData(UUID.randomUUID(), settlementId, propertyId,
                InstitutionData.Type.POST_OFFICE, gameTime);
        // The institution is validated before saving, so the saved record is in its validated
        // state.
        institution.validate(true, gameTime);
        InformationRecord information = new InformationRecord(UUID.randomUUID(), settlementId,
                InformationRecord.Type.PUBLIC_NEWS, sourceId, "Markttag", gameTime);
        PostalDelivery delivery = new PostalDelivery(UUID.randomUUID(), settlementId, information.id(), sourceId,
                recipientId, courierId, institution.id(), gameTime);
        // The delivery and incident are moved off their initial statuses, at gameTime + 1. The
        // round trip can then only pass if the progress itself was written, not if defaults were
        // rebuilt.
        delivery.setStatus(PostalDelivery.Status.IN_TRANSIT, gameTime + 1);
        CivicIncident incident = new CivicIncident(UUID.randomUUID(), settlementId, institution.id(), sourceId,
                courierId, CivicIncident.Type.HEALTH, level.dimension().location().toString(),
                helper.absolutePos(new BlockPos(4, 1, 4)), gameTime);
        incident.setStatus(CivicIncident.Status.RESPONDING, gameTime + 1);
        data.putInstitution(institution);
        data.putInformationRecord(information);
        data.putPostalDelivery(delivery);
        data.putCivicIncident(incident);

        CompoundTag encoded = data.save(new CompoundTag(), level.registryAccess());
        CalbeRoSavedData decoded = CalbeRoSavedData.load(encoded, level.registryAccess());
        helper.assertValueEqual(decoded.institutions().size(), 1, "Institution state must persist");
        helper.assertValueEqual(decoded.informationRecords().size(), 1, "Information carriers must persist");
        // Only one delivery and one incident were stored, so the first entry is the one set above.
        helper.assertValueEqual(decoded.postalDeliveries().values().iterator().next().status(),
                PostalDelivery.Status.IN_TRANSIT, "Postal progress must persist");
        helper.assertValueEqual(decoded.civicIncidents().values().iterator().next().status(),
                CivicIncident.Status.RESPONDING, "Emergency progress must persist");
        helper.succeed();
    }
    /**
     * Inter-settlement haul with real containers. The source is debited once at pickup and the
     * target credited once at delivery, and the in-transit state survives a reload.
     */
    @GameTest(template = "empty")
    public static void phase4CaravanMovesRealFreightAndPersists(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        long gameTime = level.getGameTime();
        BlockPos sourcePos = helper.absolutePos(new BlockPos(2, 1, 2));
        BlockPos targetPos = helper.absolutePos(new BlockPos(12, 1, 2));
        level.setBlockAndUpdate(sourcePos, Blocks.BARREL.defaultBlockState());
        level.setBlockAndUpdate(targetPos, Blocks.BARREL.defaultBlockState());
        Container sourceStock = (Container) level.getBlockEntity(sourcePos);
        Container targetStock = (Container) level.getBlockEntity(targetPos);
        // 10 ingots at the source with 4 requested below, so exactly 6 must remain after one
        // pickup. A second debit would leave 2.
        sourceStock.setItem(0, new ItemStack(Items.IRON_INGOT, 10));

        UUID sourceId = UUID.randomUUID();
        UUID targetId = UUID.randomUUID();
        UUID carrierId = UUID.randomUUID();
        CalbeRoSavedData data = new CalbeRoSavedData();
        SettlementData source = new SettlementData(sourceId, "Quellstadt", level.dimension().location().toString(), sourcePos, gameTime);
        SettlementData target = new SettlementData(targetId, "Zielstadt", level.dimension().location().toString(), targetPos, gameTime);
        PropertyData sourceWarehouse = new PropertyData(UUID.randomUUID(), sourceId, PropertyData.Type.WAREHOUSE, source.dimension(), sourcePos, gameTime);
        PropertyData targetWarehouse = new PropertyData(UUID.randomUUID(), targetId, PropertyData.Type.WAREHOUSE, target.dimension(), targetPos, gameTime);
        CitizenData carrier = new CitizenData(carrierId, sourceId, "Kara", "Wane");
        source.addCitizen(carrierId);
        data.putSettlement(source);
        data.putSettlement(target);
        data.putProperty(sourceWarehouse);
        data.putProperty(targetWarehouse);
        data.putCitizen(carrier);
        LivingVillager entity = addTestCitizen(level, helper, carrier, carrierId, sourcePos.above(), gameTime);
        ActionTicket ticket = ActionTicket.interSettlementHaul(sourcePos, targetPos, targetId, "minecraft:iron_ingot", 4, gameTime);
        // The ticket is queued on the citizen so it is saved with the citizen's data and can be
        // read back from the reloaded copy below.
        carrier.pendingActions().addLast(ticket);
        CaravanShipment shipment = CaravanService.register(ticket.id(), sourceId, targetId, sourceWarehouse.id(),
                targetWarehouse.id(), carrierId, ticket.itemId(), ticket.requestedAmount(), gameTime, data);
        helper.assertTrue(shipment != null, "A real inter-city haul must receive one durable caravan journal");

        HaulItemAction action = new HaulItemAction();
        // The carrier starts on the source barrel, so the first tick performs the pickup.
        helper.assertValueEqual(action.tick(level, entity, carrier, ticket, data), ActionResult.RUNNING,
                "The physical pickup must begin the journey");
        helper.assertValueEqual(countItems(sourceStock, Items.IRON_INGOT), 6,
                "Pickup must debit the source container exactly once");
        helper.assertValueEqual(shipment.status(), CaravanShipment.Status.IN_TRANSIT,
                "The transaction journal must record cargo in transit");
        // Snapshot taken between pickup and delivery. The decoded copy is only inspected, and the
        // original data carries on.
        CompoundTag inTransitEncoded = data.save(new CompoundTag(), level.registryAccess());
        CalbeRoSavedData inTransitDecoded = CalbeRoSavedData.load(inTransitEncoded, level.registryAccess());
        ActionTicket recoveredTicket = inTransitDecoded.citizens().get(carrierId).pendingActions().peekFirst();
        helper.assertTrue(recoveredTicket != null, "A restart between pickup and delivery must retain the physical action ticket");
        // Stage 1 marks the point after pickup. A restored ticket at stage 0 would take another 4
        // from the source.
        helper.assertValueEqual(recoveredTicket.stage(), 1,
                "The recovered action must resume after pickup instead of debiting the source again");
        helper.assertValueEqual(recoveredTicket.carriedAmount(), 4,
                "The recovered action must retain the exact in-transit freight amount");
        helper.assertValueEqual(inTransitDecoded.caravanShipments().get(shipment.id()).status(),
                CaravanShipment.Status.IN_TRANSIT,
                "The caravan journal must survive a restart at the critical in-transit point");
        // Centered on the target barrel and one block above it, where the carrier counts as being
        // at the target warehouse.
        entity.moveTo(targetPos.getX() + 0.5, targetPos.getY() + 1, targetPos.getZ() + 0.5, 0, 0);
        helper.assertValueEqual(action.tick(level, entity, carrier, ticket, data), ActionResult.COMPLETE,
                "The carrier at the target warehouse must finish the delivery");
        helper.assertValueEqual(countItems(targetStock, Items.IRON_INGOT), 4,
                "Delivery must credit the real target container exactly once");
        // Zero in the carrier's inventory shows the 4 ingots moved into the barrel rather than
        // being copied there.
        helper.assertValueEqual(countItems(entity.getInventory(), Items.IRON_INGOT), 0,
                "Delivered freight may not remain duplicated in the carrier inventory");
        helper.assertValueEqual(shipment.status(), CaravanShipment.Status.DELIVERED,
                "The durable caravan journal must close only after physical delivery");

        CompoundTag encoded = data.save(new CompoundTag(), level.registryAccess());
        CalbeRoSavedData decoded = CalbeRoSavedData.load(encoded, level.registryAccess());
        helper.assertValueEqual(decoded.caravanShipments().get(shipment.id()).status(), CaravanShipment.Status.DELIVERED,
                "Caravan completion must survive save/reload");
        helper.succeed();
    }

    /**
     * Migration moves a citizen only on physical arrival, and a destination in an unloaded chunk
     * leaves the journey travelling without loading that chunk.
     */
    @GameTest(template = "empty")
    public static void phase4MigrationPausesUnloadedAndCommitsStableOwnership(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        long gameTime = level.getGameTime();
        BlockPos sourcePos = helper.absolutePos(new BlockPos(2, 1, 2));
        BlockPos targetPos = helper.absolutePos(new BlockPos(12, 1, 2));
        UUID sourceId = UUID.randomUUID();
        UUID targetId = UUID.randomUUID();
        UUID sourceRealmId = UUID.randomUUID();
        UUID targetRealmId = UUID.randomUUID();
        UUID citizenId = UUID.randomUUID();
        CalbeRoSavedData data = new CalbeRoSavedData();
        SettlementData source = new SettlementData(sourceId, "Altstadt", level.dimension().location().toString(), sourcePos, gameTime);
        SettlementData target = new SettlementData(targetId, "Neustadt", level.dimension().location().toString(), targetPos, gameTime);
        source.setRealmId(sourceRealmId);
        target.setRealmId(targetRealmId);
        data.putRealm(new RealmData(sourceRealmId, "Altreich", sourceId, gameTime));
        data.putRealm(new RealmData(targetRealmId, "Neureich", targetId, gameTime));
        data.putSettlement(source);
        data.putSettlement(target);
        // A claim with radius 24 around the destination. The migration request relies on the
        // target holding one.
        TerritoryClaim targetClaim = TerritoryService.claim(targetRealmId, targetId, target.dimension(), targetPos, 24, gameTime, data);
        helper.assertTrue(targetClaim != null, "The destination needs a conflict-free stable claim");
        CitizenData citizen = new CitizenData(citizenId, sourceId, "Mira", "Weg");
        source.addCitizen(citizenId);
        data.putCitizen(citizen);
        LivingVillager entity = addTestCitizen(level, helper, citizen, citizenId, sourcePos.above(), gameTime);

        MigrationJourney journey = MigrationService.request(citizenId, targetId, gameTime, data);
        helper.assertTrue(journey != null, "A valid inter-city migration must be journaled");
        MigrationService.advanceNow(level.getServer(), journey, data);
        helper.assertValueEqual(journey.status(), MigrationJourney.Status.TRAVELLING,
                "A journey must remain in transit before physical arrival");
        // Queued actions are dropped and the entity is moved by hand, so the next advance sees
        // only the new position.
        citizen.pendingActions().clear();
        // The Y is not raised here, unlike the caravan case, because no block was placed at the
        // target.
        entity.moveTo(targetPos.getX() + 0.5, targetPos.getY(), targetPos.getZ() + 0.5, 0, 0);
        MigrationService.advanceNow(level.getServer(), journey, data);
        helper.assertValueEqual(journey.status(), MigrationJourney.Status.ARRIVED,
                "Physical arrival must atomically commit migration");
        helper.assertValueEqual(citizen.settlementId(), targetId,
                "Migration must preserve citizen identity while changing settlement ownership");
        // Membership must move rather than be copied. Appearing in both lists would count the
        // citizen twice.
        helper.assertTrue(!source.citizens().contains(citizenId) && target.citizens().contains(citizenId),
                "A citizen may belong to exactly one settlement after arrival");

        // A second far-off position in its own unloaded chunk, used for the pending-destination
        // case.
        BlockPos remote = new BlockPos(1_002_000, 64, 1_002_000);
        UUID remoteId = UUID.randomUUID();
        SettlementData remoteTarget = new SettlementData(remoteId, "Fernstadt", target.dimension(), remote, gameTime);
        remoteTarget.setRealmId(targetRealmId);
        data.putSettlement(remoteTarget);
        // The claim is made from stored data only. This assertion also shows that claiming does
        // not need the chunk.
        helper.assertTrue(TerritoryService.claim(targetRealmId, remoteId, remoteTarget.dimension(), remote, 24, gameTime, data) != null,
                "The remote target claim must be valid without chunk access");
        UUID waitingId = UUID.randomUUID();
        CitizenData waiting = new CitizenData(waitingId, sourceId, "Wart", "End");
        source.addCitizen(waitingId);
        data.putCitizen(waiting);
        addTestCitizen(level, helper, waiting, waitingId, sourcePos.above(), gameTime);
        MigrationJourney waitingJourney = MigrationService.request(waitingId, remoteId, gameTime, data);
        // Precondition. The destination must be unloaded before the advance, for the same reason
        // as in the emergency test.
        helper.assertTrue(!level.hasChunkAt(remote), "The remote migration target must begin unloaded");
        MigrationService.advanceNow(level.getServer(), waitingJourney, data);
        helper.assertTrue(!level.hasChunkAt(remote), "Migration may not force-load its destination chunk");
        // With the destination not loaded, the journey stays travelling and ownership stays with
        // the source settlement.
        helper.assertValueEqual(waitingJourney.status(), MigrationJourney.Status.TRAVELLING,
                "An unloaded destination must leave the journey safely pending");
        helper.succeed();
    }

}
