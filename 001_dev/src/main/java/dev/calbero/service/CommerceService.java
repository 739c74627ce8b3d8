/*
 * Handles the emerald side of enterprise taxation and sales. Every 600 ticks, tick assesses
 * business-license fees on active non-public enterprises. Where arrears exist, it queues a ticket
 * on an idle citizen to carry emeralds from the enterprise's storage to the settlement treasury.
 * recordPhysicalBusinessTaxPayment books a delivered amount on the enterprise and as business_tax
 * revenue in the fiscal ledger. recordPhysicalSale logs a purchase, sales tax, trade volume and
 * trade practice. storefrontFor and enterpriseTreasury share one ordering: the enterprise's own
 * inventory first, then warehouses tied to its project, then the nearest warehouse.
 */
package dev.calbero.service;

import dev.calbero.world.ActionTicket;
import dev.calbero.world.CitizenData;
import dev.calbero.world.EnterpriseData;
import dev.calbero.world.HistoricalEvent;
import dev.calbero.world.CalbeRoSavedData;
import dev.calbero.world.PersonalEconomy;
import dev.calbero.world.PropertyData;
import dev.calbero.world.SettlementData;
import dev.calbero.world.SkillProfile;

import java.util.Comparator;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;

public final class CommerceService {
    /**
     * Game-time interval for the fee and remittance pass.
     */
    private static final long INTERVAL = 600L;
    private static final long BUSINESS_FEE_PERIOD = 24_000L; // one in-world day

    private CommerceService() {
    }

    public static void tick(MinecraftServer server, CalbeRoSavedData data) {
        long now = server.overworld().getGameTime();
        if (now % INTERVAL != 0L) return;
        for (EnterpriseData enterprise : data.enterprises().values()) {
            // Inactive enterprises are skipped, and so are the four public types.
            if (!enterprise.active() || isPublicEnterprise(enterprise.type())) continue;
            SettlementData settlement = data.settlements().get(enterprise.settlementId());
            if (settlement == null) continue;
            assessBusinessFee(enterprise, settlement, now, data);
            scheduleTaxRemittance(server, enterprise, settlement, now, data);
        }
        data.changed();
    }

    /**
     * The first assessment, made when the last timestamp is 0 or below, only sets the baseline
     * with a zero fee. Later assessments charge whole in-world days capped at 30. Example: a fee
     * of 2 and 50,000 elapsed ticks give 2 periods and a fee of 4. The timestamp passed is now,
     * not the end of the last whole day.
     */
    private static void assessBusinessFee(EnterpriseData enterprise, SettlementData settlement, long now, CalbeRoSavedData data) {
        if (enterprise.lastBusinessFeeAssessmentAt() <= 0L) {
            enterprise.assessBusinessFee(0, now);
            return;
        }
        long elapsed = now - enterprise.lastBusinessFeeAssessmentAt();
        if (elapsed < BUSINESS_FEE_PERIOD) return;
        // Capping at 30 before the cast keeps the value within int.
        int periods = (int) Math.min(30L, elapsed / BUSINESS_FEE_PERIOD);
        int fee = settlement.fiscalLedger().businessLicenseFeeEmeralds() * periods;
        enterprise.assessBusinessFee(fee, now);
        if (fee > 0) {
            data.addEvent(HistoricalEvent.of(now, HistoricalEvent.Type.BUSINESS_TAX_ASSESSED, settlement.id(), "Enterprise " + enterprise.id() + " incurred " + fee + " emeralds of physical business-license tax liability."));
        }
    }

