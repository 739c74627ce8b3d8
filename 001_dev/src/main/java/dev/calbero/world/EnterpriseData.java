/*
 * Holds one enterprise's mutable state and keeps its running ledgers. Production cycles feed
 * output totals, per-resource specialization and experience, which affinity turns into a capped
 * score. Sales accrue whole-emerald tax with a carried fraction, fees add a second arrears
 * balance, and remittances pay sales tax first. Ownership is a map of citizen shares kept in step
 * with a single owner id. save and load move the fields through an NBT compound, keeping the
 * insertion order of sets and maps, and load fills defaults for absent keys.
 */
package dev.calbero.world;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * A resident-owned productive organization. Workers, owners, employment contracts,
 * production, sales and tax obligations are recorded with the enterprise.
 */
public final class EnterpriseData {
	public enum Type {
		FARM,
		MINE,
		FORESTRY,
		WORKSHOP,
		FOOD_PRODUCTION,
		SMITHY,
		CONSTRUCTION_GUILD,
		LOGISTICS,
		MARKET,
		COMMERCIAL,
		INDUSTRIAL,
		CIVIC_WORKS,
		DEFENSE_WORKS,
		EDUCATION,
		RESEARCH_INSTITUTE
	}
	/**
	 * Identity, settlement, type and founding time are fixed at construction; every other field is
	 * set afterwards, including by load.
	 */
	private final UUID id;
	private final UUID settlementId;
	private final Type type;
	private final long foundedAt;
	private UUID propertyId;
	private UUID inventoryPropertyId;
	private UUID projectId;
	private UUID ownerCitizenId;
	/**
	 * Linked collections keep insertion order, so save writes entries in the order they were added
	 * and load rebuilds them in that same order.
	 */
	private final Set<UUID> workers = new LinkedHashSet<>();
	private final Set<String> learnedRecipes = new LinkedHashSet<>();
	private final Map<String, Long> physicalOutput = new LinkedHashMap<>();
	private final Map<String, Double> specializations = new LinkedHashMap<>();
	/**
	 * Maps a citizen id to a share of the enterprise. transferOwnership moves shares whole, and
	 * the owner is seeded with 1.0 when the map is empty.
	 */
	private final Map<UUID, Double> ownershipShares = new LinkedHashMap<>();
	private final Set<UUID> employmentContracts = new LinkedHashSet<>();
	private final Map<String, Long> unitsSold = new LinkedHashMap<>();
	private long physicalSalesRevenueEmeralds;
	private long physicallyRemittedTaxEmeralds;
	/**
	 * Both arrears are ints. recordPhysicalSale and assessBusinessFee stop them growing past
	 * 1,000,000, and remittances never take them below zero.
	 */
	private int salesTaxArrearsEmeralds;
	private int businessFeeArrearsEmeralds;
	/** Fractional sales tax carried into the next sale; persisted with the enterprise. */
	private double salesTaxRemainder;
	private long lastBusinessFeeAssessmentAt;
	private long lastSaleAt;
	private boolean active = true;
	private long completedCycles;
	private double organizationalExperience;
	private long lastActivityAt;
	/**
	 * The founding time also becomes the first activity time; both are long stamps supplied by the
	 * caller.
	 */
	public EnterpriseData(
			UUID id,
			UUID settlementId,
			Type type,
			long time) {
		this.id = id;
		this.settlementId = settlementId;
		this.type = type;
		foundedAt = time;
		lastActivityAt = time;
	}
	public UUID id() {
		return id;
	}
	public UUID settlementId() {
		return settlementId;
	}
	public Type type() {
		return type;
	}
	public long foundedAt() {
		return foundedAt;
	}
	public UUID propertyId() {
		return propertyId;
	}

