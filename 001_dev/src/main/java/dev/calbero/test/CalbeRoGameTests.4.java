package dev.calbero.test;

import com.mojang.logging.LogUtils;
import dev.calbero.entity.LivingVillager;
import dev.calbero.registry.ModEntityTypes;
import dev.calbero.runtime.ActionResult;
import dev.calbero.runtime.actions.PayRentAction;
import dev.calbero.runtime.actions.RemitBusinessTaxAction;
import dev.calbero.service.InformationService;
import dev.calbero.service.InstitutionService;
import dev.calbero.service.PostalService;
import dev.calbero.world.ActionTicket;
import dev.calbero.world.CitizenData;
import dev.calbero.world.EnterpriseData;
import dev.calbero.world.HouseholdData;
import dev.calbero.world.InformationRecord;
import dev.calbero.world.InstitutionData;
import dev.calbero.world.CalbeRoSavedData;
import dev.calbero.world.PostalDelivery;
import dev.calbero.world.PropertyData;
import dev.calbero.world.SettlementData;
import java.util.List;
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

import org.slf4j.Logger;

/**
 * The template is looked up as plain "empty", without the class-name prefix, because prefixing is
 * turned off below.
 */
@GameTestHolder("calbero")
@PrefixGameTestTemplate(false)
public final class CalbeRoGameTests {

    private static final Logger LOGGER = LogUtils.getLogger();

    @GameTest(template = "empty")
    public static void phase2PhysicalRentMovesExactCurrency(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        long now = level.getGameTime();
        BlockPos vault = helper.absolutePos(new BlockPos(2, 1, 2));
        level.setBlockAndUpdate(vault, Blocks.BARREL.defaultBlockState());
        Container treasury = (Container) level.getBlockEntity(vault);
        // Every slot of the barrel is filled with full cobblestone stacks, so the emeralds have
        // nowhere to go.
        for (int slot = 0; slot < treasury.getContainerSize(); slot++) {
            treasury.setItem(slot, new ItemStack(Items.COBBLESTONE, 64));
        }

        LivingVillager tenant = ModEntityTypes.CITIZEN.get().create(level);
        // assertTrue throws when it fails, so the lines after it never touch a null tenant.
        helper.assertTrue(tenant != null, "Tenant creation failed");
        tenant.moveTo(vault.getX() + 0.5, vault.getY(), vault.getZ() + 0.5, 0f, 0f);
        // The tenant holds exactly the 3 emeralds owed, so a paid rent should leave 0 behind.
        tenant.getInventory().addItem(new ItemStack(Items.EMERALD, 3));
        UUID home = UUID.randomUUID();
        UUID resident = UUID.randomUUID();
        UUID rentKey = UUID.randomUUID();
        CalbeRoSavedData data = new CalbeRoSavedData();
        SettlementData settlement = new SettlementData(home, "Miettest", level.dimension().location().toString(), vault, now);
        CitizenData linkedResident = new CitizenData(resident, home, "Miete", "Test");
        // Arrears of 3 match the ticket amount and the emeralds held, so the ledger checks can
        // expect exactly 3 and 0.
        linkedResident.personalEconomy().assessRent(3, now);
        data.putSettlement(settlement);
        data.putCitizen(linkedResident);

        PayRentAction rent = new PayRentAction();
        // The same ticket is ticked twice, so the second tick carries on the deferred payment
        // rather than starting a new one.
        ActionTicket ticket = ActionTicket.payRent(vault, rentKey, home, 3, now);
        ActionResult full = rent.tick(level, tenant, linkedResident, ticket, data);
        helper.assertValueEqual(full, ActionResult.RUNNING, "A full rent treasury must defer without taking currency");
        helper.assertValueEqual(countItems(tenant.getInventory(), Items.EMERALD), 3, "Deferred rent must remain in the tenant inventory");
        helper.assertValueEqual(linkedResident.personalEconomy().rentArrearsEmeralds(), 3, "Deferred rent may not change the ledger");

        // Emptying one slot gives room for the 3 emeralds, so the next tick is expected to commit.
        treasury.setItem(0, ItemStack.EMPTY);
        ActionResult paid = rent.tick(level, tenant, linkedResident, ticket, data);
        helper.assertValueEqual(paid, ActionResult.COMPLETE, "Rent must complete when the real treasury has space");
        helper.assertValueEqual(countItems(tenant.getInventory(), Items.EMERALD), 0, "Committed rent must leave the tenant inventory");
        helper.assertValueEqual(countItems(treasury, Items.EMERALD), 3, "Committed rent must enter the civic treasury");
        helper.assertValueEqual(linkedResident.personalEconomy().rentArrearsEmeralds(), 0, "Committed rent must clear only the paid arrears");
        // getOrDefault makes a missing "public_rent" entry read as 0 and fail the check, instead
        // of throwing.
        helper.assertValueEqual(settlement.fiscalLedger().revenueBySource().getOrDefault("public_rent", 0L), 3L,
                "The physical rent ledger must equal the delivered items");
        helper.succeed();
    }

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
        // The business barrel holds exactly the 4 emeralds assessed below.
        source.setItem(0, new ItemStack(Items.EMERALD, 4));
        // The city barrel is filled, so delivery can only fail after the currency has been picked
        // up.
        for (int slot = 0; slot < target.getContainerSize(); slot++) {
            target.setItem(slot, new ItemStack(Items.COBBLESTONE, 64));
        }