    /**
     * Does nothing unless there are arrears, both properties exist, are active and sit at
     * different anchors, both containers are loaded, and emeralds are present.
     */
    private static void scheduleTaxRemittance(MinecraftServer server, EnterpriseData enterprise, SettlementData settlement, long now, CalbeRoSavedData data) {
        int due = enterprise.totalBusinessTaxArrears();
        if (due <= 0) return;
        // A remittance still in transit already covers these arrears, so no second ticket is issued.
        if (data.citizens().values().stream().anyMatch(citizen -> citizen.hasQueuedContext("business_tax:" + enterprise.id()))) return;
        PropertyData source = enterpriseTreasury(enterprise, settlement, data);
        PropertyData treasury = settlement.fiscalLedger().treasuryPropertyId() == null ? null : data.properties().get(settlement.fiscalLedger().treasuryPropertyId());
        if (source == null || treasury == null || !source.active() || !treasury.active() || source.anchor().equals(treasury.anchor())) return;
        Container sourceContainer = StorageService.loadedContainer(server, source);
        Container treasuryContainer = StorageService.loadedContainer(server, treasury);
        if (sourceContainer == null || treasuryContainer == null) return;
        // Clamps the long emerald count to the int range.
        int available = (int) Math.min(Integer.MAX_VALUE, StorageService.count(sourceContainer, "minecraft:emerald"));
        // A single ticket carries at most 16 emeralds. Example: with 40 due and 10 in storage, the
        // ticket carries 10.
        int amount = Math.min(16, Math.min(due, available));
        if (amount <= 0) return;
        CitizenData actor = representative(server, enterprise, settlement, data);
        // Only a citizen with an empty action queue takes the ticket.
        if (actor == null || !actor.pendingActions().isEmpty()) return;
        actor.pendingActions().addLast(ActionTicket.remitBusinessTax(source.anchor(), treasury.anchor(), enterprise.id(), settlement.id(), amount, now));
        actor.mind().reinforceGoal("work", 0.004D);
    }

    public static void recordPhysicalSale(CitizenData citizen, UUID enterpriseId, String itemId, int quantity, int emeralds, String categoryName, long now, CalbeRoSavedData data) {
        EnterpriseData enterprise = data.enterprises().get(enterpriseId);
        // A null citizen, an unknown enterprise or an inactive enterprise makes the call a no-op.
        if (enterprise == null || !enterprise.active() || citizen == null) return;
        SettlementData settlement = data.settlements().get(enterprise.settlementId());
        if (settlement == null) return;
        enterprise.recordPhysicalSale(itemId, quantity, emeralds, settlement.fiscalLedger().salesTaxRate(), now);
        citizen.personalEconomy().recordPurchase(category(categoryName), itemId, quantity, emeralds, now);
        // A negative quantity adds 0 to the settlement's trade volume.
        settlement.tradeVolume().merge(itemId, (long) Math.max(0, quantity), Long::sum);
        citizen.mind().reinforceGoal("trade", 0.002D);
        LearningService.practice(citizen, SkillProfile.Skill.TRADE, 0.25D, null, now, data);
        data.addEvent(HistoricalEvent.of(now, HistoricalEvent.Type.GOODS_PURCHASED, settlement.id(), citizen.displayName() + " physically spent " + emeralds + " emeralds on " + quantity + "x " + itemId + " at enterprise " + enterprise.id() + ".", citizen.citizenId()));
        data.addEvent(HistoricalEvent.of(now, HistoricalEvent.Type.ENTERPRISE_SALE, settlement.id(), "Enterprise " + enterprise.id() + " physically received " + emeralds + " emeralds for " + quantity + "x " + itemId + ".", citizen.citizenId()));
        data.changed();
    }

    public static void recordPhysicalBusinessTaxPayment(UUID enterpriseId, UUID settlementId, int amount, long now, CalbeRoSavedData data) {
        EnterpriseData enterprise = data.enterprises().get(enterpriseId);
        SettlementData settlement = data.settlements().get(settlementId);
        // A non-positive amount or an unknown enterprise or settlement records nothing.
        if (enterprise == null || settlement == null || amount <= 0) return;
        enterprise.recordPhysicalTaxRemittance(amount);
        settlement.fiscalLedger().recordPhysicalRevenue("business_tax", amount);
        data.addEvent(HistoricalEvent.of(now, HistoricalEvent.Type.BUSINESS_TAX_PAID, settlement.id(), "Enterprise " + enterprise.id() + " physically delivered " + amount + " emeralds of sales/license tax to the city treasury."));
        data.changed();
    }