	public UUID inventoryPropertyId() {
		return inventoryPropertyId;
	}
	public UUID projectId() {
		return projectId;
	}
	public UUID ownerCitizenId() {
		return ownerCitizenId;
	}
	/**
	 * Returns the live set rather than a copy, so adds or removes made by callers change what save
	 * writes; the other collection getters behave the same way.
	 */
	public Set<UUID> workers() {
		return workers;
	}
	public Set<String> learnedRecipes() {
		return learnedRecipes;
	}
	public Map<String, Long> physicalOutput() {
		return physicalOutput;
	}
	public Map<String, Double> specializations() {
		return specializations;
	}

	public Map<UUID, Double> ownershipShares() {
		return ownershipShares;
	}
	public Set<UUID> employmentContracts() {
		return employmentContracts;
	}
	public boolean active() {
		return active;
	}
	public long completedCycles() {
		return completedCycles;
	}
	public double organizationalExperience() {
		return organizationalExperience;
	}

	public long lastActivityAt() {
		return lastActivityAt;
	}
	public Map<String, Long> unitsSold() {
		return unitsSold;
	}
	public long physicalSalesRevenueEmeralds() {
		return physicalSalesRevenueEmeralds;
	}

	public long physicallyRemittedTaxEmeralds() {
		return physicallyRemittedTaxEmeralds;
	}

	public int salesTaxArrearsEmeralds() {
		return salesTaxArrearsEmeralds;
	}

	public int businessFeeArrearsEmeralds() {
		return businessFeeArrearsEmeralds;
	}

	public long lastBusinessFeeAssessmentAt() {
		return lastBusinessFeeAssessmentAt;
	}

	public long lastSaleAt() {
		return lastSaleAt;
	}
	public void setPropertyId(UUID propertyId) {
		this.propertyId = propertyId;
	}
	public void setInventoryPropertyId(UUID inventoryPropertyId) {
		this.inventoryPropertyId = inventoryPropertyId;
	}
	public void setProjectId(UUID projectId) {
		this.projectId = projectId;
	}
	/**
	 * Seeds a full 1.0 share for the new owner only when no shares exist yet. Once shares exist,
	 * changing the owner id leaves them untouched; only transferOwnership moves the id and the
	 * shares together.
	 */
	public void setOwnerCitizenId(UUID ownerCitizenId) {
		this.ownerCitizenId = ownerCitizenId;
		if (ownerCitizenId != null && ownershipShares.isEmpty()) ownershipShares.put(ownerCitizenId, 1D);
	}
	/**
	 * Null contract ids are ignored, and adding an id that is already present has no effect
	 * because the set keeps one copy.
	 */
	public void addEmploymentContract(UUID contractId) {
		if (contractId != null) employmentContracts.add(contractId);
	}
	public void removeEmploymentContract(UUID contractId) {
		employmentContracts.remove(contractId);
	}
	/**
	 * Moves the whole share of from onto to, adding to any share to already holds: A 0.6 and B
	 * 0.4, then A to B, leaves B 1.0. Nothing happens for null or equal ids or when from holds no
	 * positive share. The owner id follows only if from was the owner.
	 */
	public void transferOwnership(UUID from, UUID to) {
		if (from == null || to == null || from.equals(to)) return;
		double share = ownershipShares.getOrDefault(from, 0D);
		if (share <= 0D) return;
		ownershipShares.remove(from);
		ownershipShares.merge(to, share, Double::sum);
		if (from.equals(ownerCitizenId)) ownerCitizenId = to;
	}
	public void setActive(boolean active) {
		this.active = active;
	}
	public void addWorker(UUID id) {
		workers.add(id);
	}
	public void removeWorker(UUID id) {
		workers.remove(id);
	}

