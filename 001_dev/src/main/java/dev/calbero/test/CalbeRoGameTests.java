package dev.calbero.test;
import com.mojang.logging.LogUtils;

import dev.calbero.config.CoreFeaturePolicy;
import dev.calbero.entity.LivingVillager;
import dev.calbero.registry.ModEntityTypes;
import dev.calbero.runtime.CalbeRoRuntime;
import dev.calbero.service.CitizenPersistenceService;
import dev.calbero.service.IdleActivityService;
import dev.calbero.service.PoliticsService;
import dev.calbero.service.ProceduralArchitectureService;
import dev.calbero.service.SettlementService;
import dev.calbero.world.ActionTicket;
import dev.calbero.world.CitizenData;
import dev.calbero.world.ConstructionProject;
import dev.calbero.world.ElectionData;
import dev.calbero.world.EmploymentContract;
import dev.calbero.world.EnterpriseData;
import dev.calbero.world.ExpansionMission;
import dev.calbero.world.HistoricalEvent;
import dev.calbero.world.HouseholdData;
import dev.calbero.world.InfrastructureLink;
import dev.calbero.world.CalbeRoSavedData;
import dev.calbero.world.PoliticalFaction;
import dev.calbero.world.PropertyData;
import dev.calbero.world.RealmData;
import dev.calbero.world.ResearchProject;
import dev.calbero.world.SettlementData;
import dev.calbero.world.UrbanPlan;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.slf4j.Logger;

/**
 * Tests register under the "calbero" namespace. Prefixing is disabled so TEMPLATE resolves as
 * "empty" and not with the class name in front.
 */
@GameTestHolder("calbero")
@PrefixGameTestTemplate(false)
public final class CalbeRoGameTests {
    /**
     * Every test shares this empty structure. Positions given to helper.absolutePos are relative
     * to its origin.
     */
    private static final String TEMPLATE = "empty";
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Holds only static test methods and is never instantiated.
     */
    private CalbeRoGameTests() {
    }

