/*
 * Tracks a target amount and an observed amount for one item id, together with a priority, and
 * derives the shortfall from them. The constructor and load both go through update, so every
 * instance keeps its amounts at or above 0 and its priority within 0 to 100.
 */
package dev.calbero.world;

import net.minecraft.nbt.CompoundTag;

public final class ProductionNeed {
	private final String itemId;
	private long desiredAmount;
	private long observedAmount;
	private int priority;
	private long updatedAt;

	public ProductionNeed(
		final String itemId,
		final long desiredAmount,
		final long observedAmount,
		final int priority,
		final long updatedAt
	) {
		this.itemId = itemId;
		this.update(desiredAmount, observedAmount, priority, updatedAt);
	}

	public String itemId() {
		return this.itemId;
	}

	public long desiredAmount() {
		return this.desiredAmount;
	}

	public long observedAmount() {
		return this.observedAmount;
	}

	/**
	 * The shortfall never goes negative. For example, desired 64 and observed 40 give 24, while
	 * observed 80 gives 0 rather than -16.
	 */
	public long missingAmount() {
		return Math.max(0L, this.desiredAmount - this.observedAmount);
	}

	public int priority() {
		return this.priority;
	}

	public long updatedAt() {
		return this.updatedAt;
	}

	public void update(
		final long desiredAmount,
		final long observedAmount,
		final int priority,
		final long updatedAt
	) {
		this.desiredAmount = Math.max(0L, desiredAmount);
		this.observedAmount = Math.max(0L, observedAmount);
		// Clamps priority into 0 to 100, so 150 becomes 100 and -5 becomes 0.
		this.priority = Math.max(0, Math.min(100, priority));
		this.updatedAt = updatedAt;
	}

	public CompoundTag save() {
		final CompoundTag tag = new CompoundTag();
		tag.putString("item_id", this.itemId);
		tag.putLong("desired", this.desiredAmount);
		tag.putLong("observed", this.observedAmount);
		tag.putInt("priority", this.priority);
		tag.putLong("updated_at", this.updatedAt);
		return tag;
	}

	public static ProductionNeed load(final CompoundTag tag) {
		// Loading goes through the constructor, so the saved values are clamped again.
		return new ProductionNeed(
			tag.getString("item_id"),
			tag.getLong("desired"),
			tag.getLong("observed"),
			tag.getInt("priority"),
			tag.getLong("updated_at")
		);
	}
}