	/** Records a sale and accrues whole-emerald sales tax, carrying the fraction forward. */
	public void recordPhysicalSale(String itemId, int units, int emeralds, double rate, long at) {
		// Negative units and emeralds are clamped to zero, so such a call still updates both
		// timestamps but adds no revenue.
		int revenue = Math.max(0, emeralds);
		int soldUnits = Math.max(0, units);
		physicalSalesRevenueEmeralds += revenue;
		// Units are tallied per item only for a non-blank item id and a positive count, while
		// revenue is added regardless.
		if (itemId != null && !itemId.isBlank() && soldUnits > 0) unitsSold.merge(itemId, (long) soldUnits, Long::sum);
		// Tax is revenue times the non-negative rate plus the fraction left from earlier sales.
		// For example, 15 emeralds at 0.1 with 0.7 carried gives 2.2, so 2 emeralds become arrears
		// and about 0.2 carries to the next sale.
		double rawTax = revenue * Math.max(0D, rate) + salesTaxRemainder;
		int owed = (int) Math.floor(rawTax);
		salesTaxRemainder = Math.max(0D, rawTax - owed);
		salesTaxArrearsEmeralds = Math.min(1_000_000, salesTaxArrearsEmeralds + owed);
		lastSaleAt = at;
		lastActivityAt = at;
	}

	/**
	 * Adds a non-negative fee to its own arrears balance, capped at 1,000,000, and stamps the
	 * assessment time even when the fee is zero.
	 */
	public void assessBusinessFee(int emeralds, long at) {
		businessFeeArrearsEmeralds = Math.min(1_000_000,
				businessFeeArrearsEmeralds + Math.max(0, emeralds));
		lastBusinessFeeAssessmentAt = at;
	}

	/** Physical tax remittance clears sales tax before the separately billed business fee. */
	public void recordPhysicalTaxRemittance(int emeralds) {
		// With 3 sales tax and 5 fee owed, 6 emeralds clear the 3 of tax and cut the fee to 2. Any
		// amount beyond both balances is not kept as credit, though the full payment still adds to
		// the remitted total.
		int remaining = Math.max(0, emeralds);
		int salesTax = Math.min(remaining, salesTaxArrearsEmeralds);
		salesTaxArrearsEmeralds -= salesTax;
		remaining -= salesTax;
		businessFeeArrearsEmeralds = Math.max(0, businessFeeArrearsEmeralds - remaining);
		physicallyRemittedTaxEmeralds += Math.max(0, emeralds);
	}

