/*
 * Runs a periodic labor cycle over the persisted world data. Every INTERVAL ticks, tick visits
 * each active enterprise whose settlement exists. It first makes sure each living worker is
 * registered at the enterprise property and holds an active contract with it. It then accrues
 * wages and queues a wage-claim action when the chosen warehouse holds enough emeralds.
 * recordPhysicalWagePayment later books the emeralds actually collected on the contract, the
 * citizen's income, the settlement ledger and labor tax. Contracts ended during payroll are
 * detached from their enterprise and citizen in the same tick, before the data is marked changed.
 */
package dev.calbero.service;

import dev.calbero.world.ActionTicket;
import dev.calbero.world.CitizenData;
import dev.calbero.world.EmploymentContract;
import dev.calbero.world.EnterpriseData;
import dev.calbero.world.HistoricalEvent;
import dev.calbero.world.CalbeRoSavedData;
import dev.calbero.world.PropertyData;
import dev.calbero.world.SettlementData;
import dev.calbero.world.SkillProfile;

import java.util.Comparator;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.Container;

/**
 * Persistent labor layer. Enterprises employ citizens through contracts, and accrued wages are collected as physical
 * emeralds from a warehouse.
 */
public final class LaborService {
    /**
     * Payroll work runs only on game times divisible by 400, so at most 60 cycles fall within one
     * PAY_PERIOD of 24000 ticks.
     */
    private static final long INTERVAL = 400L;
    /**
     * Given to each new contract as its pay period, and also used by processPayroll to limit
     * arrears reports to the first cycle of each period.
     */
    private static final long PAY_PERIOD = 24000L;

    private LaborService() {
    }

    public static void tick(MinecraftServer server, CalbeRoSavedData data) {
        long gameTime = server.overworld().getGameTime();
        // Uses overworld time as the single clock; work happens only at exact multiples, e.g. 400,
        // 800, 1200.
        if (gameTime % INTERVAL != 0L) return;

        for (EnterpriseData enterprise : data.enterprises().values()) {
            if (!enterprise.active()) continue;
            SettlementData settlement = data.settlements().get(enterprise.settlementId());
            if (settlement == null) continue;
            // Contracts are ensured before payroll, so a worker added since the last cycle already
            // has a contract when payroll walks the enterprise's contract list.
            ensureContracts(enterprise, settlement, gameTime, data);
            processPayroll(server, enterprise, settlement, gameTime, data);
        }
        // Runs after every enterprise is processed, so contracts ended in this pass are unlinked
        // before the data is marked changed.
        cleanEndedContracts(data);
        data.changed();
    }

    /**
     * Moves each living listed worker's workplace registration to the enterprise property,
     * dropping it from any other property it was registered at. It then signs a new contract
     * unless the citizen already holds an ACTIVE contract with this enterprise. A citizen linked
     * to another enterprise's contract has that link overwritten here, while the old contract's
     * status is left as it is.
     */
    private static void ensureContracts(EnterpriseData enterprise, SettlementData settlement, long gameTime, CalbeRoSavedData data) {
        for (UUID citizenId : enterprise.workers()) {
            CitizenData citizen = data.citizens().get(citizenId);
            if (citizen == null || citizen.deceased()) continue;
            EmploymentContract contract = citizen.employmentContractId() == null ? null : data.employmentContracts().get(citizen.employmentContractId());
            // The property registration comes before the contract check, so it is refreshed every
            // cycle, even for workers whose contract is already valid.
            if (enterprise.propertyId() != null) {
                data.property(enterprise.propertyId()).ifPresent(workProperty -> {
                    if (citizen.workplacePropertyId() != null && !citizen.workplacePropertyId().equals(workProperty.id())) {
                        data.property(citizen.workplacePropertyId()).ifPresent(oldProperty -> oldProperty.removeWorker(citizen.citizenId()));
                    }
                    workProperty.addWorker(citizen.citizenId());
                    citizen.setWorkplacePropertyId(workProperty.id());
                });
            }
            if (contract != null && contract.status() == EmploymentContract.Status.ACTIVE && contract.enterpriseId().equals(enterprise.id())) continue;
            // The wage is fixed at signing from current skill levels; later skill gains do not
            // change an existing contract.
            int wage = wageFor(citizen, enterprise);
            EmploymentContract created = new EmploymentContract(UUID.randomUUID(), settlement.id(), enterprise.id(), citizenId,
                    roleFor(enterprise), wage, PAY_PERIOD, gameTime);
            data.putEmploymentContract(created);
            enterprise.addEmploymentContract(created.id());
            citizen.setEmploymentContractId(created.id());
            data.addEvent(HistoricalEvent.of(gameTime, HistoricalEvent.Type.EMPLOYMENT_CONTRACT_SIGNED, settlement.id(),
                    citizen.displayName() + " signed a persistent " + created.role() + " contract for " + wage
                            + " physical emeralds per pay period with enterprise " + enterprise.id() + ".", citizenId));
        }
    }

