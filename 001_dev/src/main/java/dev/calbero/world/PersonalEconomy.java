/*
 * Tracks one party's emerald income and spending, rent arrears, item purchases and several
 * game-time stamps, and converts all of it to and from NBT. Every spend goes into a running total
 * and also into a per-category map keyed by the lowercase Category name, whether it comes from
 * recordPurchase, recordRentPayment or recordTaxPayment. assessRent adds to rent arrears and
 * recordRentPayment reduces them. save writes fixed snake_case keys, and load rebuilds a fresh
 * instance from them, raising negative totals and map values to zero.
 */
package dev.calbero.world;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public final class PersonalEconomy {
	private long physicalIncomeEmeralds;
	private long physicalSpendingEmeralds;
	/**
	 * Keys are lowercase category names such as "food". The LinkedHashMap keeps first-insertion
	 * order, so save writes categories in the order they were first charged.
	 */
	private final Map<String, Long> spendingByCategory = new LinkedHashMap<>();
	/**
	 * Holds item quantities, not emerald costs, summed per item name. Only recordPurchase adds to
	 * it.
	 */
	private final Map<String, Long> purchasedGoods = new LinkedHashMap<>();
	/**
	 * Kept between 0 and 10,000: assessRent caps the top and recordRentPayment floors at zero.
	 */
	private int rentArrearsEmeralds;
	private long lastRentAssessmentAt;
	private long lastRentPaymentAt;
	private long lastPurchaseAt;
	private long lastFoodPurchaseAt;
	private long lastFoodConsumptionAt;

	public long physicalIncomeEmeralds() {
		return this.physicalIncomeEmeralds;
	}

	public long physicalSpendingEmeralds() {
		return this.physicalSpendingEmeralds;
	}

	/**
	 * Returns the live map, so edits made by callers change what save writes.
	 */
	public Map<String, Long> spendingByCategory() {
		return this.spendingByCategory;
	}

	public Map<String, Long> purchasedGoods() {
		return this.purchasedGoods;
	}

	public int rentArrearsEmeralds() {
		return this.rentArrearsEmeralds;
	}

	public long lastRentAssessmentAt() {
		return this.lastRentAssessmentAt;
	}

	public long lastRentPaymentAt() {
		return this.lastRentPaymentAt;
	}

	public long lastPurchaseAt() {
		return this.lastPurchaseAt;
	}

	public long lastFoodPurchaseAt() {
		return this.lastFoodPurchaseAt;
	}

	public long lastFoodConsumptionAt() {
		return this.lastFoodConsumptionAt;
	}

	public void recordIncome(final int amount) {
		// A negative amount counts as zero, so the income total only grows.
		this.physicalIncomeEmeralds += Math.max(0, amount);
	}

	public void recordPurchase(final Category category, final String itemName, final int quantity, final int cost, final long gameTime) {
		// A negative cost counts as zero. For example, cost -5 adds no spending but still updates
		// the purchase time and the goods quantity.
		final int spent = Math.max(0, cost);
		this.physicalSpendingEmeralds += spent;
		// merge with Long::sum adds to an existing category total or inserts a new entry.
		this.spendingByCategory.merge(category.name().toLowerCase(), (long) spent, Long::sum);

		// Goods are counted only for a non-blank name and a positive quantity. The spending above
		// is recorded in every case.
		if (itemName != null && !itemName.isBlank() && quantity > 0) {
			this.purchasedGoods.merge(itemName, (long) quantity, Long::sum);
		}

		this.lastPurchaseAt = gameTime;

		if (category == Category.FOOD) {
			this.lastFoodPurchaseAt = gameTime;
		}
	}

	public void assessRent(final int amount, final long gameTime) {
		// A zero or negative charge returns early, so the assessment time is left unchanged.
		if (amount <= 0) {
			return;
		}

		// Arrears are capped, so 9,990 plus 50 gives 10,000 rather than 10,040.
		this.rentArrearsEmeralds = Math.min(10_000, this.rentArrearsEmeralds + amount);
		this.lastRentAssessmentAt = gameTime;
	}

	public void recordRentPayment(final int amount, final long gameTime) {
		final int paid = Math.max(0, amount);
		// An overpayment clears the arrears, but the full amount still counts as spending. For
		// example, arrears of 30 and a payment of 50 give arrears 0 and spending +50.
		this.rentArrearsEmeralds = Math.max(0, this.rentArrearsEmeralds - paid);
		this.physicalSpendingEmeralds += paid;
		this.spendingByCategory.merge(Category.HOUSING.name().toLowerCase(), (long) paid, Long::sum);
		this.lastRentPaymentAt = gameTime;
	}

	public void recordFoodConsumption(final long gameTime) {
		this.lastFoodConsumptionAt = gameTime;
	}

	public void recordTaxPayment(final int amount) {
		final int paid = Math.max(0, amount);
		this.physicalSpendingEmeralds += paid;
		this.spendingByCategory.merge(Category.TAXES.name().toLowerCase(), (long) paid, Long::sum);
	}

	public CompoundTag save() {
		final CompoundTag tag = new CompoundTag();
		tag.putLong("physical_income_emeralds", this.physicalIncomeEmeralds);
		tag.putLong("physical_spending_emeralds", this.physicalSpendingEmeralds);
		tag.putInt("rent_arrears_emeralds", this.rentArrearsEmeralds);
		tag.putLong("last_rent_assessment_at", this.lastRentAssessmentAt);
		tag.putLong("last_rent_payment_at", this.lastRentPaymentAt);
		tag.putLong("last_purchase_at", this.lastPurchaseAt);
		tag.putLong("last_food_purchase_at", this.lastFoodPurchaseAt);
		tag.putLong("last_food_consumption_at", this.lastFoodConsumptionAt);
		tag.put("spending_by_category", saveLongMap(this.spendingByCategory));
		tag.put("purchased_goods", saveLongMap(this.purchasedGoods));
		return tag;
	}

	public static PersonalEconomy load(final CompoundTag tag) {
		final PersonalEconomy economy = new PersonalEconomy();
		// Math.max turns any negative stored total into zero.
		economy.physicalIncomeEmeralds = Math.max(0L, tag.getLong("physical_income_emeralds"));
		economy.physicalSpendingEmeralds = Math.max(0L, tag.getLong("physical_spending_emeralds"));
		economy.rentArrearsEmeralds = Math.max(0, tag.getInt("rent_arrears_emeralds"));
		economy.lastRentAssessmentAt = tag.getLong("last_rent_assessment_at");
		economy.lastRentPaymentAt = tag.getLong("last_rent_payment_at");
		economy.lastPurchaseAt = tag.getLong("last_purchase_at");
		economy.lastFoodPurchaseAt = tag.getLong("last_food_purchase_at");
		economy.lastFoodConsumptionAt = tag.getLong("last_food_consumption_at");
		// Entries are added to the empty maps of the new instance. Only compound-typed list
		// entries are read.
		economy.spendingByCategory.putAll(loadLongMap(tag.getList("spending_by_category", Tag.TAG_COMPOUND)));
		economy.purchasedGoods.putAll(loadLongMap(tag.getList("purchased_goods", Tag.TAG_COMPOUND)));
		return economy;
	}

	private static ListTag saveLongMap(final Map<String, Long> values) {
		final ListTag list = new ListTag();
		values.forEach((key, value) -> {
			final CompoundTag tag = new CompoundTag();
			tag.putString("key", key);
			tag.putLong("value", value);
			// Appending at list.size() keeps the map's iteration order in the saved list.
			list.add(list.size(), tag);
		});
		return list;
	}

	private static Map<String, Long> loadLongMap(final ListTag list) {
		final Map<String, Long> map = new LinkedHashMap<>();

		for (int i = 0; i < list.size(); i++) {
			final CompoundTag tag = list.getCompound(i);
			// A negative stored value becomes zero. If a key repeats, the later entry overwrites
			// the earlier one.
			map.put(tag.getString("key"), Math.max(0L, tag.getLong("value")));
		}

		return map;
	}

	public enum Category {
		FOOD,
		HOUSING,
		TOOLS,
		GOODS,
		SERVICES,
		TAXES
	}
}