	/**
	 * The sum of both arrears, which is the amount a single remittance would need to clear both.
	 */
	public int totalBusinessTaxArrears() {
		return salesTaxArrearsEmeralds + businessFeeArrearsEmeralds;
	}
	/**
	 * Each call counts one cycle and adds at least 1 experience, even for zero or negative
	 * amounts. Amount 5 adds 5 experience, 5 to the resource's output and 1.5 to its
	 * specialization; amount 0 adds 1 experience, 0 output and 1.0 specialization.
	 */
	public void recordProduction(String recipe, String resource, int amount, long time) {
		completedCycles++;
		organizationalExperience += Math.max(1D, amount);
		lastActivityAt = time;
		if (recipe != null && !recipe.isBlank()) learnedRecipes.add(recipe);
		if (resource != null && !resource.isBlank()) {
			physicalOutput.merge(resource, (long) Math.max(0, amount), Long::sum);
			specializations.merge(resource, 1D + Math.max(0, amount) * 0.1D, Double::sum);
		}
	}
	/**
	 * Combines 5% of the resource's specialization, a flat 8 when the resource name is in the
	 * learned recipe set, and 0.08 times the square root of experience, capped at 40.
	 * Specialization 20, a learned recipe and experience 100 give 1 + 8 + 0.8 = 9.8; a null
	 * resource returns 0.
	 */
	public double affinity(String resource) {
		if (resource == null) return 0;
		double base = specializations.getOrDefault(resource, 0D);
		double recipe = learnedRecipes.contains(resource) ? 8D : 0D;
		return Math.min(40D, base * 0.05D + recipe + Math.sqrt(Math.max(0D, organizationalExperience)) * 0.08D);
	}
	/**
	 * Optional ids are written only when set, and load checks for each one with hasUUID, so absent
	 * ones stay null.
	 */
	public CompoundTag save() {
		CompoundTag tag = new CompoundTag();
		tag.putUUID("id", id);
		tag.putUUID("settlement_id", settlementId);
		tag.putString("type", type.name());
		tag.putLong("founded_at", foundedAt);
		tag.putBoolean("active", active);
		tag.putLong("completed_cycles", completedCycles);
		tag.putDouble("organizational_experience", organizationalExperience);
		tag.putLong("last_activity_at", lastActivityAt);
		tag.putLong("physical_sales_revenue_emeralds", physicalSalesRevenueEmeralds);
		tag.putLong("physically_remitted_tax_emeralds", physicallyRemittedTaxEmeralds);
		tag.putInt("sales_tax_arrears_emeralds", salesTaxArrearsEmeralds);
		tag.putInt("business_fee_arrears_emeralds", businessFeeArrearsEmeralds);
		tag.putDouble("sales_tax_remainder", salesTaxRemainder);
		tag.putLong("last_business_fee_assessment_at", lastBusinessFeeAssessmentAt);
		tag.putLong("last_sale_at", lastSaleAt);
		if (propertyId != null) tag.putUUID("property_id", propertyId);

		if (inventoryPropertyId != null) tag.putUUID("inventory_property_id", inventoryPropertyId);
		if (projectId != null) tag.putUUID("project_id", projectId);
		if (ownerCitizenId != null) tag.putUUID("owner_citizen_id", ownerCitizenId);
		ListTag workerTags = new ListTag();
		// Each element is wrapped in a compound under an id key and appended at the end of the
		// list, preserving iteration order.
		for (UUID worker : workers) { CompoundTag w = new CompoundTag(); w.putUUID("id", worker); workerTags.add(workerTags.size(), w); }
		tag.put("workers", workerTags);
		ListTag recipes = new ListTag();
		for (String recipe : learnedRecipes) { CompoundTag r = new CompoundTag(); r.putString("id", recipe); recipes.add(recipes.size(), r); }
		tag.put("learned_recipes", recipes);
		tag.put("physical_output", saveLongMap(physicalOutput));
		tag.put("specializations", saveDoubleMap(specializations));
		tag.put("units_sold", saveLongMap(unitsSold));
		ListTag ownership = new ListTag();
		ownershipShares.forEach((citizen, share) -> { CompoundTag o = new CompoundTag(); o.putUUID("citizen", citizen); o.putDouble("share", share); ownership.add(ownership.size(), o); });
		tag.put("ownership_shares", ownership);
		ListTag contracts = new ListTag();
		for (UUID contract : employmentContracts) { CompoundTag c = new CompoundTag(); c.putUUID("id", contract); contracts.add(contracts.size(), c); }
		tag.put("employment_contracts", contracts);
		return tag;
	}
	public static EnterpriseData load(CompoundTag tag) {
		Type type;
		// An unrecognized type name falls back to WORKSHOP instead of failing the load.
		try { type = Type.valueOf(tag.getString("type")); }
		catch (IllegalArgumentException ignored) { type = Type.WORKSHOP; }
		EnterpriseData data = new EnterpriseData(
				tag.getUUID("id"),
				tag.getUUID("settlement_id"),
				type,
				tag.getLong("founded_at"));
		// A missing active key defaults to true, matching the field's initial value.
		data.active = !tag.contains("active") || tag.getBoolean("active");
		data.completedCycles = tag.getLong("completed_cycles");
		data.organizationalExperience = tag.getDouble("organizational_experience");
		data.lastActivityAt = tag.getLong("last_activity_at");
		// Revenue, remitted tax, both arrears and the tax remainder are clamped to zero if stored
		// negative; the cycle count and experience are taken as read.
		data.physicalSalesRevenueEmeralds = Math.max(0L, tag.getLong("physical_sales_revenue_emeralds"));
		data.physicallyRemittedTaxEmeralds = Math.max(0L, tag.getLong("physically_remitted_tax_emeralds"));
		data.salesTaxArrearsEmeralds = Math.max(0, tag.getInt("sales_tax_arrears_emeralds"));
		data.businessFeeArrearsEmeralds = Math.max(0, tag.getInt("business_fee_arrears_emeralds"));
		data.salesTaxRemainder = Math.max(0D, tag.getDouble("sales_tax_remainder"));
		data.lastBusinessFeeAssessmentAt = tag.getLong("last_business_fee_assessment_at");
		data.lastSaleAt = tag.getLong("last_sale_at");
		if (tag.hasUUID("property_id")) data.propertyId = tag.getUUID("property_id");
		if (tag.hasUUID("inventory_property_id")) data.inventoryPropertyId = tag.getUUID("inventory_property_id");
		if (tag.hasUUID("project_id")) data.projectId = tag.getUUID("project_id");
		if (tag.hasUUID("owner_citizen_id")) data.ownerCitizenId = tag.getUUID("owner_citizen_id");
		ListTag workerTags = tag.getList("workers", 10);
		for (int i = 0; i < workerTags.size(); i++) data.workers.add(workerTags.getCompound(i).getUUID("id"));
		ListTag recipes = tag.getList("learned_recipes", 10);
		for (int i = 0; i < recipes.size(); i++) data.learnedRecipes.add(recipes.getCompound(i).getString("id"));
		data.physicalOutput.putAll(loadLongMap(tag.getList("physical_output", 10)));
		data.specializations.putAll(loadDoubleMap(tag.getList("specializations", 10)));
		data.unitsSold.putAll(loadLongMap(tag.getList("units_sold", 10)));
		ListTag ownership = tag.getList("ownership_shares", 10);
		for (int i = 0; i < ownership.size(); i++) {
			CompoundTag o = ownership.getCompound(i);
			data.ownershipShares.put(o.getUUID("citizen"), o.getDouble("share"));
		}
		// Mirrors setOwnerCitizenId: an enterprise saved with an owner but no shares gets that
		// owner a 1.0 share.
		if (data.ownershipShares.isEmpty() && data.ownerCitizenId != null) data.ownershipShares.put(data.ownerCitizenId, 1D);
		ListTag contracts = tag.getList("employment_contracts", 10);
		for (int i = 0; i < contracts.size(); i++) data.employmentContracts.add(contracts.getCompound(i).getUUID("id"));
		return data;
	}
	/**
	 * Maps are stored as lists of key/value compounds in iteration order. The load helpers rebuild
	 * LinkedHashMaps from them, so a repeated key keeps its last value.
	 */
	private static ListTag saveLongMap(Map<String, Long> values) {
		ListTag tags = new ListTag();
		values.forEach((key, value) -> { CompoundTag entry = new CompoundTag(); entry.putString("key", key); entry.putLong("value", value); tags.add(tags.size(), entry); });
		return tags;
	}
	private static ListTag saveDoubleMap(Map<String, Double> values) {
		ListTag tags = new ListTag();
		values.forEach((key, value) -> { CompoundTag entry = new CompoundTag(); entry.putString("key", key); entry.putDouble("value", value); tags.add(tags.size(), entry); });
		return tags;
	}
	private static Map<String, Long> loadLongMap(ListTag tags) {
		Map<String, Long> values = new LinkedHashMap<>();
		for (int i = 0; i < tags.size(); i++) { CompoundTag entry = tags.getCompound(i); values.put(entry.getString("key"), entry.getLong("value")); }
		return values;
	}
	private static Map<String, Double> loadDoubleMap(ListTag tags) {
		Map<String, Double> values = new LinkedHashMap<>();
		for (int i = 0; i < tags.size(); i++) { CompoundTag entry = tags.getCompound(i); values.put(entry.getString("key"), entry.getDouble("value")); }
		return values;
	}
}
