package dev.calbero.test;

import dev.calbero.entity.LivingVillager;
import dev.calbero.registry.ModEntityTypes;
import dev.calbero.runtime.ActionResult;
import dev.calbero.runtime.actions.BuyGoodsAction;
import dev.calbero.runtime.actions.ClaimWageAction;
import dev.calbero.service.EnterpriseService;
import dev.calbero.service.FamilyService;
import dev.calbero.service.SettlementService;
import dev.calbero.world.ActionTicket;
import dev.calbero.world.CitizenData;
import dev.calbero.world.EmploymentContract;
import dev.calbero.world.EnterpriseData;
import dev.calbero.world.HistoricalEvent;
import dev.calbero.world.HouseholdData;
import dev.calbero.world.CalbeRoSavedData;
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

/**
 * Template prefixing is turned off, so "empty" is looked up by that name alone and not with the
 * class name in front.
 */
@GameTestHolder("calbero")
@PrefixGameTestTemplate(false)
public final class CalbeRoGameTests {

    @GameTest(template = "empty")
    public static void phase2PhysicalTradeConservesEveryItem(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos storefront = helper.absolutePos(new BlockPos(2, 1, 2));
        level.setBlockAndUpdate(storefront, Blocks.BARREL.defaultBlockState());
        helper.assertTrue(level.getBlockEntity(storefront) instanceof Container,
                "A real storefront container must exist");
        Container shop = (Container) level.getBlockEntity(storefront);
        // Every slot but the last is filled with full cobblestone stacks and the last holds the
        // bread, so the shop has no free slot for the emerald payment. This forces the first tick
        // down the rollback path.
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

        ActionTicket ticket = ActionTicket.buyGoods(storefront, enterpriseId, "minecraft:bread",
                1, 1, level.getGameTime(), "food");
        BuyGoodsAction action = new BuyGoodsAction();
        // The totals are taken across shop and buyer together, so the checks after completion
        // catch any item that is created or lost rather than just moved.
        int breadBefore = countItems(shop, Items.BREAD) + countItems(buyer.getInventory(), Items.BREAD);
        int emeraldsBefore = countItems(shop, Items.EMERALD) + countItems(buyer.getInventory(), Items.EMERALD);

        // With no room for the payment, the whole trade must be undone. Both stock counts and the
        // ledger are checked against their starting values, and the result is RUNNING, not FAILED,
        // so the same ticket can be retried.
        ActionResult blocked = action.tick(level, buyer, citizen, ticket, data);
        helper.assertValueEqual(blocked, ActionResult.RUNNING,
                "A full till must defer the purchase after rolling every item back");
        helper.assertValueEqual(countItems(shop, Items.BREAD), 2,
                "Rollback must restore the shop's exact bread quantity");
        helper.assertValueEqual(countItems(buyer.getInventory(), Items.EMERALD), 1,
                "Rollback must restore the buyer's exact emerald quantity");
        helper.assertValueEqual(enterprise.physicalSalesRevenueEmeralds(), 0L,
                "A rolled-back purchase may not enter the ledger");

        // Emptying one cobblestone slot gives the payment somewhere to go, so the same action and
        // ticket are retried unchanged.
        shop.setItem(0, ItemStack.EMPTY);
        ActionResult completed = action.tick(level, buyer, citizen, ticket, data);
        helper.assertValueEqual(completed, ActionResult.COMPLETE,
                "The purchase must complete when both physical transfers fit");
        // These totals must match before and after: 2 bread and 1 emerald overall, with 1 bread
        // moving to the buyer and 1 emerald to the shop.
        helper.assertValueEqual(countItems(shop, Items.BREAD) + countItems(buyer.getInventory(), Items.BREAD),
                breadBefore, "A sale may not create or destroy goods");
        helper.assertValueEqual(countItems(shop, Items.EMERALD) + countItems(buyer.getInventory(), Items.EMERALD),
                emeraldsBefore, "A sale may not create or destroy payment items");
        helper.assertValueEqual(countItems(buyer.getInventory(), Items.BREAD), 1,
                "The buyer must physically receive the purchased bread");
        helper.assertValueEqual(countItems(shop, Items.EMERALD), 1,
                "The enterprise inventory must physically receive payment");
        helper.assertValueEqual(enterprise.unitsSold().getOrDefault("minecraft:bread", 0L), 1L,
                "Only the committed transaction may be recorded");

        buyer.discard();
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void phase2InheritanceIsIdempotentAndNeverCopiesInventory(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        LivingVillager deceasedEntity = ModEntityTypes.CITIZEN.get().create(level);
        helper.assertTrue(deceasedEntity != null, "Citizen creation failed");
        UUID deceasedId = UUID.randomUUID();
        UUID heirId = UUID.randomUUID();
        UUID settlementId = UUID.randomUUID();
        // The entity has to carry the same citizen UUID as the saved record, so that death
        // handling resolves it to the right CitizenData.
        SettlementService.assignCitizenIdentity(deceasedEntity, deceasedId);
        deceasedEntity.getInventory().addItem(new ItemStack(Items.DIAMOND, 7));
        CalbeRoSavedData data = new CalbeRoSavedData();
        SettlementData settlement = new SettlementData(settlementId, "Erbtest",
                level.dimension().location().toString(), helper.absolutePos(new BlockPos(1, 1, 1)),
                level.getGameTime());
        CitizenData deceased = new CitizenData(deceasedId, settlementId, "Alt", "Besitz");
        CitizenData heir = new CitizenData(heirId, settlementId, "Neu", "Besitz");
        // The spouse links on both sides are what make this citizen the heir the assertions
        // expect.
        deceased.setSpouseId(heirId);
        heir.setSpouseId(deceasedId);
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

        // Death is handled twice on purpose. The checks below fail if the second call transfers
        // again: there would be a second INHERITANCE_TRANSFERRED event, or the heir's share would
        // stack past 1.0.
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
        // The items stay on the dead entity. Inheritance moves only the ownership claims, so the
        // diamond count must still be 7 and not doubled.
        helper.assertValueEqual(countItems(deceasedEntity.getInventory(), Items.DIAMOND), 7,
                "Inheritance may not synthesize a second copy of physical inventory");
        long inheritanceEvents = data.history().stream()
                .filter(event -> event.type() == HistoricalEvent.Type.INHERITANCE_TRANSFERRED).count();
        helper.assertValueEqual(inheritanceEvents, 1L, "Repeated death handling must be idempotent");

        // The save and load round trip checks that the transferred share is written once and read
        // back as exactly 1.0.
        CompoundTag encoded = data.save(new CompoundTag(), level.registryAccess());
        CalbeRoSavedData decoded = CalbeRoSavedData.load(encoded, level.registryAccess());
        helper.assertValueEqual(decoded.enterprises().get(enterprise.id()).ownershipShares()
                .getOrDefault(heirId, 0.0), 1.0,
                "Inherited ownership must survive persistence without duplication");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void phase2EnterpriseRequiresRealBuildingAndInventory(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        long gameTime = level.getGameTime();
        BlockPos buildingPos = helper.absolutePos(new BlockPos(2, 1, 2));
        BlockPos inventoryPos = helper.absolutePos(new BlockPos(5, 1, 2));
        BlockPos fakeBuildingPos = helper.absolutePos(new BlockPos(8, 1, 2));
        level.setBlockAndUpdate(buildingPos, Blocks.BRICKS.defaultBlockState());
        level.setBlockAndUpdate(inventoryPos, Blocks.BARREL.defaultBlockState());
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
        // The building and the warehouse share one project id, which is how the assertions expect
        // reconciliation to pair a market with its inventory.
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
        // The fake building gets a project id of its own and sits on air, so it can neither pair
        // with the warehouse nor pass the physical-block check.
        fakeBuilding.setSourceProjectId(UUID.randomUUID());
        data.putProperty(fakeBuilding);

        EnterpriseService.reconcileNow(level.getServer(), data, gameTime);
        EnterpriseData market = data.enterprises().values().stream()
                .filter(candidate -> building.id().equals(candidate.propertyId()))
                .findFirst().orElse(null);
        // assertTrue throws on failure, so the dereferences of market below only run once it is
        // known to be non-null.
        helper.assertTrue(market != null && market.active(),
                "A market with a placed building and loaded container must become a real enterprise");
        helper.assertValueEqual(market.inventoryPropertyId(), inventory.id(),
                "The enterprise must explicitly own its real inventory property");
        // Exactly one enterprise may point at the warehouse, so a reconcile that creates
        // duplicates fails here.
        helper.assertValueEqual(data.enterprises().values().stream()
                .filter(candidate -> inventory.id().equals(candidate.inventoryPropertyId()))
                .count(), 1L, "A real inventory property must have one enterprise owner");
        helper.assertTrue(data.enterprises().values().stream()
                .noneMatch(candidate -> fakeBuilding.id().equals(candidate.propertyId())),
                "Metadata pointing at air may not create an enterprise");

        // The same market object is checked after each reconcile. Each pass uses a later game
        // time, and the enterprise must flip to inactive and back in place as the barrel is
        // removed and then put back.
        level.setBlockAndUpdate(inventoryPos, Blocks.AIR.defaultBlockState());
        EnterpriseService.reconcileNow(level.getServer(), data, gameTime + 1L);
        helper.assertTrue(!market.active(),
                "Removing the owned container must deactivate an inventory-dependent enterprise");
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
        household.reinforceStability(0.10);
        data.putHousehold(household);

        CitizenData first = new CitizenData(firstId, settlementId, "Erste", "Familie");
        CitizenData second = new CitizenData(secondId, settlementId, "Zweite", "Familie");
        CitizenData child = new CitizenData(childId, settlementId, "Kind", "Familie");
        first.setHouseholdId(household.id());
        second.setHouseholdId(household.id());
        child.setHouseholdId(household.id());
        // Only the two adults start as household members. The child is expected to be added by
        // reconcileNow.
        household.addMember(firstId, gameTime);
        household.addMember(secondId, gameTime);
        // Build the relationship through repeated mutual friendly interactions.
        for (int i = 0; i < 16; i++) {
            // Each round uses its own tick, so the interactions are spread over time and not all
            // stamped on one tick.
            first.relationshipTo(secondId).friendlyInteraction(gameTime + i);
            second.relationshipTo(firstId).friendlyInteraction(gameTime + i);
        }
        for (CitizenData citizen : List.of(first, second, child)) {
            settlement.addCitizen(citizen.citizenId());
            data.putCitizen(citizen);
        }

        LivingVillager firstEntity = addTestCitizen(level, helper,
                first, firstId, helper.absolutePos(new BlockPos(2, 1, 2)), gameTime);
        LivingVillager secondEntity = addTestCitizen(level, helper,
                second, secondId, helper.absolutePos(new BlockPos(3, 1, 2)), gameTime);
        LivingVillager childEntity = addTestCitizen(level, helper, child, childId,
                helper.absolutePos(new BlockPos(4, 1, 2)), gameTime);
        // A negative age makes the entity a baby.
        childEntity.setAge(-24_000);

        // A single reconcile is expected to form the partnership, link the baby to both parents
        // and add it to the household.
        FamilyService.reconcileNow(level.getServer(), data, gameTime);
        helper.assertValueEqual(first.spouseId(), secondId,
                "Sustained compatible shared life must form a persistent partnership");
        helper.assertValueEqual(second.spouseId(), firstId,
                "Partnership links must be reciprocal");
        // Which parent ends up as parentOne is not fixed, so either order is accepted.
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
        // Every worker slot holds a full cobblestone stack, so the 3 emeralds have nowhere to go
        // and the wage payout must roll back.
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
        // The contract starts 1,200 ticks before now with a 1,200 period, so accrueDue(gameTime)
        // books one period and leaves 3 emeralds in arrears. That is the amount both claims ask
        // for and the assertions check.
        EmploymentContract contract = new EmploymentContract(UUID.randomUUID(), settlementId,
                enterpriseId, workerId, "worker", 3, 1_200L, gameTime - 1_200L);
        contract.accrueDue(gameTime);
        data.putSettlement(settlement);
        data.putCitizen(citizen);
        data.putEnterprise(enterprise);
        data.putEmploymentContract(contract);

        ClaimWageAction action = new ClaimWageAction();
        ActionTicket blockedTicket = ActionTicket.claimWage(treasuryPos, contract.id(), 3, gameTime);
        // A blocked wage claim ends as FAILED, unlike the deferred purchase. Treasury, arrears and
        // income must all be left as they were.
        ActionResult blocked = action.tick(level, worker, citizen, blockedTicket, data);
        helper.assertValueEqual(blocked, ActionResult.FAILED,
                "A wage that cannot fit in the worker inventory must roll back");
        helper.assertValueEqual(countItems(treasury, Items.EMERALD), 3,
                "Failed wage delivery must restore the enterprise treasury");
        helper.assertValueEqual(contract.arrearsEmeralds(), 3,
                "Failed wage delivery may not reduce wage arrears");
        helper.assertValueEqual(citizen.personalEconomy().physicalIncomeEmeralds(), 0L,
                "Failed wage delivery may not create ledger income");

        // Freeing one slot is enough for 3 emeralds, which fit in a single stack.
        worker.getInventory().setItem(0, ItemStack.EMPTY);
        // A new ticket is issued one tick later because the blocked claim finished as FAILED.
        ActionTicket successfulTicket = ActionTicket.claimWage(treasuryPos, contract.id(), 3, gameTime + 1L);
        ActionResult completed = action.tick(level, worker, citizen, successfulTicket, data);
        helper.assertValueEqual(completed, ActionResult.COMPLETE,
                "A physically deliverable wage must complete");
        helper.assertValueEqual(countItems(treasury, Items.EMERALD), 0,
                "Paid emeralds must leave the enterprise treasury");
        helper.assertValueEqual(countItems(worker.getInventory(), Items.EMERALD), 3,
                "The worker must physically receive the wage");
        // Arrears and income change only once the emeralds have actually moved: 3 leave the
        // treasury and 3 arrive in the inventory.
        helper.assertValueEqual(contract.arrearsEmeralds(), 0,
                "Only the committed wage may clear arrears");
        helper.assertValueEqual(citizen.personalEconomy().physicalIncomeEmeralds(), 3L,
                "Only the committed wage may enter personal income");
        helper.succeed();
    }
}