    /**
     * The contract id set is copied to an array before the loop, so the live collection is not
     * iterated. Contracts whose worker is missing, deceased or no longer on the worker list are
     * marked ENDED. For the rest, wages accrue, and an idle citizen with arrears gets a claim
     * ticket if a loaded treasury container holds the installment.
     */
    private static void processPayroll(MinecraftServer server, EnterpriseData enterprise, SettlementData settlement, long gameTime, CalbeRoSavedData data) {
        for (UUID contractId : enterprise.employmentContracts().toArray(UUID[]::new)) {
            EmploymentContract contract = data.employmentContracts().get(contractId);
            if (contract == null || contract.status() != EmploymentContract.Status.ACTIVE) continue;
            CitizenData citizen = data.citizens().get(contract.workerCitizenId());
            if (citizen == null || citizen.deceased() || !enterprise.workers().contains(citizen.citizenId())) {
                contract.setStatus(EmploymentContract.Status.ENDED);
                continue;
            }
            int before = contract.arrearsEmeralds();
            contract.accrueDue(gameTime);
            if (contract.arrearsEmeralds() > before) {
                data.addEvent(HistoricalEvent.of(gameTime, HistoricalEvent.Type.WAGE_DUE, settlement.id(),
                        citizen.displayName() + " earned a wage claim of " + (contract.arrearsEmeralds() - before)
                                + " emeralds through an active labor contract.", citizen.citizenId()));
            }
            // No claim is queued while the citizen has any pending action, which also keeps claim
            // tickets from stacking across cycles.
            if (contract.arrearsEmeralds() <= 0 || !citizen.pendingActions().isEmpty()) continue;
            PropertyData treasury = enterpriseTreasury(enterprise, settlement, data);
            if (treasury == null) continue;
            Container container = StorageService.loadedContainer(server, treasury);
            if (container == null) continue;
            // Each claim covers at most one wage and at least 1 emerald: arrears 7 with wage 3
            // gives 3, arrears 2 with wage 3 gives 2, and a wage of 0 with arrears 5 gives 1.
            int due = Math.min(contract.arrearsEmeralds(), Math.max(1, contract.wageEmeralds()));
            // The emeralds are only counted here; they are taken when the citizen carries out the
            // ticket.
            long available = StorageService.count(container, "minecraft:emerald");
            if (available < due) {
                // Every cycle the treasury falls short lowers the citizen's trust heuristic for
                // this employer by 0.01.
                citizen.mind().reinforceHeuristic("employer_reliability:" + enterprise.id(), -0.01);
                // Because cycles land on multiples of 400, gameTime % PAY_PERIOD < INTERVAL holds
                // only at exact period starts, such as 48000, so this report fires at most once
                // per period. For example, wage 3 with arrears of 6 or more triggers it.
                if (contract.arrearsEmeralds() >= contract.wageEmeralds() * 2 && gameTime % PAY_PERIOD < INTERVAL) {
                    data.addEvent(HistoricalEvent.of(gameTime, HistoricalEvent.Type.WAGE_ARREARS, settlement.id(),
                            citizen.displayName() + " has " + contract.arrearsEmeralds()
                                    + " unpaid emeralds because the enterprise treasury lacks physical currency.", citizen.citizenId()));
                }
                continue;
            }
            // The ticket points the citizen at the treasury anchor and carries the contract id and
            // installment, which come back through recordPhysicalWagePayment.
            citizen.pendingActions().addLast(ActionTicket.claimWage(treasury.anchor(), contract.id(), due, gameTime));
        }
    }

