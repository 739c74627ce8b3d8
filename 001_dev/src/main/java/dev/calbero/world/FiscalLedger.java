/*
 * Holds a settlement's tax settings, its running emerald revenue and spending totals, what each
 * citizen owes in back tax, and a set of budget weights per category, and converts all of it to
 * and from an NBT tag. The setters and load() both clamp the labor rate to 0–0.35, the sales rate
 * to 0–0.25 and both emerald fees to 0–32. The record methods add to a grand total and to a
 * per-key breakdown at the same time. A tax payment is booked as "labor_tax" revenue and also
 * reduces that citizen's arrears. The budget weights are renormalized to sum to one after every
 * adaptBudget and after a load that carries a budget list.
 */
package dev.calbero.world;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public final class FiscalLedger {
    private UUID treasuryPropertyId;
    private double laborTaxRate = 0.08;
    private double salesTaxRate = 0.05;
    private int businessLicenseFeeEmeralds = 1;
    private int publicHousingRentEmeralds = 1;
    private long physicallyCollectedEmeralds;
    private long physicallySpentEmeralds;
    /**
     * Emeralds owed per citizen. Insertion order is kept so that save writes entries in a stable
     * order and load rebuilds them in that order.
     */
    private final Map<UUID, Integer> taxArrears = new LinkedHashMap<>();
    private final Map<String, Long> revenueBySource = new LinkedHashMap<>();
    private final Map<String, Long> spendingByCategory = new LinkedHashMap<>();
    /**
     * Category weights; the seven defaults already sum to exactly 1.0, and normalizeBudgets keeps
     * that true after each change.
     */
    private final Map<String, Double> budgetPriorities = new LinkedHashMap<>();
    /**
     * Game time of the last markAssessed call; it is only stored and saved here.
     */
    private long lastAssessmentAt;

    public FiscalLedger() {
        budgetPriorities.put("food", 0.20);
        budgetPriorities.put("housing", 0.16);
        budgetPriorities.put("roads", 0.16);
        budgetPriorities.put("education", 0.14);
        budgetPriorities.put("security", 0.14);
        budgetPriorities.put("research", 0.10);
        budgetPriorities.put("administration", 0.10);
    }

    public UUID treasuryPropertyId() { return treasuryPropertyId; }
    public double laborTaxRate() { return laborTaxRate; }
    public double salesTaxRate() { return salesTaxRate; }
    public int businessLicenseFeeEmeralds() { return businessLicenseFeeEmeralds; }
    public int publicHousingRentEmeralds() { return publicHousingRentEmeralds; }
    public long physicallyCollectedEmeralds() { return physicallyCollectedEmeralds; }
    public long physicallySpentEmeralds() { return physicallySpentEmeralds; }
    /**
     * These return the ledger's own maps, so edits made through them skip the clamping, the
     * "other" fallback and budget renormalization.
     */
    public Map<UUID, Integer> taxArrears() { return taxArrears; }
    public Map<String, Long> revenueBySource() { return revenueBySource; }
    public Map<String, Long> spendingByCategory() { return spendingByCategory; }
    public Map<String, Double> budgetPriorities() { return budgetPriorities; }
    public long lastAssessmentAt() { return lastAssessmentAt; }

    public void setTreasuryPropertyId(UUID propertyId) {
        this.treasuryPropertyId = propertyId;
    }

    public void setLaborTaxRate(double rate) {
        // For example, 0.5 is stored as 0.35 and -0.1 is stored as 0.
        laborTaxRate = clampRate(rate, 0.35);
    }

    public void setSalesTaxRate(double rate) {
        salesTaxRate = clampRate(rate, 0.25);
    }

    public void setBusinessLicenseFeeEmeralds(int value) {
        // For example, 40 is stored as 32 and -3 is stored as 0.
        businessLicenseFeeEmeralds = Math.max(0, Math.min(32, value));
    }

    public void setPublicHousingRentEmeralds(int value) {
        publicHousingRentEmeralds = Math.max(0, Math.min(32, value));
    }

    public void markAssessed(long gameTime) {
        lastAssessmentAt = gameTime;
    }

    public void addTaxArrears(UUID byId, int emeralds) {
        // Null ids and amounts of zero or less are ignored, so this call can only raise a debt.
        if (byId == null || emeralds <= 0) {
            return;
        }
        // Adds to any existing debt: 3 followed by 2 leaves 5.
        taxArrears.merge(byId, emeralds, Integer::sum);
    }

    public void recordPhysicalTaxPayment(UUID citizenId, int emeralds) {
        // A negative payment counts as 0, so no revenue is booked and no debt changes.
        int amount = Math.max(0, emeralds);
        recordPhysicalRevenue("labor_tax", amount);
        if (citizenId != null) {
            // Only citizens already in arrears are touched. A debt of 5 paid with 7 drops to 0 and
            // the entry stays at 0, while revenue still records the full 7.
            taxArrears.computeIfPresent(citizenId, (id, debt) -> Math.max(0, debt - amount));
        }
    }

    public void recordPhysicalRevenue(String source, int emeralds) {
        int amount = Math.max(0, emeralds);
        if (amount <= 0) {
            return;
        }
        physicallyCollectedEmeralds += amount;
        // A null or blank source is filed under "other"; amounts are summed as long.
        revenueBySource.merge(source == null || source.isBlank() ? "other" : source, (long) amount, Long::sum);
    }

    public void recordPhysicalSpending(int emeralds) {
        recordPhysicalSpending("other", emeralds);
    }

    public void recordPhysicalSpending(String category, int emeralds) {
        int amount = Math.max(0, emeralds);
        if (amount <= 0) {
            return;
        }
        physicallySpentEmeralds += amount;
        // A null or blank category is filed under "other".
        spendingByCategory.merge(category == null || category.isBlank() ? "other" : category, (long) amount, Long::sum);
    }

    public long netPhysicalBalanceChange() {
        // Can be negative when more has been spent than collected.
        return physicallyCollectedEmeralds - physicallySpentEmeralds;
    }

    public void adaptBudget(String category, double delta) {
        if (category == null || category.isBlank()) {
            return;
        }
        // An unknown category is added with delta as its starting weight. For example, food +0.2
        // gives food 0.40, total 1.20, and food about 0.333 after scaling.
        budgetPriorities.merge(category, delta, Double::sum);
        normalizeBudgets();
    }

    // Floors each priority at 0.01, then scales them so they sum to one.
    private void normalizeBudgets() {
        budgetPriorities.replaceAll((key, value) -> Math.max(0.01, value));
        double total = budgetPriorities.values().stream().mapToDouble(Double::doubleValue).sum();
        // Every value is at least 0.01 after flooring, so the total is zero only when the map is
        // empty.
        if (total <= 0.0) {
            return;
        }
        // Scaling comes after flooring, so a floored weight can end just under 0.01 when the total
        // was above one.
        budgetPriorities.replaceAll((key, value) -> value / total);
    }

    private static double clampRate(double value, double maximum) {
        return Math.max(0.0, Math.min(maximum, value));
    }

    /**
     * A null treasury id is simply left out. Every map is written as a list of entry compounds in
     * map order.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        if (treasuryPropertyId != null) {
            tag.putUUID("treasury_property_id", treasuryPropertyId);
        }
        tag.putDouble("labor_tax_rate", laborTaxRate);
        tag.putDouble("sales_tax_rate", salesTaxRate);
        tag.putInt("business_license_fee_emeralds", businessLicenseFeeEmeralds);
        tag.putInt("public_housing_rent_emeralds", publicHousingRentEmeralds);
        tag.putLong("physically_collected_emeralds", physicallyCollectedEmeralds);
        tag.putLong("physically_spent_emeralds", physicallySpentEmeralds);
        tag.putLong("last_assessment_at", lastAssessmentAt);
        ListTag arrears = new ListTag();
        taxArrears.forEach((id, amount) -> {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("citizen", id);
            entry.putInt("amount", amount);
            arrears.add(arrears.size(), entry);
        });
        tag.put("tax_arrears", arrears);
        tag.put("revenue_by_source", saveLongMap(revenueBySource));
        tag.put("spending_by_category", saveLongMap(spendingByCategory));
        ListTag budgets = new ListTag();
        budgetPriorities.forEach((key, value) -> {
            CompoundTag entry = new CompoundTag();
            entry.putString("key", key);
            entry.putDouble("value", value);
            budgets.add(budgets.size(), entry);
        });
        tag.put("budget_priorities", budgets);
        return tag;
    }

    public static FiscalLedger load(CompoundTag tag) {
        // Starting from a fresh ledger means any absent rate or fee keeps its constructor default;
        // values that are present are re-clamped just as the setters do.
        FiscalLedger ledger = new FiscalLedger();
        if (tag.hasUUID("treasury_property_id")) {
            ledger.treasuryPropertyId = tag.getUUID("treasury_property_id");
        }
        if (tag.contains("labor_tax_rate")) {
            ledger.laborTaxRate = clampRate(tag.getDouble("labor_tax_rate"), 0.35);
        }
        if (tag.contains("sales_tax_rate")) {
            ledger.salesTaxRate = clampRate(tag.getDouble("sales_tax_rate"), 0.25);
        }
        if (tag.contains("business_license_fee_emeralds")) {
            ledger.businessLicenseFeeEmeralds = Math.max(0, Math.min(32, tag.getInt("business_license_fee_emeralds")));
        }
        if (tag.contains("public_housing_rent_emeralds")) {
            ledger.publicHousingRentEmeralds = Math.max(0, Math.min(32, tag.getInt("public_housing_rent_emeralds")));
        }
        // A missing counter reads as zero, and a negative one is raised to zero.
        ledger.physicallyCollectedEmeralds = Math.max(0, tag.getLong("physically_collected_emeralds"));
        ledger.physicallySpentEmeralds = Math.max(0, tag.getLong("physically_spent_emeralds"));
        ledger.lastAssessmentAt = tag.getLong("last_assessment_at");
        ledger.taxArrears.clear();
        ListTag arrears = tag.getList("tax_arrears", 10);
        for (int index = 0; index < arrears.size(); index++) {
            CompoundTag entry = arrears.getCompound(index);
            // If a citizen appears twice, the later entry overwrites the earlier one; negative
            // amounts are stored as 0.
            ledger.taxArrears.put(entry.getUUID("citizen"), Math.max(0, entry.getInt("amount")));
        }
        ledger.revenueBySource.putAll(loadLongMap(tag.getList("revenue_by_source", 10)));
        ledger.spendingByCategory.putAll(loadLongMap(tag.getList("spending_by_category", 10)));
        ListTag budgets = tag.getList("budget_priorities", 10);
        // An empty or absent list keeps the seven defaults. Otherwise the saved list replaces them
        // entirely, so a category left out of the save is gone, and the weights are renormalized.
        if (!budgets.isEmpty()) {
            ledger.budgetPriorities.clear();
            for (int index = 0; index < budgets.size(); index++) {
                CompoundTag entry = budgets.getCompound(index);
                ledger.budgetPriorities.put(entry.getString("key"), Math.max(0.01, entry.getDouble("value")));
            }
            ledger.normalizeBudgets();
        }
        return ledger;
    }

    private static ListTag saveLongMap(Map<String, Long> source) {
        ListTag target = new ListTag();
        source.forEach((key, value) -> {
            CompoundTag entry = new CompoundTag();
            entry.putString("key", key);
            entry.putLong("value", value);
            target.add(target.size(), entry);
        });
        return target;
    }

    /**
     * Rebuilds a map from key/value entries, raising negative values to zero; if a key repeats,
     * its last value wins.
     */
    private static Map<String, Long> loadLongMap(ListTag source) {
        LinkedHashMap<String, Long> map = new LinkedHashMap<>();
        for (int index = 0; index < source.size(); index++) {
            CompoundTag entry = source.getCompound(index);
            map.put(entry.getString("key"), Math.max(0, entry.getLong("value")));
        }
        return map;
    }
}
