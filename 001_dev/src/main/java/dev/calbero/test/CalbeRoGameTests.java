/*
 * Runs as NeoForge GameTests on the "empty" structure, and each test builds the blocks, entities
 * and citizen records it needs. Each test then drives a service, a runtime action, a command or
 * plain server ticking, and asserts both what happened in the world and what the persisted records
 * hold. Most tests work on a fresh CalbeRoSavedData, so their records never reach the server. The
 * tests that rely on real entity ticks, server ticks or damage handling use the shared
 * CalbeRoSavedData.get(server) instead and remove their records before they succeed. Many tests
 * also encode the data with save, decode it with load and compare the result. Two private helpers
 * flip the LONG_TERM_CULTURE and ADVANCED_JUSTICE gates, and callers restore the previous value in
 * finally blocks.
 */
package dev.calbero.test;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;

import dev.calbero.config.CoreFeaturePolicy;
import dev.calbero.entity.LivingVillager;
import dev.calbero.registry.ModEntityTypes;
import dev.calbero.runtime.ActionResult;
import dev.calbero.runtime.CalbeRoRuntime;
import dev.calbero.runtime.actions.BuildBlockAction;
import dev.calbero.runtime.actions.BuyGoodsAction;
import dev.calbero.runtime.actions.ClaimWageAction;
import dev.calbero.runtime.actions.HaulItemAction;
import dev.calbero.runtime.actions.PayRentAction;
import dev.calbero.runtime.actions.RemitBusinessTaxAction;
import dev.calbero.service.BuiltEnvironmentService;
import dev.calbero.service.CaravanService;
import dev.calbero.service.ChronicleService;
import dev.calbero.service.CitizenEntityService;
import dev.calbero.service.CitizenPersistenceService;
import dev.calbero.service.CognitionService;
import dev.calbero.service.CommerceService;
import dev.calbero.service.ConstructionService;
import dev.calbero.service.ConsumerService;
import dev.calbero.service.CultureService;
import dev.calbero.service.DefenseService;
import dev.calbero.service.DevelopmentService;
import dev.calbero.service.DimensionOutpostService;
import dev.calbero.service.DiplomacyService;
import dev.calbero.service.EconomyService;
import dev.calbero.service.EducationService;
import dev.calbero.service.EmergencyService;
import dev.calbero.service.EnterpriseService;
import dev.calbero.service.ExpansionService;
import dev.calbero.service.FamilyService;
import dev.calbero.service.FiscalService;
import dev.calbero.service.HouseholdService;
import dev.calbero.service.IdleActivityService;
import dev.calbero.service.InformationService;
import dev.calbero.service.InfrastructureService;
import dev.calbero.service.InstitutionService;
import dev.calbero.service.JusticeService;
import dev.calbero.service.LaborService;
import dev.calbero.service.LogisticsService;
import dev.calbero.service.MigrationService;
import dev.calbero.service.MunicipalService;
import dev.calbero.service.NavigationTargetService;
import dev.calbero.service.PoliticalFactionService;
import dev.calbero.service.PoliticsService;
import dev.calbero.service.PostalService;
import dev.calbero.service.ProceduralArchitectureService;
import dev.calbero.service.ProcurementService;
import dev.calbero.service.ProductionService;
import dev.calbero.service.PropertyService;
import dev.calbero.service.RealmAdministrationService;
import dev.calbero.service.ReputationService;
import dev.calbero.service.ResearchService;
import dev.calbero.service.SettlementService;
import dev.calbero.service.SocialService;
import dev.calbero.service.StorageService;
import dev.calbero.service.TerritoryService;
import dev.calbero.service.TradeService;
import dev.calbero.service.WarService;
import dev.calbero.world.ActionTicket;
import dev.calbero.world.CaravanShipment;
import dev.calbero.world.ChronicleEntry;
import dev.calbero.world.CitizenData;
import dev.calbero.world.CivicIncident;
import dev.calbero.world.ConstructionProject;
import dev.calbero.world.CulturalTradition;
import dev.calbero.world.DimensionOutpost;
import dev.calbero.world.DiplomaticTreaty;
import dev.calbero.world.DynastyRecord;
import dev.calbero.world.ElectionData;
import dev.calbero.world.EmploymentContract;
import dev.calbero.world.EnterpriseData;
import dev.calbero.world.ExpansionMission;
import dev.calbero.world.HistoricalEvent;
import dev.calbero.world.HouseholdData;
import dev.calbero.world.InformationRecord;
import dev.calbero.world.InfrastructureLink;
import dev.calbero.world.InstitutionData;
import dev.calbero.world.LegalCase;
import dev.calbero.world.CalbeRoSavedData;
import dev.calbero.world.MigrationJourney;
import dev.calbero.world.MonumentRecord;
import dev.calbero.world.PoliticalFaction;
import dev.calbero.world.PostalDelivery;
import dev.calbero.world.PropertyData;
import dev.calbero.world.RealmData;
import dev.calbero.world.ResearchProject;
import dev.calbero.world.SettlementData;
import dev.calbero.world.SkillProfile;
import dev.calbero.world.TerritoryClaim;
import dev.calbero.world.UrbanPlan;
import dev.calbero.world.WarCampaign;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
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
     * Structure name used by the annotations that reference it, while later tests pass the same
     * literal "empty" directly. Fixtures are never loaded from the structure; every block a test
     * relies on is placed with setBlock calls relative to the helper's origin.
     */
    private static final String TEMPLATE = "empty";
    /**
     * Used only by the population profile test, which logs encode and decode timings per
     * population size on one grep-able line.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Only static test methods exist, so the class is never instantiated.
     */
    private CalbeRoGameTests() {
    }

    /**
     * Smoke test for the mod's registration: the entity type key, the attribute set of a created
     * citizen, the presence and permission level of the /calbero command tree, and that the two
     * phase5 query commands do not change persistent state.
     */
    @GameTest(template = TEMPLATE)
    public static void registryAttributesAndCommandsLoad(GameTestHelper helper) {
        ResourceLocation expected = ResourceLocation.fromNamespaceAndPath("calbero", "citizen");
        // Reads the registry key back from the registered type instead of comparing objects, so a
        // registration under a different namespace or path fails here even if the type itself
        // works.
        helper.assertValueEqual(BuiltInRegistries.ENTITY_TYPE.getKey(ModEntityTypes.CITIZEN.get()), expected,
                "The citizen entity type must be registered under calbero:citizen");

        // EntityType.create can return null. The assertion on the next line throws before the
        // attribute lookup would dereference a null citizen.
        LivingVillager citizen = ModEntityTypes.CITIZEN.get().create(helper.getLevel());
        helper.assertTrue(citizen != null, "The registered citizen entity must be creatable");
        // A missing attribute supplier would make getAttribute return null, so a non-null
        // MAX_HEALTH instance shows that the villager attribute set was attached to this entity
        // type.
        helper.assertTrue(citizen.getAttribute(Attributes.MAX_HEALTH) != null,
                "The citizen entity must receive the villager attribute set");

        MinecraftServer server = helper.getLevel().getServer();
        // Looks up the literal node "calbero" directly under the Brigadier dispatcher root.
        // getChild returns null when no command with that literal was registered.
        helper.assertTrue(server.getCommands().getDispatcher().getRoot().getChild("calbero") != null,
                "The /calbero command tree must be registered");
        try {
            // Brigadier returns the command's integer result, and a positive value counts as
            // success here. A CommandSyntaxException from parsing lands in the catch block below.
            int result = server.getCommands().getDispatcher().execute("calbero status",
                    server.createCommandSourceStack());
            helper.assertTrue(result > 0, "/calbero status must execute successfully");

            // The snapshot is taken after "calbero status" has run, so only the two phase5
            // commands are held to the no-mutation rule.
            CompoundTag before = CalbeRoSavedData.get(server).save(new CompoundTag(), helper.getLevel().registryAccess());
            // The status query must still report success while the phase 5 feature gates are in
            // their default state, which the assertion message calls disabled.
            helper.assertTrue(server.getCommands().getDispatcher().execute("calbero phase5 status",
                    server.createCommandSourceStack()) > 0, "Phase 5 status must work with disabled gates");
            // The return value is ignored. This call only has to run without throwing, and the
            // following comparison checks that it left no trace in the saved data.
            server.getCommands().getDispatcher().execute("calbero phase5 chronicle", server.createCommandSourceStack());
            // CompoundTag equality compares the whole tag tree, so any field the chronicle or
            // status command added, removed or changed would make the two snapshots differ.
            helper.assertValueEqual(CalbeRoSavedData.get(server).save(new CompoundTag(), helper.getLevel().registryAccess()),
                    before, "Phase 5 queries must leave persistent data unchanged");
            // Recomputes the requirement check of the root node for a source lowered to permission
            // level 0, which must be refused.
            helper.assertTrue(!server.getCommands().getDispatcher().getRoot().getChild("calbero")
                    .canUse(server.createCommandSourceStack().withPermission(0)), "Non-admin sources must be denied");
        } catch (Exception exception) {
            // GameTest assertion failures are runtime exceptions, so this catch also receives
            // failed assertions from the try block. They are reported again with the "/calbero
            // status failed" prefix and the original message appended.
            helper.fail("/calbero status failed: " + exception);
            return;
        }
        helper.succeed();
    }

    /**
     * Checks that a freshly created citizen carries the "slimpatch_forced" boolean in its
     * persistent data, and that loading its additional save data puts the marker back after it was
     * removed.
     */
    @GameTest(template = TEMPLATE)
    public static void ownedCitizenRejectsExternalEntityReplacement(GameTestHelper helper) {
        LivingVillager citizen = ModEntityTypes.CITIZEN.get().create(helper.getLevel());
        helper.assertTrue(citizen != null, "Citizen creation failed");
        helper.assertTrue(citizen.getPersistentData().getBoolean("slimpatch_forced"),
                "Living World citizens must carry the Villagers Reborn replacement-bypass marker");

        // The tag is written while the marker is still present. The marker is then removed from
        // the live entity, so only the load path can restore it before the second assertion.
        CompoundTag encoded = new CompoundTag();
        citizen.addAdditionalSaveData(encoded);
        citizen.getPersistentData().remove("slimpatch_forced");
        // CompoundTag.getBoolean returns false for an absent key, so the assertion after this call
        // fails unless readAdditionalSaveData re-established the marker.
        citizen.readAdditionalSaveData(encoded);
        helper.assertTrue(citizen.getPersistentData().getBoolean("slimpatch_forced"),
                "Replacement protection must be restored after an entity save/load cycle");
        helper.succeed();
    }

    /**
     * A vanilla villager gets a citizen identity and an overlay CitizenData record. The test then
     * checks that the mod neither claims its AI, schedules idle movement for it nor executes
     * queued tickets through it, while the social side, such as voting, still works.
     */
    @GameTest(template = TEMPLATE)
    public static void externalVillagerOverlayNeverHijacksVanillaAi(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        Villager vanilla = EntityType.VILLAGER.create(level);
        helper.assertTrue(vanilla != null, "Vanilla villager creation failed");
        // Places the villager at the relative block (2,1,2) converted to world coordinates before
        // it is added, so it enters the level at the test site.
        vanilla.moveTo(helper.absolutePos(new BlockPos(2, 1, 2)), 0.0F, 0.0F);
        helper.assertTrue(level.addFreshEntity(vanilla), "Vanilla villager must enter the test level");

        UUID citizenId = UUID.randomUUID();
        // Links the vanilla entity to the random citizen id, which is what lets the runtime find
        // this overlay record when it processes the entity.
        SettlementService.assignCitizenIdentity(vanilla, citizenId);
        CitizenData overlay = new CitizenData(citizenId, null, "Extern", "Buerger");
        overlay.updateEntitySnapshot(vanilla, level.dimension().location().toString(), level.getGameTime());
        // A move ticket towards relative (8,1,2) serves as bait. If the runtime tried to steer the
        // vanilla villager it would consume or progress this ticket instead of discarding it.
        overlay.pendingActions().addLast(ActionTicket.moveTo(helper.absolutePos(new BlockPos(8, 1, 2)),
                level.getGameTime(), "must_not_control_vanilla"));
        // This is the server-wide data, not an isolated copy, because CalbeRoRuntime.tick
        // reads it. The record must be removed again before the test ends.
        CalbeRoSavedData data = CalbeRoSavedData.get(level.getServer());
        // From here on the overlay record is visible to any server-side tick that reads the shared
        // data, which is why the end of the test removes it again by citizen id.
        data.putCitizen(overlay);

        // ownsPhysicalAutonomy decides whether the mod may drive an entity's movement. For a plain
        // vanilla villager it must answer false, leaving the entity to its own brain.
        helper.assertTrue(!CoreFeaturePolicy.ownsPhysicalAutonomy(vanilla),
                "A vanilla villager must remain owned by its installed village/profession controller");
        // scheduleNow returns whether it queued an idle task. A true result here would mean the
        // overlay record received a navigation ticket for an entity the mod does not control.
        helper.assertTrue(!IdleActivityService.scheduleNow(vanilla, overlay, level.getGameTime()),
                "Living World must not give an overlay villager an idle navigation task");
        // One runtime pass over the shared data must empty the overlay's queue instead of
        // executing the move ticket, as the following assertion requires.
        CalbeRoRuntime.tick(level.getServer(), data);
        helper.assertTrue(overlay.pendingActions().isEmpty(),
                "Queued Living World actions must be cleared instead of steering an external vanilla villager");

        UUID settlementId = UUID.randomUUID();
        UUID candidateOneId = UUID.randomUUID();
        UUID candidateTwoId = UUID.randomUUID();
        overlay.setSettlementId(settlementId);
        // The election runs on a separate empty CalbeRoSavedData, so the settlement, both
        // candidates and the vote never reach the shared server data. The overlay record is added
        // to both instances.
        CalbeRoSavedData electionData = new CalbeRoSavedData();
        SettlementData settlement = new SettlementData(settlementId, "Overlaywahl",
                level.dimension().location().toString(), vanilla.blockPosition(), level.getGameTime());
        settlement.addCitizen(citizenId);
        settlement.addCitizen(candidateOneId);
        settlement.addCitizen(candidateTwoId);
        // The election opens at the current game time and closes 1,200 ticks later with both
        // candidates listed, so a vote cast now falls inside its window.
        settlement.setElection(new ElectionData(level.getGameTime(), level.getGameTime() + 1_200L,
                List.of(candidateOneId, candidateTwoId)));
        electionData.putSettlement(settlement);
        electionData.putCitizen(overlay);
        electionData.putCitizen(new CitizenData(candidateOneId, settlementId, "Erste", "Kandidatin"));
        electionData.putCitizen(new CitizenData(candidateTwoId, settlementId, "Zweiter", "Kandidat"));
        // castOverlayVoteIfPossible returns true only when it records a vote. The next two
        // assertions check that the vote was stored on the settlement's election and that no
        // movement ticket appeared in the overlay queue.
        helper.assertTrue(PoliticsService.castOverlayVoteIfPossible(vanilla, overlay, electionData, level.getGameTime()),
                "An overlay citizen must vote without a physical navigation action");
        helper.assertTrue(settlement.election().hasVoted(citizenId), "The social overlay vote must be recorded");
        helper.assertTrue(overlay.pendingActions().isEmpty(), "Overlay voting must not enqueue movement");
        // Cleanup: the entity is discarded and the overlay record removed from the shared data.
        // changed() marks the saved data dirty so the removal is also written to disk.
        vanilla.discard();
        data.citizens().remove(citizenId);
        data.changed();
        helper.succeed();
    }

    /**
     * A citizen record keeps an entity snapshot, but its entity was never added to the level. A
     * forced recovery pass must not treat it as loaded or spawn a copy that would duplicate the
     * seven diamonds in the snapshot.
     */
    @GameTest(template = TEMPLATE)
    public static void missingSnapshotNeverRespawnsItems(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        LivingVillager projection = ModEntityTypes.CITIZEN.get().create(level);
        helper.assertTrue(projection != null, "Citizen creation failed");
        UUID citizenId = UUID.randomUUID();
        SettlementService.assignCitizenIdentity(projection, citizenId);
        // The diamonds are placed before the snapshot is taken, so the snapshot records an
        // inventory that a respawn from the snapshot would reproduce.
        projection.getInventory().addItem(new ItemStack(Items.DIAMOND, 7));

        CitizenData citizen = new CitizenData(citizenId, null, "Recovery", "Test");
        citizen.updateEntitySnapshot(projection, level.dimension().location().toString(), level.getGameTime());
        CalbeRoSavedData isolated = new CalbeRoSavedData();
        isolated.putCitizen(citizen);

        // forceRecoveryPass returns how many records it refreshed from a loaded entity. Since the
        // projection exists only in memory, 0 is the only acceptable count.
        int refreshed = CitizenPersistenceService.forceRecoveryPass(level.getServer(), isolated);
        helper.assertValueEqual(refreshed, 0,
                "An absent entity must not be treated as a verified loaded projection");
        // Looks up the projection's own entity UUID in the level. A null result shows that
        // recovery did not create an entity under that identity.
        helper.assertTrue(level.getEntity(projection.getUUID()) == null,
                "Recovery must not recreate an unproven entity or duplicate its saved inventory");
        helper.assertTrue(citizen.hasEntitySnapshot(),
                "The durable identity record must remain available for a later authoritative rejoin");
        helper.succeed();
    }

    /**
     * Two entities carry the same citizen id, and the record's snapshot names the first as its
     * runtime entity. Registering the second must fail and leave the mapping unchanged.
     */
    @GameTest(template = TEMPLATE)
    public static void duplicateCitizenMappingIsRejected(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        UUID citizenId = UUID.randomUUID();
        LivingVillager authoritative = ModEntityTypes.CITIZEN.get().create(level);
        LivingVillager duplicate = ModEntityTypes.CITIZEN.get().create(level);
        helper.assertTrue(authoritative != null && duplicate != null, "Citizen creation failed");
        SettlementService.assignCitizenIdentity(authoritative, citizenId);
        SettlementService.assignCitizenIdentity(duplicate, citizenId);

        CitizenData record = new CitizenData(citizenId, null, "Mapping", "Test");
        record.updateEntitySnapshot(authoritative, level.dimension().location().toString(), level.getGameTime());
        CalbeRoSavedData isolated = new CalbeRoSavedData();
        isolated.putCitizen(record);

        // registerVillager returns the citizen record it bound, or null when it refuses. Neither
        // entity is in the level, so the check depends only on the stored mapping and the identity
        // tags.
        CitizenData result = SettlementService.registerVillager(level, duplicate, isolated);
        helper.assertTrue(result == null,
                "A second runtime entity must not take over an existing citizen record");
        // runtimeEntityId was set from the authoritative entity by updateEntitySnapshot. The value
        // must still be that entity's UUID after the rejected attempt.
        helper.assertValueEqual(record.runtimeEntityId(), authoritative.getUUID(),
                "Rejected registration must retain the authoritative runtime entity mapping");
        helper.succeed();
    }

    /**
     * Spawns a real vanilla villager and waits, for up to 200 ticks, for the running server to
     * replace it with a LivingVillager bound to the same citizen id. The test itself calls no
     * conversion service.
     */
    @GameTest(template = TEMPLATE, timeoutTicks = 200)
    public static void vanillaVillagerConvertsAndPersists(GameTestHelper helper) {
        Villager original = helper.spawn(EntityType.VILLAGER, new BlockPos(1, 1, 1));
        // The id is read before conversion, so the lambda below can check that the replacement
        // reports the same stable identity.
        UUID citizenId = SettlementService.ensureCitizenIdentity(original);
        // succeedWhen reruns this block on later ticks until it finishes without a failed
        // assertion or the timeout expires. A failed assertion therefore only means "not converted
        // yet".
        helper.succeedWhen(() -> {
            CalbeRoSavedData data = CalbeRoSavedData.get(helper.getLevel().getServer());
            CitizenData citizen = data.citizens().get(citizenId);
            helper.assertTrue(citizen != null, "The converted villager must be registered as a citizen");
            helper.assertTrue(citizen.hasEntitySnapshot(), "The citizen must have a persistent entity snapshot");
            helper.assertTrue(citizen.runtimeEntityId() != null, "The citizen must reference its runtime entity");
            Entity runtimeEntity = helper.getLevel().getEntity(citizen.runtimeEntityId());
            // The runtime entity id can resolve to the original villager or to nothing while
            // conversion is still in progress. Only the mod's LivingVillager type passes this
            // check.
            helper.assertTrue(runtimeEntity instanceof LivingVillager, "The runtime entity must be Living World's autonomous villager type");
            LivingVillager replacement = (LivingVillager) runtimeEntity;
            helper.assertValueEqual(SettlementService.ensureCitizenIdentity(replacement), citizenId,
                    "Conversion must retain the stable citizen identity");
            // The original must already be removed, so the vanilla source and its replacement
            // never coexist once the replacement is saved.
            helper.assertTrue(original.isRemoved(), "The vanilla source must be removed after the replacement was saved");

            // Round-trips the shared data and compares the decoded citizen's runtime entity id
            // with the live record, so identity loss during encoding fails the test.
            CompoundTag encoded = data.save(new CompoundTag(), helper.getLevel().registryAccess());
            CalbeRoSavedData decoded = CalbeRoSavedData.load(encoded, helper.getLevel().registryAccess());
            CitizenData decodedCitizen = decoded.citizens().get(citizenId);
            helper.assertTrue(decodedCitizen != null && decodedCitizen.hasEntitySnapshot(),
                    "The converted citizen must survive an NBT save/load round trip");
            helper.assertValueEqual(decodedCitizen.runtimeEntityId(), citizen.runtimeEntityId(),
                    "The runtime identity must survive persistence");
            // Runs only on the pass where every assertion above succeeded, so the shared record is
            // removed exactly once before the test completes.
            data.citizens().remove(citizenId);
            data.changed();
        });
    }

    /**
     * Fills an isolated data set with one record of most kinds, including a procedurally generated
     * house plan and one queued ticket per action factory. It then checks after a save and load
     * that every collection, the nested fields and all ticket types survived, and finally ticks
     * every service once on the decoded copy.
     */
    @GameTest(template = TEMPLATE)
    public static void worldDataActionsAndArchitectureRoundTrip(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos anchor = helper.absolutePos(new BlockPos(1, 1, 1));
        long gameTime = level.getGameTime();
        UUID settlementId = UUID.randomUUID();
        UUID citizenId = UUID.randomUUID();
        UUID linkedId = UUID.randomUUID();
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
        // allActionTickets returns one ticket per factory method, in a fixed order. Queuing them
        // on the citizen is what puts every ActionTicket.Type into the encoded citizen record.
        List<ActionTicket> tickets = allActionTickets(anchor, citizenId, settlementId, linkedId, gameTime);
        tickets.forEach(citizen.pendingActions()::addLast);

        UrbanPlan.District district = settlement.urbanPlan()
                .addDistrict(UrbanPlan.DistrictType.RESIDENTIAL, anchor, 12, 1.0, gameTime);
        // generate returns the id of a ConstructionProject that it stores in data, so the project
        // is looked up there instead of being returned directly.
        UUID projectId = ProceduralArchitectureService.generate(level, settlement, district,
                ConstructionProject.Kind.HOUSE, citizen, gameTime, data);
        ConstructionProject project = data.constructionProjects().get(projectId);
        helper.assertTrue(project != null && !project.blocks().isEmpty(),
                "Procedural architecture must create a physical block plan");
        // The plan may not exceed 2,800 blocks. The block count is compared again after decoding,
        // so a large plan is also a persistence check.
        helper.assertTrue(project.blocks().size() <= 2_800,
                "Procedural architecture must respect its safety block limit");

        UUID realmId = UUID.randomUUID();
        RealmData realm = new RealmData(realmId, "Testreich", settlementId, gameTime);
        // Governors are keyed by settlement, so the decoded realm is later asked for
        // governors().get(settlementId) and must return the citizen id.
        realm.setGovernor(settlementId, citizenId);
        data.putRealm(realm);
        // The mission targets the anchor moved 16 blocks east and 16 south, and references the
        // generated project so the decoded data keeps cross-record links.
        ExpansionMission mission = new ExpansionMission(UUID.randomUUID(), realmId, settlementId,
                level.dimension().location().toString(), anchor.offset(16, 0, 16), projectId, gameTime);
        mission.addSettler(citizenId);
        data.putExpansionMission(mission);
        HouseholdData household = new HouseholdData(UUID.randomUUID(), settlementId, gameTime);
        household.addMember(citizenId, gameTime);
        // The household's dwelling is the same HOME property the enterprise below uses, so one
        // property id is referenced from three record kinds at once.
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
        // The contract's id is registered on the enterprise before the contract itself is stored,
        // so both directions of the link exist when the data is encoded.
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

        // Everything above lives only in memory. The decoded copy is a separate object graph, so
        // every assertion below reads data that went through NBT.
        CompoundTag encoded = data.save(new CompoundTag(), level.registryAccess());
        CalbeRoSavedData decoded = CalbeRoSavedData.load(encoded, level.registryAccess());
        // Each collection received exactly one record, so a count of 1 detects both a dropped
        // record and one duplicated during load.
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
        helper.assertValueEqual(decoded.constructionProjects().get(projectId).blocks().size(), project.blocks().size(),
                "The full physical construction plan must survive persistence");
        helper.assertValueEqual(decoded.realms().get(realmId).governors().get(settlementId), citizenId,
                "Nested realm governance must survive persistence");
        helper.assertTrue(decoded.expansionMissions().get(mission.id()).settlers().contains(citizenId),
                "Nested expansion settlers must survive persistence");
        // Compares the decoded worker collection with the live one by equality, which covers both
        // content and, for ordered types, order.
        helper.assertValueEqual(decoded.enterprises().get(enterpriseId).workers(), enterprise.workers(),
                "Nested enterprise workers must survive persistence");

        // Collects the types of the decoded queue into an EnumSet and compares it with allOf.
        // Adding a new ActionTicket.Type without a matching factory call in allActionTickets
        // therefore fails this test.
        EnumSet<ActionTicket.Type> decodedTypes = EnumSet.noneOf(ActionTicket.Type.class);
        decoded.citizens().get(citizenId).pendingActions().forEach(ticket -> decodedTypes.add(ticket.type()));
        helper.assertValueEqual(decodedTypes, EnumSet.allOf(ActionTicket.Type.class),
                "Every runtime action type must survive NBT persistence");
        // The decoded data is passed through every service tick. No assertion follows, so this
        // step fails only if a service throws while reading freshly loaded records.
        tickAllSubsystems(level.getServer(), decoded);
        helper.succeed();
    }

    /**
     * Runs BuildBlockAction directly against a villager that is not in the level. It checks that
     * the action places the requested oak planks, marks the linked plan block as placed and adds
     * road-building experience.
     */
    @GameTest(template = "empty")
    public static void buildActionPlacesARealBlock(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos target = helper.absolutePos(new BlockPos(1, 1, 1));
        // The target is cleared to air and given a stone block below, so the placement starts from
        // a known state regardless of what the structure left there.
        level.setBlockAndUpdate(target, Blocks.AIR.defaultBlockState());
        level.setBlockAndUpdate(target.below(), Blocks.STONE.defaultBlockState());

        LivingVillager villager = ModEntityTypes.CITIZEN.get().create(level);
        helper.assertTrue(villager != null, "Citizen creation failed");
        // target.getX() - 0.5 is the centre of the block west of the target, so the villager
        // stands beside the target, within reach of it.
        villager.moveTo(target.getX() - 0.5D, target.getY(), target.getZ() + 0.5D, 0.0F, 0.0F);
        // A single plank matches the single block to be built, so the placement needs the
        // villager's own item.
        villager.getInventory().addItem(new ItemStack(Items.OAK_PLANKS));

        UUID settlementId = UUID.randomUUID();
        UUID citizenId = UUID.randomUUID();
        CalbeRoSavedData data = new CalbeRoSavedData();
        SettlementData settlement = new SettlementData(
                settlementId,
                "Bautest",
                level.dimension().location().toString(),
                target,
                level.getGameTime()
        );
        CitizenData citizen = new CitizenData(citizenId, settlementId, "Bau", "Test");
        data.putSettlement(settlement);
        data.putCitizen(citizen);
        ConstructionProject project = new ConstructionProject(
                UUID.randomUUID(),
                settlementId,
                level.dimension().location().toString(),
                "Road test",
                level.getGameTime()
        );
        project.setKind(ConstructionProject.Kind.ROAD);
        // The plan holds exactly one block, at the ticket's target and with the same block id,
        // which is why the test can check the first plan entry after the build.
        project.addBlock(target, "minecraft:oak_planks", "minecraft:oak_planks");
        data.putConstructionProject(project);

        // The ticket carries the project id, which is how the action finds the plan entry to mark,
        // and the final argument 4 matches the number of ticks the loop below gives it.
        ActionTicket ticket = ActionTicket.buildBlock(
                target,
                "minecraft:oak_planks",
                "minecraft:oak_planks",
                level.getGameTime(),
                "gametest",
                project.id(),
                4
        );
        BuildBlockAction action = new BuildBlockAction();
        ActionResult result = ActionResult.RUNNING;
        // The action is ticked exactly four times and only the last result is kept. The next
        // assertion therefore requires COMPLETE on the fourth tick, or earlier with later ticks
        // still reporting COMPLETE.
        for (int index = 0; index < 4; index++) {
            result = action.tick(level, villager, citizen, ticket, data);
        }

        helper.assertValueEqual(result, ActionResult.COMPLETE, "The build action must finish");
        helper.assertTrue(
                level.getBlockState(target).is(Blocks.OAK_PLANKS),
                "The build action must place the requested real block"
        );
        helper.assertTrue(project.blocks().get(0).placed(),
                "The linked construction plan must be updated");
        // The project kind is ROAD, so experience must land in the ROADBUILDING branch.
        // getOrDefault returns 0.0 when the branch was never trained, which fails the check.
        helper.assertTrue(
                citizen.skills().experience().getOrDefault(SkillProfile.Skill.ROADBUILDING, 0.0D) > 0.0D,
                "Road construction must train the reconstructed roadbuilding skill branch"
        );
        helper.succeed();
    }

    /**
     * Queues one move ticket on a citizen in the shared data and runs the runtime for 160 ticks.
     * It checks that the real entity walked through the level and that the ticket was removed
     * after arrival.
     */
    @GameTest(template = "empty", timeoutTicks = 220)
    public static void queuedMoveActionDrivesRealNavigation(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos start = helper.absolutePos(new BlockPos(1, 1, 2));
        BlockPos target = helper.absolutePos(new BlockPos(10, 1, 2));
        // Builds a straight corridor 12 blocks long along x at z = 2: stone at y 0 and two air
        // blocks above. That is enough head room for the villager to walk from x 1 to x 10.
        for (int x = 0; x < 12; x++) {
            BlockPos floor = helper.absolutePos(new BlockPos(x, 0, 2));
            level.setBlockAndUpdate(floor, Blocks.STONE.defaultBlockState());
            level.setBlockAndUpdate(floor.above(), Blocks.AIR.defaultBlockState());
            level.setBlockAndUpdate(floor.above(2), Blocks.AIR.defaultBlockState());
        }

        LivingVillager villager = ModEntityTypes.CITIZEN.get().create(level);
        helper.assertTrue(villager != null, "Citizen creation failed");
        villager.moveTo(start.getX() + 0.5D, start.getY(), start.getZ() + 0.5D, 0.0F, 0.0F);
        UUID settlementId = UUID.randomUUID();
        UUID citizenId = UUID.randomUUID();
        // The identity is assigned before the entity joins the level, so the runtime can match the
        // entity to the record as soon as it ticks.
        SettlementService.assignCitizenIdentity(villager, citizenId);
        helper.assertTrue(level.addFreshEntity(villager), "Citizen must enter the GameTest level");

        // Shared data is required because the runtime call drives a real entity, and the cleanup
        // at the end removes both the citizen and the settlement again.
        CalbeRoSavedData data = CalbeRoSavedData.get(level.getServer());
        SettlementData settlement = new SettlementData(
                settlementId,
                "Lauftest",
                level.dimension().location().toString(),
                start,
                level.getGameTime()
        );
        settlement.addCitizen(citizenId);
        CitizenData citizen = new CitizenData(citizenId, settlementId, "Lauf", "Test");
        // The snapshot records the entity and its dimension, which is what the runtime uses to
        // find the loaded villager for this record.
        citizen.updateEntitySnapshot(villager, level.dimension().location().toString(), level.getGameTime());
        citizen.pendingActions().addLast(ActionTicket.moveTo(
                target,
                level.getGameTime(),
                "navigation_gametest"
        ));
        data.putSettlement(settlement);
        data.putCitizen(citizen);

        double initialX = villager.getX();
        double initialZ = villager.getZ();
        // thenExecuteFor calls the runtime once per game tick for 160 ticks, alongside the
        // server's own entity ticking, and only afterwards runs the checks. The 220-tick timeout
        // leaves room for both steps.
        helper.startSequence()
                .thenExecuteFor(160, () -> CalbeRoRuntime.tick(level.getServer(), data))
                .thenExecute(() -> {
                    double dx = villager.getX() - initialX;
                    double dz = villager.getZ() - initialZ;
                    // The target is 9 blocks east. A squared displacement of 16 means at least 4
                    // blocks in the horizontal plane, so the assertion demands real movement
                    // without exact arrival.
                    helper.assertTrue(
                            dx * dx + dz * dz >= 16.0D,
                            "A queued action must move the citizen through the world over real entity ticks"
                    );
                    // The ticket is identified by its context string. If any queued ticket still
                    // carries "navigation_gametest", the move neither completed nor was dropped.
                    helper.assertTrue(
                            citizen.pendingActions().stream().noneMatch(
                                    action -> "navigation_gametest".equals(action.context())
                            ),
                            "The movement ticket must complete after physically reaching its target"
                    );
                    CalbeRoSavedData shared = CalbeRoSavedData.get(level.getServer());
                    shared.citizens().remove(citizenId);
                    shared.settlements().remove(settlementId);
                    shared.changed();
                    villager.discard();
                })
                .thenSucceed();
    }

    /**
     * Encloses a villager in a one-block pit and queues a move to a point nine blocks away. After
     * 220 runtime ticks the ticket must be gone, so a stalled movement cannot keep the queue
     * blocked.
     */
    @GameTest(template = "empty", timeoutTicks = 280)
    public static void unreachableActionCannotBlockCitizenForever(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos start = helper.absolutePos(new BlockPos(1, 1, 2));
        BlockPos unreachable = helper.absolutePos(new BlockPos(10, 1, 2));
        level.setBlockAndUpdate(start.below(), Blocks.STONE.defaultBlockState());
        // Fills the eight neighbours of the start column with stone two blocks high, skipping the
        // start itself. With stone underfoot as well, the villager has no walkable exit.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) {
                    continue;
                }
                level.setBlockAndUpdate(start.offset(dx, 0, dz), Blocks.STONE.defaultBlockState());
                level.setBlockAndUpdate(start.offset(dx, 1, dz), Blocks.STONE.defaultBlockState());
            }
        }

        LivingVillager villager = ModEntityTypes.CITIZEN.get().create(level);
        helper.assertTrue(villager != null, "Citizen creation failed");
        villager.moveTo(start.getX() + 0.5D, start.getY(), start.getZ() + 0.5D, 0.0F, 0.0F);
        UUID settlementId = UUID.randomUUID();
        UUID citizenId = UUID.randomUUID();
        SettlementService.assignCitizenIdentity(villager, citizenId);
        helper.assertTrue(level.addFreshEntity(villager), "Citizen must enter the GameTest level");

        CalbeRoSavedData data = CalbeRoSavedData.get(level.getServer());
        SettlementData settlement = new SettlementData(
                settlementId,
                "Blockiertest",
                level.dimension().location().toString(),
                start,
                level.getGameTime()
        );
        settlement.addCitizen(citizenId);
        CitizenData citizen = new CitizenData(citizenId, settlementId, "Blockiert", "Test");
        citizen.updateEntitySnapshot(villager, level.dimension().location().toString(), level.getGameTime());
        citizen.pendingActions().addLast(ActionTicket.moveTo(
                unreachable,
                level.getGameTime(),
                "unreachable_gametest"
        ));
        data.putSettlement(settlement);
        data.putCitizen(citizen);

        // 220 ticks of runtime calls run under a 280-tick timeout. The stalled ticket must be
        // abandoned within that window for the following assertion to pass.
        helper.startSequence()
                .thenExecuteFor(220, () -> CalbeRoRuntime.tick(level.getServer(), data))
                .thenExecute(() -> {
                    helper.assertTrue(
                            citizen.pendingActions().stream().noneMatch(
                                    action -> "unreachable_gametest".equals(action.context())
                            ),
                            "A physically stalled task must be abandoned instead of blocking the queue forever"
                    );
                    // Cleanup reads the shared data again instead of using the captured variable.
                    // Both references come from CalbeRoSavedData.get on the same server.
                    CalbeRoSavedData shared = CalbeRoSavedData.get(level.getServer());
                    shared.citizens().remove(citizenId);
                    shared.settlements().remove(settlementId);
                    shared.changed();
                    villager.discard();
                })
                .thenSucceed();
    }

    /**
     * Gives a citizen a 12 by 5 stone floor with no queued work and checks that the idle logic
     * gives it a reachable movement task that carries it at least two blocks away at some point
     * during 160 ticks.
     */
    @GameTest(template = "empty", timeoutTicks = 220)
    public static void idleCitizenChoosesReachableMovement(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos start = helper.absolutePos(new BlockPos(5, 1, 2));
        // The floor spans relative x 0 to 11 and z 0 to 4, with two air blocks above each floor
        // block. The start at (5,1,2) sits near its middle, so movement is possible in every
        // horizontal direction.
        for (int x = 0; x < 12; x++) {
            for (int z = 0; z < 5; z++) {
                BlockPos floor = helper.absolutePos(new BlockPos(x, 0, z));
                level.setBlockAndUpdate(floor, Blocks.STONE.defaultBlockState());
                level.setBlockAndUpdate(floor.above(), Blocks.AIR.defaultBlockState());
                level.setBlockAndUpdate(floor.above(2), Blocks.AIR.defaultBlockState());
            }
        }
        LivingVillager villager = ModEntityTypes.CITIZEN.get().create(level);
        helper.assertTrue(villager != null, "Citizen creation failed");
        villager.moveTo(start.getX() + 0.5D, start.getY(), start.getZ() + 0.5D, 0.0F, 0.0F);
        UUID settlementId = UUID.randomUUID();
        UUID citizenId = UUID.randomUUID();
        SettlementService.assignCitizenIdentity(villager, citizenId);
        helper.assertTrue(level.addFreshEntity(villager), "Citizen must enter the GameTest level");

        CalbeRoSavedData data = CalbeRoSavedData.get(level.getServer());
        SettlementData settlement = new SettlementData(
                settlementId,
                "Leerlauftest",
                level.dimension().location().toString(),
                start,
                level.getGameTime()
        );
        settlement.addCitizen(citizenId);
        CitizenData citizen = new CitizenData(citizenId, settlementId, "Leerlauf", "Test");
        citizen.updateEntitySnapshot(villager, level.dimension().location().toString(), level.getGameTime());
        data.putSettlement(settlement);
        data.putCitizen(citizen);

        double initialX = villager.getX();
        double initialZ = villager.getZ();
        // Lambdas may only capture effectively final locals, so the running maximum lives in a
        // one-element array that the per-tick lambda updates in place.
        double[] maximumDistanceSqr = new double[]{0.0D};
        // Two idle ticks come first, so the server's own ticks can run before the check.
        helper.startSequence()
                .thenIdle(2)
                .thenExecute(() -> helper.assertTrue(
                        !citizen.pendingActions().isEmpty() || IdleActivityService.scheduleNow(
                                villager,
                                citizen,
                                level.getGameTime()
                        ),
                        "An idle citizen on open ground must receive a reachable movement task"
                ))
                .thenExecuteFor(160, () -> {
                    CalbeRoRuntime.tick(level.getServer(), data);
                    double dx = villager.getX() - initialX;
                    double dz = villager.getZ() - initialZ;
                    // Keeps the largest squared distance seen during the run instead of the final
                    // one, so a citizen that walks out and returns still counts as having moved.
                    maximumDistanceSqr[0] = Math.max(maximumDistanceSqr[0], dx * dx + dz * dz);
                })
                .thenExecute(() -> {
                    // A squared distance of 4.0 means the citizen was at least two blocks from its
                    // start at some tick.
                    helper.assertTrue(
                            maximumDistanceSqr[0] >= 4.0D,
                            "An otherwise idle citizen must visibly move through the world"
                    );
                    CalbeRoSavedData shared = CalbeRoSavedData.get(level.getServer());
                    shared.citizens().remove(citizenId);
                    shared.settlements().remove(settlementId);
                    shared.changed();
                    villager.discard();
                })
                .thenSucceed();
    }

    /**
     * Compares reachability of an open surface block with that of a gravel block buried six blocks
     * down inside a solid stone cube. Only the surface target may count as reachable.
     */
    @GameTest(template = "empty")
    public static void navigationRejectsBuriedResourceTargets(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos start = helper.absolutePos(new BlockPos(1, 1, 2));
        BlockPos surfaceTarget = helper.absolutePos(new BlockPos(9, 1, 2));
        for (int x = 0; x < 12; x++) {
            BlockPos floor = helper.absolutePos(new BlockPos(x, 0, 2));
            level.setBlockAndUpdate(floor, Blocks.STONE.defaultBlockState());
            level.setBlockAndUpdate(floor.above(), Blocks.AIR.defaultBlockState());
            level.setBlockAndUpdate(floor.above(2), Blocks.AIR.defaultBlockState());
        }
        LivingVillager villager = ModEntityTypes.CITIZEN.get().create(level);
        helper.assertTrue(villager != null, "Citizen creation failed");
        villager.moveTo(start.getX() + 0.5D, start.getY(), start.getZ() + 0.5D, 0.0F, 0.0F);
        helper.assertTrue(level.addFreshEntity(villager), "Citizen must enter the GameTest level");

        // The buried target lies six blocks below the surface target. The loops fill the 7 by 7 by
        // 7 cube centred on it with stone, then replace the centre with gravel, so no air cell
        // touches the target.
        BlockPos buriedTarget = surfaceTarget.below(6);
        for (int dx = -3; dx <= 3; dx++) {
            for (int dy = -3; dy <= 3; dy++) {
                for (int dz = -3; dz <= 3; dz++) {
                    level.setBlockAndUpdate(buriedTarget.offset(dx, dy, dz), Blocks.STONE.defaultBlockState());
                }
            }
        }
        level.setBlockAndUpdate(buriedTarget, Blocks.GRAVEL.defaultBlockState());

        // Two idle ticks let the freshly added villager tick before the reachability checks. The
        // entity is discarded once both checks pass.
        helper.startSequence()
                .thenIdle(2)
                .thenExecute(() -> {
                    // The trailing integers 1 and 2 are passed through unchanged to canReach. The
                    // surface target is asserted reachable and the buried one unreachable.
                    helper.assertTrue(
                            NavigationTargetService.canReach(villager, surfaceTarget, 1),
                            "An open surface target must be reachable"
                    );
                    helper.assertTrue(
                            !NavigationTargetService.canReach(villager, buriedTarget, 2),
                            "A buried resource with no walkable approach must not be scheduled as physical work"
                    );
                    villager.discard();
                })
                .thenSucceed();
    }

    /**
     * Moves a two-member household first into a two-bed house, then tries a one-capacity row
     * house, then the same row house at capacity two. Each step is checked against occupancy,
     * per-member HOME properties on distinct bed heads and the villagers' HOME brain memory, and
     * the final state survives NBT.
     */
    @GameTest(template = "empty")
    public static void phase2HouseholdMoveIsPhysicalAndTransactional(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        long gameTime = level.getGameTime();
        BlockPos oldBuildingPos = helper.absolutePos(new BlockPos(2, 1, 2));
        BlockPos newBuildingPos = helper.absolutePos(new BlockPos(11, 1, 2));
        level.setBlockAndUpdate(oldBuildingPos, Blocks.STONE.defaultBlockState());
        level.setBlockAndUpdate(newBuildingPos, Blocks.BRICKS.defaultBlockState());
        // placeBed returns the head position. Facing east puts each head one block east of its
        // foot, so the old beds' heads are at relative (4,1,4) and (4,1,7), the new ones at
        // (11,1,4) and (11,1,7).
        BlockPos oldBedOne = placeBed(helper, new BlockPos(3, 1, 4), Direction.EAST);
        BlockPos oldBedTwo = placeBed(helper, new BlockPos(3, 1, 7), Direction.EAST);
        BlockPos newBedOne = placeBed(helper, new BlockPos(10, 1, 4), Direction.EAST);
        BlockPos newBedTwo = placeBed(helper, new BlockPos(10, 1, 7), Direction.EAST);

        CalbeRoSavedData data = new CalbeRoSavedData();
        UUID settlementId = UUID.randomUUID();
        SettlementData settlement = new SettlementData(
                settlementId,
                "Wohntransaktion",
                level.dimension().location().toString(),
                oldBuildingPos,
                gameTime
        );
        data.putSettlement(settlement);
        HouseholdData household = new HouseholdData(UUID.randomUUID(), settlementId, gameTime);
        data.putHousehold(household);

        List<LivingVillager> villagers = new ArrayList<>();
        // Each member is a loaded entity standing at the old building, shifted one block in z per
        // index, so the assertions can read a real HOME memory for each of them later.
        for (int index = 0; index < 2; index++) {
            UUID citizenId = UUID.randomUUID();
            LivingVillager villager = ModEntityTypes.CITIZEN.get().create(level);
            helper.assertTrue(villager != null, "Citizen creation failed");
            villager.moveTo(
                    oldBuildingPos.getX() + 0.5D,
                    oldBuildingPos.getY(),
                    oldBuildingPos.getZ() + 0.5D + index,
                    0.0F,
                    0.0F
            );
            SettlementService.assignCitizenIdentity(villager, citizenId);
            helper.assertTrue(level.addFreshEntity(villager), "Citizen must enter the test level");
            CitizenData citizen = new CitizenData(citizenId, settlementId, "Haus", "Mitglied" + index);
            citizen.updateEntitySnapshot(villager, level.dimension().location().toString(), gameTime);
            citizen.setHouseholdId(household.id());
            household.addMember(citizenId, gameTime);
            settlement.addCitizen(citizenId);
            data.putCitizen(citizen);
            villagers.add(villager);
        }

        PropertyData oldBuilding = new PropertyData(
                UUID.randomUUID(),
                settlementId,
                PropertyData.Type.RESIDENTIAL_BUILDING,
                level.dimension().location().toString(),
                oldBuildingPos,
                gameTime
        );
        oldBuilding.setBuildingKind("HOUSE");
        // The old building holds exactly the two members, while the new one starts at 1, smaller
        // than the household, to provoke the capacity rejection.
        oldBuilding.setCapacity(2);
        data.putProperty(oldBuilding);
        PropertyData newBuilding = new PropertyData(
                UUID.randomUUID(),
                settlementId,
                PropertyData.Type.RESIDENTIAL_BUILDING,
                level.dimension().location().toString(),
                newBuildingPos,
                gameTime
        );
        newBuilding.setBuildingKind("ROW_HOUSE");
        newBuilding.setCapacity(1);
        data.putProperty(newBuilding);

        // The first move takes the household from no dwelling into the old building and must
        // report MOVED, which also creates the HOME records checked in the loop below.
        HouseholdService.MoveResult initial = HouseholdService.moveHousehold(
                level.getServer(), household, oldBuilding, data, gameTime
        );
        helper.assertValueEqual(initial, HouseholdService.MoveResult.MOVED, "The initial household placement must commit");
        helper.assertValueEqual(household.dwellingPropertyId(), oldBuilding.id(), "The household must reference its physical building");
        helper.assertValueEqual(oldBuilding.occupants().size(), 2, "Every household member must occupy the dwelling");
        Set<UUID> firstHomeIds = new LinkedHashSet<>();
        Set<BlockPos> oldBedHeads = Set.of(oldBedOne, oldBedTwo);
        for (UUID memberId : household.members()) {
            CitizenData citizen = data.citizens().get(memberId);
            helper.assertTrue(citizen.homePropertyId() != null, "Every member must receive a durable HOME property");
            firstHomeIds.add(citizen.homePropertyId());
            PropertyData home = data.properties().get(citizen.homePropertyId());
            // Both HOME anchors must be one of the two old bed heads. Together with the size check
            // on firstHomeIds below, this means each member got a different bed.
            helper.assertTrue(home != null && oldBedHeads.contains(home.anchor()), "The HOME property must point to a distinct physical bed");
            // findLoaded returns null when the citizen's entity is not loaded. In that case memory
            // stays null and the assertion fails instead of throwing.
            Villager villager = CitizenEntityService.findLoaded(level, citizen);
            GlobalPos memory = villager == null
                    ? null
                    : villager.getBrain().getMemory(MemoryModuleType.HOME).orElse(null);
            helper.assertTrue(
                    memory != null && memory.pos().equals(home.anchor()),
                    "The loaded villager HOME memory must match the persistent bed"
            );
        }
        // firstHomeIds is a set of HOME property ids, so two members sharing one property would
        // leave it at size 1.
        helper.assertValueEqual(firstHomeIds.size(), 2, "Two household members may not be assigned the same bed");

        // Two members against capacity 1 must yield NO_CAPACITY. The next two assertions require
        // that no part of the move was applied: the dwelling and both old occupancy records stay
        // as they were.
        HouseholdService.MoveResult rejected = HouseholdService.moveHousehold(
                level.getServer(), household, newBuilding, data, gameTime + 1L
        );
        helper.assertValueEqual(rejected, HouseholdService.MoveResult.NO_CAPACITY, "An undersized dwelling must reject the whole move");
        helper.assertValueEqual(household.dwellingPropertyId(), oldBuilding.id(), "A rejected move must preserve the old dwelling");
        helper.assertValueEqual(oldBuilding.occupants().size(), 2, "A rejected move must preserve every old occupancy record");

        // Raising the capacity to 2 makes the same target valid. The move must then clear all old
        // occupancy and fill the new building in one call.
        newBuilding.setCapacity(2);
        HouseholdService.MoveResult moved = HouseholdService.moveHousehold(
                level.getServer(), household, newBuilding, data, gameTime + 2L
        );
        helper.assertValueEqual(moved, HouseholdService.MoveResult.MOVED, "A fully valid move must commit atomically");
        helper.assertValueEqual(oldBuilding.occupants().size(), 0, "A committed move must clear the old dwelling");
        helper.assertValueEqual(newBuilding.occupants().size(), 2, "A committed move must fill the new dwelling");
        Set<BlockPos> newBedHeads = Set.of(newBedOne, newBedTwo);
        for (UUID memberId : household.members()) {
            PropertyData home = data.properties()
                    .get(data.citizens().get(memberId).homePropertyId());
            helper.assertTrue(home != null && newBedHeads.contains(home.anchor()), "A committed move must bind every member to a bed at the new dwelling");
        }

        // Only the dwelling reference and the occupancy count are checked after decoding. The HOME
        // records were already checked on the live data.
        CompoundTag encoded = data.save(new CompoundTag(), level.registryAccess());
        CalbeRoSavedData decoded = CalbeRoSavedData.load(encoded, level.registryAccess());
        helper.assertValueEqual(decoded.households().get(household.id()).dwellingPropertyId(), newBuilding.id(), "The completed move must survive NBT persistence");
        helper.assertValueEqual(decoded.properties().get(newBuilding.id()).occupants().size(), 2, "Persistent occupancy must survive NBT persistence");
        villagers.forEach(Entity::discard);
        helper.succeed();
    }

    /**
     * Sells one loaf from a barrel storefront for one emerald. A till with no free slot must roll
     * the sale back fully, and once a slot is freed the sale must conserve both bread and emeralds
     * exactly.
     */
    @GameTest(template = "empty")
    public static void phase2PhysicalTradeConservesEveryItem(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos storefront = helper.absolutePos(new BlockPos(2, 1, 2));
        level.setBlockAndUpdate(storefront, Blocks.BARREL.defaultBlockState());
        helper.assertTrue(level.getBlockEntity(storefront) instanceof Container,
                "A real storefront container must exist");
        Container shop = (Container) level.getBlockEntity(storefront);
        // Every slot except the last gets 64 cobblestone, and the last holds two bread. Even after
        // one loaf leaves, that slot still holds bread, so the emerald has no slot to go into.
        for (int slot = 0; slot < shop.getContainerSize() - 1; slot++) {
            shop.setItem(slot, new ItemStack(Items.COBBLESTONE, 64));
        }
        shop.setItem(shop.getContainerSize() - 1, new ItemStack(Items.BREAD, 2));

        LivingVillager buyer = ModEntityTypes.CITIZEN.get().create(level);
        helper.assertTrue(buyer != null, "Buyer creation failed");
        buyer.moveTo(storefront.getX() + 0.5, storefront.getY(), storefront.getZ() + 0.5, 0f, 0f);
        buyer.getInventory().addItem(new ItemStack(Items.EMERALD, 1));

        UUID settlementId = UUID.randomUUID();
        UUID citizenId = UUID.randomUUID();
        UUID enterpriseId = UUID.randomUUID();
        CalbeRoSavedData data = new CalbeRoSavedData();
        SettlementData settlement = new SettlementData(settlementId, "Handelstest",
                level.dimension().location().toString(), storefront, level.getGameTime());
        CitizenData citizen = new CitizenData(citizenId, settlementId, "Kauf", "Test");
        EnterpriseData enterprise = new EnterpriseData(enterpriseId, settlementId,
                EnterpriseData.Type.MARKET, level.getGameTime());
        data.putSettlement(settlement);
        data.putCitizen(citizen);
        data.putEnterprise(enterprise);

        // The ticket names the enterprise, so a completed purchase can be credited in that
        // enterprise's revenue and unitsSold ledger.
        ActionTicket ticket = ActionTicket.buyGoods(storefront, enterpriseId, "minecraft:bread",
                1, 1, level.getGameTime(), "food");
        BuyGoodsAction action = new BuyGoodsAction();
        // Totals across shop and buyer before any tick: 2 bread and 1 emerald. The final
        // assertions require both totals unchanged after the sale.
        int breadBefore = countItems(shop, Items.BREAD) + countItems(buyer.getInventory(), Items.BREAD);
        int emeraldsBefore = countItems(shop, Items.EMERALD) + countItems(buyer.getInventory(), Items.EMERALD);

        // First tick with the till full. It must report RUNNING and leave 2 bread in the shop, 1
        // emerald with the buyer and 0 revenue.
        ActionResult blocked = action.tick(level, buyer, citizen, ticket, data);
        helper.assertValueEqual(blocked, ActionResult.RUNNING,
                "A full till must defer the purchase after rolling every item back");
        helper.assertValueEqual(countItems(shop, Items.BREAD), 2,
                "Rollback must restore the shop's exact bread quantity");
        helper.assertValueEqual(countItems(buyer.getInventory(), Items.EMERALD), 1,
                "Rollback must restore the buyer's exact emerald quantity");
        helper.assertValueEqual(enterprise.physicalSalesRevenueEmeralds(), 0L,
                "A rolled-back purchase may not enter the ledger");

        // Emptying the first cobblestone slot gives the emerald somewhere to go. The same ticket
        // is ticked again, so the retry runs on the deferred purchase.
        shop.setItem(0, ItemStack.EMPTY);
        ActionResult completed = action.tick(level, buyer, citizen, ticket, data);
        helper.assertValueEqual(completed, ActionResult.COMPLETE,
                "The purchase must complete when both physical transfers fit");
        helper.assertValueEqual(countItems(shop, Items.BREAD) + countItems(buyer.getInventory(), Items.BREAD),
                breadBefore, "A sale may not create or destroy goods");
        helper.assertValueEqual(countItems(shop, Items.EMERALD) + countItems(buyer.getInventory(), Items.EMERALD),
                emeraldsBefore, "A sale may not create or destroy payment items");
        // After the sale the buyer holds 1 bread and the shop 1 bread and 1 emerald. That gives 2
        // bread and 1 emerald in total, the same as before.
        helper.assertValueEqual(countItems(buyer.getInventory(), Items.BREAD), 1,
                "The buyer must physically receive the purchased bread");
        helper.assertValueEqual(countItems(shop, Items.EMERALD), 1,
                "The enterprise inventory must physically receive payment");
        helper.assertValueEqual(enterprise.unitsSold().getOrDefault("minecraft:bread", 0L), 1L,
                "Only the committed transaction may be recorded");

        buyer.discard();
        helper.succeed();
    }

    /**
     * Runs the death handler twice on a citizen who owns a home and a workshop and whose spouse is
     * the heir. It checks that ownership moves to the heir exactly once, the entity's inventory is
     * not copied and one inheritance event is recorded.
     */
    @GameTest(template = "empty")
    public static void phase2InheritanceIsIdempotentAndNeverCopiesInventory(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        LivingVillager deceasedEntity = ModEntityTypes.CITIZEN.get().create(level);
        helper.assertTrue(deceasedEntity != null, "Citizen creation failed");
        UUID deceasedId = UUID.randomUUID();
        UUID heirId = UUID.randomUUID();
        UUID settlementId = UUID.randomUUID();
        SettlementService.assignCitizenIdentity(deceasedEntity, deceasedId);
        deceasedEntity.getInventory().addItem(new ItemStack(Items.DIAMOND, 7));
        CalbeRoSavedData data = new CalbeRoSavedData();
        SettlementData settlement = new SettlementData(settlementId, "Erbtest",
                level.dimension().location().toString(), helper.absolutePos(new BlockPos(1, 1, 1)),
                level.getGameTime());
        CitizenData deceased = new CitizenData(deceasedId, settlementId, "Alt", "Besitz");
        CitizenData heir = new CitizenData(heirId, settlementId, "Neu", "Besitz");
        // The spouse link is set in both directions, which gives the heir a verifiable
        // relationship to the deceased.
        deceased.setSpouseId(heirId);
        heir.setSpouseId(deceasedId);
        // The snapshot is taken while the entity holds seven diamonds. Inheritance that rebuilt
        // items from the snapshot would raise the count the test checks later.
        deceased.updateEntitySnapshot(deceasedEntity, level.dimension().location().toString(),
                level.getGameTime());
        settlement.addCitizen(deceasedId);
        settlement.addCitizen(heirId);
        data.putSettlement(settlement);
        data.putCitizen(deceased);
        data.putCitizen(heir);

        PropertyData property = new PropertyData(UUID.randomUUID(), settlementId,
                PropertyData.Type.HOME, level.dimension().location().toString(),
                helper.absolutePos(new BlockPos(2, 1, 2)), level.getGameTime());
        property.setOwnerCitizenId(deceasedId);
        data.putProperty(property);
        EnterpriseData enterprise = new EnterpriseData(UUID.randomUUID(), settlementId,
                EnterpriseData.Type.WORKSHOP, level.getGameTime());
        enterprise.setOwnerCitizenId(deceasedId);
        data.putEnterprise(enterprise);

        // The second call with the same entity covers replayed death handling. The single
        // INHERITANCE_TRANSFERRED event and the share of exactly 1.0 for the heir show that it had
        // no further effect.
        FamilyService.onVillagerDeath(deceasedEntity, data);
        FamilyService.onVillagerDeath(deceasedEntity, data);
        helper.assertTrue(deceased.deceased(), "The citizen biography must retain the death state");
        helper.assertValueEqual(property.ownerCitizenId(), heirId,
                "The physical property claim must transfer to the heir");
        helper.assertValueEqual(enterprise.ownerCitizenId(), heirId,
                "The enterprise claim must transfer to the heir");
        helper.assertValueEqual(enterprise.ownershipShares().getOrDefault(heirId, 0.0), 1.0,
                "The heir must receive the original share exactly once");
        helper.assertTrue(!enterprise.ownershipShares().containsKey(deceasedId),
                "The deceased share must be removed");
        // The entity's own inventory must still hold exactly seven diamonds, so the handler
        // neither moved nor duplicated them.
        helper.assertValueEqual(countItems(deceasedEntity.getInventory(), Items.DIAMOND), 7,
                "Inheritance may not synthesize a second copy of physical inventory");
        long inheritanceEvents = data.history().stream()
                .filter(event -> event.type() == HistoricalEvent.Type.INHERITANCE_TRANSFERRED).count();
        helper.assertValueEqual(inheritanceEvents, 1L, "Repeated death handling must be idempotent");

        CompoundTag encoded = data.save(new CompoundTag(), level.registryAccess());
        CalbeRoSavedData decoded = CalbeRoSavedData.load(encoded, level.registryAccess());
        helper.assertValueEqual(decoded.enterprises().get(enterprise.id()).ownershipShares()
                .getOrDefault(heirId, 0.0), 1.0,
                "Inherited ownership must survive persistence without duplication");
        helper.succeed();
    }

    /**
     * Reconciles enterprises from property records. A brick market whose warehouse barrel exists
     * must become an active enterprise that owns that barrel, while a market record pointing at
     * air must not. Removing and restoring the barrel toggles the enterprise off and on.
     */
    @GameTest(template = "empty")
    public static void phase2EnterpriseRequiresRealBuildingAndInventory(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        long gameTime = level.getGameTime();
        BlockPos buildingPos = helper.absolutePos(new BlockPos(2, 1, 2));
        BlockPos inventoryPos = helper.absolutePos(new BlockPos(5, 1, 2));
        BlockPos fakeBuildingPos = helper.absolutePos(new BlockPos(8, 1, 2));
        level.setBlockAndUpdate(buildingPos, Blocks.BRICKS.defaultBlockState());
        level.setBlockAndUpdate(inventoryPos, Blocks.BARREL.defaultBlockState());
        // The fake market's anchor is forced to air, so the only difference from the real market
        // is the missing physical block.
        level.setBlockAndUpdate(fakeBuildingPos, Blocks.AIR.defaultBlockState());

        CalbeRoSavedData data = new CalbeRoSavedData();
        UUID settlementId = UUID.randomUUID();
        UUID projectId = UUID.randomUUID();
        SettlementData settlement = new SettlementData(settlementId, "Unternehmenstest",
                level.dimension().location().toString(), buildingPos, gameTime);
        data.putSettlement(settlement);

        PropertyData building = new PropertyData(UUID.randomUUID(), settlementId,
                PropertyData.Type.COMMERCIAL_BUILDING, level.dimension().location().toString(),
                buildingPos, gameTime);
        building.setBuildingKind("MARKET");
        // The real market and the warehouse share one source project id, while the fake market
        // receives a fresh random one, so it is not linked to the barrel through the project.
        building.setSourceProjectId(projectId);
        data.putProperty(building);
        PropertyData inventory = new PropertyData(UUID.randomUUID(), settlementId,
                PropertyData.Type.WAREHOUSE, level.dimension().location().toString(),
                inventoryPos, gameTime);
        inventory.setSourceProjectId(projectId);
        data.putProperty(inventory);
        PropertyData fakeBuilding = new PropertyData(UUID.randomUUID(), settlementId,
                PropertyData.Type.COMMERCIAL_BUILDING, level.dimension().location().toString(),
                fakeBuildingPos, gameTime);
        fakeBuilding.setBuildingKind("MARKET");
        fakeBuilding.setSourceProjectId(UUID.randomUUID());
        data.putProperty(fakeBuilding);

        // reconcileNow creates or updates enterprise records in data. The test then looks up the
        // result by propertyId instead of receiving it from the call.
        EnterpriseService.reconcileNow(level.getServer(), data, gameTime);
        EnterpriseData market = data.enterprises().values().stream()
                .filter(candidate -> building.id().equals(candidate.propertyId()))
                .findFirst().orElse(null);
        helper.assertTrue(market != null && market.active(),
                "A market with a placed building and loaded container must become a real enterprise");
        helper.assertValueEqual(market.inventoryPropertyId(), inventory.id(),
                "The enterprise must explicitly own its real inventory property");
        // Counts all enterprises that claim the warehouse as inventory. Exactly 1 rules out a
        // second enterprise attaching to the same barrel.
        helper.assertValueEqual(data.enterprises().values().stream()
                .filter(candidate -> inventory.id().equals(candidate.inventoryPropertyId()))
                .count(), 1L, "A real inventory property must have one enterprise owner");
        helper.assertTrue(data.enterprises().values().stream()
                .noneMatch(candidate -> fakeBuilding.id().equals(candidate.propertyId())),
                "Metadata pointing at air may not create an enterprise");

        // With the barrel gone, the next pass must deactivate the same market object. The test
        // holds the reference, so the record must not be replaced.
        level.setBlockAndUpdate(inventoryPos, Blocks.AIR.defaultBlockState());
        EnterpriseService.reconcileNow(level.getServer(), data, gameTime + 1L);
        helper.assertTrue(!market.active(),
                "Removing the owned container must deactivate an inventory-dependent enterprise");
        // A barrel placed at the same position as before must reactivate the existing enterprise.
        // No new enterprise is looked up.
        level.setBlockAndUpdate(inventoryPos, Blocks.BARREL.defaultBlockState());
        EnterpriseService.reconcileNow(level.getServer(), data, gameTime + 2L);
        helper.assertTrue(market.active(),
                "Restoring the same physical inventory must reactivate the enterprise");

        CompoundTag encoded = data.save(new CompoundTag(), level.registryAccess());
        CalbeRoSavedData decoded = CalbeRoSavedData.load(encoded, level.registryAccess());
        helper.assertValueEqual(decoded.enterprises().get(market.id()).inventoryPropertyId(),
                inventory.id(), "Enterprise inventory ownership must survive NBT persistence");
        helper.succeed();
    }

    /**
     * Two household members build a relationship through repeated mutual friendly interactions,
     * and a loaded baby entity belongs to the same household id. One family reconcile pass must
     * form a reciprocal partnership, give the baby both parents and child links, and add it to the
     * household. The lineage must survive NBT.
     */
    @GameTest(template = "empty")
    public static void phase2FamilyLifecycleAndLineagePersist(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        long gameTime = level.getGameTime();
        UUID settlementId = UUID.randomUUID();
        UUID firstId = UUID.randomUUID();
        UUID secondId = UUID.randomUUID();
        UUID childId = UUID.randomUUID();
        CalbeRoSavedData data = new CalbeRoSavedData();
        SettlementData settlement = new SettlementData(settlementId, "Familientest",
                level.dimension().location().toString(), helper.absolutePos(new BlockPos(1, 1, 1)),
                gameTime);
        data.putSettlement(settlement);
        HouseholdData household = new HouseholdData(UUID.randomUUID(), settlementId, gameTime);
        // Raises household stability by 0.10 before reconciling.
        household.reinforceStability(0.10);
        data.putHousehold(household);

        CitizenData first = new CitizenData(firstId, settlementId, "Erste", "Familie");
        CitizenData second = new CitizenData(secondId, settlementId, "Zweite", "Familie");
        CitizenData child = new CitizenData(childId, settlementId, "Kind", "Familie");
        first.setHouseholdId(household.id());
        second.setHouseholdId(household.id());
        // The child gets the household id but is not added as a member. The later membership
        // assertion shows that reconcile adds it.
        child.setHouseholdId(household.id());
        household.addMember(firstId, gameTime);
        household.addMember(secondId, gameTime);
        // Build the relationship through repeated mutual friendly interactions.
        for (int i = 0; i < 16; i++) {
            // Sixteen interaction pairs, one per consecutive tick, are given in both directions,
            // so each adult's relationship record towards the other is built up equally.
            first.relationshipTo(secondId).friendlyInteraction(gameTime + i);
            second.relationshipTo(firstId).friendlyInteraction(gameTime + i);
        }
        for (CitizenData citizen : List.of(first, second, child)) {
            settlement.addCitizen(citizen.citizenId());
            data.putCitizen(citizen);
        }

        // All three citizens are loaded entities bound to their records. The parent check requires
        // a real loaded baby, not just a record.
        LivingVillager firstEntity = addTestCitizen(level, helper,
                first, firstId, helper.absolutePos(new BlockPos(2, 1, 2)), gameTime);
        LivingVillager secondEntity = addTestCitizen(level, helper,
                second, secondId, helper.absolutePos(new BlockPos(3, 1, 2)), gameTime);
        LivingVillager childEntity = addTestCitizen(level, helper, child, childId,
                helper.absolutePos(new BlockPos(4, 1, 2)), gameTime);
        // A negative age makes the entity a baby.
        childEntity.setAge(-24_000);

        FamilyService.reconcileNow(level.getServer(), data, gameTime);
        helper.assertValueEqual(first.spouseId(), secondId,
                "Sustained compatible shared life must form a persistent partnership");
        helper.assertValueEqual(second.spouseId(), firstId,
                "Partnership links must be reciprocal");
        // Either order of parents is accepted, because the assertion checks only that both adult
        // ids fill the two parent slots.
        helper.assertTrue((firstId.equals(child.parentOneId()) && secondId.equals(child.parentTwoId()))
                || (secondId.equals(child.parentOneId()) && firstId.equals(child.parentTwoId())),
                "A real loaded baby must receive both persistent parents");
        helper.assertTrue(first.children().contains(childId) && second.children().contains(childId),
                "Both parents must retain the child link");
        helper.assertTrue(household.members().contains(childId),
                "The child must join the real family household");

        CompoundTag encoded = data.save(new CompoundTag(), level.registryAccess());
        CalbeRoSavedData decoded = CalbeRoSavedData.load(encoded, level.registryAccess());
        helper.assertValueEqual(decoded.citizens().get(firstId).spouseId(), secondId,
                "Partnership must survive persistence");
        helper.assertTrue(decoded.citizens().get(firstId).children().contains(childId),
                "Lineage must survive persistence");

        firstEntity.discard();
        secondEntity.discard();
        childEntity.discard();
        helper.succeed();
    }

    /**
     * Claims a three-emerald wage from a barrel treasury while the worker's inventory is full.
     * This must fail with every emerald back in the treasury and arrears and income untouched.
     * After one slot is freed, the full wage moves and the ledgers change by exactly 3.
     */
    @GameTest(template = "empty")
    public static void phase2PhysicalWageRollsBackAndConservesCurrency(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        long gameTime = level.getGameTime();
        BlockPos treasuryPos = helper.absolutePos(new BlockPos(2, 1, 2));
        level.setBlockAndUpdate(treasuryPos, Blocks.BARREL.defaultBlockState());
        Container treasury = (Container) level.getBlockEntity(treasuryPos);
        treasury.setItem(0, new ItemStack(Items.EMERALD, 3));

        LivingVillager worker = ModEntityTypes.CITIZEN.get().create(level);
        helper.assertTrue(worker != null, "Worker creation failed");
        worker.moveTo(treasuryPos.getX() + 0.5, treasuryPos.getY(), treasuryPos.getZ() + 0.5, 0f, 0f);
        // Every slot of the worker's inventory gets a full cobblestone stack, so no emerald can be
        // delivered.
        for (int slot = 0; slot < worker.getInventory().getContainerSize(); slot++) {
            worker.getInventory().setItem(slot, new ItemStack(Items.COBBLESTONE, 64));
        }
        UUID settlementId = UUID.randomUUID();
        UUID enterpriseId = UUID.randomUUID();
        UUID workerId = UUID.randomUUID();
        CalbeRoSavedData data = new CalbeRoSavedData();
        SettlementData settlement = new SettlementData(settlementId, "Lohntest",
                level.dimension().location().toString(), treasuryPos, gameTime);
        CitizenData citizen = new CitizenData(workerId, settlementId, "Lohn", "Test");
        EnterpriseData enterprise = new EnterpriseData(enterpriseId, settlementId,
                EnterpriseData.Type.WORKSHOP, gameTime);
        // The contract starts 1,200 ticks in the past with 3 and 1,200 as its amounts. accrueDue
        // at the current time then leaves the 3 emeralds of arrears that the failure check below
        // expects.
        EmploymentContract contract = new EmploymentContract(UUID.randomUUID(), settlementId,
                enterpriseId, workerId, "worker", 3, 1_200L, gameTime - 1_200L);
        contract.accrueDue(gameTime);
        data.putSettlement(settlement);
        data.putCitizen(citizen);
        data.putEnterprise(enterprise);
        data.putEmploymentContract(contract);

        ClaimWageAction action = new ClaimWageAction();
        ActionTicket blockedTicket = ActionTicket.claimWage(treasuryPos, contract.id(), 3, gameTime);
        // The result is FAILED here, unlike the rent and purchase deferrals. The treasury must
        // still hold 3 emeralds afterwards.
        ActionResult blocked = action.tick(level, worker, citizen, blockedTicket, data);
        helper.assertValueEqual(blocked, ActionResult.FAILED,
                "A wage that cannot fit in the worker inventory must roll back");
        helper.assertValueEqual(countItems(treasury, Items.EMERALD), 3,
                "Failed wage delivery must restore the enterprise treasury");
        helper.assertValueEqual(contract.arrearsEmeralds(), 3,
                "Failed wage delivery may not reduce wage arrears");
        helper.assertValueEqual(citizen.personalEconomy().physicalIncomeEmeralds(), 0L,
                "Failed wage delivery may not create ledger income");

        // Freeing one slot is enough room for three emeralds in one stack. A new ticket is issued
        // one tick later, because the first one ended as FAILED.
        worker.getInventory().setItem(0, ItemStack.EMPTY);
        ActionTicket successfulTicket = ActionTicket.claimWage(treasuryPos, contract.id(), 3, gameTime + 1L);
        ActionResult completed = action.tick(level, worker, citizen, successfulTicket, data);
        helper.assertValueEqual(completed, ActionResult.COMPLETE,
                "A physically deliverable wage must complete");
        helper.assertValueEqual(countItems(treasury, Items.EMERALD), 0,
                "Paid emeralds must leave the enterprise treasury");
        helper.assertValueEqual(countItems(worker.getInventory(), Items.EMERALD), 3,
                "The worker must physically receive the wage");
        // Arrears fall from 3 to 0 and physical income rises from 0 to 3, exactly the number of
        // emeralds that left the treasury.
        helper.assertValueEqual(contract.arrearsEmeralds(), 0,
                "Only the committed wage may clear arrears");
        helper.assertValueEqual(citizen.personalEconomy().physicalIncomeEmeralds(), 3L,
                "Only the committed wage may enter personal income");
        helper.succeed();
    }

    /**
     * Pays three emeralds of rent into a barrel. While the barrel is full the payment must wait
     * with RUNNING and nothing moves; once one slot is free the emeralds move, arrears clear and
     * the settlement's "public_rent" revenue records 3.
     */
    @GameTest(template = "empty")
    public static void phase2PhysicalRentMovesExactCurrency(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        long now = level.getGameTime();
        BlockPos vault = helper.absolutePos(new BlockPos(2, 1, 2));
        level.setBlockAndUpdate(vault, Blocks.BARREL.defaultBlockState());
        Container treasury = (Container) level.getBlockEntity(vault);
        for (int slot = 0; slot < treasury.getContainerSize(); slot++) {
            treasury.setItem(slot, new ItemStack(Items.COBBLESTONE, 64));
        }

        LivingVillager tenant = ModEntityTypes.CITIZEN.get().create(level);
        helper.assertTrue(tenant != null, "Tenant creation failed");
        tenant.moveTo(vault.getX() + 0.5, vault.getY(), vault.getZ() + 0.5, 0f, 0f);
        // The tenant entity holds the three emeralds. The rent debt itself lives on the separate
        // CitizenData through assessRent.
        tenant.getInventory().addItem(new ItemStack(Items.EMERALD, 3));
        UUID settlementId = UUID.randomUUID();
        UUID resident = UUID.randomUUID();
        UUID lodgingId = UUID.randomUUID();
        CalbeRoSavedData data = new CalbeRoSavedData();
        SettlementData settlement = new SettlementData(settlementId, "Miettest", level.dimension().location().toString(), vault, now);
        CitizenData linkedResident = new CitizenData(resident, settlementId, "Miete", "Test");
        linkedResident.personalEconomy().assessRent(3, now);
        data.putSettlement(settlement);
        data.putCitizen(linkedResident);

        PayRentAction rent = new PayRentAction();
        // lodgingId is random and stored nowhere. The payment's destination is the barrel at the
        // vault position.
        ActionTicket ticket = ActionTicket.payRent(vault, lodgingId, settlementId, 3, now);
        // RUNNING, not FAILED, keeps the same ticket alive, which is why the second tick below
        // reuses it after the barrel gains space.
        ActionResult full = rent.tick(level, tenant, linkedResident, ticket, data);
        helper.assertValueEqual(full, ActionResult.RUNNING, "A full rent treasury must defer without taking currency");
        helper.assertValueEqual(countItems(tenant.getInventory(), Items.EMERALD), 3, "Deferred rent must remain in the tenant inventory");
        helper.assertValueEqual(linkedResident.personalEconomy().rentArrearsEmeralds(), 3, "Deferred rent may not change the ledger");

        treasury.setItem(0, ItemStack.EMPTY);
        ActionResult paid = rent.tick(level, tenant, linkedResident, ticket, data);
        helper.assertValueEqual(paid, ActionResult.COMPLETE, "Rent must complete when the real treasury has space");
        helper.assertValueEqual(countItems(tenant.getInventory(), Items.EMERALD), 0, "Committed rent must leave the tenant inventory");
        helper.assertValueEqual(countItems(treasury, Items.EMERALD), 3, "Committed rent must enter the civic treasury");
        helper.assertValueEqual(linkedResident.personalEconomy().rentArrearsEmeralds(), 0, "Committed rent must clear only the paid arrears");
        // getOrDefault yields 0 when no rent was booked. 3 is the count of emeralds that actually
        // entered the barrel.
        helper.assertValueEqual(settlement.fiscalLedger().revenueBySource().getOrDefault("public_rent", 0L), 3L,
                "The physical rent ledger must equal the delivered items");
        helper.succeed();
    }

    /**
     * A representative carries four emeralds of business tax from the business barrel towards a
     * full city barrel. The delivery must fail, and a return leg must put all four back with
     * arrears unchanged. A fresh ticket must then deliver them once the city barrel has room and
     * book exactly 4 as "business_tax".
     */
    @GameTest(template = "empty")
    public static void phase2BusinessTaxReturnsUndeliverableCurrency(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        long now = level.getGameTime();
        BlockPos business = helper.absolutePos(new BlockPos(2, 1, 2));
        BlockPos city = helper.absolutePos(new BlockPos(8, 1, 2));
        level.setBlockAndUpdate(business, Blocks.BARREL.defaultBlockState());
        level.setBlockAndUpdate(city, Blocks.BARREL.defaultBlockState());
        Container source = (Container) level.getBlockEntity(business);
        Container target = (Container) level.getBlockEntity(city);
        source.setItem(0, new ItemStack(Items.EMERALD, 4));
        // Filling every slot of the city barrel with cobblestone makes the first delivery
        // impossible.
        for (int slot = 0; slot < target.getContainerSize(); slot++) {
            target.setItem(slot, new ItemStack(Items.COBBLESTONE, 64));
        }

        LivingVillager representative = ModEntityTypes.CITIZEN.get().create(level);
        helper.assertTrue(representative != null, "Representative creation failed");
        representative.moveTo(business.getX() + 0.5, business.getY(), business.getZ() + 0.5, 0f, 0f);
        UUID settlementId = UUID.randomUUID();
        UUID enterpriseId = UUID.randomUUID();
        CalbeRoSavedData data = new CalbeRoSavedData();
        SettlementData settlement = new SettlementData(settlementId, "Steuertest", level.dimension().location().toString(), city, now);
        EnterpriseData enterprise = new EnterpriseData(enterpriseId, settlementId, EnterpriseData.Type.MARKET, now);
        enterprise.assessBusinessFee(4, now);
        data.putSettlement(settlement);
        data.putEnterprise(enterprise);

        RemitBusinessTaxAction remit = new RemitBusinessTaxAction();
        ActionTicket ticket = ActionTicket.remitBusinessTax(business, city, enterpriseId, settlementId, 4, now);
        // The first tick happens at the business barrel, so it picks the four emeralds up and
        // reports RUNNING with the source now empty.
        helper.assertValueEqual(remit.tick(level, representative, new CitizenData(UUID.randomUUID(), settlementId, "Steuer", "Test"), ticket, data),
                ActionResult.RUNNING, "Tax remittance must first pick up physical currency");
        helper.assertValueEqual(countItems(source, Items.EMERALD), 0, "Picked-up tax must leave the business treasury");
        representative.moveTo(city.getX() + 0.5, city.getY(), city.getZ() + 0.5, 0f, 0f);
        // 180 ticks at the full city barrel. The later ticks pass null for the citizen, so the
        // action has to work without a CitizenData once the transfer has begun.
        for (int tick = 0; tick < 180; tick++) {
            remit.tick(level, representative, null, ticket, data);
        }

        // The assertion message identifies stage 2 as the persisted return leg, which the ticket
        // enters when the city cannot take the payment.
        helper.assertValueEqual(ticket.stage(), 2, "An unavailable city treasury must start a persistent physical return");
        helper.assertValueEqual(enterprise.totalBusinessTaxArrears(), 4, "Undelivered currency may not reduce tax arrears");
        // Back at the business barrel, the return completes and the ticket ends as FAILED. The
        // source holds 4 again and the representative holds 0.
        representative.moveTo(business.getX() + 0.5, business.getY(), business.getZ() + 0.5, 0f, 0f);
        helper.assertValueEqual(remit.tick(level, representative, null, ticket, data), ActionResult.FAILED,
                "Returned tax ends the failed transaction without a ledger commit");
        helper.assertValueEqual(countItems(source, Items.EMERALD), 4, "Undeliverable tax must return to its source container");
        helper.assertValueEqual(countItems(representative.getInventory(), Items.EMERALD), 0, "No remittance currency may remain detached in personal inventory");

        target.setItem(0, ItemStack.EMPTY);
        // A new ticket one tick later restarts the process. The failed ticket is not reused.
        ActionTicket retry = ActionTicket.remitBusinessTax(business, city, enterpriseId, settlementId, 4, now + 1L);
        helper.assertValueEqual(remit.tick(level, representative, null, retry, data), ActionResult.RUNNING,
                "A retry must pick up the restored source funds");
        representative.moveTo(city.getX() + 0.5, city.getY(), city.getZ() + 0.5, 0f, 0f);
        // With the city barrel's first slot free, the tick at the city position delivers all four
        // emeralds, clears arrears from 4 to 0 and books 4 in the fiscal ledger.
        helper.assertValueEqual(remit.tick(level, representative, null, retry, data), ActionResult.COMPLETE,
                "A retry must commit when the city treasury can accept payment");
        helper.assertValueEqual(countItems(target, Items.EMERALD), 4, "The city treasury must physically receive the exact tax amount");
        helper.assertValueEqual(enterprise.totalBusinessTaxArrears(), 0, "Only delivered currency may clear tax arrears");
        helper.assertValueEqual(settlement.fiscalLedger().revenueBySource().getOrDefault("business_tax", 0L), 4L,
                "The tax ledger must equal the physically delivered amount");
        helper.succeed();
    }

    /**
     * Builds populations of 64, 256 and 1,024 citizens, each with its own household and occupied
     * HOME property. It times one save and one load per size and requires that every citizen and
     * household survives and that each round trip stays under five seconds.
     */
    @GameTest(template = "empty", timeoutTicks = 200)
    public static void phase2PopulationGrowthPersistenceProfile(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        for (int targetSize : new int[]{64, 256, 1024}) {
            CalbeRoSavedData data = new CalbeRoSavedData();
            UUID settlementId = UUID.randomUUID();
            SettlementData settlement = new SettlementData(settlementId, "Profil" + targetSize, level.dimension().location().toString(),
                    helper.absolutePos(new BlockPos(1, 1, 1)), level.getGameTime());
            data.putSettlement(settlement);
            for (int i = 0; i < targetSize; i++) {
                UUID citizenId = UUID.randomUUID();
                CitizenData citizen = new CitizenData(citizenId, settlementId, "Profil", Integer.toString(i));
                settlement.addCitizen(citizenId);
                data.putCitizen(citizen);
                HouseholdData family = new HouseholdData(UUID.randomUUID(), settlementId, level.getGameTime());
                family.addMember(citizenId, level.getGameTime());
                citizen.setHouseholdId(family.id());
                data.putHousehold(family);
                PropertyData bed = new PropertyData(UUID.randomUUID(), settlementId, PropertyData.Type.HOME,
                        level.dimension().location().toString(), new BlockPos(i, 64, targetSize), level.getGameTime());
                bed.addOccupant(citizenId);
                family.setDwellingPropertyId(bed.id(), level.getGameTime());
                citizen.setHomePropertyId(bed.id());
                data.putProperty(bed);
            }

            // Three timestamps split the round trip into encode and decode. The millisecond values
            // only feed the log line, and the bound below uses the raw nanosecond total.
            long started = System.nanoTime();
            CompoundTag saved = data.save(new CompoundTag(), level.registryAccess());
            long loadStarted = System.nanoTime();
            CalbeRoSavedData loaded = CalbeRoSavedData.load(saved, level.registryAccess());
            long finished = System.nanoTime();
            long saveMillis = (loadStarted - started) / 1_000_000L;
            long loadMillis = (finished - loadStarted) / 1_000_000L;
            LOGGER.info("CALBERO_PHASE2_PROFILE population={} encode_ms={} decode_ms={} households={} properties={}",
                    targetSize, saveMillis, loadMillis, loaded.households().size(), loaded.properties().size());
            helper.assertValueEqual(loaded.citizens().size(), targetSize, "Population profile must retain every citizenId");
            helper.assertValueEqual(loaded.households().size(), targetSize, "Population profile must retain every household");
            // 5,000,000,000 nanoseconds is five seconds for save plus load together, checked
            // separately for each population size.
            helper.assertTrue(finished - started < 5_000_000_000L, "Phase-2 persistence must remain bounded at population " + targetSize);
        }
        helper.succeed();
    }

    /**
     * Builds an institution shell under a SCHOOL property and reconciles three times. Without
     * teaching blocks the school stays inactive, with a lectern and a bookshelf inside it becomes
     * active, and removing the bookshelf deactivates it again.
     */
    @GameTest(template = "empty")
    public static void phase3InstitutionsRequirePhysicalBuildingsAndResources(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        long now = level.getGameTime();
        BlockPos origin = helper.absolutePos(new BlockPos(2, 1, 2));
        placeInstitutionShell(level, origin);
        UUID settlementId = UUID.randomUUID();
        CalbeRoSavedData data = new CalbeRoSavedData();
        SettlementData settlement = new SettlementData(settlementId, "Bildungsort", level.dimension().location().toString(), origin, now);
        data.putSettlement(settlement);
        PropertyData school = new PropertyData(UUID.randomUUID(), settlementId, PropertyData.Type.CIVIC_BUILDING,
                settlement.dimension(), origin, now);
        school.setBuildingKind("SCHOOL");
        school.setCapacity(16);
        data.putProperty(school);

        dev.calbero.service.InstitutionService.reconcileNow(level.getServer(), data, now);
        // The data holds a single property, so the first institution found is the one created for
        // the school.
        InstitutionData institution = data.institutions().values().stream().findFirst().orElse(null);
        helper.assertTrue(institution != null && !institution.active(), "A registered civic property without teaching resources must stay inactive");

        // Offsets (1,1,1) and (2,1,1) are inside the shell, one block above its floor and between
        // the corner pillars that placeInstitutionShell builds.
        level.setBlockAndUpdate(origin.offset(1, 1, 1), Blocks.LECTERN.defaultBlockState());
        level.setBlockAndUpdate(origin.offset(2, 1, 1), Blocks.BOOKSHELF.defaultBlockState());
        dev.calbero.service.InstitutionService.reconcileNow(level.getServer(), data, now + 1);
        helper.assertTrue(institution.active(), "A physically built school with a lectern and bookshelf must activate");

        // Only the bookshelf is removed. The lectern stays, so the deactivation depends on the
        // missing bookshelf alone.
        level.setBlockAndUpdate(origin.offset(2, 1, 1), Blocks.AIR.defaultBlockState());
        dev.calbero.service.InstitutionService.reconcileNow(level.getServer(), data, now + 2);
        helper.assertTrue(!institution.active(), "Removing a required physical resource must deactivate the school");
        helper.succeed();
    }

    /**
     * Publishes a rumour from one loaded citizen and shares it with another. Sharing fails while
     * they are about fourteen blocks apart and succeeds once the recipient stands one block away,
     * at which point the recipient becomes a carrier.
     */
    @GameTest(template = "empty")
    public static void phase3InformationOnlySpreadsThroughPhysicalContact(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        long now = level.getGameTime();
        UUID settlement = UUID.randomUUID();
        UUID sourceId = UUID.randomUUID();
        UUID recipientId = UUID.randomUUID();
        CalbeRoSavedData data = new CalbeRoSavedData();
        SettlementData city = new SettlementData(settlement, "Nachrichtenort", level.dimension().location().toString(),
                helper.absolutePos(new BlockPos(1, 1, 1)), now);
        CitizenData source = new CitizenData(sourceId, settlement, "Quelle", "Test");
        CitizenData recipient = new CitizenData(recipientId, settlement, "Empfang", "Test");
        city.addCitizen(sourceId);
        city.addCitizen(recipientId);
        data.putSettlement(city);
        data.putCitizen(source);
        data.putCitizen(recipient);
        LivingVillager sourceEntity = addTestCitizen(level, helper, source, sourceId, helper.absolutePos(new BlockPos(2, 1, 2)), now);
        // The recipient starts ten blocks away on both x and z, about 14.1 blocks in a straight
        // line.
        LivingVillager farRecipient = addTestCitizen(level, helper, recipient, recipientId, helper.absolutePos(new BlockPos(12, 1, 12)), now);

        InformationRecord rumor = InformationService.publish(level, settlement, sourceId, InformationRecord.Type.RUMOR,
                "Die Bruecke ist gesperrt.", data);
        helper.assertTrue(rumor != null, "A loaded source must be able to originate a rumor");
        // shareByContact returns whether the transfer happened. The following knows check confirms
        // that a refused transfer did not add the recipient anyway.
        helper.assertTrue(!InformationService.shareByContact(level, rumor.id(), source, recipient, data),
                "Information may not jump between distant citizens");
        helper.assertTrue(!rumor.knows(recipientId), "A failed remote transfer may not add a carrier");

        // Moving the entity one block east of the source changes only the physical distance. The
        // same record ids are passed again.
        farRecipient.moveTo(sourceEntity.getX() + 1.0, sourceEntity.getY(), sourceEntity.getZ(), 0f, 0f);
        helper.assertTrue(InformationService.shareByContact(level, rumor.id(), source, recipient, data),
                "Information must pass when both loaded citizens make physical contact");
        helper.assertTrue(rumor.knows(recipientId), "The recipient must become a persistent carrier");
        helper.succeed();
    }

    /**
     * Runs a post office with a paper stock through a full delivery: opening it uses one paper,
     * pickup puts it in transit, and while the recipient has no loaded entity it stays in transit
     * without loading a far probe chunk. Delivery completes only after the recipient is spawned
     * next to the courier.
     */
    @GameTest(template = "empty")
    public static void phase3PostalDeliveryWaitsWithoutLoadingChunks(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        long now = level.getGameTime();
        BlockPos office = helper.absolutePos(new BlockPos(2, 1, 2));
        placeInstitutionShell(level, office);
        BlockPos postStock = office.offset(1, 1, 1);
        // The barrel sits inside the shell with three paper. The activation check below relies on
        // this stock, as its message says.
        level.setBlockAndUpdate(postStock, Blocks.BARREL.defaultBlockState());
        Container stock = (Container) level.getBlockEntity(postStock);
        stock.setItem(0, new ItemStack(Items.PAPER, 3));
        UUID settlement = UUID.randomUUID();
        UUID senderId = UUID.randomUUID();
        UUID recipientId = UUID.randomUUID();
        UUID courierId = UUID.randomUUID();
        CalbeRoSavedData data = new CalbeRoSavedData();
        SettlementData city = new SettlementData(settlement, "Postort", level.dimension().location().toString(), office, now);
        PropertyData postBuilding = new PropertyData(UUID.randomUUID(), settlement, PropertyData.Type.CIVIC_BUILDING,
                city.dimension(), office, now);
        postBuilding.setBuildingKind("POST_OFFICE");
        data.putSettlement(city);
        data.putProperty(postBuilding);
        CitizenData sender = new CitizenData(senderId, settlement, "Sender", "Test");
        CitizenData recipient = new CitizenData(recipientId, settlement, "Empfaenger", "Test");
        CitizenData courier = new CitizenData(courierId, settlement, "Kurier", "Test");
        for (CitizenData person : List.of(sender, recipient, courier)) {
            city.addCitizen(person.citizenId());
            data.putCitizen(person);
        }
        // The sender and courier stand just outside the shell. The recipient has no entity at this
        // point, which leaves the delivery waiting after pickup.
        addTestCitizen(level, helper, sender, senderId, office.offset(0, 1, 4), now);
        LivingVillager courierEntity = addTestCitizen(level, helper, courier, courierId, office.offset(1, 1, 4), now);

        InstitutionService.reconcileNow(level.getServer(), data, now);
        helper.assertTrue(InstitutionService.findActive(settlement, InstitutionData.Type.POST_OFFICE, data) != null,
                "The stocked physical post office must activate");
        InformationRecord letter = InformationService.publish(level, settlement, senderId, InformationRecord.Type.RUMOR,
                "Treffen am Markt.", data);
        PostalDelivery delivery = PostalService.requestDelivery(level.getServer(), letter.id(), senderId, recipientId, courierId, data);
        // Opening the delivery must take one paper from the barrel, lowering its count from 3 to
        // 2.
        helper.assertTrue(delivery != null && countItems(stock, Items.PAPER) == 2, "Opening a postal delivery must consume one real paper item");
        PostalService.advanceNow(level.getServer(), delivery, data);
        helper.assertValueEqual(delivery.status(), PostalDelivery.Status.IN_TRANSIT, "Sender and courier at the post office must perform the physical pickup");

        // This chunk is far from every citizen in the test and serves only as a probe. If it
        // becomes loaded during advanceNow, the service loaded chunks it did not need.
        BlockPos farUnloadedPos = new BlockPos(1_000_000, 64, 1_000_000);
        helper.assertTrue(!level.hasChunkAt(farUnloadedPos), "The remote probe chunk must start unloaded");
        PostalService.advanceNow(level.getServer(), delivery, data);
        helper.assertTrue(!level.hasChunkAt(farUnloadedPos), "A waiting postal delivery may not load an unrelated chunk");
        helper.assertValueEqual(delivery.status(), PostalDelivery.Status.IN_TRANSIT, "An unloaded recipient must leave the delivery safely pending");

        // The recipient is spawned one block east of the courier and then aligned on the courier's
        // exact coordinates plus one on x, so they are in contact for the final advance.
        LivingVillager recipientEntity = addTestCitizen(level, helper, recipient, recipientId, courierEntity.blockPosition().offset(1, 0, 0), now + 1);
        recipientEntity.moveTo(courierEntity.getX() + 1.0, courierEntity.getY(), courierEntity.getZ(), 0f, 0f);
        PostalService.advanceNow(level.getServer(), delivery, data);
        helper.assertValueEqual(delivery.status(), PostalDelivery.Status.DELIVERED,
                "The dispatch must complete only after physical courier-recipient contact");
        helper.assertTrue(letter.knows(recipientId), "Delivered information must be recorded on the recipient");
        helper.succeed();
    }

    /**
     * Activates a fire station with a bell and a water cauldron. A fire reported in an unloaded
     * chunk must stay WAITING without loading it, while a real fire next to the loaded responder
     * must be resolved and the fire block removed.
     */
    @GameTest(template = "empty")
    public static void phase3EmergencyResponseUsesResourcesWithoutChunkLeaks(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        long gameTime = level.getGameTime();
        BlockPos anchor = helper.absolutePos(new BlockPos(2, 1, 2));
        placeInstitutionShell(level, anchor);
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

        BlockPos remote = new BlockPos(1_000_128, 64, 1_000_128);
        helper.assertTrue(!level.hasChunkAt(remote), "The emergency probe chunk must start unloaded");
        // The incident targets a position 1,000,128 blocks out. It is created through the service
        // exactly like the local one below, so only the target's loaded state differs.
        CivicIncident waiting = EmergencyService.report(level.getServer(), settlementId, null, responderId, CivicIncident.Type.FIRE,
                settlement.dimension(), remote, data);
        EmergencyService.advanceNow(level.getServer(), waiting, data);
        helper.assertTrue(!level.hasChunkAt(remote), "Emergency dispatch may not force-load its target chunk");
        helper.assertValueEqual(waiting.status(), CivicIncident.Status.WAITING,
                "An incident in an unloaded chunk must remain pending without entity creation");

        BlockPos localFire = responderEntity.blockPosition().offset(1, 0, 0);
        // Netherrack under the fire block keeps the fire burning, so the block is still fire when
        // the responder acts and does not go out by itself.
        level.setBlockAndUpdate(localFire.below(), Blocks.NETHERRACK.defaultBlockState());
        level.setBlockAndUpdate(localFire, Blocks.FIRE.defaultBlockState());
        CivicIncident local = EmergencyService.report(level.getServer(), settlementId, null, responderId, CivicIncident.Type.FIRE,
                settlement.dimension(), localFire, data);
        EmergencyService.advanceNow(level.getServer(), local, data);
        helper.assertValueEqual(local.status(), CivicIncident.Status.RESOLVED,
                "A loaded responder at the incident must resolve the physical fire");
        // The fire position must be air after resolution, so the status change comes with a real
        // block change.
        helper.assertTrue(level.getBlockState(localFire).isAir(), "Resolved fire must be physically extinguished");
        helper.succeed();
    }

    /**
     * Places a civic post office and a residential anchor around a planner citizen, with a diamond
     * block between them. Planning must first create a construction-backed link to the civic
     * target and leave the diamond untouched. After that link is marked built, the next pass must
     * link the residence, leaving at least two ROAD projects.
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
        // A link counts as leading to the civic target when its end is within squared distance 64,
        // eight blocks, of the anchor. The planner does not have to end exactly on the anchor
        // block.
        InfrastructureLink first = data.infrastructureLinks().values().stream()
                .filter(link -> link.to().distSqr(civicAnchor) < 64)
                .findFirst().orElse(null);
        helper.assertTrue(first != null && first.projectId() != null,
                "The city planner must first create a construction-backed link to the civic target");
        // The diamond sits between the centre and both targets. It must still be a diamond block
        // after planning, since changes must go through construction projects and not direct block
        // writes.
        helper.assertTrue(level.getBlockState(protectedPos).is(Blocks.DIAMOND_BLOCK),
                "Planning may not overwrite protected world blocks directly");
        // Marking the first link as built by hand stands in for its construction finishing, so the
        // second planning pass moves on to the next target.
        first.setStatus(InfrastructureLink.Status.BUILT);

        InfrastructureService.completePlanning(level, planner, data);
        InfrastructureLink second = data.infrastructureLinks().values().stream()
                .filter(link -> link.to().distSqr(homeAnchor) < 64)
                .findFirst().orElse(null);
        helper.assertTrue(second != null && second.projectId() != null,
                "After the civic link, the planner must also connect the residential target");
        helper.assertTrue(data.constructionProjects().values().stream()
                        .filter(project -> project.kind() == ConstructionProject.Kind.ROAD).count() >= 2,
                "Every planned important connection must remain a transactional road project");
        helper.succeed();
    }

    /**
     * Builds a post office institution, a public news record, an in-transit postal delivery and a
     * responding health incident directly as records, then checks after save and load that each
     * survived with its status.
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
        // validate(true, gameTime) marks the institution as validated without any blocks in the
        // world, since this test only checks persistence.
        institution.validate(true, gameTime);
        InformationRecord information = new InformationRecord(UUID.randomUUID(), settlementId,
                InformationRecord.Type.PUBLIC_NEWS, sourceId, "Markttag", gameTime);
        PostalDelivery delivery = new PostalDelivery(UUID.randomUUID(), settlementId, information.id(), sourceId,
                recipientId, courierId, institution.id(), gameTime);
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
        // iterator().next() reads the single stored delivery and incident. Each map received
        // exactly one entry, so the first entry is the only one.
        helper.assertValueEqual(decoded.postalDeliveries().values().iterator().next().status(),
                PostalDelivery.Status.IN_TRANSIT, "Postal progress must persist");
        helper.assertValueEqual(decoded.civicIncidents().values().iterator().next().status(),
                CivicIncident.Status.RESPONDING, "Emergency progress must persist");
        helper.succeed();
    }
    /**
     * Hauls four iron ingots between two warehouse barrels of different settlements while a
     * caravan shipment journal tracks the trip. Pickup debits the source once, and a save and load
     * in transit keeps the ticket's stage and carried amount. Delivery credits the target once and
     * closes the journal.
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
        // The carrier stands on top of the source barrel, so the first action tick can pick up
        // from it.
        LivingVillager entity = addTestCitizen(level, helper, carrier, carrierId, sourcePos.above(), gameTime);
        ActionTicket ticket = ActionTicket.interSettlementHaul(sourcePos, targetPos, targetId, "minecraft:iron_ingot", 4, gameTime);
        // The ticket is put in the carrier's queue, so it is part of the saved citizen record and
        // can be read back with peekFirst after decoding.
        carrier.pendingActions().addLast(ticket);
        // The shipment is registered with the ticket's id, item and requested amount, so the
        // journal and the ticket describe the same freight.
        CaravanShipment shipment = CaravanService.register(ticket.id(), sourceId, targetId, sourceWarehouse.id(),
                targetWarehouse.id(), carrierId, ticket.itemId(), ticket.requestedAmount(), gameTime, data);
        helper.assertTrue(shipment != null, "A real inter-city haul must receive one durable caravan journal");

        HaulItemAction action = new HaulItemAction();
        helper.assertValueEqual(action.tick(level, entity, carrier, ticket, data), ActionResult.RUNNING,
                "The physical pickup must begin the journey");
        // 10 ingots minus the 4 requested leaves 6 in the source barrel after the pickup tick.
        helper.assertValueEqual(countItems(sourceStock, Items.IRON_INGOT), 6,
                "Pickup must debit the source container exactly once");
        helper.assertValueEqual(shipment.status(), CaravanShipment.Status.IN_TRANSIT,
                "The transaction journal must record cargo in transit");
        // The in-transit snapshot is only inspected. The live data keeps going, and the recovered
        // ticket must show stage 1 with 4 ingots carried, so resuming would not debit the source
        // again.
        CompoundTag inTransitEncoded = data.save(new CompoundTag(), level.registryAccess());
        CalbeRoSavedData inTransitDecoded = CalbeRoSavedData.load(inTransitEncoded, level.registryAccess());
        ActionTicket recoveredTicket = inTransitDecoded.citizens().get(carrierId).pendingActions().peekFirst();
        helper.assertTrue(recoveredTicket != null, "A restart between pickup and delivery must retain the physical action ticket");
        helper.assertValueEqual(recoveredTicket.stage(), 1,
                "The recovered action must resume after pickup instead of debiting the source again");
        helper.assertValueEqual(recoveredTicket.carriedAmount(), 4,
                "The recovered action must retain the exact in-transit freight amount");
        helper.assertValueEqual(inTransitDecoded.caravanShipments().get(shipment.id()).status(),
                CaravanShipment.Status.IN_TRANSIT,
                "The caravan journal must survive a restart at the critical in-transit point");
        // Placing the carrier one block above the target barrel stands in for travel. The next
        // tick on the original ticket must deliver.
        entity.moveTo(targetPos.getX() + 0.5, targetPos.getY() + 1, targetPos.getZ() + 0.5, 0, 0);
        helper.assertValueEqual(action.tick(level, entity, carrier, ticket, data), ActionResult.COMPLETE,
                "The carrier at the target warehouse must finish the delivery");
        // The target now holds 4 ingots and the carrier 0, so the cargo is counted exactly once
        // across the barrel and the carrier's inventory.
        helper.assertValueEqual(countItems(targetStock, Items.IRON_INGOT), 4,
                "Delivery must credit the real target container exactly once");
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
     * Migrates a citizen between two realms' settlements. The journey stays TRAVELLING until the
     * entity is placed at the target, then becomes ARRIVED and moves settlement membership. A
     * second journey to a far settlement whose chunk is unloaded stays TRAVELLING without loading
     * it.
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
        // The destination's territory claim must exist before migration is requested. The integer
        // 24 is passed to claim unchanged.
        TerritoryClaim targetClaim = TerritoryService.claim(targetRealmId, targetId, target.dimension(), targetPos, 24, gameTime, data);
        helper.assertTrue(targetClaim != null, "The destination needs a conflict-free stable claim");
        CitizenData citizen = new CitizenData(citizenId, sourceId, "Mira", "Weg");
        source.addCitizen(citizenId);
        data.putCitizen(citizen);
        LivingVillager entity = addTestCitizen(level, helper, citizen, citizenId, sourcePos.above(), gameTime);

        MigrationJourney journey = MigrationService.request(citizenId, targetId, gameTime, data);
        helper.assertTrue(journey != null, "A valid inter-city migration must be journaled");
        // The first advance happens while the entity is still at the source, so the journey must
        // stay TRAVELLING.
        MigrationService.advanceNow(level.getServer(), journey, data);
        helper.assertValueEqual(journey.status(), MigrationJourney.Status.TRAVELLING,
                "A journey must remain in transit before physical arrival");
        // The queue is emptied before the entity is placed at the target by hand, so the arrival
        // check sees the teleported position and no queued action.
        citizen.pendingActions().clear();
        entity.moveTo(targetPos.getX() + 0.5, targetPos.getY(), targetPos.getZ() + 0.5, 0, 0);
        MigrationService.advanceNow(level.getServer(), journey, data);
        helper.assertValueEqual(journey.status(), MigrationJourney.Status.ARRIVED,
                "Physical arrival must atomically commit migration");
        helper.assertValueEqual(citizen.settlementId(), targetId,
                "Migration must preserve citizen identity while changing settlement ownership");
        // Arrival must remove the citizen from the source roster and add it to the target, so it
        // belongs to exactly one of them.
        helper.assertTrue(!source.citizens().contains(citizenId) && target.citizens().contains(citizenId),
                "A citizen may belong to exactly one settlement after arrival");

        BlockPos remote = new BlockPos(1_002_000, 64, 1_002_000);
        UUID remoteId = UUID.randomUUID();
        SettlementData remoteTarget = new SettlementData(remoteId, "Fernstadt", target.dimension(), remote, gameTime);
        remoteTarget.setRealmId(targetRealmId);
        data.putSettlement(remoteTarget);
        // Claiming far from any loaded chunk must succeed, which shows the claim itself needs no
        // chunk access.
        helper.assertTrue(TerritoryService.claim(targetRealmId, remoteId, remoteTarget.dimension(), remote, 24, gameTime, data) != null,
                "The remote target claim must be valid without chunk access");
        UUID waitingId = UUID.randomUUID();
        CitizenData waiting = new CitizenData(waitingId, sourceId, "Wart", "End");
        source.addCitizen(waitingId);
        data.putCitizen(waiting);
        addTestCitizen(level, helper, waiting, waitingId, sourcePos.above(), gameTime);
        // The waiting citizen's entity stays at the source, so advancing can never observe
        // arrival. Any change in status or chunk state would come from the service itself.
        MigrationJourney waitingJourney = MigrationService.request(waitingId, remoteId, gameTime, data);
        helper.assertTrue(!level.hasChunkAt(remote), "The remote migration target must begin unloaded");
        MigrationService.advanceNow(level.getServer(), waitingJourney, data);
        helper.assertTrue(!level.hasChunkAt(remote), "Migration may not force-load its destination chunk");
        helper.assertValueEqual(waitingJourney.status(), MigrationJourney.Status.TRAVELLING,
                "An unloaded destination must leave the journey safely pending");
        helper.succeed();
    }

    /**
     * Places two settlers of a MOVING_SETTLERS mission at its target and completes the founding.
     * The mission must become FOUNDED, and the new settlement must hold both citizens, an active
     * claim and none of them left in the parent.
     */
    @GameTest(template = "empty")
    public static void phase4CityFoundingUsesArrivedCitizensAndConflictFreeClaim(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        long now = level.getGameTime();
        BlockPos parentPos = helper.absolutePos(new BlockPos(2, 1, 2));
        BlockPos target = helper.absolutePos(new BlockPos(14, 1, 14));
        UUID parentId = UUID.randomUUID();
        UUID realmId = UUID.randomUUID();
        CalbeRoSavedData data = new CalbeRoSavedData();

        SettlementData parent = new SettlementData(parentId, "Mutterstadt",
                level.dimension().location().toString(), parentPos, now);
        RealmData realm = new RealmData(realmId, "Pruefreich", parentId, now);
        parent.setRealmId(realmId);
        data.putSettlement(parent);
        data.putRealm(realm);
        ExpansionMission mission = new ExpansionMission(UUID.randomUUID(), realmId, parentId,
                parent.dimension(), target, UUID.randomUUID(), now);
        mission.setStatus(ExpansionMission.Status.MOVING_SETTLERS);
        data.putExpansionMission(mission);

        for (int i = 0; i < 2; i++) {
            UUID id = UUID.randomUUID();
            CitizenData citizen = new CitizenData(id, parentId, "Gruender", Integer.toString(i));
            parent.addCitizen(id);
            data.putCitizen(citizen);
            mission.addSettler(id);
            // Each settler is spawned at the target, one block apart along x, which the assertion
            // message describes as physically arrived.
            addTestCitizen(level, helper, citizen, id, target.offset(i, 0, 0), now);
        }

        ExpansionService.completeFoundingNow(level, parent, realm, mission, data, now);

        helper.assertValueEqual(mission.status(), ExpansionMission.Status.FOUNDED,
                "Two physically arrived settlers must found the city");
        SettlementData founded = data.settlements().get(mission.foundedSettlementId());
        helper.assertTrue(founded != null && founded.citizens().size() == 2,
                "The founded city must own both stable citizen IDs");
        // activeClaim is looked up by the new settlement's id, so the claim must belong to the
        // founded city and not to the parent.
        helper.assertTrue(TerritoryService.activeClaim(founded.id(), data) != null,
                "Founding must commit a conflict-free territorial claim before ownership moves");
        helper.assertTrue(parent.citizens().isEmpty(),
                "Founders may no longer remain owned by the parent city");
        helper.succeed();
    }

    /**
     * Records one vote, one faction and one diplomatic council agreement, then checks that the
     * vote, the faction membership, the treaty status and the last event id all survive a save and
     * load.
     */
    @GameTest(template = "empty")
    public static void phase4PoliticsDiplomacyAndOwnershipPersist(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        long now = level.getGameTime();
        CalbeRoSavedData data = new CalbeRoSavedData();

        UUID cityA = UUID.randomUUID();
        UUID cityB = UUID.randomUUID();
        UUID realmA = UUID.randomUUID();
        UUID realmB = UUID.randomUUID();
        UUID voter = UUID.randomUUID();
        UUID candidate = UUID.randomUUID();
        SettlementData settlementA = new SettlementData(cityA, "Wahlstadt",
                level.dimension().location().toString(), helper.absolutePos(new BlockPos(2, 1, 2)), now);
        SettlementData settlementB = new SettlementData(cityB, "Botschaft", settlementA.dimension(),
                helper.absolutePos(new BlockPos(14, 1, 14)), now);
        settlementA.setRealmId(realmA);
        settlementB.setRealmId(realmB);
        data.putSettlement(settlementA);
        data.putSettlement(settlementB);
        data.putRealm(new RealmData(realmA, "A-Reich", cityA, now));
        data.putRealm(new RealmData(realmB, "B-Reich", cityB, now));

        ElectionData election = new ElectionData(now, now + 1200L, List.of(candidate));
        // The voter has no CitizenData here. The election stores the vote by id, and the reload
        // check reads it back from the election's votes map.
        election.vote(voter, candidate);
        settlementA.setElection(election);
        PoliticalFaction faction = new PoliticalFaction(UUID.randomUUID(), cityA, "Brueckenbund", now);
        faction.addMember(candidate);
        faction.setLeaderId(candidate);
        data.putPoliticalFaction(faction);

        // One COUNCIL_AGREEMENT event must give an event count of 1 and a relation score of 20.
        // After reload, the same treaty must report TRADE_PACT.
        DiplomaticTreaty treaty = DiplomacyService.recordEvent(realmA, realmB,
                DiplomaticTreaty.EventKind.COUNCIL_AGREEMENT, cityA, candidate, now, data);
        helper.assertTrue(treaty != null && treaty.eventCount() == 1 && treaty.relationScore() == 20,
                "Diplomacy must change only through one recorded event");

        net.minecraft.nbt.CompoundTag tag = data.save(new net.minecraft.nbt.CompoundTag(),
                level.registryAccess());
        CalbeRoSavedData loaded = CalbeRoSavedData.load(tag, level.registryAccess());
        helper.assertValueEqual(loaded.settlements().get(cityA).election().votes().get(voter), candidate,
                "Election votes must survive save/reload");
        helper.assertTrue(loaded.politicalFactions().get(faction.id()).members().contains(candidate),
                "Faction membership must survive save/reload");
        DiplomaticTreaty loadedTreaty = loaded.diplomaticTreaties().get(treaty.id());
        helper.assertValueEqual(loadedTreaty.status(), DiplomaticTreaty.Status.TRADE_PACT,
                "Event-derived treaty state must survive save/reload");
        // lastEventId is compared between the live and reloaded treaty, so a replayed event could
        // be recognised after a restart.
        helper.assertValueEqual(loadedTreaty.lastEventId(), treaty.lastEventId(),
                "The last processed diplomatic event ID must prevent replay ambiguity");
        helper.succeed();
    }

    /**
     * Creates 128 realm-owned settlements and reconciles territory once. Each must get its own
     * claim within 1,500 ms, and the encoded data must stay under 8,000,000 bytes.
     * MigrationService's per-tick budget is also checked to be 32.
     */
    @GameTest(template = "empty")
    public static void phase4MultipleSettlementBudgetsRemainBounded(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        long now = level.getGameTime();
        CalbeRoSavedData data = new CalbeRoSavedData();
        long started = System.nanoTime();
        for (int i = 0; i < 128; i++) {
            UUID settlementId = UUID.randomUUID();
            UUID realmId = UUID.randomUUID();
            // The centres lie 300 blocks apart along x at z 2,000,000, so neighbouring settlements
            // are widely separated.
            BlockPos center = new BlockPos(i * 300, 64, 2_000_000);
            SettlementData settlement = new SettlementData(settlementId, "Budgetstadt " + i,
                    level.dimension().location().toString(), center, now);
            settlement.setRealmId(realmId);
            data.putSettlement(settlement);
            data.putRealm(new RealmData(realmId, "Budgetreich " + i, settlementId, now));
        }

        dev.calbero.service.TerritoryService.reconcile(data, now);
        // The elapsed time starts before the setup loop, so the 1,500 ms bound covers building the
        // 128 settlements and realms as well as the reconcile pass.
        long elapsed = (System.nanoTime() - started) / 1_000_000L;
        helper.assertValueEqual(data.territoryClaims().size(), 128,
                "Separated settlements must receive exactly one non-conflicting claim each");
        helper.assertTrue(elapsed < 1500L,
                "Multi-settlement ownership reconciliation must remain bounded, took " + elapsed + " ms");
        helper.assertValueEqual(MigrationService.maxAdvancesPerTick(), 32,
                "Journey processing must retain a hard per-tick budget");
        net.minecraft.nbt.CompoundTag serialized = data.save(new net.minecraft.nbt.CompoundTag(),
                level.registryAccess());
        helper.assertTrue(serialized.sizeInBytes() < 8_000_000L,
                "Multi-settlement persistent state must remain bounded");
        helper.succeed();
    }

    /**
     * Establishes a dimension outpost between a portal block in the test level and one in the
     * Nether, next to a Nether brick facility. A loaded pair must become ACTIVE, while a target in
     * an unloaded Nether chunk must be rejected without loading it. The ACTIVE state must survive
     * NBT.
     */
    @GameTest(template = "empty")
    public static void phase5DimensionOutpostRequiresLoadedPhysicalGateways(GameTestHelper helper) {
        ServerLevel origin = helper.getLevel();
        net.minecraft.server.MinecraftServer server = origin.getServer();
        ServerLevel nether = server.getLevel(net.minecraft.world.level.Level.NETHER);
        helper.assertTrue(nether != null, "The Nether level must be available for the outpost test");
        long now = origin.getGameTime();
        CalbeRoSavedData data = new CalbeRoSavedData();
        UUID settlementId = UUID.randomUUID();
        UUID realmId = UUID.randomUUID();
        SettlementData settlement = new SettlementData(settlementId, "Torstadt",
                origin.dimension().location().toString(), helper.absolutePos(new BlockPos(2, 1, 2)), now);
        settlement.setRealmId(realmId);
        data.putSettlement(settlement);
        data.putRealm(new RealmData(realmId, "Torreich", settlementId, now));

        BlockPos originPortal = helper.absolutePos(new BlockPos(3, 1, 3));
        BlockPos remotePortal = new BlockPos(8, 80, 8);
        // getChunkAt loads the chunk of the remote portal, so the Nether block writes below hit a
        // loaded chunk and establish sees it as loaded.
        nether.getChunkAt(remotePortal);
        // UPDATE_CLIENTS sends the change to clients without neighbour updates. Each portal is a lone
        // block with no frame around it.
        origin.setBlock(originPortal, Blocks.NETHER_PORTAL.defaultBlockState(), Block.UPDATE_CLIENTS);
        nether.setBlock(remotePortal, Blocks.NETHER_PORTAL.defaultBlockState(), Block.UPDATE_CLIENTS);
        // The facility anchor is two blocks east of the remote portal and made of real Nether
        // bricks, matching the facility property registered below.
        BlockPos remoteFacilityAnchor = remotePortal.offset(2, 0, 0);
        nether.setBlock(remoteFacilityAnchor, Blocks.NETHER_BRICKS.defaultBlockState(), Block.UPDATE_CLIENTS);
        PropertyData facility = new PropertyData(UUID.randomUUID(), settlementId,
                PropertyData.Type.MILITARY_FACILITY, nether.dimension().location().toString(),
                remoteFacilityAnchor, now);
        facility.setBuildingKind("DIMENSION_OUTPOST");
        data.putProperty(facility);

        DimensionOutpost outpost = DimensionOutpostService.establish(server, realmId, settlementId, facility.id(),
                origin.dimension().location().toString(), originPortal,
                nether.dimension().location().toString(), remotePortal, data, true);
        helper.assertTrue(outpost != null && outpost.status() == DimensionOutpost.Status.ACTIVE,
                "A loaded physical portal pair and real facility must establish an active outpost");

        // The unloaded target sits 3,900,000 blocks out in the Nether. Its facility property has
        // no block and no building kind, but rejection must not depend on reading that chunk.
        BlockPos unloadedPortal = new BlockPos(3_900_000, 80, 3_900_000);
        helper.assertTrue(!nether.hasChunkAt(unloadedPortal), "The remote target must begin unloaded");
        PropertyData unloadedFacility = new PropertyData(UUID.randomUUID(), settlementId,
                PropertyData.Type.MILITARY_FACILITY, nether.dimension().location().toString(),
                unloadedPortal.offset(2, 0, 0), now);
        data.putProperty(unloadedFacility);
        DimensionOutpost rejected = DimensionOutpostService.establish(server, realmId, settlementId,
                unloadedFacility.id(), origin.dimension().location().toString(), originPortal,
                nether.dimension().location().toString(), unloadedPortal, data, true);
        helper.assertTrue(rejected == null && !nether.hasChunkAt(unloadedPortal),
                "Outpost validation must reject, not force-load, an unloaded target");

        net.minecraft.nbt.CompoundTag saved = data.save(new net.minecraft.nbt.CompoundTag(), origin.registryAccess());
        CalbeRoSavedData reloaded = CalbeRoSavedData.load(saved, origin.registryAccess());
        DimensionOutpost restored = reloaded.dimensionOutposts().get(outpost.id());
        helper.assertValueEqual(restored.status(), DimensionOutpost.Status.ACTIVE,
                "Outpost reachability state must survive save/reload");
        helper.succeed();
    }

    /**
     * Runs a court case through reporting, verdict, reputation and physical restitution.
     * Afterwards it checks that an unobserved act creates no case, a replayed reputation event has
     * no effect and restitution moves exactly the ordered emeralds. A reload during an uncertain
     * commit must stop the case for review.
     */
    @GameTest(template = "empty")
    public static void phase5ObservedJusticeMovesRealRestitutionWithoutDuplication(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        long now = level.getGameTime();
        CalbeRoSavedData data = new CalbeRoSavedData();
        UUID settlementId = UUID.randomUUID();
        SettlementData settlement = new SettlementData(settlementId, "Rechtsstadt",
                level.dimension().location().toString(), helper.absolutePos(new BlockPos(2, 1, 2)), now);
        data.putSettlement(settlement);
        BlockPos anchor = helper.absolutePos(new BlockPos(4, 1, 4));
        placeInstitutionShell(level, anchor);
        BlockPos lectern = anchor.offset(1, 1, 1);
        BlockPos chest = anchor.offset(2, 1, 1);
        level.setBlockAndUpdate(lectern, Blocks.LECTERN.defaultBlockState());
        level.setBlockAndUpdate(chest, Blocks.CHEST.defaultBlockState());
        helper.assertTrue(level.getBlockEntity(chest) instanceof Container,
                "The court evidence chest must expose a real inventory");
        Container courtEvidence = (Container) level.getBlockEntity(chest);
        // The writable book in the chest, together with the lectern, are the physical items the
        // court check can find inside the shell.
        courtEvidence.setItem(0, new ItemStack(Items.WRITABLE_BOOK));

        PropertyData courtProperty = new PropertyData(UUID.randomUUID(), settlementId,
                PropertyData.Type.CIVIC_BUILDING, settlement.dimension(), anchor, now);
        courtProperty.setBuildingKind("COURTHOUSE");
        data.putProperty(courtProperty);
        InstitutionService.reconcileNow(level.getServer(), data, now);
        helper.assertTrue(InstitutionService.findActive(settlementId, InstitutionData.Type.COURT, data) != null,
                "Verdicts require an active physically validated court");

        UUID accused = UUID.randomUUID();
        UUID victim = UUID.randomUUID();
        UUID witness = UUID.randomUUID();
        CitizenData accusedData = new CitizenData(accused, settlementId, "Angeklagt", "Real");
        CitizenData victimData = new CitizenData(victim, settlementId, "Opfer", "Real");
        CitizenData witnessData = new CitizenData(witness, settlementId, "Zeuge", "Real");
        for (CitizenData citizen : List.of(accusedData, victimData, witnessData)) {
            settlement.addCitizen(citizen.citizenId());
            data.putCitizen(citizen);
        }
        LivingVillager accusedEntity = addTestCitizen(level, helper, accusedData, accused,
                anchor.offset(0, 1, 4), now);
        LivingVillager victimEntity = addTestCitizen(level, helper, victimData, victim,
                anchor.offset(1, 1, 4), now);
        addTestCitizen(level, helper, witnessData, witness, anchor.offset(2, 1, 4), now);
        // The accused holds 10 emeralds and the victim 3, 13 in total, which the restitution check
        // later requires to be unchanged.
        accusedEntity.getInventory().addItem(new ItemStack(Items.EMERALD, 10));
        victimEntity.getInventory().addItem(new ItemStack(Items.EMERALD, 3));

        int casesBeforeUnobservedCrime = data.legalCases().size();
        // With the flag after the offense set to false, which the assertion message treats as
        // unobserved, reportCrime must return null and leave the case count as it was.
        helper.assertTrue(JusticeService.reportCrime(settlementId, accused, victim, witness,
                LegalCase.Offense.THEFT, false, 5, now, data, true) == null,
                "An unobserved act must not create a legal case");
        helper.assertValueEqual(data.legalCases().size(), casesBeforeUnobservedCrime,
                "Unobserved crime must leave the durable legal record unchanged");
        LegalCase legalCase = JusticeService.reportCrime(settlementId, accused, victim, witness,
                LegalCase.Offense.THEFT, true, 5, now, data, true);
        helper.assertTrue(legalCase != null && JusticeService.judge(level.getServer(), legalCase.id(), data, true),
                "A witnessed lawful case must be judged by the physical court");
        int reputationAfterVerdict = ReputationService.score(settlementId, accused, data);
        // Records a second penalty under the verdict's own event id. The score must equal the
        // value read right after the verdict, so this event id was already applied once.
        ReputationService.record(settlementId, accused, legalCase.verdictEventId(), -50, now, data);
        helper.assertValueEqual(ReputationService.score(settlementId, accused, data), reputationAfterVerdict,
                "Replaying a reputation event ID must not apply its penalty twice");

        int beforeAccused = countItems(accusedEntity.getInventory(), Items.EMERALD);
        int beforeVictim = countItems(victimEntity.getInventory(), Items.EMERALD);
        int totalBefore = beforeAccused + beforeVictim;
        // The first pending pass only writes the RESTITUTION_COMMIT_PENDING state, and the
        // inventories stay untouched until the second pass.
        JusticeService.processPendingNow(level.getServer(), data, now + 1);
        helper.assertValueEqual(legalCase.status(), LegalCase.Status.RESTITUTION_COMMIT_PENDING,
                "Restitution must persist a pre-commit state before touching inventories");
        JusticeService.processPendingNow(level.getServer(), data, now + 2);
        int accusedAfter = countItems(accusedEntity.getInventory(), Items.EMERALD);
        int victimAfter = countItems(victimEntity.getInventory(), Items.EMERALD);
        helper.assertValueEqual(accusedAfter + victimAfter, totalBefore,
                "Restitution must conserve the exact total number of emeralds");
        // The restitution amount is 5: the accused goes from 10 to 5 and the victim from 3 to 8,
        // so the total stays 13.
        helper.assertValueEqual(accusedAfter, 5,
                "The accused must physically pay the court-ordered amount");
        helper.assertValueEqual(victimAfter, 8,
                "The victim must physically receive the court-ordered amount");

        // A second case, with amount 1, is judged and then advanced once. The save right after
        // captures it between reserving and finishing the physical transfer.
        LegalCase interruptedCase = JusticeService.reportCrime(settlementId, accused, victim, witness,
                LegalCase.Offense.THEFT, true, 1, now + 3, data, true);
        helper.assertTrue(interruptedCase != null
                        && JusticeService.judge(level.getServer(), interruptedCase.id(), data, true),
                "The interrupted restitution fixture must reach verdict state");
        JusticeService.processPendingNow(level.getServer(), data, now + 4);
        net.minecraft.nbt.CompoundTag uncertainCheckpoint = data.save(new net.minecraft.nbt.CompoundTag(),
                level.registryAccess());
        // Resetting the runtime guards drops any in-memory commit state, as after a restart, so
        // the reloaded data has only the saved checkpoint to go on.
        JusticeService.resetRuntimeCommitGuardsForTests();
        CalbeRoSavedData reloaded = CalbeRoSavedData.load(uncertainCheckpoint, level.registryAccess());
        JusticeService.processPendingNow(level.getServer(), reloaded, now + 5);
        helper.assertValueEqual(reloaded.legalCases().get(interruptedCase.id()).status(),
                LegalCase.Status.RESTITUTION_REVIEW_REQUIRED,
                "A restart during an uncertain physical commit must stop for review instead of paying twice");
        helper.succeed();
    }

    /**
     * Hooks real combat: a fake player hits a villager while a resident watches. With the gate
     * off, or the witness too far away, no case may be written. With the witness two blocks away,
     * one REPORTED assault case with that witness and no restitution must appear, and repeated
     * hits must not add another. The separate batch keeps this shared-data test apart from tests
     * in other batches.
     */
    @GameTest(template = "empty", batch = "justice_runtime")
    public static void phase5ObservedPlayerAssaultOpensOneWitnessedCase(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        // The case is created by the server's damage handling after attacker.attack, not by a
        // direct call, so it can only appear in the shared server data.
        CalbeRoSavedData data = CalbeRoSavedData.get(level.getServer());
        // The previous gate value is kept and restored in finally, so later tests see the gate as
        // it was whether this test passes or fails.
        boolean original = CoreFeaturePolicy.ADVANCED_JUSTICE.get();
        try {
            long now = level.getGameTime();
            UUID settlementId = UUID.randomUUID();
            SettlementData settlement = new SettlementData(settlementId, "Zeugenstadt",
                    level.dimension().location().toString(), h.absolutePos(new BlockPos(2, 1, 2)), now);
            data.putSettlement(settlement);
            UUID victimId = UUID.randomUUID();
            UUID witnessId = UUID.randomUUID();
            CitizenData victimData = new CitizenData(victimId, settlementId, "Opfer", "Zeugin");
            CitizenData witnessData = new CitizenData(witnessId, settlementId, "Sicht", "Zeuge");
            settlement.addCitizen(victimId); settlement.addCitizen(witnessId);
            data.putCitizen(victimData); data.putCitizen(witnessData);
            LivingVillager victim = addTestCitizen(level, h, victimData, victimId,
                    h.absolutePos(new BlockPos(4, 1, 4)), now);
            LivingVillager witness = addTestCitizen(level, h, witnessData, witnessId,
                    h.absolutePos(new BlockPos(21, 1, 4)), now);
            // FakePlayerFactory.getMinecraft gives the level's default fake player, a server-side
            // player without a client connection, which lets attack go through player damage
            // handling.
            FakePlayer attacker = FakePlayerFactory.getMinecraft(level);
            attacker.moveTo(victim.getX() + 1.0D, victim.getY(), victim.getZ(), 0.0F, 0.0F);

            setJusticeGateForTest(false);
            h.assertTrue(JusticeService.reportWitnessedAssault(level, attacker, victim, data) == null,
                    "The world-restart justice gate must block every runtime accusation");
            setJusticeGateForTest(true);
            h.assertTrue(JusticeService.reportWitnessedAssault(level, attacker, victim, data) == null,
                    "A resident outside the bounded observation range must not become a witness");
            // The shared data must still contain no legal case at all, so any case that exists
            // later comes from the real attack.
            h.assertValueEqual(data.legalCases().size(), 0, "Disabled or unobserved assaults must not write durable cases");

            witness.moveTo(victim.getX() + 2.0D, victim.getY(), victim.getZ(), 0.0F, 0.0F);
            float healthBefore = victim.getHealth();
            // The health drop checked next confirms that the hit dealt damage, which is the
            // condition for the case to be accepted.
            attacker.attack(victim);
            h.assertTrue(victim.getHealth() < healthBefore, "The fixture must cause real player damage before a case is accepted");

            // The case is located by accused and victim id, because the service created it and the
            // test never received its id.
            LegalCase legalCase = data.legalCases().values().stream()
                    .filter(value -> value.accusedId().equals(attacker.getUUID()) && value.victimId().equals(victimId))
                    .findFirst().orElse(null);
            h.assertTrue(legalCase != null && legalCase.offense() == LegalCase.Offense.ASSAULT
                            && legalCase.witnessId().equals(witnessId)
                            && legalCase.restitutionAmount() == 0
                            && legalCase.status() == LegalCase.Status.REPORTED,
                    "A real player assault with direct sight must create one evidence-bound, unpaid accusation");
            // A direct report for the same pair while the first case is unresolved must return
            // null, so repeated hits stay one case.
            h.assertTrue(JusticeService.reportWitnessedAssault(level, attacker, victim, data) == null,
                    "An unresolved witnessed assault must collapse repeated hit reports into one legal case");

            CompoundTag checkpoint = data.save(new CompoundTag(), level.registryAccess());
            CalbeRoSavedData reloaded = CalbeRoSavedData.load(checkpoint, level.registryAccess());
            LegalCase reloadedCase = reloaded.legalCases().get(legalCase.id());
            h.assertTrue(reloadedCase != null && reloadedCase.witnessId().equals(witnessId)
                            && reloadedCase.status() == LegalCase.Status.REPORTED,
                    "Witness identity and the pending accusation must survive save/reload");
            data.legalCases().remove(legalCase.id());
            data.citizens().remove(victimId);
            data.citizens().remove(witnessId);
            data.settlements().remove(settlementId);
            data.changed();
            victim.discard();
            witness.discard();
            h.succeed();
        } finally {
            setJusticeGateForTest(original);
        }
    }

    /**
     * Declares a war that needs supplies from a real chest warehouse. Mobilization must fail
     * without consuming anything while the chest is empty, and once it is stocked it must take
     * exactly the required bread and arrows through a two-step commit. Peace must persist, and a
     * reload during a pending commit must suspend the campaign without consuming supplies again.
     */
    @GameTest(template = "empty")
    public static void phase5WarConsumesRealLogisticsAndPeacePersists(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        long now = level.getGameTime();
        CalbeRoSavedData data = new CalbeRoSavedData();
        UUID firstCityId = UUID.randomUUID(), secondCityId = UUID.randomUUID();
        UUID firstRealmId = UUID.randomUUID(), secondRealmId = UUID.randomUUID();
        SettlementData first = new SettlementData(firstCityId, "Nordstadt",
                level.dimension().location().toString(), h.absolutePos(new BlockPos(2, 1, 2)), now);
        SettlementData second = new SettlementData(secondCityId, "Suedstadt", first.dimension(),
                h.absolutePos(new BlockPos(14, 1, 14)), now);
        first.setRealmId(firstRealmId); second.setRealmId(secondRealmId);
        data.putSettlement(first); data.putSettlement(second);
        data.putRealm(new RealmData(firstRealmId, "Nordreich", firstCityId, now));
        data.putRealm(new RealmData(secondRealmId, "Suedreich", secondCityId, now));

        BlockPos chestPos = h.absolutePos(new BlockPos(6, 1, 6));
        level.setBlockAndUpdate(chestPos, Blocks.CHEST.defaultBlockState());
        PropertyData warehouse = new PropertyData(UUID.randomUUID(), firstCityId, PropertyData.Type.WAREHOUSE,
                first.dimension(), chestPos, now);
        data.putProperty(warehouse);
        // loadedContainer resolves the warehouse property to the chest's live Container. Later
        // stock changes go through this reference and are visible to the service.
        Container supply = StorageService.loadedContainer(level.getServer(), warehouse);
        h.assertTrue(supply != null, "War logistics require a loaded physical warehouse");
        // The campaign is declared with 8 and 6 as its amounts. After 20 bread and 20 arrows are
        // stocked, the commit must leave 12 bread and 14 arrows, which means 8 bread and 6 arrows
        // consumed.
        WarCampaign campaign = WarService.declareWar(firstRealmId, secondRealmId, firstCityId, secondCityId,
                warehouse.id(), 8, 6, now, data, true);
        h.assertTrue(campaign != null, "The validated realms must create a mobilizing campaign");
        // With the chest empty, mobilization returns false, and the bread count of 0 shows nothing
        // was consumed.
        h.assertTrue(!WarService.requestMobilization(level.getServer(), campaign.id(), data, true),
                "A campaign without food and ammunition must not activate");
        h.assertValueEqual(countItems(supply, Items.BREAD), 0, "A failed supply check must not consume partial food");
        supply.setItem(0, new ItemStack(Items.BREAD, 20));
        supply.setItem(1, new ItemStack(Items.ARROW, 20));
        // setChanged marks the chest's block entity dirty after the direct slot writes.
        supply.setChanged();
        // A successful request only reserves supplies and sets SUPPLY_COMMIT_PENDING. The
        // consumption happens in the processPendingNow call that follows.
        h.assertTrue(WarService.requestMobilization(level.getServer(), campaign.id(), data, true),
                "Sufficient real supplies must arm a two-phase logistics commit");
        h.assertValueEqual(campaign.status(), WarCampaign.Status.SUPPLY_COMMIT_PENDING,
                "Supply reservation must be durable before consumption");
        WarService.processPendingNow(level.getServer(), data, now + 1L);
        h.assertValueEqual(campaign.status(), WarCampaign.Status.ACTIVE, "Only a completed physical supply commit may activate war");
        h.assertValueEqual(countItems(supply, Items.BREAD), 12, "War activation must consume exactly the required real bread");
        h.assertValueEqual(countItems(supply, Items.ARROW), 14, "War activation must consume exactly the required real arrows");
        h.assertTrue(WarService.signPeace(campaign.id(), now + 2L, data, true), "An active campaign must accept a durable peace event");

        // Peace is checked on the decoded copy: the campaign must read PEACE, and the single
        // treaty must read PEACE as well.
        CompoundTag peaceCheckpoint = data.save(new CompoundTag(), level.registryAccess());
        CalbeRoSavedData peaceReload = CalbeRoSavedData.load(peaceCheckpoint, level.registryAccess());
        h.assertValueEqual(peaceReload.warCampaigns().get(campaign.id()).status(), WarCampaign.Status.PEACE,
                "Peace must remain in force after save/reload");
        DiplomaticTreaty treaty = peaceReload.diplomaticTreaties().values().stream().findFirst().orElse(null);
        h.assertTrue(treaty != null && treaty.status() == DiplomaticTreaty.Status.PEACE,
                "The bilateral treaty must persist the peace state");

        // The second campaign is declared on the original data with 2 and 2, and is only brought
        // to the pre-commit state before the checkpoint is saved.
        WarCampaign interrupted = WarService.declareWar(firstRealmId, secondRealmId, firstCityId, secondCityId,
                warehouse.id(), 2, 2, now + 3L, data, true);
        h.assertTrue(interrupted != null && WarService.requestMobilization(level.getServer(), interrupted.id(), data, true),
                "The interrupted logistics fixture must reach pre-commit state");
        // The chest is the same physical block for both data copies, so the bread count read here
        // is the reference for checking that recovery consumed nothing.
        int breadBeforeRecovery = countItems(supply, Items.BREAD);
        CompoundTag supplyCheckpoint = data.save(new CompoundTag(), level.registryAccess());
        WarService.resetRuntimeCommitGuardsForTests();
        CalbeRoSavedData recovered = CalbeRoSavedData.load(supplyCheckpoint, level.registryAccess());
        WarService.processPendingNow(level.getServer(), recovered, now + 4L);
        h.assertValueEqual(recovered.warCampaigns().get(interrupted.id()).status(), WarCampaign.Status.SUSPENDED,
                "A restart during an uncertain logistics commit must suspend instead of consuming twice");
        h.assertValueEqual(countItems(supply, Items.BREAD), breadBeforeRecovery,
                "Conservative recovery must not consume real supplies again");
        h.succeed();
    }

    /**
     * Founds a tradition on a recorded founding event and rejects one on an unknown event id. It
     * dedicates a monument on a real block, checks that dynasty succession admits only a verified
     * child, and checks that a chronicle entry is created once per source event. After save and
     * load, removing the monument block must mark it BLOCKED.
     */
    @GameTest(template = "empty")
    public static void phase5CultureUsesRealHistoryBuildingsAndLineage(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        long now = level.getGameTime();
        CalbeRoSavedData data = new CalbeRoSavedData();
        UUID settlementId = UUID.randomUUID(), realmId = UUID.randomUUID();
        SettlementData settlement = new SettlementData(settlementId, "Chronikstadt",
                level.dimension().location().toString(), h.absolutePos(new BlockPos(2, 1, 2)), now);
        settlement.setRealmId(realmId);
        data.putSettlement(settlement);
        data.putRealm(new RealmData(realmId, "Chronikreich", settlementId, now));
        HistoricalEvent source = HistoricalEvent.of(now, HistoricalEvent.Type.SETTLEMENT_FOUNDED, settlementId,
                "The recorded founding used as the cultural source.");
        data.addEvent(source);
        // The tradition refers to the event by source.id(), so the later rejection with a random
        // id shows the event must exist in the data's history.
        CulturalTradition tradition = CultureService.foundTradition(realmId, settlementId, source.id(),
                "Tag der Gruendung", now + 1L, data, true);
        h.assertTrue(tradition != null, "A tradition must be anchored to an existing historical event");
        h.assertTrue(CultureService.foundTradition(realmId, settlementId, UUID.randomUUID(),
                "Erfundene Feier", now + 1L, data, true) == null,
                "Culture must reject a source event that never occurred");

        BlockPos anchorPos = h.absolutePos(new BlockPos(8, 1, 8));
        // The anchor must be a non-air block; it is removed near the end of this test to check
        // the blocked state.
        level.setBlockAndUpdate(anchorPos, Blocks.CHISELED_STONE_BRICKS.defaultBlockState());
        PropertyData anchor = new PropertyData(UUID.randomUUID(), settlementId, PropertyData.Type.CIVIC_BUILDING,
                settlement.dimension(), anchorPos, now);
        anchor.setBuildingKind("MONUMENT");
        data.putProperty(anchor);
        MonumentRecord monument = CultureService.dedicateMonument(level.getServer(), settlementId, anchor.id(),
                tradition.id(), now + 2L, data, true);
        h.assertTrue(monument != null && monument.status() == MonumentRecord.Status.ACTIVE,
                "A monument must point to a real loaded non-air building anchor");

        UUID elderId = UUID.randomUUID(), heirId = UUID.randomUUID(), outsiderId = UUID.randomUUID();
        CitizenData elder = new CitizenData(elderId, settlementId, "Alte", "Linie");
        CitizenData heir = new CitizenData(heirId, settlementId, "Neue", "Linie");
        CitizenData outsider = new CitizenData(outsiderId, settlementId, "Fremde", "Linie");
        // Parentage is set in both directions, parent on the heir and child on the elder, before
        // the dynasty is founded. The outsider has neither link.
        heir.setParentOneId(elderId); elder.addChild(heirId);
        for (CitizenData citizen : List.of(elder, heir, outsider)) { settlement.addCitizen(citizen.citizenId()); data.putCitizen(citizen); }
        DynastyRecord dynasty = CultureService.foundDynasty(realmId, elderId, "Haus Linie", now + 3L, data, true);
        h.assertTrue(dynasty != null && CultureService.recordSuccession(dynasty.id(), heirId, now + 4L, data, true),
                "A verified child must be able to succeed within the dynasty");
        h.assertTrue(!CultureService.recordSuccession(dynasty.id(), outsiderId, now + 5L, data, true),
                "An unrelated citizen must not enter succession by invention");

        ChronicleEntry chronicle = CultureService.recordChronicle(realmId, settlementId, source.id(),
                "Gruendung von Chronikstadt", now + 6L, data, true);
        // A second recordChronicle for the same source event must return null, so each event is
        // indexed at most once.
        h.assertTrue(chronicle != null && CultureService.recordChronicle(realmId, settlementId, source.id(),
                "Duplicate", now + 7L, data, true) == null,
                "A chronicle must index a real event exactly once");
        CompoundTag encoded = data.save(new CompoundTag(), level.registryAccess());
        CalbeRoSavedData decoded = CalbeRoSavedData.load(encoded, level.registryAccess());
        h.assertValueEqual(decoded.dynasties().get(dynasty.id()).rulerId(), heirId,
                "Dynastic succession must survive save/reload");
        h.assertValueEqual(decoded.chronicleEntries().get(chronicle.id()).sourceEventId(), source.id(),
                "Chronicle-to-history linkage must survive save/reload");

        // The anchor block is removed before validation runs on the decoded copy at 600 ticks
        // later. The monument must still exist in that copy, now with status BLOCKED.
        level.setBlockAndUpdate(anchorPos, Blocks.AIR.defaultBlockState());
        CultureService.validateMonuments(level.getServer(), decoded, now + 600L);
        h.assertValueEqual(decoded.monuments().get(monument.id()).status(), MonumentRecord.Status.BLOCKED,
                "Removing the physical anchor must block, not delete or rebuild, the monument record");
        h.succeed();
    }

    /**
     * Stores 80 monuments and 80 outposts at unloaded far positions and checks that one validation
     * pass of each checks exactly 32. It also checks that the feature ticks delete no records, and
     * that a save stripped of its schema version and all phase 5 keys loads as schema 0 and saves
     * again as schema 5 within the size limit.
     */
    @GameTest(template = "empty")
    public static void phase5MigrationAndBudgetsRemainBounded(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        long now = level.getGameTime();
        CalbeRoSavedData data = new CalbeRoSavedData();
        UUID settlementId = UUID.randomUUID();
        SettlementData settlement = new SettlementData(settlementId, "Altbestand",
                level.dimension().location().toString(), h.absolutePos(new BlockPos(2, 1, 2)), now);
        data.putSettlement(settlement);
        for (int index = 0; index < 80; index++) {
            UUID propertyId = UUID.randomUUID();
            // Each monument and outpost uses index-shifted coordinates past 4,100,000 and
            // 4,200,000, so no record's position is loaded and every record needs its own check.
            data.putMonument(new MonumentRecord(UUID.randomUUID(), settlementId, propertyId, null,
                    level.dimension().location().toString(), new BlockPos(4_100_000 + index, 64, 4_100_000),
                    now));
            data.putDimensionOutpost(new DimensionOutpost(UUID.randomUUID(), UUID.randomUUID(), settlementId,
                    propertyId, level.dimension().location().toString(), new BlockPos(0, 64, 0),
                    Level.NETHER.location().toString(), new BlockPos(4_200_000 + index, 80, 4_200_000), now));
        }
        // Both validations run at 600 ticks later. 80 records against a result of 32 shows the
        // pass stops at its budget instead of checking all of them.
        int monumentChecks = CultureService.validateMonuments(level.getServer(), data, now + 600L);
        int outpostChecks = DimensionOutpostService.validateBudgeted(level.getServer(), data, now + 600L);
        h.assertValueEqual(monumentChecks, 32, "Monument validation must honor its hard per-pass budget");
        h.assertValueEqual(outpostChecks, 32, "Dimension outpost validation must honor its hard per-pass budget");

        int monumentsBeforeDisabledTicks = data.monuments().size();
        int outpostsBeforeDisabledTicks = data.dimensionOutposts().size();
        // The four ticks run with whatever gate state is active. The record counts afterwards must
        // match those taken before the ticks.
        CultureService.tick(level.getServer(), data);
        DimensionOutpostService.tick(level.getServer(), data);
        JusticeService.tick(level.getServer(), data);
        WarService.tick(level.getServer(), data);
        h.assertValueEqual(data.monuments().size(), monumentsBeforeDisabledTicks,
                "Feature ticks may never delete cultural save records");
        h.assertValueEqual(data.dimensionOutposts().size(), outpostsBeforeDisabledTicks,
                "Feature ticks may never delete outpost save records");

        CompoundTag legacy = data.save(new CompoundTag(), level.registryAccess());
        // Removing schema_version and the eight phase 5 collections makes the tag look like a save
        // written before those features existed.
        legacy.remove("schema_version");
        legacy.remove("dimension_outposts"); legacy.remove("legal_cases"); legacy.remove("reputation_records");
        legacy.remove("war_campaigns"); legacy.remove("cultural_traditions"); legacy.remove("monuments");
        legacy.remove("dynasties"); legacy.remove("chronicle_entries");
        CalbeRoSavedData migrated = CalbeRoSavedData.load(legacy, level.registryAccess());
        h.assertValueEqual(migrated.loadedSchemaVersion(), 0,
                "A pre-versioned save must be recognized as the legacy schema");
        h.assertTrue(migrated.settlements().containsKey(settlementId),
                "Additive Phase 5 migration must preserve the core settlement");
        CompoundTag upgraded = migrated.save(new CompoundTag(), level.registryAccess());
        // getInt yields the stored schema number of the newly written tag. The next save must
        // write 5 even though the data was loaded as schema 0.
        h.assertValueEqual(upgraded.getInt("schema_version"), 5,
                "The next save must upgrade legacy data to the current additive schema");
        h.assertTrue(upgraded.sizeInBytes() < 8_000_000L,
                "Bounded Phase 5 records must stay within the save-size budget");
        h.succeed();
    }

    /**
     * Drives ChronicleService.processPending with the culture gate off and on. Disabled passes
     * must index nothing and leave the saved state unchanged, and enabled passes must respect a
     * 64-event budget and resume where they stopped. Routine, meta and unowned events must be
     * skipped, reloads must not duplicate entries, manual entries must be respected, and events
     * held back while disabled must be picked up later.
     */
    @GameTest(template = "empty")
    public static void automaticChronicleGatesBudgetsReloadAndSourceIntegrity(GameTestHelper helper) {
        boolean original = CoreFeaturePolicy.LONG_TERM_CULTURE.get();
        try {
        CalbeRoSavedData data = new CalbeRoSavedData();
        UUID city = UUID.randomUUID();
        data.putSettlement(new SettlementData(city, "Archivtest", Level.OVERWORLD.location().toString(), BlockPos.ZERO, 0L));
        // 80 ELECTION_FINISHED events at times 0 to 79, all owned by the one settlement. The first
        // enabled pass must index 64 and the second the remaining 16.
        for (int index = 0; index < 80; index++) {
            data.addEvent(HistoricalEvent.of(index, HistoricalEvent.Type.ELECTION_FINISHED, city,
                    "Recorded election " + index));
        }
        setCultureGateForTest(false);
        // The frozen snapshot is taken after the gate is disabled. The comparison after the
        // disabled pass then shows that nothing changed, not even bookkeeping fields.
        CompoundTag frozen =
                data.save(new CompoundTag(), helper.getLevel().registryAccess());
        helper.assertValueEqual(
                ChronicleService.processPending(data, 100L), 0,
                "Disabled culture must not index");
        helper.assertValueEqual(data.save(new CompoundTag(), helper.getLevel().registryAccess()), frozen,
                "Disabled culture must preserve the complete persistent state");
        setCultureGateForTest(true);
        helper.assertValueEqual(
                ChronicleService.processPending(data, 101L), 64,
                "One pass must honor the 64-event budget");
        helper.assertValueEqual(
                ChronicleService.processPending(data, 102L), 16,
                "The next pass must resume without gaps");
        helper.assertValueEqual(data.history().size(), 80,
                "Automatic indexing must create no synthetic history events");
        // The assertion on the summary requires the entries map to yield the entry for event 0
        // first. The settlement has no realm, so realmId must stay null.
        ChronicleEntry first = data.chronicleEntries().values().iterator().next();
        helper.assertTrue(first.realmId() == null,
                "Historical realm ownership must not be guessed");
        helper.assertValueEqual(first.summary(), "Recorded election 0",
                "Summary must retain source facts");

        // Four events cover the skip cases: routine chatter, the chronicle's own recording event,
        // a settlement id with no record and a null settlement. The pass must index none of them.
        data.addEvent(HistoricalEvent.of(103L, HistoricalEvent.Type.SOCIAL_INTERACTION, city, "Routine chatter"));
        data.addEvent(HistoricalEvent.of(104L, HistoricalEvent.Type.CHRONICLE_RECORDED, city, "Index metadata"));
        data.addEvent(HistoricalEvent.of(105L, HistoricalEvent.Type.SETTLEMENT_FOUNDED, UUID.randomUUID(), "Unknown city"));
        data.addEvent(HistoricalEvent.of(106L, HistoricalEvent.Type.SETTLEMENT_FOUNDED, null, "No city"));
        helper.assertValueEqual(ChronicleService.processPending(data, 107L), 0,
                "Routine, meta and unowned events must be skipped");
        CompoundTag checkpoint =
                data.save(new CompoundTag(), helper.getLevel().registryAccess());
        CalbeRoSavedData reload =
                CalbeRoSavedData.load(checkpoint, helper.getLevel().registryAccess());
        // Three more passes on the reloaded copy must leave its encoding identical to the
        // checkpoint, so existing entries keep their ids and nothing is added twice.
        for (int pass = 0; pass < 3; pass++) {
            ChronicleService.processPending(reload, 110L + pass);
        }
        helper.assertValueEqual(reload.save(new CompoundTag(), helper.getLevel().registryAccess()),
                checkpoint, "Reload replay must preserve entry IDs and never duplicate chronicle records");

        HistoricalEvent manual = HistoricalEvent.of(120L, HistoricalEvent.Type.PEACE_SIGNED, city, "Real peace");
        reload.addEvent(manual);
        // This recordChronicle call has no trailing boolean and no realm. The following automatic
        // pass must return 0, because the manual entry already covers this event.
        helper.assertTrue(CultureService.recordChronicle(null, city,
                        manual.id(), "Authored peace", 121L, reload) != null,
                "A real manually indexed source must be accepted through the normal gate");
        helper.assertValueEqual(ChronicleService.processPending(reload, 122L), 0,
                "Automatic capture must honor manual entries");
        // A CITIZEN_DIED event added while the gate is off must be skipped, and must still be
        // indexed as exactly one entry once the gate is back on.
        setCultureGateForTest(false);
        reload.addEvent(HistoricalEvent.of(
                123L, HistoricalEvent.Type.CITIZEN_DIED, city, "Recorded death"));
        helper.assertValueEqual(ChronicleService.processPending(reload, 124L), 0,
                "Disabling must pause new capture");
        setCultureGateForTest(true);
        helper.assertValueEqual(ChronicleService.processPending(reload, 125L), 1,
                "Re-enabling must capture pending facts");
        helper.succeed();
        } finally {
            setCultureGateForTest(original);
        }
    }

    /**
     * Fills history with 25,000 events, adds one more and checks the total stays at 25,000, the
     * indexed founding event is kept and the newest event is still indexed. 4,100 discoveries then
     * fill the chronicle to its 4,096-entry cap, after which passes index nothing.
     */
    @GameTest(template = "empty")
    public static void automaticChronicleCapacityAndHistoryPruning(GameTestHelper helper) {
        boolean original = CoreFeaturePolicy.LONG_TERM_CULTURE.get();
        try {
        setCultureGateForTest(true);
        CalbeRoSavedData data = new CalbeRoSavedData();
        UUID city = UUID.randomUUID();
        data.putSettlement(new SettlementData(
                city, "Archivgrenze", Level.OVERWORLD.location().toString(),
                BlockPos.ZERO, 0L));
        HistoricalEvent source = HistoricalEvent.of(
                0L, HistoricalEvent.Type.SETTLEMENT_FOUNDED, city, "Founding");
        data.addEvent(source);
        ChronicleService.processPending(data, 1L);
        // One founding event plus 24,999 routine events puts history at exactly 25,000 before the
        // peace event is added.
        for (int index = 1; index < 25_000; index++) {
            data.addEvent(HistoricalEvent.of(index, HistoricalEvent.Type.SOCIAL_INTERACTION, city, "Routine"));
        }
        for (int pass = 0; pass < 400; pass++) {
            ChronicleService.processPending(data, pass + 2L);
        }
        HistoricalEvent next = HistoricalEvent.of(
                25_001L, HistoricalEvent.Type.PEACE_SIGNED, city, "Peace after pruning");
        data.addEvent(next);
        // After the peace event is added history still holds 25,000 events, so one older event was
        // dropped, and the following check shows it was not the indexed founding event.
        helper.assertValueEqual(data.history().size(), 25_000,
                "Ordinary history must retain its bound");
        helper.assertTrue(data.history().stream().anyMatch(event -> event.id().equals(source.id())),
                "Indexed sources must survive pruning");
        // The newest event is the one most exposed to an index shift from pruning earlier events.
        // Returning 1 shows it was still found and indexed.
        helper.assertValueEqual(ChronicleService.processPending(data, 25_002L), 1,
                "Prefix pruning must not skip the new final event");

        for (int index = 0; index < 4_100; index++) {
            data.addEvent(HistoricalEvent.of(
                    26_000L + index, HistoricalEvent.Type.TECHNOLOGY_DISCOVERED, city,
                    "Discovery " + index));
        }
        for (int pass = 0; pass < 70; pass++) {
            ChronicleService.processPending(data, 31_000L + pass);
        }
        // Founding and peace already take two entries, so the cap of 4,096 is reached after 4,094
        // of the 4,100 discoveries. The final pass returns 0 for the six that remain.
        helper.assertValueEqual(data.chronicleEntries().size(), 4_096,
                "Chronicle entries must stop at the hard cap");
        helper.assertValueEqual(ChronicleService.processPending(data, 32_000L), 0,
                "A full archive must stop safely");
        helper.succeed();
        } finally {
            setCultureGateForTest(original);
        }
    }

    /**
     * Relies only on normal server ticking: a founding event placed in the shared data must be
     * indexed within 40 ticks. Reading it back through the chronicle command must then leave the
     * saved data unchanged. The separate batch keeps it apart from tests in other batches that
     * share the same data.
     */
    @GameTest(template = "empty", timeoutTicks = 120, batch = "chronicle_runtime")
    public static void automaticChronicleRunsThroughProductionServerTicks(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        CalbeRoSavedData data = CalbeRoSavedData.get(level.getServer());
        boolean original = CoreFeaturePolicy.LONG_TERM_CULTURE.get();
        UUID city = UUID.randomUUID();
        data.putSettlement(new SettlementData(
                city, "Laufzeitchronik", level.dimension().location().toString(),
                helper.absolutePos(new BlockPos(2, 1, 2)), level.getGameTime()));
        HistoricalEvent source = HistoricalEvent.of(
                level.getGameTime(), HistoricalEvent.Type.SETTLEMENT_FOUNDED, city,
                "Real server tick chronicle fixture");
        data.addEvent(source);
        setCultureGateForTest(true);
        // The checks run 40 ticks after scheduling, within the 120-tick timeout, and the gate is
        // restored in the callback's finally because the test ends there.
        helper.runAfterDelay(40L, () -> {
            try {
                helper.assertTrue(data.chronicleEntries().values().stream()
                                .anyMatch(entry -> entry.sourceEventId().equals(source.id())),
                        "A production server tick must capture a source without direct test calls to the service");
                CompoundTag frozen = data.save(new CompoundTag(), level.registryAccess());
                // The command argument is the settlement's UUID in string form, so the query
                // targets exactly this test's settlement.
                int result = level.getServer().getCommands().getDispatcher().execute(
                        "calbero phase5 chronicle " + city,
                        level.getServer().createCommandSourceStack());
                helper.assertTrue(result > 0,
                        "Explicit city chronicle query must succeed");
                helper.assertValueEqual(data.save(new CompoundTag(), level.registryAccess()), frozen,
                        "Reading the populated chronicle must be read-only");
                helper.succeed();
            } catch (CommandSyntaxException exception) {
                helper.fail("Chronicle command failed: " + exception);
            } finally {
                setCultureGateForTest(original);
            }
        });
    }

    /**
     * Writes the gate value and clears the value's cache right away, so code reading the gate
     * later in the same test sees the new setting.
     */
    private static void setCultureGateForTest(boolean enabled) {
        CoreFeaturePolicy.LONG_TERM_CULTURE.set(enabled);
        CoreFeaturePolicy.LONG_TERM_CULTURE.clearCache();
    }

    /**
     * Same pattern as the culture helper, applied to ADVANCED_JUSTICE, which gates runtime
     * accusations in the assault test.
     */
    private static void setJusticeGateForTest(boolean enabled) {
        CoreFeaturePolicy.ADVANCED_JUSTICE.set(enabled);
        CoreFeaturePolicy.ADVANCED_JUSTICE.clearCache();
    }

    /**
     * Spawns a LivingVillager at the centre of pos, tags it with citizenId before adding it to the
     * level, then snapshots it into the given record. The record thus points at a loaded entity,
     * and the entity is returned for moving and discarding.
     */
    private static LivingVillager addTestCitizen(
            ServerLevel level, GameTestHelper helper, CitizenData citizen,
            UUID citizenId, BlockPos pos, long gameTime) {
        LivingVillager entity = ModEntityTypes.CITIZEN.get().create(level);
        helper.assertTrue(entity != null, "Citizen creation failed");
        entity.moveTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, 0.0F, 0.0F);
        // The identity tag is set before addFreshEntity, so the entity already carries its citizen
        // id when it joins the level and server logic first sees it.
        SettlementService.assignCitizenIdentity(entity, citizenId);
        helper.assertTrue(level.addFreshEntity(entity), "Citizen must enter the test level");
        // The snapshot is taken after the entity joined the level, so it holds the entity's
        // position and the dimension string the services later compare against.
        citizen.updateEntitySnapshot(entity, level.dimension().location().toString(), gameTime);
        return entity;
    }

    /**
     * Lays a 4 by 3 stone brick floor at the anchor's height and adds two-high pillars at its four
     * corners, twenty blocks in all. Callers put their required items at offsets (1,1,1) and
     * (2,1,1), inside this frame.
     */
    private static void placeInstitutionShell(ServerLevel level, BlockPos anchor) {
        for (int x = 0; x < 4; x++) {
            for (int z = 0; z < 3; z++) {
                level.setBlockAndUpdate(anchor.offset(x, 0, z),
                        Blocks.STONE_BRICKS.defaultBlockState());
            }
        }
        for (int x : new int[] {0, 3}) {
            for (int z : new int[] {0, 2}) {
                level.setBlockAndUpdate(anchor.offset(x, 1, z),
                        Blocks.STONE_BRICKS.defaultBlockState());
                level.setBlockAndUpdate(anchor.offset(x, 2, z),
                        Blocks.STONE_BRICKS.defaultBlockState());
            }
        }
    }

    /**
     * Writes both halves of a bed with explicit FACING and PART values and returns the head
     * position, because household HOME anchors are compared against bed heads.
     */
    private static BlockPos placeBed(
            GameTestHelper helper, BlockPos relativeFoot, Direction facing) {
        ServerLevel level = helper.getLevel();
        BlockPos foot = helper.absolutePos(relativeFoot);
        BlockPos head = foot.relative(facing);
        // UPDATE_CLIENTS sends each block change to clients without neighbour updates, so each
        // half is written exactly as specified.
        level.setBlock(foot, Blocks.RED_BED.defaultBlockState()
                .setValue(BedBlock.FACING, facing)
                .setValue(BedBlock.PART, BedPart.FOOT), Block.UPDATE_CLIENTS);
        level.setBlock(head, Blocks.RED_BED.defaultBlockState()
                .setValue(BedBlock.FACING, facing)
                .setValue(BedBlock.PART, BedPart.HEAD), Block.UPDATE_CLIENTS);
        return head;
    }

    /**
     * Sums the stack sizes of every slot holding the item, so two stacks of 2 and 3 give 5. Empty
     * slots never match, and the result is 0 when the item is absent.
     */
    private static int countItems(Container container, Item item) {
        int count = 0;
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            ItemStack stack = container.getItem(slot);
            if (stack.is(item)) {
                count += stack.getCount();
            }
        }
        return count;
    }

    /**
     * Builds 21 tickets, one per factory method, sharing the given position, ids and time. The
     * round-trip test requires their types to cover every ActionTicket.Type, so each new type
     * needs its factory call added here.
     */
    private static List<ActionTicket> allActionTickets(
            BlockPos pos, UUID citizenId, UUID settlementId,
            UUID linkedId, long gameTime) {
        // A second position one block east and one south serves as the other endpoint for the haul
        // and business-tax tickets, which take two positions.
        BlockPos other = pos.offset(1, 0, 1);
        List<ActionTicket> tickets = new ArrayList<>();
        tickets.add(ActionTicket.moveTo(pos, gameTime, "test"));
        tickets.add(ActionTicket.socialize(citizenId, gameTime));
        tickets.add(ActionTicket.attendElection(pos, gameTime));
        tickets.add(ActionTicket.haulItem(pos, other, "minecraft:stone", 2, gameTime, "test"));
        tickets.add(ActionTicket.depositToStorage(pos, "minecraft:stone", 2, gameTime));
        tickets.add(ActionTicket.withdrawFromStorage(pos, "minecraft:stone", 2, gameTime, "test"));
        tickets.add(ActionTicket.processAtStation(
                pos, "minecraft:iron_ore", 1, "minecraft:iron_ingot", 1, gameTime, "test"));
        tickets.add(ActionTicket.craftRecipe(pos, "CRAFTING", "minecraft:stick", Map.of("minecraft:oak_planks", 2), "minecraft:stick", 4, 40, gameTime, "test"));
        tickets.add(ActionTicket.studyRecipe(pos, "CRAFTING", "minecraft:stick", 40, gameTime));
        tickets.add(ActionTicket.gatherBlock(pos, "minecraft:stone", "minecraft:cobblestone", 1, null, 10, gameTime, "test"));
        tickets.add(ActionTicket.planDevelopment(pos, 80, gameTime, "test"));
        tickets.add(ActionTicket.patrol(pos, 40, gameTime, "test"));
        tickets.add(ActionTicket.claimWage(pos, linkedId, 1, gameTime));
        tickets.add(ActionTicket.payTax(pos, settlementId, 1, gameTime));
        tickets.add(ActionTicket.buyGoods(pos, linkedId, "minecraft:bread", 1, 1, gameTime, "test"));
        tickets.add(ActionTicket.consumeGood("minecraft:bread", 1, 10, gameTime, "test"));
        tickets.add(ActionTicket.payRent(pos, linkedId, settlementId, 1, gameTime));
        tickets.add(ActionTicket.remitBusinessTax(pos, other, linkedId, settlementId, 1, gameTime));
        tickets.add(ActionTicket.research(pos, linkedId, 80, gameTime));
        tickets.add(ActionTicket.realmCouncil(pos, linkedId, 100, gameTime));
        tickets.add(ActionTicket.buildBlock(pos, "minecraft:stone", "minecraft:stone", gameTime, "test", linkedId, 4));
        return tickets;
    }

    /**
     * Calls every service's tick once, in a fixed order, on the given data. This test runs no
     * assertions here, so only an exception can fail it, and the order decides which services see
     * the others' changes within the same pass.
     */
    private static void tickAllSubsystems(MinecraftServer server, CalbeRoSavedData data) {
        CitizenPersistenceService.tick(server, data);
        CalbeRoRuntime.tick(server, data);
        SocialService.tick(server, data);
        PropertyService.tick(server, data);
        BuiltEnvironmentService.tick(server, data);
        InstitutionService.tick(server, data);
        JusticeService.tick(server, data);
        InformationService.tick(server, data);
        LogisticsService.tick(server, data);
        ProductionService.tick(server, data);
        ProcurementService.tick(server, data);
        ConstructionService.tick(server, data);
        TradeService.tick(server, data);
        DevelopmentService.tick(server, data);
        CognitionService.tick(server, data);
        EducationService.tick(server, data);
        PostalService.tick(server, data);
        EmergencyService.tick(server, data);
        HouseholdService.tick(server, data);
        FamilyService.tick(server, data);
        EnterpriseService.tick(server, data);
        LaborService.tick(server, data);
        FiscalService.tick(server, data);
        ConsumerService.tick(server, data);
        CommerceService.tick(server, data);
        ResearchService.tick(server, data);
        PoliticalFactionService.tick(server, data);
        RealmAdministrationService.tick(server, data);
        // TerritoryService.tick takes the data and an explicit game time instead of the server, so
        // the overworld's clock is passed in.
        TerritoryService.tick(data, server.overworld().getGameTime());
        DimensionOutpostService.tick(server, data);
        WarService.tick(server, data);
        CultureService.tick(server, data);
        MigrationService.tick(server, data);
        InfrastructureService.tick(server, data);
        DefenseService.tick(server, data);
        ExpansionService.tick(server, data);
        PoliticsService.tick(server, data);
        EconomyService.tick(server, data);
        MunicipalService.tick(server, data);
        IdleActivityService.tick(server, data);
    }

}