        LivingVillager representative = ModEntityTypes.CITIZEN.get().create(level);
        helper.assertTrue(representative != null, "Representative creation failed");
        representative.moveTo(business.getX() + 0.5, business.getY(), business.getZ() + 0.5, 0f, 0f);
        UUID home = UUID.randomUUID();
        UUID enterpriseKey = UUID.randomUUID();
        CalbeRoSavedData data = new CalbeRoSavedData();
        SettlementData settlement = new SettlementData(home, "Steuertest", level.dimension().location().toString(), city, now);
        EnterpriseData enterprise = new EnterpriseData(enterpriseKey, home, EnterpriseData.Type.MARKET, now);
        enterprise.assessBusinessFee(4, now);
        data.putSettlement(settlement);
        data.putEnterprise(enterprise);

        RemitBusinessTaxAction remit = new RemitBusinessTaxAction();
        ActionTicket ticket = ActionTicket.remitBusinessTax(business, city, enterpriseKey, home, 4, now);
        // The first tick is made standing at the business barrel, where pickup happens. Later
        // ticks pass null as the citizen record, and the checks below rely on the action carrying
        // on without it.
        helper.assertValueEqual(remit.tick(level, representative, new CitizenData(UUID.randomUUID(), home, "Steuer", "Test"), ticket, data),
                ActionResult.RUNNING, "Tax remittance must first pick up physical currency");
        helper.assertValueEqual(countItems(source, Items.EMERALD), 0, "Picked-up tax must leave the business treasury");
        representative.moveTo(city.getX() + 0.5, city.getY(), city.getZ() + 0.5, 0f, 0f);
        // 180 ticks at the full city barrel is taken as long enough for the action to give up.
        // Stage 2 is then expected to mean the emeralds are being carried back.
        for (int tick = 0; tick < 180; tick++) {
            remit.tick(level, representative, null, ticket, data);
        }

        helper.assertValueEqual(ticket.stage(), 2, "An unavailable city treasury must start a persistent physical return");
        // Arrears stay at 4 while the emeralds are only carried, not delivered.
        helper.assertValueEqual(enterprise.totalBusinessTaxArrears(), 4, "Undelivered currency may not reduce tax arrears");
        representative.moveTo(business.getX() + 0.5, business.getY(), business.getZ() + 0.5, 0f, 0f);
        // Ending FAILED while the emeralds are back in the source barrel means the failed attempt
        // is undone with nothing written to the ledger.
        helper.assertValueEqual(remit.tick(level, representative, null, ticket, data), ActionResult.FAILED,
                "Returned tax ends the failed transaction without a ledger commit");
        helper.assertValueEqual(countItems(source, Items.EMERALD), 4, "Undeliverable tax must return to its source container");
        helper.assertValueEqual(countItems(representative.getInventory(), Items.EMERALD), 0, "No remittance currency may remain detached in personal inventory");

