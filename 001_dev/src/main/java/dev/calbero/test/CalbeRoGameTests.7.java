package dev.calbero.test;

import dev.calbero.config.CoreFeaturePolicy;
import dev.calbero.entity.LivingVillager;
import dev.calbero.service.CultureService;
import dev.calbero.service.DimensionOutpostService;
import dev.calbero.service.JusticeService;
import dev.calbero.service.StorageService;
import dev.calbero.service.WarService;
import dev.calbero.world.ChronicleEntry;
import dev.calbero.world.CitizenData;
import dev.calbero.world.CulturalTradition;
import dev.calbero.world.DimensionOutpost;
import dev.calbero.world.DiplomaticTreaty;
import dev.calbero.world.DynastyRecord;
import dev.calbero.world.HistoricalEvent;
import dev.calbero.world.LegalCase;
import dev.calbero.world.CalbeRoSavedData;
import dev.calbero.world.MonumentRecord;
import dev.calbero.world.PropertyData;
import dev.calbero.world.RealmData;
import dev.calbero.world.SettlementData;
import dev.calbero.world.WarCampaign;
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
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the justice, war logistics, culture and save-migration features. Each builds its
 * own settlements, realms and citizens with random ids and checks that the durable records survive
 * an NBT save/reload.
 */
@GameTestHolder("calbero")
@PrefixGameTestTemplate(false)
public final class CalbeRoGameTests {
    /**
     * This runs in its own batch because it flips the global ADVANCED_JUSTICE flag and writes into
     * the server's shared saved data instead of a fresh instance.
     */
    @GameTest(template = "empty", batch = "justice_runtime")
    public static void phase5ObservedPlayerAssaultOpensOneWitnessedCase(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        // The real attack below goes through the server's own saved data, so the case has to be
        // looked up there and not in a detached copy.
        CalbeRoSavedData data = CalbeRoSavedData.get(level.getServer());
        // The flag is captured so the finally block can put it back. Assertions throw on failure,
        // so a failed test would otherwise leave justice switched on or off for later tests.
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
            FakePlayer attacker = FakePlayerFactory.getMinecraft(level);
            // The attacker stands one block from the victim so the later attack lands.
            attacker.moveTo(victim.getX() + 1.0D, victim.getY(), victim.getZ(), 0.0F, 0.0F);

            setJusticeGateForTest(false);
            // With the gate off, the report must return null even though the attacker and victim
            // are both valid.
            h.assertTrue(JusticeService.reportWitnessedAssault(level, attacker, victim, data) == null,
                    "The world-restart justice gate must block every runtime accusation");
            setJusticeGateForTest(true);
            h.assertTrue(JusticeService.reportWitnessedAssault(level, attacker, victim, data) == null,
                    "A resident outside the bounded observation range must not become a witness");
            // Neither rejected report may leave a record behind. Zero cases here also means the
            // lookup below can only find the case created by the real hit.
            h.assertValueEqual(data.legalCases().size(), 0, "Disabled or unobserved assaults must not write durable cases");

            // At 2 blocks the same resident is now inside observation range.
            witness.moveTo(victim.getX() + 2.0D, victim.getY(), victim.getZ(), 0.0F, 0.0F);
            float healthBefore = victim.getHealth();
            // The case is created by this real hit, not by a direct service call, so the damage
            // check proves the accusation follows actual harm.
            attacker.attack(victim);
            h.assertTrue(victim.getHealth() < healthBefore, "The fixture must cause real player damage before a case is accepted");

            LegalCase legalCase = data.legalCases().values().stream()
                    .filter(value -> value.accusedId().equals(attacker.getUUID()) && value.victimId().equals(victimId))
                    .findFirst().orElse(null);
            h.assertTrue(legalCase != null && legalCase.offense() == LegalCase.Offense.ASSAULT
                            && legalCase.witnessId().equals(witnessId)
                            && legalCase.restitutionAmount() == 0
                            && legalCase.status() == LegalCase.Status.REPORTED,
                    "A real player assault with direct sight must create one evidence-bound, unpaid accusation");
            // The case from the hit is still REPORTED, so a repeat report returns null instead of
            // opening a second case.
            h.assertTrue(JusticeService.reportWitnessedAssault(level, attacker, victim, data) == null,
                    "An unresolved witnessed assault must collapse repeated hit reports into one legal case");

            CompoundTag checkpoint = data.save(new CompoundTag(), level.registryAccess());
            CalbeRoSavedData reloaded = CalbeRoSavedData.load(checkpoint, level.registryAccess());
            LegalCase reloadedCase = reloaded.legalCases().get(legalCase.id());
            h.assertTrue(reloadedCase != null && reloadedCase.witnessId().equals(witnessId)
                            && reloadedCase.status() == LegalCase.Status.REPORTED,
                    "Witness identity and the pending accusation must survive save/reload");
            h.succeed();
        } finally {
            // The flag is restored even when an assertion has thrown.
            setJusticeGateForTest(original);
        }
    }

    @GameTest(template = "empty")
    public static void phase5WarConsumesRealLogisticsAndPeacePersists(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        long now = level.getGameTime();
        // This uses a detached data instance, so nothing here touches the server's saved state.
        // The chest at chestPos is still a real block in the test level.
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
        // The chest is placed first because the warehouse only yields a container when a physical,
        // loaded block backs it.
        Container supply = StorageService.loadedContainer(level.getServer(), warehouse);
        h.assertTrue(supply != null, "War logistics require a loaded physical warehouse");
        WarCampaign campaign = WarService.declareWar(firstRealmId, secondRealmId, firstCityId, secondCityId,
                warehouse.id(), 8, 6, now, data, true);
        h.assertTrue(campaign != null, "The validated realms must create a mobilizing campaign");
        // The chest is still empty here, so mobilization must fail and leave the bread count at 0.
        h.assertTrue(!WarService.requestMobilization(level.getServer(), campaign.id(), data, true),
                "A campaign without food and ammunition must not activate");
        h.assertValueEqual(countItems(supply, Items.BREAD), 0, "A failed supply check must not consume partial food");
        supply.setItem(0, new ItemStack(Items.BREAD, 20));
        supply.setItem(1, new ItemStack(Items.ARROW, 20));
        supply.setChanged();
        // A true result only arms the commit. Nothing is taken from the chest until
        // processPendingNow runs.
        h.assertTrue(WarService.requestMobilization(level.getServer(), campaign.id(), data, true),
                "Sufficient real supplies must arm a two-phase logistics commit");
        h.assertValueEqual(campaign.status(), WarCampaign.Status.SUPPLY_COMMIT_PENDING,
                "Supply reservation must be durable before consumption");
        WarService.processPendingNow(level.getServer(), data, now + 1L);
        h.assertValueEqual(campaign.status(), WarCampaign.Status.ACTIVE, "Only a completed physical supply commit may activate war");
        h.assertValueEqual(countItems(supply, Items.BREAD), 12, "War activation must consume exactly the required real bread");
        h.assertValueEqual(countItems(supply, Items.ARROW), 14, "War activation must consume exactly the required real arrows");
        h.assertTrue(WarService.signPeace(campaign.id(), now + 2L, data, true), "An active campaign must accept a durable peace event");

        CompoundTag peaceCheckpoint = data.save(new CompoundTag(), level.registryAccess());
        CalbeRoSavedData peaceReload = CalbeRoSavedData.load(peaceCheckpoint, level.registryAccess());
        h.assertValueEqual(peaceReload.warCampaigns().get(campaign.id()).status(), WarCampaign.Status.PEACE,
                "Peace must remain in force after save/reload");
        // findFirst is enough because this data set holds a single realm pair and a single treaty.
        DiplomaticTreaty treaty = peaceReload.diplomaticTreaties().values().stream().findFirst().orElse(null);
        h.assertTrue(treaty != null && treaty.status() == DiplomaticTreaty.Status.PEACE,
                "The bilateral treaty must persist the peace state");

        // The second campaign needs 2 and 2 from the leftover 12 bread and 14 arrows, so the
        // supply check passes and it stops at the pending commit.
        WarCampaign interrupted = WarService.declareWar(firstRealmId, secondRealmId, firstCityId, secondCityId,
                warehouse.id(), 2, 2, now + 3L, data, true);
        h.assertTrue(interrupted != null && WarService.requestMobilization(level.getServer(), interrupted.id(), data, true),
                "The interrupted logistics fixture must reach pre-commit state");
        int breadBeforeRecovery = countItems(supply, Items.BREAD);
        // This checkpoint is taken while the commit is pending. It is the state a restart would
        // find.
        CompoundTag supplyCheckpoint = data.save(new CompoundTag(), level.registryAccess());
        // Clearing the in-process guards makes the reload behave like a fresh server start.
        WarService.resetRuntimeCommitGuardsForTests();
        CalbeRoSavedData recovered = CalbeRoSavedData.load(supplyCheckpoint, level.registryAccess());
        // Only the reloaded copy is processed. It must suspend the campaign rather than take items
        // a second time from the same physical chest.
        WarService.processPendingNow(level.getServer(), recovered, now + 4L);
        h.assertValueEqual(recovered.warCampaigns().get(interrupted.id()).status(), WarCampaign.Status.SUSPENDED,
                "A restart during an uncertain logistics commit must suspend instead of consuming twice");
        h.assertValueEqual(countItems(supply, Items.BREAD), breadBeforeRecovery,
                "Conservative recovery must not consume real supplies again");
        h.succeed();
    }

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
        CulturalTradition tradition = CultureService.foundTradition(realmId, settlementId, source.id(),
                "Tag der Gruendung", now + 1L, data, true);
        h.assertTrue(tradition != null, "A tradition must be anchored to an existing historical event");
        // A random id names no recorded event, so the tradition must be refused.
        h.assertTrue(CultureService.foundTradition(realmId, settlementId, UUID.randomUUID(),
                "Erfundene Feier", now + 1L, data, true) == null,
                "Culture must reject a source event that never occurred");

        BlockPos anchorPos = h.absolutePos(new BlockPos(8, 1, 8));
        // The anchor must be a non-air block; line 228 later removes it to check the blocked
        // state.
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
        // The parent link is set on both citizens. The outsider gets no link, so only the heir
        // counts as lineage.
        heir.setParentOneId(elderId); elder.addChild(heirId);
        for (CitizenData citizen : List.of(elder, heir, outsider)) { settlement.addCitizen(citizen.citizenId()); data.putCitizen(citizen); }
        DynastyRecord dynasty = CultureService.foundDynasty(realmId, elderId, "Haus Linie", now + 3L, data, true);
        h.assertTrue(dynasty != null && CultureService.recordSuccession(dynasty.id(), heirId, now + 4L, data, true),
                "A verified child must be able to succeed within the dynasty");
        h.assertTrue(!CultureService.recordSuccession(dynasty.id(), outsiderId, now + 5L, data, true),
                "An unrelated citizen must not enter succession by invention");

        ChronicleEntry chronicle = CultureService.recordChronicle(realmId, settlementId, source.id(),
                "Gruendung von Chronikstadt", now + 6L, data, true);
        // A second chronicle for the same source event must return null, whatever its title.
        h.assertTrue(chronicle != null && CultureService.recordChronicle(realmId, settlementId, source.id(),
                "Duplicate", now + 7L, data, true) == null,
                "A chronicle must index a real event exactly once");
        CompoundTag encoded = data.save(new CompoundTag(), level.registryAccess());
        CalbeRoSavedData decoded = CalbeRoSavedData.load(encoded, level.registryAccess());
        h.assertValueEqual(decoded.dynasties().get(dynasty.id()).rulerId(), heirId,
                "Dynastic succession must survive save/reload");
        h.assertValueEqual(decoded.chronicleEntries().get(chronicle.id()).sourceEventId(), source.id(),
                "Chronicle-to-history linkage must survive save/reload");

        // The block is removed from the live level, while validation runs on the decoded copy.
        // This shows that the reloaded records still check the physical world.
        level.setBlockAndUpdate(anchorPos, Blocks.AIR.defaultBlockState());
        CultureService.validateMonuments(level.getServer(), decoded, now + 600L);
        h.assertValueEqual(decoded.monuments().get(monument.id()).status(), MonumentRecord.Status.BLOCKED,
                "Removing the physical anchor must block, not delete or rebuild, the monument record");
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void phase5MigrationAndBudgetsRemainBounded(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        long now = level.getGameTime();
        CalbeRoSavedData data = new CalbeRoSavedData();
        UUID settlementId = UUID.randomUUID();
        SettlementData settlement = new SettlementData(settlementId, "Altbestand",
                level.dimension().location().toString(), h.absolutePos(new BlockPos(2, 1, 2)), now);
        data.putSettlement(settlement);
        // 80 monuments and 80 outposts are more than the 32 allowed per validation pass. Their
        // far-off coordinates keep the target chunks out of the loaded test area.
        for (int index = 0; index < 80; index++) {
            UUID propertyId = UUID.randomUUID();
            data.putMonument(new MonumentRecord(UUID.randomUUID(), settlementId, propertyId, null,
                    level.dimension().location().toString(), new BlockPos(4_100_000 + index, 64, 4_100_000),
                    now));
            data.putDimensionOutpost(new DimensionOutpost(UUID.randomUUID(), UUID.randomUUID(), settlementId,
                    propertyId, level.dimension().location().toString(), new BlockPos(0, 64, 0),
                    Level.NETHER.location().toString(), new BlockPos(4_200_000 + index, 80, 4_200_000), now));
        }
        int monumentChecks = CultureService.validateMonuments(level.getServer(), data, now + 600L);
        int outpostChecks = DimensionOutpostService.validateBudgeted(level.getServer(), data, now + 600L);
        // With 80 records each and a budget of 32, a single pass checks exactly 32.
        h.assertValueEqual(monumentChecks, 32, "Monument validation must honor its hard per-pass budget");
        h.assertValueEqual(outpostChecks, 32, "Dimension outpost validation must honor its hard per-pass budget");

        // Counts are taken before the ticks so the check shows that no tick removes records, even
        // ones whose positions cannot be validated.
        int monumentsBeforeDisabledTicks = data.monuments().size();
        int outpostsBeforeDisabledTicks = data.dimensionOutposts().size();
        CultureService.tick(level.getServer(), data);
        DimensionOutpostService.tick(level.getServer(), data);
        JusticeService.tick(level.getServer(), data);
        WarService.tick(level.getServer(), data);
        h.assertValueEqual(data.monuments().size(), monumentsBeforeDisabledTicks,
                "Feature ticks may never delete cultural save records");
        h.assertValueEqual(data.dimensionOutposts().size(), outpostsBeforeDisabledTicks,
                "Feature ticks may never delete outpost save records");

        CompoundTag legacy = data.save(new CompoundTag(), level.registryAccess());
        // Removing schema_version and every newer collection key makes the tag look like a save
        // written before versioning. The core settlement data stays in place.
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
        // Saving the migrated data writes schema version 5 even though the loaded version was 0.
        h.assertValueEqual(upgraded.getInt("schema_version"), 5,
                "The next save must upgrade legacy data to the current additive schema");
        // The save with 80 monuments and 80 outposts must stay under 8,000,000 bytes.
        h.assertTrue(upgraded.sizeInBytes() < 8_000_000L,
                "Bounded Phase 5 records must stay within the save-size budget");
        h.succeed();
    }

}