    /**
     * Returns null for non-retail types. The enterprise's own inventory is used only if it
     * currently holds the item; otherwise the method picks among loaded warehouses that hold it.
     */
    public static PropertyData storefrontFor(MinecraftServer server, EnterpriseData enterprise, SettlementData settlement, CalbeRoSavedData data, String itemId) {
        if (enterprise == null || settlement == null || !isRetailEnterprise(enterprise.type())) return null;
        PropertyData own = enterprise.inventoryPropertyId() == null ? null : data.properties().get(enterprise.inventoryPropertyId());
        if (own != null && own.active()) {
            Container container = StorageService.loadedContainer(server, own);
            if (container != null && StorageService.count(container, itemId) > 0L) return own;
        }
        PropertyData base = enterprise.propertyId() == null ? null : data.properties().get(enterprise.propertyId());
        return StorageService.warehouses(settlement, data).stream()
                .filter(p -> {
                    Container container = StorageService.loadedContainer(server, p);
                    return container != null && StorageService.count(container, itemId) > 0L;
                })
                .sorted(Comparator.comparingInt((PropertyData p) -> enterprise.projectId() != null && enterprise.projectId().equals(p.sourceProjectId()) ? 0 : 1)
                        .thenComparingDouble(p -> base == null ? p.anchor().distSqr(settlement.center()) : p.anchor().distSqr(base.anchor())))
                .findFirst()
                .orElse(null);
    }

    /**
     * Unlike storefrontFor, this checks neither the enterprise type nor stock, so it can return a
     * warehouse with no emeralds; scheduleTaxRemittance then stops when the count is zero.
     */
    public static PropertyData enterpriseTreasury(EnterpriseData enterprise, SettlementData settlement, CalbeRoSavedData data) {
        PropertyData own = enterprise.inventoryPropertyId() == null ? null : data.properties().get(enterprise.inventoryPropertyId());
        if (own != null && own.active()) return own;
        PropertyData base = enterprise.propertyId() == null ? null : data.properties().get(enterprise.propertyId());
        return StorageService.warehouses(settlement, data).stream()
                .sorted(Comparator.comparingInt((PropertyData p) -> enterprise.projectId() != null && enterprise.projectId().equals(p.sourceProjectId()) ? 0 : 1)
                        .thenComparingDouble(p -> base == null ? p.anchor().distSqr(settlement.center()) : p.anchor().distSqr(base.anchor())))
                .findFirst()
                .orElse(null);
    }

    /**
     * Six types count as retail.
     */
    public static boolean isRetailEnterprise(EnterpriseData.Type type) {
        return type == EnterpriseData.Type.MARKET || type == EnterpriseData.Type.COMMERCIAL || type == EnterpriseData.Type.WORKSHOP || type == EnterpriseData.Type.FOOD_PRODUCTION || type == EnterpriseData.Type.SMITHY || type == EnterpriseData.Type.INDUSTRIAL;
    }

    private static boolean isPublicEnterprise(EnterpriseData.Type type) {
        return type == EnterpriseData.Type.CIVIC_WORKS || type == EnterpriseData.Type.DEFENSE_WORKS || type == EnterpriseData.Type.EDUCATION || type == EnterpriseData.Type.RESEARCH_INSTITUTE;
    }

    /**
     * The owner is preferred when alive, loaded in the settlement's level and idle. Otherwise the
     * idle loaded worker with the highest management plus trade level plus initiative is chosen.
     * The method returns null when the settlement's level is not found.
     */
    private static CitizenData representative(MinecraftServer server, EnterpriseData enterprise, SettlementData settlement, CalbeRoSavedData data) {
        ServerLevel level = PropertyService.findLevel(server, settlement.dimension());
        if (level == null) return null;
        if (enterprise.ownerCitizenId() != null) {
            CitizenData owner = data.citizens().get(enterprise.ownerCitizenId());
            if (loaded(level, owner) && owner.pendingActions().isEmpty()) return owner;
        }
        return enterprise.workers().stream()
                .map(data.citizens()::get)
                .filter(citizen -> loaded(level, citizen) && citizen.pendingActions().isEmpty())
                .max(Comparator.comparingDouble(c -> c.skills().level(SkillProfile.Skill.MANAGEMENT) + c.skills().level(SkillProfile.Skill.TRADE) + c.mind().initiative()))
                .orElse(null);
    }

    private static boolean loaded(ServerLevel level, CitizenData citizen) {
        return citizen != null && !citizen.deceased() && CitizenEntityService.findLoaded(level, citizen) != null;
    }

    /**
     * The name is upper-cased before valueOf, so matching ignores case. Null or unknown names fall
     * back to GOODS.
     */
    private static PersonalEconomy.Category category(String name) {
        if (name == null) return PersonalEconomy.Category.GOODS;
        try { return PersonalEconomy.Category.valueOf(name.toUpperCase()); } catch (IllegalArgumentException ignored) { return PersonalEconomy.Category.GOODS; }
    }
}