        target.setItem(0, ItemStack.EMPTY);
        // The first ticket has already ended FAILED, so the retry needs a new ticket for the same
        // amount.
        ActionTicket retry = ActionTicket.remitBusinessTax(business, city, enterpriseKey, home, 4, now + 1L);
        helper.assertValueEqual(remit.tick(level, representative, null, retry, data), ActionResult.RUNNING,
                "A retry must pick up the restored source funds");
        // The pickup happens at the business and the commit at the city, with the move between the
        // two ticks.
        representative.moveTo(city.getX() + 0.5, city.getY(), city.getZ() + 0.5, 0f, 0f);
        helper.assertValueEqual(remit.tick(level, representative, null, retry, data), ActionResult.COMPLETE,
                "A retry must commit when the city treasury can accept payment");
        helper.assertValueEqual(countItems(target, Items.EMERALD), 4, "The city treasury must physically receive the exact tax amount");
        helper.assertValueEqual(enterprise.totalBusinessTaxArrears(), 0, "Only delivered currency may clear tax arrears");
        helper.assertValueEqual(settlement.fiscalLedger().revenueBySource().getOrDefault("business_tax", 0L), 4L,
                "The tax ledger must equal the physically delivered amount");
        helper.succeed();
    }

    @GameTest(template = "empty", timeoutTicks = 200)
    public static void phase2PopulationGrowthPersistenceProfile(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Each size starts from fresh saved data, so the timings for 64, 256 and 1024 citizens do
        // not build on each other.
        for (int targetSize : new int[]{64, 256, 1024}) {
            CalbeRoSavedData data = new CalbeRoSavedData();
            UUID home = UUID.randomUUID();
            SettlementData settlement = new SettlementData(home, "Profil" + targetSize, level.dimension().location().toString(),
                    helper.absolutePos(new BlockPos(1, 1, 1)), level.getGameTime());
            data.putSettlement(settlement);
            // Each citizen gets its own household and home, so there are as many citizens,
            // households and properties as the target size.
            for (int i = 0; i < targetSize; i++) {
                UUID citizen = UUID.randomUUID();
                CitizenData civilian = new CitizenData(citizen, home, "Profil", Integer.toString(i));
                settlement.addCitizen(citizen);
                data.putCitizen(civilian);
                HouseholdData family = new HouseholdData(UUID.randomUUID(), home, level.getGameTime());
                family.addMember(citizen, level.getGameTime());
                civilian.setHouseholdId(family.id());
                data.putHousehold(family);
                // Using i as x gives every home a different position within one run.
                PropertyData bed = new PropertyData(UUID.randomUUID(), home, PropertyData.Type.HOME,
                        level.dimension().location().toString(), new BlockPos(i, 64, targetSize), level.getGameTime());
                bed.addOccupant(citizen);
                family.setDwellingPropertyId(bed.id(), level.getGameTime());
                civilian.setHomePropertyId(bed.id());
                data.putProperty(bed);
            }

            // The timer covers the save and then the load of the same tag, so the bound below
            // applies to the round trip.
            long started = System.nanoTime();
            CompoundTag saved = data.save(new CompoundTag(), level.registryAccess());
            long loadStarted = System.nanoTime();
            CalbeRoSavedData loaded = CalbeRoSavedData.load(saved, level.registryAccess());
            long finished = System.nanoTime();
            // Integer division from nanoseconds drops the fraction, e.g. 2_499_999 ns is logged as
            // 2 ms.
            long saveMillis = (loadStarted - started) / 1_000_000L;
            long loadMillis = (finished - loadStarted) / 1_000_000L;
            LOGGER.info("CALBERO_PHASE2_PROFILE population={} encode_ms={} decode_ms={} households={} properties={}",
                    targetSize, saveMillis, loadMillis, loaded.households().size(), loaded.properties().size());
            helper.assertValueEqual(loaded.citizens().size(), targetSize, "Population profile must retain every citizen");
            helper.assertValueEqual(loaded.households().size(), targetSize, "Population profile must retain every household");
            // 5_000_000_000 ns is 5 seconds per size. That is well inside the 200-tick timeout,
            // which is 10 seconds at 20 ticks per second.
            helper.assertTrue(finished - started < 5_000_000_000L, "Phase-2 persistence must remain bounded at population " + targetSize);
        }
        helper.succeed();
    }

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

        // The only property is the school, so findFirst gets the institution made for it.
        dev.calbero.service.InstitutionService.reconcileNow(level.getServer(), data, now);
        InstitutionData institution = data.institutions().values().stream().findFirst().orElse(null);
        // A school building alone, with no lectern or bookshelf, must leave the institution
        // inactive.
        helper.assertTrue(institution != null && !institution.active(), "A registered civic property without teaching resources must stay inactive");

        level.setBlockAndUpdate(origin.offset(1, 1, 1), Blocks.LECTERN.defaultBlockState());
        level.setBlockAndUpdate(origin.offset(2, 1, 1), Blocks.BOOKSHELF.defaultBlockState());
        // The same institution object is checked again, so this relies on reconcile updating the
        // record in place rather than replacing it.
        dev.calbero.service.InstitutionService.reconcileNow(level.getServer(), data, now + 1);
        helper.assertTrue(institution.active(), "A physically built school with a lectern and bookshelf must activate");

        // Taking away only the bookshelf is enough to deactivate the school, so both blocks are
        // required.
        level.setBlockAndUpdate(origin.offset(2, 1, 1), Blocks.AIR.defaultBlockState());
        dev.calbero.service.InstitutionService.reconcileNow(level.getServer(), data, now + 2);
        helper.assertTrue(!institution.active(), "Removing a required physical resource must deactivate the school");
        helper.succeed();
    }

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
        // The recipient starts 10 blocks away on both x and z, which must be too far for contact.
        LivingVillager farRecipient = addTestCitizen(level, helper, recipient, recipientId, helper.absolutePos(new BlockPos(12, 1, 12)), now);

        InformationRecord rumor = InformationService.publish(level, settlement, sourceId, InformationRecord.Type.RUMOR,
                "Die Bruecke ist gesperrt.", data);
        helper.assertTrue(rumor != null, "A loaded source must be able to originate a rumor");
        // A failed share must return false and leave the rumor unknown to the recipient.
        helper.assertTrue(!InformationService.shareByContact(level, rumor.id(), source, recipient, data),
                "Information may not jump between distant citizens");
        helper.assertTrue(!rumor.knows(recipientId), "A failed remote transfer may not add a carrier");

        // Moving the recipient to 1 block from the source counts as physical contact.
        farRecipient.moveTo(sourceEntity.getX() + 1.0, sourceEntity.getY(), sourceEntity.getZ(), 0f, 0f);
        helper.assertTrue(InformationService.shareByContact(level, rumor.id(), source, recipient, data),
                "Information must pass when both loaded citizens make physical contact");
        helper.assertTrue(rumor.knows(recipientId), "The recipient must become a persistent carrier");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void phase3PostalDeliveryWaitsWithoutLoadingChunks(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        long now = level.getGameTime();
        BlockPos office = helper.absolutePos(new BlockPos(2, 1, 2));
        placeInstitutionShell(level, office);
        BlockPos postStock = office.offset(1, 1, 1);
        level.setBlockAndUpdate(postStock, Blocks.BARREL.defaultBlockState());
        Container stock = (Container) level.getBlockEntity(postStock);
        // 3 paper are stocked so that one delivery can be shown to use exactly one, leaving 2.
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
        // Sender and courier start next to the office, and the recipient has no entity yet, so
        // pickup works but the handover cannot.
        addTestCitizen(level, helper, sender, senderId, office.offset(0, 1, 4), now);
        LivingVillager courierEntity = addTestCitizen(level, helper, courier, courierId, office.offset(1, 1, 4), now);

        InstitutionService.reconcileNow(level.getServer(), data, now);
        helper.assertTrue(InstitutionService.findActive(settlement, InstitutionData.Type.POST_OFFICE, data) != null,
                "The stocked physical post office must activate");
        InformationRecord letter = InformationService.publish(level, settlement, senderId, InformationRecord.Type.RUMOR,
                "Treffen am Markt.", data);
        PostalDelivery delivery = PostalService.requestDelivery(level.getServer(), letter.id(), senderId, recipientId, courierId, data);
        helper.assertTrue(delivery != null && countItems(stock, Items.PAPER) == 2, "Opening a postal delivery must consume one real paper item");
        PostalService.advanceNow(level.getServer(), delivery, data);
        helper.assertValueEqual(delivery.status(), PostalDelivery.Status.IN_TRANSIT, "Sender and courier at the post office must perform the physical pickup");

        // A position a million blocks from the test structure, used only to notice whether
        // advancing the delivery loads chunks.
        BlockPos farUnloadedPos = new BlockPos(1_000_000, 64, 1_000_000);
        helper.assertTrue(!level.hasChunkAt(farUnloadedPos), "The remote probe chunk must start unloaded");
        PostalService.advanceNow(level.getServer(), delivery, data);
        helper.assertTrue(!level.hasChunkAt(farUnloadedPos), "A waiting postal delivery may not load an unrelated chunk");
        // While the recipient is not loaded, the delivery must stay IN_TRANSIT and must not fail
        // or finish.
        helper.assertValueEqual(delivery.status(), PostalDelivery.Status.IN_TRANSIT, "An unloaded recipient must leave the delivery safely pending");

        // The recipient is spawned next to the courier and then moved to exactly 1 block away, so
        // the next advance can count as contact.
        LivingVillager recipientEntity = addTestCitizen(level, helper, recipient, recipientId, courierEntity.blockPosition().offset(1, 0, 0), now + 1);
        recipientEntity.moveTo(courierEntity.getX() + 1.0, courierEntity.getY(), courierEntity.getZ(), 0f, 0f);
        PostalService.advanceNow(level.getServer(), delivery, data);
        helper.assertValueEqual(delivery.status(), PostalDelivery.Status.DELIVERED,
                "The dispatch must complete only after physical courier-recipient contact");
        helper.assertTrue(letter.knows(recipientId), "Delivered information must be recorded on the recipient");
        helper.succeed();
    }


}