    @GameTest(template = TEMPLATE)
    public static void registryAttributesAndCommandsLoad(GameTestHelper helper) {
        ResourceLocation expected = ResourceLocation.fromNamespaceAndPath("calbero", "citizen");
        helper.assertValueEqual(BuiltInRegistries.ENTITY_TYPE.getKey(ModEntityTypes.CITIZEN.get()), expected,
                "The citizen entity type must be registered under calbero:citizen");

        // create returns null if the entity cannot be built, so the null check must come before
        // any attribute access.
        LivingVillager citizen = ModEntityTypes.CITIZEN.get().create(helper.getLevel());
        helper.assertTrue(citizen != null, "The registered citizen entity must be creatable");
        // A non-null MAX_HEALTH attribute shows the villager attribute set was attached to this
        // entity type.
        helper.assertTrue(citizen.getAttribute(Attributes.MAX_HEALTH) != null,
                "The citizen entity must receive the villager attribute set");

        MinecraftServer server = helper.getLevel().getServer();
        helper.assertTrue(server.getCommands().getDispatcher().getRoot().getChild("calbero") != null,
                "The /calbero command tree must be registered");
        try {
            int result = server.getCommands().getDispatcher().execute("calbero status",
                    server.createCommandSourceStack());
            // A result of 0 or less counts as failure.
            helper.assertTrue(result > 0, "/calbero status must execute successfully");

            // The snapshot is taken after "calbero status" has run, so only the two phase5
            // commands are held to the no-mutation rule.
            CompoundTag before = CalbeRoSavedData.get(server).save(new CompoundTag(), helper.getLevel().registryAccess());
            helper.assertTrue(server.getCommands().getDispatcher().execute("calbero phase5 status",
                    server.createCommandSourceStack()) > 0, "Phase 5 status must work with disabled gates");
            // The chronicle result is ignored on purpose. Only its effect on saved data is checked
            // below.
            server.getCommands().getDispatcher().execute("calbero phase5 chronicle", server.createCommandSourceStack());
            helper.assertValueEqual(CalbeRoSavedData.get(server).save(new CompoundTag(), helper.getLevel().registryAccess()),
                    before, "Phase 5 queries must leave persistent data unchanged");
            // Permission level 0 gives a source with no operator rights, and the root node's
            // requirement must reject it.
            helper.assertTrue(!server.getCommands().getDispatcher().getRoot().getChild("calbero")
                    .canUse(server.createCommandSourceStack().withPermission(0)), "Non-admin sources must be denied");
        } catch (Exception exception) {
            helper.fail("/calbero status failed: " + exception);
            return;
        }
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void ownedCitizenRejectsExternalEntityReplacement(GameTestHelper helper) {
        LivingVillager citizen = ModEntityTypes.CITIZEN.get().create(helper.getLevel());
        helper.assertTrue(citizen != null, "Citizen creation failed");
        // The marker must be present straight after creation, before any save or load.
        helper.assertTrue(citizen.getPersistentData().getBoolean("slimpatch_forced"),
                "Living World citizens must carry the Villagers Reborn replacement-bypass marker");

        // The marker is removed after encoding and before decoding, so the next assertion passes
        // only if loading itself puts the marker back.
        CompoundTag encoded = new CompoundTag();
        citizen.addAdditionalSaveData(encoded);
        citizen.getPersistentData().remove("slimpatch_forced");
        citizen.readAdditionalSaveData(encoded);
        helper.assertTrue(citizen.getPersistentData().getBoolean("slimpatch_forced"),
                "Replacement protection must be restored after an entity save/load cycle");
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void externalVillagerOverlayNeverHijacksVanillaAi(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        Villager vanilla = EntityType.VILLAGER.create(level);
        helper.assertTrue(vanilla != null, "Vanilla villager creation failed");
        // The villager stands at (2, 1, 2) relative to the template, in world coordinates.
        vanilla.moveTo(helper.absolutePos(new BlockPos(2, 1, 2)), 0.0F, 0.0F);
        helper.assertTrue(level.addFreshEntity(vanilla), "Vanilla villager must enter the test level");

        UUID citizenId = UUID.randomUUID();
        SettlementService.assignCitizenIdentity(vanilla, citizenId);
        CitizenData overlay = new CitizenData(citizenId, null, "Extern", "Buerger");
        overlay.updateEntitySnapshot(vanilla, level.dimension().location().toString(), level.getGameTime());
        overlay.pendingActions().addLast(ActionTicket.moveTo(helper.absolutePos(new BlockPos(8, 1, 2)),
                level.getGameTime(), "must_not_control_vanilla"));
        // This is the server-wide data, not an isolated copy, because CalbeRoRuntime.tick
        // reads it. The record must be removed again before the test ends.
        CalbeRoSavedData data = CalbeRoSavedData.get(level.getServer());
        data.putCitizen(overlay);

        // A vanilla villager must never count as physically controlled by Living World, even when
        // it has an overlay record.
        helper.assertTrue(!CoreFeaturePolicy.ownsPhysicalAutonomy(vanilla),
                "A vanilla villager must remain owned by its installed village/profession controller");
        helper.assertTrue(!IdleActivityService.scheduleNow(vanilla, overlay, level.getGameTime()),
                "Living World must not give an overlay villager an idle navigation task");
        // After one runtime tick, the queued move must be discarded rather than carried out on an
        // entity owned by another controller.
        CalbeRoRuntime.tick(level.getServer(), data);
        helper.assertTrue(overlay.pendingActions().isEmpty(),
                "Queued Living World actions must be cleared instead of steering an external vanilla villager");

        UUID settlementId = UUID.randomUUID();
        UUID candidateOneId = UUID.randomUUID();
        UUID candidateTwoId = UUID.randomUUID();
        overlay.setSettlementId(settlementId);
        // The election uses a separate data object so the shared server data never gains this test
        // settlement.
        CalbeRoSavedData electionData = new CalbeRoSavedData();
        SettlementData settlement = new SettlementData(settlementId, "Overlaywahl",
                level.dimension().location().toString(), vanilla.blockPosition(), level.getGameTime());
        settlement.addCitizen(citizenId);
        settlement.addCitizen(candidateOneId);
        settlement.addCitizen(candidateTwoId);
        // The election window runs 1,200 ticks from now. The overlay citizen is a settlement
        // member but not a candidate, so it can only vote.
        settlement.setElection(new ElectionData(level.getGameTime(), level.getGameTime() + 1_200L,
                List.of(candidateOneId, candidateTwoId)));
        electionData.putSettlement(settlement);
        electionData.putCitizen(overlay);
        electionData.putCitizen(new CitizenData(candidateOneId, settlementId, "Erste", "Kandidatin"));
        electionData.putCitizen(new CitizenData(candidateTwoId, settlementId, "Zweiter", "Kandidat"));
        // The vote is recorded directly in the election, so no action is queued for the villager.
        helper.assertTrue(PoliticsService.castOverlayVoteIfPossible(vanilla, overlay, electionData, level.getGameTime()),
                "An overlay citizen must vote without a physical navigation action");
        helper.assertTrue(settlement.election().hasVoted(citizenId), "The social overlay vote must be recorded");
        helper.assertTrue(overlay.pendingActions().isEmpty(), "Overlay voting must not enqueue movement");
        // This cleanup runs only when every assertion above passed. discard removes the entity,
        // and changed() marks the shared data dirty so the removal is saved too.
        vanilla.discard();
        data.citizens().remove(citizenId);
        data.changed();
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void missingSnapshotNeverRespawnsItems(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // The projection is created but never added to the level. To recovery it is an absent
        // entity that still has a saved snapshot.
        LivingVillager projection = ModEntityTypes.CITIZEN.get().create(level);
        helper.assertTrue(projection != null, "Citizen creation failed");
        UUID citizenId = UUID.randomUUID();
        SettlementService.assignCitizenIdentity(projection, citizenId);
        // These seven diamonds end up in the snapshot. If recovery spawned the projection again,
        // they would be duplicated.
        projection.getInventory().addItem(new ItemStack(Items.DIAMOND, 7));

        CitizenData citizen = new CitizenData(citizenId, null, "Recovery", "Test");
        citizen.updateEntitySnapshot(projection, level.dimension().location().toString(), level.getGameTime());
        CalbeRoSavedData isolated = new CalbeRoSavedData();
        isolated.putCitizen(citizen);

        // The isolated data keeps the shared server data out of the pass. The return value counts
        // refreshed projections and must be 0 when nothing is loaded.
        int refreshed = CitizenPersistenceService.forceRecoveryPass(level.getServer(), isolated);
        helper.assertValueEqual(refreshed, 0,
                "An absent entity must not be treated as a verified loaded projection");
        helper.assertTrue(level.getEntity(projection.getUUID()) == null,
                "Recovery must not recreate an unproven entity or duplicate its saved inventory");
        helper.assertTrue(citizen.hasEntitySnapshot(),
                "The durable identity record must remain available for a later authoritative rejoin");
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void duplicateCitizenMappingIsRejected(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        UUID citizenId = UUID.randomUUID();
        // Neither entity joins the level. The test covers only the mapping held in the record,
        // whose runtime id comes from the authoritative snapshot below.
        LivingVillager authoritative = ModEntityTypes.CITIZEN.get().create(level);
        LivingVillager duplicate = ModEntityTypes.CITIZEN.get().create(level);
        helper.assertTrue(authoritative != null && duplicate != null, "Citizen creation failed");
        SettlementService.assignCitizenIdentity(authoritative, citizenId);
        SettlementService.assignCitizenIdentity(duplicate, citizenId);

        CitizenData record = new CitizenData(citizenId, null, "Mapping", "Test");
        record.updateEntitySnapshot(authoritative, level.dimension().location().toString(), level.getGameTime());
        CalbeRoSavedData isolated = new CalbeRoSavedData();
        isolated.putCitizen(record);

        // registerVillager must return null when a different entity with the same citizen id tries
        // to register, and must leave the existing record untouched.
        CitizenData result = SettlementService.registerVillager(level, duplicate, isolated);
        helper.assertTrue(result == null,
                "A second runtime entity must not take over an existing citizen record");
        helper.assertValueEqual(record.runtimeEntityId(), authoritative.getUUID(),
                "Rejected registration must retain the authoritative runtime entity mapping");
        helper.succeed();
    }

    /**
     * succeedWhen re-runs this block every tick until no assertion throws, so conversion may
     * finish on any later tick within the 200-tick timeout. The cleanup at the end runs only on
     * the passing attempt.
     */
    @GameTest(template = TEMPLATE, timeoutTicks = 200)
    public static void vanillaVillagerConvertsAndPersists(GameTestHelper helper) {
        Villager original = (Villager) helper.spawn(EntityType.VILLAGER, new BlockPos(1, 1, 1));
        // The identity is fixed on the vanilla villager before conversion, so the replacement can
        // be found under the same citizenId.
        UUID citizenId = SettlementService.ensureCitizenIdentity(original);
        // The data is fetched again on each attempt rather than captured once, so every retry
        // reads the current server state.
        helper.succeedWhen(() -> {
            CalbeRoSavedData data = CalbeRoSavedData.get(helper.getLevel().getServer());
            CitizenData citizen = data.citizens().get(citizenId);
            helper.assertTrue(citizen != null, "The converted villager must be registered as a citizen");
            helper.assertTrue(citizen.hasEntitySnapshot(), "The citizen must have a persistent entity snapshot");
            helper.assertTrue(citizen.runtimeEntityId() != null, "The citizen must reference its runtime entity");
            Entity runtimeEntity = helper.getLevel().getEntity(citizen.runtimeEntityId());
            helper.assertTrue(runtimeEntity instanceof LivingVillager, "The runtime entity must be Living World's autonomous villager type");
            LivingVillager replacement = (LivingVillager) runtimeEntity;
            helper.assertValueEqual(SettlementService.ensureCitizenIdentity(replacement), citizenId,
                    "Conversion must retain the stable citizen identity");
            // The source is checked only after the replacement has been confirmed, because
            // removing it earlier could lose the villager.
            helper.assertTrue(original.isRemoved(), "The vanilla source must be removed after the replacement was saved");

            // The round trip runs on the live shared data, so the converted citizen is encoded
            // along with everything else.
            CompoundTag encoded = data.save(new CompoundTag(), helper.getLevel().registryAccess());
            CalbeRoSavedData decoded = CalbeRoSavedData.load(encoded, helper.getLevel().registryAccess());
            CitizenData decodedCitizen = decoded.citizens().get(citizenId);
            helper.assertTrue(decodedCitizen != null && decodedCitizen.hasEntitySnapshot(),
                    "The converted citizen must survive an NBT save/load round trip");
            // The decoded record must point at the same runtime entity as the live one.
            helper.assertValueEqual(decodedCitizen.runtimeEntityId(), citizen.runtimeEntityId(),
                    "The runtime identity must survive persistence");
            data.citizens().remove(citizenId);
            data.changed();
        });
    }

    @GameTest(template = TEMPLATE)
    public static void worldDataActionsAndArchitectureRoundTrip(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos anchor = helper.absolutePos(new BlockPos(1, 1, 1));
        long gameTime = level.getGameTime();
        UUID settlementId = UUID.randomUUID();
        UUID citizenId = UUID.randomUUID();
        UUID linkedId = UUID.randomUUID();
        // A fresh data object keeps the shared server state out of this test, which is why every
        // count after decoding must be exactly 1.
        CalbeRoSavedData data = new CalbeRoSavedData();
        SettlementData settlement = new SettlementData(settlementId, "Testheim", level.dimension().location().toString(),
                anchor, gameTime);
        CitizenData citizen = new CitizenData(citizenId, settlementId, "Test", "Buerger");
        settlement.addCitizen(citizenId);
        data.putSettlement(settlement);
        data.putCitizen(citizen);
        PropertyData home = new PropertyData(UUID.randomUUID(), settlementId, PropertyData.Type.HOME,
                level.dimension().location().toString(), anchor, gameTime);
        data.putProperty(home);
        List<ActionTicket> tickets = allActionTickets(anchor, citizenId, settlementId, linkedId, gameTime);
        // These tickets are expected to cover every ActionTicket.Type, which the EnumSet check
        // after decoding relies on.
        tickets.forEach(citizen.pendingActions()::addLast);

        UrbanPlan.District district = settlement.urbanPlan()
                .addDistrict(UrbanPlan.DistrictType.RESIDENTIAL, anchor, 12, 1.0, gameTime);
        UUID projectId = ProceduralArchitectureService.generate(level, settlement, district,
                ConstructionProject.Kind.HOUSE, citizen, gameTime, data);
        ConstructionProject project = data.constructionProjects().get(projectId);
        helper.assertTrue(project != null && !project.blocks().isEmpty(),
                "Procedural architecture must create a physical block plan");
        // The plan must not exceed 2,800 blocks.
        helper.assertTrue(project.blocks().size() <= 2_800,
                "Procedural architecture must respect its safety block limit");

        UUID realmId = UUID.randomUUID();
        RealmData realm = new RealmData(realmId, "Testreich", settlementId, gameTime);
        realm.setGovernor(settlementId, citizenId);
        data.putRealm(realm);
        ExpansionMission mission = new ExpansionMission(UUID.randomUUID(), realmId, settlementId,
                level.dimension().location().toString(), anchor.offset(16, 0, 16), projectId, gameTime);
        mission.addSettler(citizenId);
        data.putExpansionMission(mission);
        HouseholdData household = new HouseholdData(UUID.randomUUID(), settlementId, gameTime);
        household.addMember(citizenId, gameTime);
        household.setDwellingPropertyId(home.id(), gameTime);
        data.putHousehold(household);
        UUID enterpriseId = UUID.randomUUID();
        EnterpriseData enterprise = new EnterpriseData(enterpriseId, settlementId,
                EnterpriseData.Type.CONSTRUCTION_GUILD, gameTime);
        enterprise.setPropertyId(home.id());
        enterprise.setProjectId(projectId);
        enterprise.setOwnerCitizenId(citizenId);
        enterprise.addWorker(citizenId);
        data.putEnterprise(enterprise);
        InfrastructureLink link = new InfrastructureLink(UUID.randomUUID(), settlementId,
                InfrastructureLink.Type.STREET, anchor, anchor.offset(8, 0, 0), gameTime);
        link.setProjectId(projectId);
        link.recordTraffic(gameTime);
        data.putInfrastructureLink(link);
        EmploymentContract contract = new EmploymentContract(UUID.randomUUID(), settlementId, enterpriseId,
                citizenId, "builder", 2, 1_200L, gameTime);
        enterprise.addEmploymentContract(contract.id());
        data.putEmploymentContract(contract);
        PoliticalFaction faction = new PoliticalFaction(UUID.randomUUID(), settlementId, "Testfraktion", gameTime);
        faction.addMember(citizenId);
        faction.setLeaderId(citizenId);
        faction.setPlatform("housing", 0.75);
        data.putPoliticalFaction(faction);
        ResearchProject research = new ResearchProject(UUID.randomUUID(), settlementId, "construction:test",
                "Can test data survive?", 10.0, gameTime);
        research.addEvidence(citizenId, 4.0, gameTime);
        data.putResearchProject(research);
        data.addEvent(HistoricalEvent.of(gameTime, HistoricalEvent.Type.SETTLEMENT_FOUNDED, settlementId,
                "Persistence test event", citizenId));

        CompoundTag encoded = data.save(new CompoundTag(), level.registryAccess());
        CalbeRoSavedData decoded = CalbeRoSavedData.load(encoded, level.registryAccess());
        // Each collection holds exactly one entry, so a lost or duplicated record shows up as a
        // count other than 1.
        helper.assertValueEqual(decoded.settlements().size(), 1, "Settlement round trip");
        helper.assertValueEqual(decoded.citizens().size(), 1, "Citizen round trip");
        helper.assertValueEqual(decoded.properties().size(), 1, "Property round trip");
        helper.assertValueEqual(decoded.constructionProjects().size(), 1, "Construction project round trip");
        helper.assertValueEqual(decoded.realms().size(), 1, "Realm round trip");
        helper.assertValueEqual(decoded.expansionMissions().size(), 1, "Expansion mission round trip");
        helper.assertValueEqual(decoded.households().size(), 1, "Household round trip");
        helper.assertValueEqual(decoded.enterprises().size(), 1, "Enterprise round trip");
        helper.assertValueEqual(decoded.infrastructureLinks().size(), 1, "Infrastructure link round trip");
        helper.assertValueEqual(decoded.employmentContracts().size(), 1, "Employment contract round trip");
        helper.assertValueEqual(decoded.politicalFactions().size(), 1, "Political faction round trip");
        helper.assertValueEqual(decoded.researchProjects().size(), 1, "Research project round trip");
        helper.assertValueEqual(decoded.history().size(), 1, "History round trip");
        // Comparing block counts catches a plan that was cut short while being saved or loaded.
        helper.assertValueEqual(decoded.constructionProjects().get(projectId).blocks().size(), project.blocks().size(),
                "The full physical construction plan must survive persistence");
        helper.assertValueEqual(decoded.realms().get(realmId).governors().get(settlementId), citizenId,
                "Nested realm governance must survive persistence");
        helper.assertTrue(decoded.expansionMissions().get(mission.id()).settlers().contains(citizenId),
                "Nested expansion settlers must survive persistence");
        helper.assertValueEqual(decoded.enterprises().get(enterpriseId).workers(), enterprise.workers(),
                "Nested enterprise workers must survive persistence");

        // An EnumSet drops duplicates and ignores order. The check therefore proves only that each
        // type survived at least once, not how many tickets did or in what order.
        EnumSet<ActionTicket.Type> decodedTypes = EnumSet.noneOf(ActionTicket.Type.class);
        decoded.citizens().get(citizenId).pendingActions().forEach(ticket -> decodedTypes.add(ticket.type()));
        helper.assertValueEqual(decodedTypes, EnumSet.allOf(ActionTicket.Type.class),
                "Every runtime action type must survive NBT persistence");
        // No assertion follows, so this step passes as long as ticking the decoded data throws
        // nothing.
        tickAllSubsystems(level.getServer(), decoded);
        helper.succeed();
    }

}
