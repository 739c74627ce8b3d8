/*
 * Describes one unit of work for a citizen as a mutable record. Static factories build each kind
 * of ticket with a fresh random id, copy the positions they are given, clamp amounts and work
 * ticks to fixed floors, and fill in default context strings. Fields a kind does not use stay null
 * or zero. While the ticket runs, callers track progress through the setters for stage, carried
 * amount and work progress. save writes the fields into an NBT compound and load rebuilds a ticket
 * from one, so the two must agree on every key name.
 */
package dev.calbero.world;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public final class ActionTicket {
	private final UUID id;
	private final Type type;
	private final long createdAt;
	private BlockPos sourcePos;
	private BlockPos targetPos;
	private UUID targetCitizen;
	private UUID targetSettlementId;
	private UUID linkedId;
	private String context;
	private String itemId;
	private String secondaryItemId;
	private String blockId;
	private int requestedAmount;
	private int secondaryAmount;
	/**
	 * Items currently held for the ticket. No factory sets it, and setCarriedAmount keeps it at
	 * zero or above.
	 */
	private int carriedAmount;
	/**
	 * Step counter that the executing code moves through with setStage. depositToStorage starts it
	 * at 1, every other factory leaves it at 0, and setStage accepts any value without clamping.
	 */
	private int stage;
	private String recipeId;
	private String stationKind;
	/**
	 * Ticks of work done so far. setWorkProgress and advanceWork both floor it at zero.
	 */
	private int workProgress;
	/**
	 * The floor is set per factory: 20 for crafting, 40 for study and patrol, 10 for gathering and
	 * consuming, 80 for planning and research, 100 for realm council and 4 for building. Kinds
	 * without work keep 0.
	 */
	private int requiredWorkTicks;
	/**
	 * Maps item id to the amount needed and is filled only by craftRecipe. LinkedHashMap keeps
	 * insertion order, so save writes the entries and load restores them in the same sequence.
	 */
	private final Map<String, Integer> ingredientManifest = new LinkedHashMap<>();

	/**
	 * Sets only the three final fields. Everything else starts null or zero; the factories fill it
	 * in per kind, and load overwrites it from the tag.
	 */
	public ActionTicket(UUID id, Type type, long createdAt) {
		this.id = id;
		this.type = type;
		this.createdAt = createdAt;
	}

	/**
	 * Each factory draws a new random UUID and calls immutable() on its positions, so a mutable
	 * BlockPos that the caller later reuses cannot shift the stored target. A null position throws
	 * a NullPointerException at that call.
	 */
	public static ActionTicket moveTo(BlockPos target, long createdAt, String context) {
		ActionTicket ticket = new ActionTicket(UUID.randomUUID(), Type.MOVE_TO, createdAt);
		ticket.targetPos = target.immutable();
		ticket.context = context;
		return ticket;
	}

	public static ActionTicket socialize(UUID targetCitizen, long createdAt) {
		ActionTicket ticket = new ActionTicket(UUID.randomUUID(), Type.SOCIALIZE, createdAt);
		ticket.targetCitizen = targetCitizen;
		return ticket;
	}

	public static ActionTicket attendElection(BlockPos targetPos, long createdAt) {
		ActionTicket ticket = new ActionTicket(UUID.randomUUID(), Type.ATTEND_ELECTION, createdAt);
		ticket.targetPos = targetPos.immutable();
		ticket.context = "election";
		return ticket;
	}

	/**
	 * The amount is floored at 1, so a request for 0 or -3 items becomes a request for 1.
	 */
	public static ActionTicket haulItem(BlockPos sourcePos, BlockPos targetPos, String itemId, int amount,
			long createdAt, String context) {
		ActionTicket ticket = new ActionTicket(UUID.randomUUID(), Type.HAUL_ITEM, createdAt);
		ticket.sourcePos = sourcePos.immutable();
		ticket.targetPos = targetPos.immutable();
		ticket.itemId = itemId;
		ticket.requestedAmount = Math.max(1, amount);
		ticket.context = context;
		return ticket;
	}

	/**
	 * Builds an ordinary haul ticket and only adds the target settlement. The type therefore stays
	 * HAUL_ITEM, and the trade is told apart by its fixed context and a non-null
	 * targetSettlementId.
	 */
	public static ActionTicket interSettlementHaul(BlockPos sourcePos, BlockPos targetPos, UUID targetSettlementId,
			String itemId, int amount, long createdAt) {
		ActionTicket ticket = haulItem(sourcePos, targetPos, itemId, amount, createdAt, "intersettlement_trade");
		ticket.targetSettlementId = targetSettlementId;
		return ticket;
	}

	/**
	 * The only factory that starts at stage 1 instead of 0. It sets a target position but no
	 * source position.
	 */
	public static ActionTicket depositToStorage(BlockPos storagePos, String itemId, int amount, long createdAt) {
		ActionTicket ticket = new ActionTicket(UUID.randomUUID(), Type.DEPOSIT_TO_STORAGE, createdAt);
		ticket.targetPos = storagePos.immutable();
		ticket.itemId = itemId;
		ticket.requestedAmount = Math.max(1, amount);
		ticket.stage = 1;
		ticket.context = "settlement_storage_deposit";
		return ticket;
	}

	public static ActionTicket withdrawFromStorage(BlockPos storagePos, String itemId, int amount, long createdAt,
			String context) {
		ActionTicket ticket = new ActionTicket(UUID.randomUUID(), Type.WITHDRAW_FROM_STORAGE, createdAt);
		ticket.sourcePos = storagePos.immutable();
		ticket.itemId = itemId;
		ticket.requestedAmount = Math.max(1, amount);
		ticket.context = context;
		return ticket;
	}

	/**
	 * The input goes in itemId and requestedAmount, and the output goes in secondaryItemId and
	 * secondaryAmount. Both amounts are floored at 1.
	 */
	public static ActionTicket processAtStation(BlockPos stationPos, String inputItem, int inputAmount, String outputItem,
			int outputAmount, long createdAt, String context) {
		ActionTicket ticket = new ActionTicket(UUID.randomUUID(), Type.PROCESS_AT_STATION, createdAt);
		ticket.targetPos = stationPos.immutable();
		ticket.itemId = inputItem;
		ticket.requestedAmount = Math.max(1, inputAmount);
		ticket.secondaryItemId = outputItem;
		ticket.secondaryAmount = Math.max(1, outputAmount);
		ticket.context = context;
		return ticket;
	}

	/**
	 * Ingredient entries are copied into the ticket's own map, so later edits to the caller's map
	 * do not reach the ticket. Amounts inside the map are not clamped.
	 */
	public static ActionTicket craftRecipe(BlockPos stationPos, String stationKind, String recipeId,
			Map<String, Integer> ingredients, String outputItem, int outputAmount, int requiredWorkTicks,
			long createdAt, String context) {
		ActionTicket ticket = new ActionTicket(UUID.randomUUID(), Type.CRAFT_RECIPE, createdAt);
		ticket.targetPos = stationPos.immutable();
		ticket.stationKind = stationKind;
		ticket.recipeId = recipeId;
		ticket.ingredientManifest.putAll(ingredients);
		ticket.secondaryItemId = outputItem;
		ticket.secondaryAmount = Math.max(1, outputAmount);
		// For example, a recipe asking for 12 work ticks gets 20, while one asking for 60 keeps
		// 60.
		ticket.requiredWorkTicks = Math.max(20, requiredWorkTicks);
		ticket.context = context;
		return ticket;
	}

	public static ActionTicket studyRecipe(BlockPos stationPos, String stationKind, String recipeId,
			int requiredWorkTicks, long createdAt) {
		ActionTicket ticket = new ActionTicket(UUID.randomUUID(), Type.STUDY_RECIPE, createdAt);
		ticket.targetPos = stationPos.immutable();
		ticket.stationKind = stationKind;
		ticket.recipeId = recipeId;
		ticket.requiredWorkTicks = Math.max(40, requiredWorkTicks);
		ticket.context = "study:" + recipeId;
		return ticket;
	}

	public static ActionTicket gatherBlock(BlockPos targetPos, String blockId, String itemId, int amount,
			String secondaryItemId, int requiredWorkTicks, long createdAt, String context) {
		ActionTicket ticket = new ActionTicket(UUID.randomUUID(), Type.GATHER_BLOCK, createdAt);
		ticket.targetPos = targetPos.immutable();
		ticket.blockId = blockId;
		ticket.itemId = itemId;
		ticket.requestedAmount = Math.max(1, amount);
		ticket.secondaryItemId = secondaryItemId;
		ticket.requiredWorkTicks = Math.max(10, requiredWorkTicks);
		// A null context falls back to a default label; any other value is kept as given.
		ticket.context = context == null ? "resource_gather" : context;
		return ticket;
	}

	public static ActionTicket planDevelopment(BlockPos stationPos, int requiredWorkTicks, long createdAt,
			String context) {
		ActionTicket ticket = new ActionTicket(UUID.randomUUID(), Type.PLAN_DEVELOPMENT, createdAt);
		ticket.targetPos = stationPos.immutable();
		ticket.requiredWorkTicks = Math.max(80, requiredWorkTicks);
		ticket.context = context == null ? "settlement_planning" : context;
		return ticket;
	}

	public static ActionTicket patrol(BlockPos targetPos, int requiredWorkTicks, long createdAt, String context) {
		ActionTicket ticket = new ActionTicket(UUID.randomUUID(), Type.PATROL, createdAt);
		ticket.targetPos = targetPos.immutable();
		ticket.requiredWorkTicks = Math.max(40, requiredWorkTicks);
		ticket.context = context == null ? "security_patrol" : context;
		return ticket;
	}

	/**
	 * Wage, tax, rent and business-tax tickets all fix the item to emeralds and embed the linked
	 * UUID in the context after a prefix.
	 */
	public static ActionTicket claimWage(BlockPos sourceGov, UUID contractId, int amount, long createdAt) {
		ActionTicket ticket = new ActionTicket(UUID.randomUUID(), Type.CLAIM_WAGE, createdAt);
		ticket.sourcePos = sourceGov.immutable();
		ticket.linkedId = contractId;
		ticket.itemId = "minecraft:emerald";
		ticket.requestedAmount = Math.max(1, amount);
		ticket.context = "wage:" + contractId;
		return ticket;
	}

	public static ActionTicket payTax(BlockPos govPos, UUID settlementId, int amount, long createdAt) {
		ActionTicket ticket = new ActionTicket(UUID.randomUUID(), Type.PAY_TAX, createdAt);
		ticket.targetPos = govPos.immutable();
		ticket.targetSettlementId = settlementId;
		ticket.itemId = "minecraft:emerald";
		ticket.requestedAmount = Math.max(1, amount);
		ticket.context = "tax:" + settlementId;
		return ticket;
	}

	/**
	 * Holds both sides of the exchange: itemId and requestedAmount are the goods, and
	 * secondaryItemId and secondaryAmount are the emeralds, each floored at 1. A null context
	 * becomes goods, so the context then reads purchase:goods.
	 */
	public static ActionTicket buyGoods(BlockPos sourcePos, UUID enterpriseId, String itemId, int amount,
			int emeraldAmount, long createdAt, String context) {
		ActionTicket ticket = new ActionTicket(UUID.randomUUID(), Type.BUY_GOODS, createdAt);
		ticket.sourcePos = sourcePos.immutable();
		ticket.linkedId = enterpriseId;
		ticket.itemId = itemId;
		ticket.requestedAmount = Math.max(1, amount);
		ticket.secondaryItemId = "minecraft:emerald";
		ticket.secondaryAmount = Math.max(1, emeraldAmount);
		ticket.context = "purchase:" + (context == null ? "goods" : context);
		return ticket;
	}

	/**
	 * Uses no position at all. sourcePos and targetPos stay null, so save writes neither and load
	 * returns null for both.
	 */
	public static ActionTicket consumeGood(String itemId, int amount, int requiredWorkTicks, long createdAt,
			String context) {
		ActionTicket ticket = new ActionTicket(UUID.randomUUID(), Type.CONSUME_GOOD, createdAt);
		ticket.itemId = itemId;
		ticket.requestedAmount = Math.max(1, amount);
		ticket.requiredWorkTicks = Math.max(10, requiredWorkTicks);
		ticket.context = "consume:" + (context == null ? "goods" : context);
		return ticket;
	}

	public static ActionTicket payRent(BlockPos govPos, UUID lodgingId, UUID settlementId, int amount, long createdAt) {
		ActionTicket ticket = new ActionTicket(UUID.randomUUID(), Type.PAY_RENT, createdAt);
		ticket.targetPos = govPos.immutable();
		ticket.linkedId = lodgingId;
		ticket.targetSettlementId = settlementId;
		ticket.itemId = "minecraft:emerald";
		ticket.requestedAmount = Math.max(1, amount);
		ticket.context = "rent:" + lodgingId;
		return ticket;
	}

	/**
	 * Sets both sourcePos and targetPos, unlike payTax and payRent, which set only targetPos.
	 */
	public static ActionTicket remitBusinessTax(BlockPos sourcePos, BlockPos govPos, UUID enterpriseId, UUID settlementId,
			int amount, long createdAt) {
		ActionTicket ticket = new ActionTicket(UUID.randomUUID(), Type.REMIT_BUSINESS_TAX, createdAt);
		ticket.sourcePos = sourcePos.immutable();
		ticket.targetPos = govPos.immutable();
		ticket.linkedId = enterpriseId;
		ticket.targetSettlementId = settlementId;
		ticket.itemId = "minecraft:emerald";
		ticket.requestedAmount = Math.max(1, amount);
		ticket.context = "business_tax:" + enterpriseId;
		return ticket;
	}

	public static ActionTicket research(BlockPos targetPos, UUID projectId, int requiredWorkTicks, long createdAt) {
		ActionTicket ticket = new ActionTicket(UUID.randomUUID(), Type.RESEARCH, createdAt);
		ticket.targetPos = targetPos.immutable();
		ticket.linkedId = projectId;
		ticket.requiredWorkTicks = Math.max(80, requiredWorkTicks);
		ticket.context = "research:" + projectId;
		return ticket;
	}

	/**
	 * Applies the highest work floor of any factory, 100 ticks.
	 */
	public static ActionTicket realmCouncil(BlockPos chapterPos, UUID realmId, int requiredWorkTicks, long createdAt) {
		ActionTicket ticket = new ActionTicket(UUID.randomUUID(), Type.REALM_COUNCIL, createdAt);
		ticket.targetPos = chapterPos.immutable();
		ticket.linkedId = realmId;
		ticket.requiredWorkTicks = Math.max(100, requiredWorkTicks);
		ticket.context = "realm_council:" + realmId;
		return ticket;
	}

	/**
	 * In this overload chain, omitting the job id leaves linkedId null, and the shorter forms
	 * default to 20 work ticks.
	 */
	public static ActionTicket buildBlock(BlockPos targetPos, String itemId, String blockId, long createdAt,
			String context) {
		return buildBlock(targetPos, itemId, blockId, createdAt, context, null);
	}

	public static ActionTicket buildBlock(BlockPos targetPos, String itemId, String blockId, long createdAt,
			String context, UUID buildJobId) {
		return buildBlock(targetPos, itemId, blockId, createdAt, context, buildJobId, 20);
	}

	public static ActionTicket buildBlock(BlockPos targetPos, String itemId, String blockId, long createdAt,
			String context, UUID buildJobId, int requiredWorkTicks) {
		ActionTicket ticket = new ActionTicket(UUID.randomUUID(), Type.BUILD_BLOCK, createdAt);
		ticket.targetPos = targetPos.immutable();
		ticket.itemId = itemId;
		// requestedAmount is fixed at 1 whatever the caller wants. The work floor of 4 below is
		// the lowest any factory applies.
		ticket.requestedAmount = 1;
		ticket.blockId = blockId;
		ticket.context = context;
		ticket.linkedId = buildJobId;
		ticket.requiredWorkTicks = Math.max(4, requiredWorkTicks);
		return ticket;
	}

	public UUID id() {
		return this.id;
	}

	public Type type() {
		return this.type;
	}

	public long createdAt() {
		return this.createdAt;
	}

	public BlockPos sourcePos() {
		return this.sourcePos;
	}

	public BlockPos targetPos() {
		return this.targetPos;
	}

	public UUID targetCitizen() {
		return this.targetCitizen;
	}

	public UUID targetSettlementId() {
		return this.targetSettlementId;
	}

	public UUID linkedId() {
		return this.linkedId;
	}

	public String context() {
		return this.context;
	}

	public String itemId() {
		return this.itemId;
	}

	public String secondaryItemId() {
		return this.secondaryItemId;
	}

	public String blockId() {
		return this.blockId;
	}

	public int requestedAmount() {
		return this.requestedAmount;
	}

	public int secondaryAmount() {
		return this.secondaryAmount;
	}

	public int carriedAmount() {
		return this.carriedAmount;
	}

	public int stage() {
		return this.stage;
	}

	public String recipeId() {
		return this.recipeId;
	}

	public String stationKind() {
		return this.stationKind;
	}

	public int workProgress() {
		return this.workProgress;
	}

	public int requiredWorkTicks() {
		return this.requiredWorkTicks;
	}

	/**
	 * Returns the ticket's own map rather than a copy, so changes made by the caller show up in
	 * the ticket and in the next save.
	 */
	public Map<String, Integer> ingredientManifest() {
		return this.ingredientManifest;
	}

	/**
	 * Negative amounts clamp to 0; for example, setCarriedAmount(-2) stores 0.
	 */
	public void setCarriedAmount(int amount) {
		this.carriedAmount = Math.max(0, amount);
	}

	public void setStage(int stage) {
		this.stage = stage;
	}

	public void setWorkProgress(int progress) {
		this.workProgress = Math.max(0, progress);
	}

	/**
	 * Adds delta and floors the result at zero. With progress 3, advanceWork(-5) leaves 0 and
	 * advanceWork(5) leaves 8. There is no upper cap at requiredWorkTicks.
	 */
	public void advanceWork(int delta) {
		this.workProgress = Math.max(0, this.workProgress + delta);
	}

	/**
	 * Null optional fields are left out of the tag so that load can detect them with contains or
	 * hasUUID. The int fields and the ingredient list are always written.
	 */
	public CompoundTag save() {
		CompoundTag tag = new CompoundTag();
		tag.putUUID("id", this.id);
		tag.putString("type", this.type.name());
		tag.putLong("created_at", this.createdAt);
		// Positions go into nested compounds under source and target, and putPos writes them only
		// when they are set.
		putPos(tag, "source", this.sourcePos);
		putPos(tag, "target", this.targetPos);
		if (this.targetCitizen != null) {
			tag.putUUID("target_citizen", this.targetCitizen);
		}
		if (this.targetSettlementId != null) {
			tag.putUUID("target_settlement_id", this.targetSettlementId);
		}
		if (this.linkedId != null) {
			tag.putUUID("linked_id", this.linkedId);
		}
		if (this.context != null) {
			tag.putString("context", this.context);
		}
		if (this.itemId != null) {
			tag.putString("item_id", this.itemId);
		}
		if (this.secondaryItemId != null) {
			tag.putString("secondary_item_id", this.secondaryItemId);
		}
		if (this.blockId != null) {
			tag.putString("block_id", this.blockId);
		}
		tag.putInt("requested_amount", this.requestedAmount);
		tag.putInt("secondary_amount", this.secondaryAmount);
		tag.putInt("carried_amount", this.carriedAmount);
		tag.putInt("stage", this.stage);
		if (this.recipeId != null) {
			tag.putString("recipe_id", this.recipeId);
		}
		if (this.stationKind != null) {
			tag.putString("station_kind", this.stationKind);
		}
		tag.putInt("work_progress", this.workProgress);
		tag.putInt("required_work_ticks", this.requiredWorkTicks);
		ListTag ingredients = new ListTag();
		this.ingredientManifest.forEach((item, amount) -> {
			CompoundTag ingredientTag = new CompoundTag();
			ingredientTag.putString("item", item);
			ingredientTag.putInt("amount", amount);
			// Inserting at the current size appends, so the list keeps the map's iteration order.
			ingredients.add(ingredients.size(), ingredientTag);
		});
		tag.put("ingredient_manifest", ingredients);
		return tag;
	}

	/**
	 * Type.valueOf throws IllegalArgumentException for a name that is not in the enum, so an
	 * unrecognized type fails the whole load rather than falling back.
	 */
	public static ActionTicket load(CompoundTag tag) {
		ActionTicket ticket = new ActionTicket(tag.getUUID("id"), Type.valueOf(tag.getString("type")),
				tag.getLong("created_at"));
		// A "has_pos" flag means the target was stored as flat x/y/z fields on the ticket tag itself
		ticket.targetPos = tag.getBoolean("has_pos")
				? new BlockPos(tag.getInt("x"), tag.getInt("y"), tag.getInt("z"))
				: readPos(tag, "target");
		// readPos returns null when the key is absent, so a ticket saved without a source comes
		// back without one.
		ticket.sourcePos = readPos(tag, "source");
		if (tag.hasUUID("target_citizen")) {
			ticket.targetCitizen = tag.getUUID("target_citizen");
		}
		if (tag.hasUUID("target_settlement_id")) {
			ticket.targetSettlementId = tag.getUUID("target_settlement_id");
		}
		if (tag.hasUUID("linked_id")) {
			ticket.linkedId = tag.getUUID("linked_id");
		}
		if (tag.contains("context")) {
			ticket.context = tag.getString("context");
		}
		if (tag.contains("item_id")) {
			ticket.itemId = tag.getString("item_id");
		}
		if (tag.contains("secondary_item_id")) {
			ticket.secondaryItemId = tag.getString("secondary_item_id");
		}
		if (tag.contains("block_id")) {
			ticket.blockId = tag.getString("block_id");
		}
		// Missing amounts default to 0 here, bypassing the floor of 1 that the factories apply.
		ticket.requestedAmount = tag.contains("requested_amount") ? tag.getInt("requested_amount") : 0;
		ticket.secondaryAmount = tag.contains("secondary_amount") ? tag.getInt("secondary_amount") : 0;
		ticket.carriedAmount = tag.contains("carried_amount") ? tag.getInt("carried_amount") : 0;
		ticket.stage = tag.contains("stage") ? tag.getInt("stage") : 0;
		if (tag.contains("recipe_id")) {
			ticket.recipeId = tag.getString("recipe_id");
		}
		if (tag.contains("station_kind")) {
			ticket.stationKind = tag.getString("station_kind");
		}
		// Read without a contains check, so a missing key yields the tag's default of 0.
		ticket.workProgress = tag.getInt("work_progress");
		ticket.requiredWorkTicks = tag.getInt("required_work_ticks");
		// 10 is the NBT type id for compound tags
		ListTag ingredients = tag.getList("ingredient_manifest", 10);
		// Duplicate item keys in the list collapse into one entry, and the later amount wins.
		for (int i = 0; i < ingredients.size(); i++) {
			CompoundTag ingredientTag = ingredients.getCompound(i);
			ticket.ingredientManifest.put(ingredientTag.getString("item"), ingredientTag.getInt("amount"));
		}
		return ticket;
	}

	/**
	 * Skips null positions entirely, so the key is absent rather than holding a placeholder.
	 */
	private static void putPos(CompoundTag tag, String prefix, BlockPos pos) {
		if (pos == null) {
			return;
		}
		CompoundTag posTag = new CompoundTag();
		posTag.putInt("x", pos.getX());
		posTag.putInt("y", pos.getY());
		posTag.putInt("z", pos.getZ());
		tag.put(prefix, posTag);
	}

	/**
	 * Counterpart of putPos: an absent key reads back as null.
	 */
	private static BlockPos readPos(CompoundTag tag, String prefix) {
		if (!tag.contains(prefix)) {
			return null;
		}
		CompoundTag posTag = tag.getCompound(prefix);
		return new BlockPos(posTag.getInt("x"), posTag.getInt("y"), posTag.getInt("z"));
	}

	/**
	 * save stores type names as strings and load resolves them, so renaming a constant stops
	 * tickets saved under the old name from loading.
	 */
	public enum Type {
		MOVE_TO, SOCIALIZE, ATTEND_ELECTION, HAUL_ITEM, DEPOSIT_TO_STORAGE, WITHDRAW_FROM_STORAGE, PROCESS_AT_STATION,
		CRAFT_RECIPE, STUDY_RECIPE, PLAN_DEVELOPMENT, GATHER_BLOCK, BUILD_BLOCK, PATROL, CLAIM_WAGE, PAY_TAX,
		BUY_GOODS, CONSUME_GOOD, PAY_RENT, REMIT_BUSINESS_TAX, RESEARCH, REALM_COUNCIL
	}
}
