package dev.calbero.test;
import dev.calbero.entity.LivingVillager;
import dev.calbero.service.DimensionOutpostService;
import dev.calbero.service.DiplomacyService;
import dev.calbero.service.ExpansionService;
import dev.calbero.service.InstitutionService;
import dev.calbero.service.JusticeService;
import dev.calbero.service.MigrationService;
import dev.calbero.service.ReputationService;
import dev.calbero.service.TerritoryService;
import dev.calbero.world.CitizenData;
import dev.calbero.world.DimensionOutpost;
import dev.calbero.world.DiplomaticTreaty;
import dev.calbero.world.ElectionData;
import dev.calbero.world.ExpansionMission;
import dev.calbero.world.InstitutionData;
import dev.calbero.world.LegalCase;
import dev.calbero.world.CalbeRoSavedData;
import dev.calbero.world.PoliticalFaction;
import dev.calbero.world.PropertyData;
import dev.calbero.world.RealmData;
import dev.calbero.world.SettlementData;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Tests are registered under the calbero namespace. With the prefix disabled, the template
 * name "empty" is used as written, without the class name.
 */
@GameTestHolder("calbero")
@PrefixGameTestTemplate(false)
public final class CalbeRoGameTests {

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
        // Founding is tested from the MOVING_SETTLERS stage, with the settlers already at the
        // target.
        mission.setStatus(ExpansionMission.Status.MOVING_SETTLERS);
        data.putExpansionMission(mission);

        // Two settlers, each registered in the parent, the saved data and the mission. Each is
        // spawned at the target, shifted one block along x so they do not share a block.
        for (int i = 0; i < 2; i++) {
            UUID id = UUID.randomUUID();
            CitizenData citizen = new CitizenData(id, parentId, "Gruender", Integer.toString(i));
            parent.addCitizen(id);
            data.putCitizen(citizen);
            mission.addSettler(id);
            addTestCitizen(level, helper, citizen, id, target.offset(i, 0, 0), now);
        }

        ExpansionService.completeFoundingNow(level, parent, realm, mission, data, now);