    /**
     * Books the emeralds a citizen actually collected. The call is ignored if the citizen or
     * contract is missing, or if the contract belongs to another worker. A negative count is
     * clamped to 0, but the payment, income and events are still recorded.
     */
    public static void recordPhysicalWagePayment(CitizenData citizen, UUID contractId, BlockPos source, int emeralds, long gameTime, CalbeRoSavedData data) {
        EmploymentContract contract = data.employmentContracts().get(contractId);
        if (citizen == null || contract == null || !contract.workerCitizenId().equals(citizen.citizenId())) return;
        int amount = Math.max(0, emeralds);
        contract.recordPhysicalPayment(amount, gameTime);
        citizen.personalEconomy().recordIncome(amount);
        SettlementData settlement = data.settlements().get(contract.settlementId());
        if (settlement != null) {
            EnterpriseData enterprise = data.enterprises().get(contract.enterpriseId());
            PropertyData treasury = settlement.fiscalLedger().treasuryPropertyId() == null ? null
                    : data.properties().get(settlement.fiscalLedger().treasuryPropertyId());
            // Counted as public payroll spending only for public enterprise types whose wages came
            // from the settlement's own fiscal treasury anchor; a payment from any other warehouse
            // is not booked there.
            if (enterprise != null && isPublicEnterprise(enterprise.type()) && treasury != null && source != null && treasury.anchor().equals(source)) {
                settlement.fiscalLedger().recordPhysicalSpending("public_payroll", amount);
            }
            // Tax is floored: 10 emeralds at a 0.15 rate gives 1, and 5 emeralds gives 0. A zero
            // tax is still passed to addTaxArrears but logs no event.
            int tax = (int) Math.floor(amount * settlement.fiscalLedger().laborTaxRate());
            settlement.fiscalLedger().addTaxArrears(citizen.citizenId(), tax);
            if (tax > 0) {
                data.addEvent(HistoricalEvent.of(gameTime, HistoricalEvent.Type.TAX_ASSESSED, settlement.id(),
                        citizen.displayName() + " incurred a physical-currency labor tax claim of " + tax
                                + " emeralds after collecting wages.", citizen.citizenId()));
            }
            data.addEvent(HistoricalEvent.of(gameTime, HistoricalEvent.Type.WAGE_PAID, settlement.id(),
                    citizen.displayName() + " physically collected " + amount + " emerald wage items; tax assessed=" + tax + ".", citizen.citizenId()));
        }
        // Skill practice and the work goal are applied even when the contract's settlement no
        // longer exists.
        LearningService.practice(citizen, SkillProfile.Skill.MANAGEMENT, 0.80D, null, gameTime, data);
        citizen.mind().reinforceGoal("work", 0.006D);
        data.changed();
    }

    private static boolean isPublicEnterprise(EnterpriseData.Type type) {
        return type == EnterpriseData.Type.CIVIC_WORKS
                || type == EnterpriseData.Type.DEFENSE_WORKS
                || type == EnterpriseData.Type.EDUCATION
                || type == EnterpriseData.Type.RESEARCH_INSTITUTE;
    }

