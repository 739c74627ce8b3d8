/*
 * Records one delivery of a piece of information within a settlement, linking the sender,
 * recipient, courier and post office ids, with a status that starts as QUEUED. setStatus is the
 * only mutator, and it stamps lastProgressAt with the game time the caller passes. A new delivery
 * starts with lastProgressAt equal to createdAt. save writes every id and the status as its enum
 * name, and load restores them, replacing an unrecognised status with QUEUED.
 */
package dev.calbero.world;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public final class PostalDelivery {
	private final UUID id;
	private final UUID settlementId;
	private final UUID informationId;
	private final UUID senderId;
	private final UUID recipientId;
	private final UUID courierId;
	private final UUID postOfficeId;
	private final long createdAt;
	/**
	 * Game time of the latest status change, set to the creation time at first.
	 */
	private long lastProgressAt;
	private Status status = Status.QUEUED;

	public PostalDelivery(
		final UUID id,
		final UUID settlementId,
		final UUID informationId,
		final UUID senderId,
		final UUID recipientId,
		final UUID courierId,
		final UUID postOfficeId,
		final long createdAt
	) {
		this.id = id;
		this.settlementId = settlementId;
		this.informationId = informationId;
		this.senderId = senderId;
		this.recipientId = recipientId;
		this.courierId = courierId;
		this.postOfficeId = postOfficeId;
		this.createdAt = createdAt;
		this.lastProgressAt = createdAt;
	}

	public UUID id() {
		return this.id;
	}

	public UUID settlementId() {
		return this.settlementId;
	}

	public UUID informationId() {
		return this.informationId;
	}

	public UUID senderId() {
		return this.senderId;
	}

	public UUID recipientId() {
		return this.recipientId;
	}

	public UUID courierId() {
		return this.courierId;
	}

	public UUID postOfficeId() {
		return this.postOfficeId;
	}

	public long createdAt() {
		return this.createdAt;
	}

	public long lastProgressAt() {
		return this.lastProgressAt;
	}

	public Status status() {
		return this.status;
	}

	/**
	 * No order between statuses is checked here. Each call moves lastProgressAt, even when the
	 * status is unchanged.
	 */
	public void setStatus(final Status status, final long gameTime) {
		this.status = status;
		this.lastProgressAt = gameTime;
	}

	public CompoundTag save() {
		final CompoundTag tag = new CompoundTag();
		tag.putUUID("id", this.id);
		tag.putUUID("settlement_id", this.settlementId);
		tag.putUUID("information_id", this.informationId);
		tag.putUUID("sender_id", this.senderId);
		tag.putUUID("recipient_id", this.recipientId);
		tag.putUUID("courier_id", this.courierId);
		tag.putUUID("post_office_id", this.postOfficeId);
		tag.putLong("created_at", this.createdAt);
		tag.putLong("last_progress_at", this.lastProgressAt);
		// Stored by constant name, so renaming a constant makes older saves load as QUEUED.
		tag.putString("status", this.status.name());
		return tag;
	}

	public static PostalDelivery load(final CompoundTag tag) {
		final PostalDelivery delivery = new PostalDelivery(
			tag.getUUID("id"),
			tag.getUUID("settlement_id"),
			tag.getUUID("information_id"),
			tag.getUUID("sender_id"),
			tag.getUUID("recipient_id"),
			tag.getUUID("courier_id"),
			tag.getUUID("post_office_id"),
			tag.getLong("created_at")
		);
		// Replaces the creation time that the constructor copied in with the saved progress time.
		delivery.lastProgressAt = tag.getLong("last_progress_at");

		try {
			// valueOf throws IllegalArgumentException for a name that is not a constant, and the
			// catch falls back to QUEUED.
			delivery.status = Status.valueOf(tag.getString("status"));
		} catch (final IllegalArgumentException ignored) {
			delivery.status = Status.QUEUED;
		}

		return delivery;
	}

	public enum Status {
		QUEUED,
		IN_TRANSIT,
		DELIVERED,
		CANCELLED
	}
}