        helper.assertValueEqual(mission.status(), ExpansionMission.Status.FOUNDED,
                "Two physically arrived settlers must found the city");
        SettlementData founded = data.settlements().get(mission.foundedSettlementId());
        helper.assertTrue(founded != null && founded.citizens().size() == 2,
                "The founded city must own both stable citizen IDs");
        helper.assertTrue(TerritoryService.activeClaim(founded.id(), data) != null,
                "Founding must commit a conflict-free territorial claim before ownership moves");
        // Citizen ownership must move out of the parent, not be copied into the new city.
        helper.assertTrue(parent.citizens().isEmpty(),
                "Founders may no longer remain owned by the parent city");
        helper.succeed();
    }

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

        // The election runs from now to now + 1200 ticks. One vote is cast before it is attached
        // to the settlement and saved.
        ElectionData election = new ElectionData(now, now + 1200L, List.of(candidate));
        election.vote(voter, candidate);
        settlementA.setElection(election);
        PoliticalFaction faction = new PoliticalFaction(UUID.randomUUID(), cityA, "Brueckenbund", now);
        faction.addMember(candidate);
        faction.setLeaderId(candidate);
        data.putPoliticalFaction(faction);

        DiplomaticTreaty treaty = DiplomacyService.recordEvent(realmA, realmB,
                DiplomaticTreaty.EventKind.COUNCIL_AGREEMENT, cityA, candidate, now, data);
        // One COUNCIL_AGREEMENT event must yield exactly one counted event and a relation score of
        // 20. After reload the status must be TRADE_PACT.
        helper.assertTrue(treaty != null && treaty.eventCount() == 1 && treaty.relationScore() == 20,
                "Diplomacy must change only through one recorded event");

        // Round-trips through NBT into a fresh instance. Every later assertion reads the loaded
        // copy, not the objects built above.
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
        helper.assertValueEqual(loadedTreaty.lastEventId(), treaty.lastEventId(),
                "The last processed diplomatic event ID must prevent replay ambiguity");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void phase4MultipleSettlementBudgetsRemainBounded(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        long now = level.getGameTime();
        CalbeRoSavedData data = new CalbeRoSavedData();
        // The timer starts before the 128 settlements are built, so the 1500 ms limit covers setup
        // as well as reconcile.
        long started = System.nanoTime();
        for (int i = 0; i < 128; i++) {
            UUID settlementId = UUID.randomUUID();
            UUID realmId = UUID.randomUUID();
            // Centres are 300 blocks apart along x, far out on z, from x 0 to 38,100. Exactly 128
            // claims are expected, one for each settlement.
            BlockPos center = new BlockPos(i * 300, 64, 2_000_000);
            SettlementData settlement = new SettlementData(settlementId, "Budgetstadt " + i,
                    level.dimension().location().toString(), center, now);
            settlement.setRealmId(realmId);
            data.putSettlement(settlement);
            data.putRealm(new RealmData(realmId, "Budgetreich " + i, settlementId, now));
        }

        dev.calbero.service.TerritoryService.reconcile(data, now);
        // Nanoseconds divided by 1,000,000 gives whole milliseconds, rounded down.
        long elapsed = (System.nanoTime() - started) / 1_000_000L;
        helper.assertValueEqual(data.territoryClaims().size(), 128,
                "Separated settlements must receive exactly one non-conflicting claim each");
        helper.assertTrue(elapsed < 1500L,
                "Multi-settlement ownership reconciliation must remain bounded, took " + elapsed + " ms");
        // Pins the journey budget at exactly 32 advances per tick, so changing that constant fails
        // this test.
        helper.assertValueEqual(MigrationService.maxAdvancesPerTick(), 32,
                "Journey processing must retain a hard per-tick budget");
        net.minecraft.nbt.CompoundTag serialized = data.save(new net.minecraft.nbt.CompoundTag(),
                level.registryAccess());
        // Upper bound for the serialized NBT of all 128 settlements, realms and claims together.
        helper.assertTrue(serialized.sizeInBytes() < 8_000_000L,
                "Multi-settlement persistent state must remain bounded");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void phase5DimensionOutpostRequiresLoadedPhysicalGateways(GameTestHelper helper) {
        ServerLevel origin = helper.getLevel();
        net.minecraft.server.MinecraftServer server = origin.getServer();
        // getLevel returns null when the Nether is not available. The assertion fails the test
        // with a message before nether is dereferenced.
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
        // Loads the chunk holding the remote portal before the blocks are placed, so the outpost
        // sees a loaded gateway in the Nether.
        nether.getChunkAt(remotePortal);
        // Flag 2 sends the change to clients without neighbour updates. Each portal is a lone
        // block with no frame around it.
        origin.setBlock(originPortal, Blocks.NETHER_PORTAL.defaultBlockState(), 2);
        nether.setBlock(remotePortal, Blocks.NETHER_PORTAL.defaultBlockState(), 2);
        // The facility anchor is two blocks along x from the remote portal and is backed by a real
        // block.
        BlockPos remoteFacilityAnchor = remotePortal.offset(2, 0, 0);
        nether.setBlock(remoteFacilityAnchor, Blocks.NETHER_BRICKS.defaultBlockState(), 2);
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

        // Chosen far from anything the test loads, and asserted unloaded before use, so it is the
        // contrast to the explicitly loaded chunk at remotePortal.
        BlockPos unloadedPortal = new BlockPos(3_900_000, 80, 3_900_000);
        helper.assertTrue(!nether.hasChunkAt(unloadedPortal), "The remote target must begin unloaded");
        PropertyData unloadedFacility = new PropertyData(UUID.randomUUID(), settlementId,
                PropertyData.Type.MILITARY_FACILITY, nether.dimension().location().toString(),
                unloadedPortal.offset(2, 0, 0), now);
        data.putProperty(unloadedFacility);
        DimensionOutpost rejected = DimensionOutpostService.establish(server, realmId, settlementId,
                unloadedFacility.id(), origin.dimension().location().toString(), originPortal,
                nether.dimension().location().toString(), unloadedPortal, data, true);
        // The chunk must still be unloaded after the call. This proves rejection happened without
        // establish loading the target.
        helper.assertTrue(rejected == null && !nether.hasChunkAt(unloadedPortal),
                "Outpost validation must reject, not force-load, an unloaded target");

        net.minecraft.nbt.CompoundTag saved = data.save(new net.minecraft.nbt.CompoundTag(), origin.registryAccess());
        CalbeRoSavedData reloaded = CalbeRoSavedData.load(saved, origin.registryAccess());
        // Looked up by the original outpost's ID, which must survive save and reload unchanged.
        DimensionOutpost restored = reloaded.dimensionOutposts().get(outpost.id());
        helper.assertValueEqual(restored.status(), DimensionOutpost.Status.ACTIVE,
                "Outpost reachability state must survive save/reload");
        helper.succeed();
    }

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
        // setBlockAndUpdate gives the chest its block entity. The instanceof check fails with a
        // message rather than a ClassCastException on the cast below.
        level.setBlockAndUpdate(lectern, Blocks.LECTERN.defaultBlockState());
        level.setBlockAndUpdate(chest, Blocks.CHEST.defaultBlockState());
        helper.assertTrue(level.getBlockEntity(chest) instanceof Container,
                "The court evidence chest must expose a real inventory");
        Container courtEvidence = (Container) level.getBlockEntity(chest);
        courtEvidence.setItem(0, new ItemStack(Items.WRITABLE_BOOK));

        PropertyData courtProperty = new PropertyData(UUID.randomUUID(), settlementId,
                PropertyData.Type.CIVIC_BUILDING, settlement.dimension(), anchor, now);
        courtProperty.setBuildingKind("COURTHOUSE");
        data.putProperty(courtProperty);
        // Reconcile runs before the lookup so the COURTHOUSE property can become an active court
        // institution.
        InstitutionService.reconcileNow(level.getServer(), data, now);
        helper.assertTrue(InstitutionService.findActive(settlementId, InstitutionData.Type.COURT, data) != null,
                "Verdicts require an active physically validated court");

        UUID accused = UUID.randomUUID();
        UUID victim = UUID.randomUUID();
        UUID witness = UUID.randomUUID();
        CitizenData accusedData = new CitizenData(accused, settlementId, "Angeklagt", "Real");
        CitizenData victimData = new CitizenData(victim, settlementId, "Opfer", "Real");
        CitizenData witnessData = new CitizenData(witness, settlementId, "Zeuge", "Real");
        // All three parties must belong to the settlement and be stored before a case can name
        // them.
        for (CitizenData citizen : List.of(accusedData, victimData, witnessData)) {
            settlement.addCitizen(citizen.citizenId());
            data.putCitizen(citizen);
        }
        LivingVillager accusedEntity = addTestCitizen(level, helper, accusedData, accused,
                anchor.offset(0, 1, 4), now);
        LivingVillager victimEntity = addTestCitizen(level, helper, victimData, victim,
                anchor.offset(1, 1, 4), now);
        addTestCitizen(level, helper, witnessData, witness, anchor.offset(2, 1, 4), now);
        // Accused starts with 10 emeralds and victim with 3, 13 in total. With the ordered amount
        // of 5 the expected end state is 5 and 8, with the total still 13.
        accusedEntity.getInventory().addItem(new ItemStack(Items.EMERALD, 10));
        victimEntity.getInventory().addItem(new ItemStack(Items.EMERALD, 3));

        int casesBeforeUnobservedCrime = data.legalCases().size();
        // The observed flag is false here, so no case may be created. The case count taken just
        // before confirms the stored record did not grow.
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
        // Replays the verdict's own event ID with a -50 penalty. The score must stay the same, so
        // reputation is keyed by event ID and not by call count.
        ReputationService.record(settlementId, accused, legalCase.verdictEventId(), -50, now, data);
        helper.assertValueEqual(ReputationService.score(settlementId, accused, data), reputationAfterVerdict,
                "Replaying a reputation event ID must not apply its penalty twice");

        int beforeAccused = countItems(accusedEntity.getInventory(), Items.EMERALD);
        int beforeVictim = countItems(victimEntity.getInventory(), Items.EMERALD);
        int totalBefore = beforeAccused + beforeVictim;
        // Restitution takes two passes on later ticks. The first (now + 1) only records
        // RESTITUTION_COMMIT_PENDING, and the second (now + 2) moves the emeralds.
        JusticeService.processPendingNow(level.getServer(), data, now + 1);
        helper.assertValueEqual(legalCase.status(), LegalCase.Status.RESTITUTION_COMMIT_PENDING,
                "Restitution must persist a pre-commit state before touching inventories");
        JusticeService.processPendingNow(level.getServer(), data, now + 2);
        int accusedAfter = countItems(accusedEntity.getInventory(), Items.EMERALD);
        int victimAfter = countItems(victimEntity.getInventory(), Items.EMERALD);
        helper.assertValueEqual(accusedAfter + victimAfter, totalBefore,
                "Restitution must conserve the exact total number of emeralds");
        helper.assertValueEqual(accusedAfter, 5,
                "The accused must physically pay the court-ordered amount");
        helper.assertValueEqual(victimAfter, 8,
                "The victim must physically receive the court-ordered amount");

        // A second case of amount 1 at now + 3, used only to interrupt restitution partway
        // through.
        LegalCase interruptedCase = JusticeService.reportCrime(settlementId, accused, victim, witness,
                LegalCase.Offense.THEFT, true, 1, now + 3, data, true);
        helper.assertTrue(interruptedCase != null
                        && JusticeService.judge(level.getServer(), interruptedCase.id(), data, true),
                "The interrupted restitution fixture must reach verdict state");
        // A single pass leaves this case at the pre-commit step (the same as the pass at now + 1
        // above). The checkpoint is saved at exactly that point.
        JusticeService.processPendingNow(level.getServer(), data, now + 4);
        net.minecraft.nbt.CompoundTag uncertainCheckpoint = data.save(new net.minecraft.nbt.CompoundTag(),
                level.registryAccess());
        // Clears the in-memory commit guards to simulate a server restart, so the reloaded data
        // below is the only record of the half-finished restitution.
        JusticeService.resetRuntimeCommitGuardsForTests();
        CalbeRoSavedData reloaded = CalbeRoSavedData.load(uncertainCheckpoint, level.registryAccess());
        // After the restart the case is still in its pre-commit state, and nothing shows whether
        // the items moved. The expected outcome is RESTITUTION_REVIEW_REQUIRED, not a second
        // transfer.
        JusticeService.processPendingNow(level.getServer(), reloaded, now + 5);
        helper.assertValueEqual(reloaded.legalCases().get(interruptedCase.id()).status(),
                LegalCase.Status.RESTITUTION_REVIEW_REQUIRED,
                "A restart during an uncertain physical commit must stop for review instead of paying twice");
        helper.succeed();
    }

}