    /**
     * Orders the settlement's warehouses so that those built by the enterprise's own project come
     * first. Ties are broken by squared distance to the enterprise property anchor, or to the
     * settlement center when that property is absent or unknown. Returns null when the settlement
     * has no warehouse.
     */
    private static PropertyData enterpriseTreasury(EnterpriseData enterprise, SettlementData settlement, CalbeRoSavedData data) {
        PropertyData enterpriseProperty = enterprise.propertyId() == null ? null : data.properties().get(enterprise.propertyId());
        return StorageService.warehouses(settlement, data).stream()
                .sorted(Comparator.comparingInt((PropertyData property) -> enterprise.projectId() != null && enterprise.projectId().equals(property.sourceProjectId()) ? 0 : 1)
                        .thenComparingDouble(property -> enterpriseProperty == null ? property.anchor().distSqr(settlement.center()) : property.anchor().distSqr(enterpriseProperty.anchor())))
                .findFirst()
                .orElse(null);
    }

    /**
     * Wage uses integer division: skill level 7 and management 9 give 2 + 2 + 1 = 5. INDUSTRIAL
     * falls to the default CRAFTING skill here.
     */
    private static int wageFor(CitizenData citizen, EnterpriseData enterprise) {
        SkillProfile.Skill skill = switch (enterprise.type()) {
            case FARM -> SkillProfile.Skill.FARMING;
            case FORESTRY -> SkillProfile.Skill.WOODCUTTING;
            case MINE -> SkillProfile.Skill.MINING;
            case SMITHY -> SkillProfile.Skill.SMITHING;
            case FOOD_PRODUCTION -> SkillProfile.Skill.COOKING;
            case CIVIC_WORKS -> SkillProfile.Skill.BUILDING;
            case DEFENSE_WORKS -> SkillProfile.Skill.SECURITY;
            case EDUCATION, RESEARCH_INSTITUTE -> SkillProfile.Skill.RESEARCH;
            case MARKET, COMMERCIAL -> SkillProfile.Skill.TRADE;
            case LOGISTICS -> SkillProfile.Skill.LOGISTICS;
            case CONSTRUCTION_GUILD -> SkillProfile.Skill.BUILDING;
            default -> SkillProfile.Skill.CRAFTING;
        };
        return Math.max(1, 2 + citizen.skills().level(skill) / 3 + citizen.skills().level(SkillProfile.Skill.MANAGEMENT) / 8);
    }

    private static String roleFor(EnterpriseData enterprise) {
        return switch (enterprise.type()) {
            case FARM -> "farmer";
            case FORESTRY -> "forester";
            case MINE -> "miner";
            case SMITHY -> "smith";
            case FOOD_PRODUCTION -> "food worker";
            case INDUSTRIAL -> "industrial worker";
            case CIVIC_WORKS -> "builder";
            case DEFENSE_WORKS -> "defense worker";
            case EDUCATION -> "teacher";
            case RESEARCH_INSTITUTE -> "researcher";
            case MARKET, COMMERCIAL -> "merchant";
            case LOGISTICS -> "carrier";
            case CONSTRUCTION_GUILD -> "builder";
            default -> "craft worker";
        };
    }

    /**
     * Ended contracts stay in the contract map and are revisited every cycle; only the enterprise
     * link is removed. The citizen's link is cleared only while it still points at this contract,
     * so a newer contract is never unlinked.
     */
    private static void cleanEndedContracts(CalbeRoSavedData data) {
        for (EmploymentContract contract : data.employmentContracts().values()) {
            if (contract.status() != EmploymentContract.Status.ENDED) continue;
            EnterpriseData enterprise = data.enterprises().get(contract.enterpriseId());
            if (enterprise != null) enterprise.removeEmploymentContract(contract.id());
            CitizenData citizen = data.citizens().get(contract.workerCitizenId());
            if (citizen != null && contract.id().equals(citizen.employmentContractId())) citizen.setEmploymentContractId(null);
        }
    }
}
