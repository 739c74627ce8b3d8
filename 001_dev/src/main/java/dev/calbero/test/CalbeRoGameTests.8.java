package dev.calbero.test;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.calbero.config.CoreFeaturePolicy;
import dev.calbero.entity.LivingVillager;
import dev.calbero.registry.ModEntityTypes;
import dev.calbero.runtime.CalbeRoRuntime;
import dev.calbero.service.BuiltEnvironmentService;
import dev.calbero.service.ChronicleService;
import dev.calbero.service.CitizenPersistenceService;
import dev.calbero.service.CognitionService;
import dev.calbero.service.CommerceService;
import dev.calbero.service.ConstructionService;
import dev.calbero.service.ConsumerService;
import dev.calbero.service.CultureService;
import dev.calbero.service.DefenseService;
import dev.calbero.service.DevelopmentService;
import dev.calbero.service.DimensionOutpostService;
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
import dev.calbero.service.PoliticalFactionService;
import dev.calbero.service.PoliticsService;
import dev.calbero.service.PostalService;
import dev.calbero.service.ProcurementService;
import dev.calbero.service.ProductionService;
import dev.calbero.service.PropertyService;
import dev.calbero.service.RealmAdministrationService;
import dev.calbero.service.ResearchService;
import dev.calbero.service.SettlementService;
import dev.calbero.service.SocialService;
import dev.calbero.service.TerritoryService;
import dev.calbero.service.TradeService;
import dev.calbero.service.WarService;
import dev.calbero.world.ActionTicket;
import dev.calbero.world.ChronicleEntry;
import dev.calbero.world.CitizenData;
import dev.calbero.world.HistoricalEvent;
import dev.calbero.world.CalbeRoSavedData;
import dev.calbero.world.SettlementData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("calbero")
@PrefixGameTestTemplate(false)
public final class CalbeRoGameTests {
    @GameTest(template = "empty")
    public static void automaticChronicleGatesBudgetsReloadAndSourceIntegrity(GameTestHelper helper) {
        // The feature gate is global state shared by all tests, so its prior value is restored in
        // the finally block even when an assertion throws.
        boolean original = CoreFeaturePolicy.LONG_TERM_CULTURE.get();
        try {
        CalbeRoSavedData data = new CalbeRoSavedData();
        UUID city = UUID.randomUUID();
        data.putSettlement(new SettlementData(city, "Archivtest", Level.OVERWORLD.location().toString(), BlockPos.ZERO, 0L));
        for (int index = 0; index < 80; index++) {
            data.addEvent(HistoricalEvent.of(index, HistoricalEvent.Type.ELECTION_FINISHED, city,
                    "Recorded election " + index));
        }
        setCultureGateForTest(false);
        CompoundTag frozen =
                data.save(new CompoundTag(), helper.getLevel().registryAccess());
        helper.assertValueEqual(
                ChronicleService.processPending(data, 100L), 0,
                "Disabled culture must not index");
        // Comparing whole saved tags proves that a disabled pass changed nothing at all, including
        // cursors and counters, not just the entry count.
        helper.assertValueEqual(data.save(new CompoundTag(), helper.getLevel().registryAccess()), frozen,
                "Disabled culture must preserve the complete persistent state");
        setCultureGateForTest(true);
        // With the gate back on, the 80 pending events drain as 64 on this pass and the remaining
        // 16 on the next, so 64 is the per-pass budget and the cursor must resume where it
        // stopped.
        helper.assertValueEqual(
                ChronicleService.processPending(data, 101L), 64,
                "One pass must honor the 64-event budget");
        helper.assertValueEqual(
                ChronicleService.processPending(data, 102L), 16,
                "The next pass must resume without gaps");
        helper.assertValueEqual(data.history().size(), 80,
                "Automatic indexing must create no synthetic history events");
        // The summary check on election 0 relies on chronicleEntries iterating in insertion order.
        ChronicleEntry first = data.chronicleEntries().values().iterator().next();
        helper.assertTrue(first.realmId() == null,
                "Historical realm ownership must not be guessed");
        helper.assertValueEqual(first.summary(), "Recorded election 0",
                "Summary must retain source facts");

        // Four events, each skipped for a different reason: a routine type, the chronicle's own
        // metadata type, an id with no registered settlement, and a null settlement. Together they
        // must yield zero entries.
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
        for (int pass = 0; pass < 3; pass++) {
            ChronicleService.processPending(reload, 110L + pass);
        }
        // Three passes after a reload must save to exactly the checkpoint tag. Any re-indexed
        // event, new entry id or moved cursor would make the tags differ.
        helper.assertValueEqual(reload.save(new CompoundTag(), helper.getLevel().registryAccess()),
                checkpoint, "Reload replay must preserve entry IDs and never duplicate chronicle records");

        HistoricalEvent manual = HistoricalEvent.of(120L, HistoricalEvent.Type.PEACE_SIGNED, city, "Real peace");
        reload.addEvent(manual);
        helper.assertTrue(CultureService.recordChronicle(null, city,
                        manual.id(), "Authored peace", 121L, reload) != null,
                "A real manually indexed source must be accepted through the normal gate");
        // The manual entry already covers the peace event, so automatic capture must count it as
        // done and add nothing.
        helper.assertValueEqual(ChronicleService.processPending(reload, 122L), 0,
                "Automatic capture must honor manual entries");
        // Events added while the gate is off stay pending rather than being passed over.
        // Re-enabling must then capture exactly that one.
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
        // The founding event is indexed before the routine flood. History then holds 1 + 24,999 =
        // 25,000 events, and the next add goes over the bound.
        for (int index = 1; index < 25_000; index++) {
            data.addEvent(HistoricalEvent.of(index, HistoricalEvent.Type.SOCIAL_INTERACTION, city, "Routine"));
        }
        // 400 passes at up to 64 events each cover 25,600 events, enough to move the cursor past
        // all 24,999 routine events.
        for (int pass = 0; pass < 400; pass++) {
            ChronicleService.processPending(data, pass + 2L);
        }
        HistoricalEvent next = HistoricalEvent.of(
                25_001L, HistoricalEvent.Type.PEACE_SIGNED, city, "Peace after pruning");
        data.addEvent(next);
        // After the peace event, 25,001 events were added, so one was pruned to keep the bound.
        // The indexed founding event must not be the one dropped.
        helper.assertValueEqual(data.history().size(), 25_000,
                "Ordinary history must retain its bound");
        helper.assertTrue(data.history().stream().anyMatch(event -> event.id().equals(source.id())),
                "Indexed sources must survive pruning");
        helper.assertValueEqual(ChronicleService.processPending(data, 25_002L), 1,
                "Prefix pruning must not skip the new final event");

        // 4,100 discoveries plus the two entries already recorded come to 4,102, which is more
        // than the 4,096 cap. 70 passes at 64 each cover up to 4,480 events.
        for (int index = 0; index < 4_100; index++) {
            data.addEvent(HistoricalEvent.of(
                    26_000L + index, HistoricalEvent.Type.TECHNOLOGY_DISCOVERED, city,
                    "Discovery " + index));
        }
        for (int pass = 0; pass < 70; pass++) {
            ChronicleService.processPending(data, 31_000L + pass);
        }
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
     * A separate batch keeps this test, which flips the shared gate and uses the server's own
     * saved data, from running together with the other chronicle tests. The 120-tick timeout
     * leaves room for the 40-tick delay.
     */
    @GameTest(template = "empty", timeoutTicks = 120, batch = "chronicle_runtime")
    public static void automaticChronicleRunsThroughProductionServerTicks(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // This is the server's live saved data, not a fresh instance, so only the server's own
        // tick processing can index the source.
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
        // The check runs after 40 server ticks with no direct call to ChronicleService. The gate
        // is restored inside the callback because the method itself returns before the check runs.
        helper.runAfterDelay(40L, () -> {
            try {
                helper.assertTrue(data.chronicleEntries().values().stream()
                                .anyMatch(entry -> entry.sourceEventId().equals(source.id())),
                        "A production server tick must capture a source without direct test calls to the service");
                // The snapshot is taken after capture, so any write made by the chronicle command
                // shows up as a tag difference.
                CompoundTag frozen = data.save(new CompoundTag(), level.registryAccess());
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
     * The cache is cleared after setting, so the next read of the gate sees the new value.
     */
    private static void setCultureGateForTest(boolean enabled) {
        CoreFeaturePolicy.LONG_TERM_CULTURE.set(enabled);
        CoreFeaturePolicy.LONG_TERM_CULTURE.clearCache();
    }

    private static void setJusticeGateForTest(boolean enabled) {
        CoreFeaturePolicy.ADVANCED_JUSTICE.set(enabled);
        CoreFeaturePolicy.ADVANCED_JUSTICE.clearCache();
    }

    private static LivingVillager addTestCitizen(
            ServerLevel level, GameTestHelper helper, CitizenData citizen,
            UUID citizenId, BlockPos pos, long gameTime) {
        // A null result from create is caught by the assertion that follows, before the entity is
        // used.
        LivingVillager entity = (LivingVillager) ((EntityType) ModEntityTypes.CITIZEN.get()).create(level);
        helper.assertTrue(entity != null, "Citizen creation failed");
        // The 0.5 offsets centre the entity on the block.
        entity.moveTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, 0.0F, 0.0F);
        // Identity is assigned before the entity joins the level, so it enters the world already
        // carrying citizenId.
        SettlementService.assignCitizenIdentity(entity, citizenId);
        helper.assertTrue(level.addFreshEntity(entity), "Citizen must enter the test level");
        // The snapshot is taken only after the level has accepted the entity.
        citizen.updateEntitySnapshot(entity, level.dimension().location().toString(), gameTime);
        return entity;
    }

    /**
     * Builds a 4 by 3 stone-brick floor at the anchor's height, with two-block pillars at the four
     * corners.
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
     * Both halves share one facing, with the head one block from the foot in that direction. The
     * foot is taken relative to the test structure, and the head is returned as an absolute
     * position.
     */
    private static BlockPos placeBed(
            GameTestHelper helper, BlockPos relativeFoot, Direction facing) {
        ServerLevel level = helper.getLevel();
        BlockPos foot = helper.absolutePos(relativeFoot);
        BlockPos head = foot.relative(facing);
        // Block.UPDATE_CLIENTS sends the change to clients without setting the neighbour-update
        // flag.
        level.setBlock(foot, (BlockState) Blocks.RED_BED.defaultBlockState()
                .setValue(BedBlock.FACING, facing)
                .setValue(BedBlock.PART, BedPart.FOOT), Block.UPDATE_CLIENTS);
        level.setBlock(head, (BlockState) Blocks.RED_BED.defaultBlockState()
                .setValue(BedBlock.FACING, facing)
                .setValue(BedBlock.PART, BedPart.HEAD), Block.UPDATE_CLIENTS);
        return head;
    }

    /**
     * Sums counts over every slot that holds the item. Slots with other items or empty stacks add
     * nothing, so an empty container gives 0.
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
     * Builds one ticket from each factory called below, using small fixed amounts. The second
     * position, offset by (1, 0, 1), serves as the far end for hauling and business tax.
     */
    private static List<ActionTicket> allActionTickets(
            BlockPos pos, UUID citizenId, UUID settlementId,
            UUID linkedId, long gameTime) {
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
     * All services read and write the same saved data, so this fixed order decides what each later
     * service sees within one call. TerritoryService takes the overworld game time instead of the
     * server.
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
